/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

public class RequiredFieldValidator implements FieldValidator {
	public String validate(String value) {
		return value == null || value.trim().isEmpty() ? "This field is required" : null;
	}
}
