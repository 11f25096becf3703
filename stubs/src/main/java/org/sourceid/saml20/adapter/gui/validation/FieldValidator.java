/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui.validation;

public interface FieldValidator {
	/** @return null when the value passes, else the message that says why not */
	String validate(String value);
}
