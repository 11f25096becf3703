/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui.validation.impl;

import java.net.URI;
import java.net.URISyntaxException;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

/** Passes an empty value (RequiredFieldValidator speaks for that) and an absolute http or https URL. */
public class HttpURLValidator implements FieldValidator {
	public String validate(String value) {
		if (value == null || value.isEmpty())
			return null;
		try {
			URI uri = new URI(value);
			if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null)
				return null;
		} catch (URISyntaxException e) {
			// falls through to the message
		}
		return "Invalid URL: an absolute http or https URL is required";
	}
}
