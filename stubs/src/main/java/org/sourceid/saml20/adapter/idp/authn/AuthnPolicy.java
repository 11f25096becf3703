/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.idp.authn;

/** Only a type: the adapters name it in a signature that is never called. */
public class AuthnPolicy {
}
