/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package com.pingidentity.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class LocaleUtil {
	public static Locale getUserLocale(HttpServletRequest req) {
		return req.getLocale();
	}
}
