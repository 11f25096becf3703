/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

/** A configuration field: its name, default value and validators. */
public abstract class FieldDescriptor {
	private final String name;
	private String defaultValue;
	private final List<FieldValidator> validators = new ArrayList<FieldValidator>();

	/**
	 * This stub drops the description, which the SDK's FieldDescriptor keeps.
	 */
	protected FieldDescriptor(String name, String description) {
		this.name = name;
	}

	public String getName() { return name; }
	public String getDefaultValue() { return defaultValue; }
	public List<FieldValidator> getValidators() { return validators; }

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void addValidator(FieldValidator validator) {
		validators.add(validator);
	}
}
