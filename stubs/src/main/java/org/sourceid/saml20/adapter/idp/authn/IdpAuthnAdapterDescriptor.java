/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor {
	private final String type;
	private final AdapterConfigurationGuiDescriptor guiDescriptor;

	/**
	 * This stub keeps only the type and GUI descriptor, unlike the SDK class, which also keeps the
	 * attribute contract and the flags.
	 */
	public IdpAuthnAdapterDescriptor(Object adapter, String type, Set<String> attributeContract,
			boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiDescriptor, boolean supportsUsernameChaining) {
		this.type = type;
		this.guiDescriptor = guiDescriptor;
	}

	public String getType() { return type; }
	public AdapterConfigurationGuiDescriptor getGuiDescriptor() { return guiDescriptor; }
}
