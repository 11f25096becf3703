/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui;

import java.util.List;

public class SelectFieldDescriptor extends AbstractSelectionFieldDescriptor {
	/**
	 * This stub drops the options; the SDK's SelectFieldDescriptor keeps them.
	 */
	public SelectFieldDescriptor(String name, String description, List<OptionValue> options) {
		super(name, description);
	}
}
