/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui;

public class TextFieldDescriptor extends FieldDescriptor {
	public TextFieldDescriptor(String name, String description) {
		super(name, description);
	}

	/** A secret field is one the administrative console masks; there is no console here. */
	public TextFieldDescriptor(String name, String description, boolean secret) {
		super(name, description);
	}
}
