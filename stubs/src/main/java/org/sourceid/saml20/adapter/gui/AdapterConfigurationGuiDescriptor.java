/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

public class AdapterConfigurationGuiDescriptor {
	private final List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();

	/**
	 * This stub drops the description, unlike the SDK class, which keeps it.
	 */
	public AdapterConfigurationGuiDescriptor(String description) {
	}

	public void addField(FieldDescriptor field) {
		fields.add(field);
	}

	public List<FieldDescriptor> getFields() {
		return fields;
	}
}
