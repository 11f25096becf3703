/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.conf;

import java.util.Map;

/** The field values that the host gives an adapter, by field name. */
public class Configuration {
	private final Map<String, String> values;

	public Configuration(Map<String, String> values) {
		this.values = values;
	}

	public String getFieldValue(String name) {
		return values.get(name);
	}

	public boolean getBooleanFieldValue(String name) {
		return "true".equalsIgnoreCase(values.get(name));
	}
}
