/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package com.pingidentity.sdk;

import java.util.Map;

public class AuthnAdapterResponse {
	public enum AUTHN_STATUS { SUCCESS, FAILURE, IN_PROGRESS }

	private AUTHN_STATUS authnStatus;
	private Map<String, Object> attributeMap;

	public AUTHN_STATUS getAuthnStatus() { return authnStatus; }
	public Map<String, Object> getAttributeMap() { return attributeMap; }

	public void setAuthnStatus(AUTHN_STATUS authnStatus) {
		this.authnStatus = authnStatus;
	}

	public void setAttributeMap(Map<String, Object> attributeMap) {
		this.attributeMap = attributeMap;
	}
}
