/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package com.pingidentity.sdk.locale;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.ResourceBundle;

/** The messages of conf/language-packs/NAME.properties (and its NAME_locale variants) under the working directory. */
public class LanguagePackMessages {
	private final ResourceBundle bundle;

	public LanguagePackMessages(String name, Locale locale) {
		try {
			URL folder = Paths.get("conf", "language-packs").toUri().toURL();
			bundle = ResourceBundle.getBundle(name, locale, new URLClassLoader(new URL[] { folder }, null));
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getMessage(String key) {
		return bundle.getString(key);
	}
}
