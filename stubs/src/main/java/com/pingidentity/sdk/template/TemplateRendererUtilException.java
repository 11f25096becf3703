/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package com.pingidentity.sdk.template;

public class TemplateRendererUtilException extends Exception {
	public TemplateRendererUtilException(Throwable cause) {
		super(cause);
	}
}
