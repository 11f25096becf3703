/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package com.pingidentity.sdk;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/** What the host calls on an IdP authentication adapter. */
public interface IdpAuthenticationAdapterV2 {
	IdpAuthnAdapterDescriptor getAdapterDescriptor();

	void configure(Configuration configuration);

	Map<String, Object> getAdapterInfo();

	@SuppressWarnings("rawtypes")
	boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
			throws AuthnAdapterException, IOException;

	AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
			throws AuthnAdapterException, IOException;

	@SuppressWarnings("rawtypes")
	@Deprecated
	Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy,
			String resumePath) throws AuthnAdapterException, IOException;
}
