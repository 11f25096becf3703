/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui;

public class CheckBoxFieldDescriptor extends FieldDescriptor {
	public CheckBoxFieldDescriptor(String name, String description) {
		super(name, description);
	}
}
