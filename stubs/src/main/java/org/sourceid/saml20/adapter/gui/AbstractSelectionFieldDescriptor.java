/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui;

public abstract class AbstractSelectionFieldDescriptor extends FieldDescriptor {
	protected AbstractSelectionFieldDescriptor(String name, String description) {
		super(name, description);
	}

	/** One choice of a selection field: the label shown and the value configured. */
	public static class OptionValue {
		/**
		 * This stub drops the label and value; the SDK's OptionValue keeps them.
		 */
		public OptionValue(String label, String value) {
		}
	}
}
