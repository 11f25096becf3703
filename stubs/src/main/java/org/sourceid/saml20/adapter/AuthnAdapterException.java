/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {
	public AuthnAdapterException(Throwable cause) {
		super(cause);
	}
}
