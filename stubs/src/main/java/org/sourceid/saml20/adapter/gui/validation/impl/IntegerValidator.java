/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

/** Passes an empty value (RequiredFieldValidator speaks for that) and a whole number from min to max. */
public class IntegerValidator implements FieldValidator {
	private final int min;
	private final int max;

	public IntegerValidator(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public String validate(String value) {
		if (value == null || value.isEmpty())
			return null;
		try {
			int number = Integer.parseInt(value.trim());
			if (number >= min && number <= max)
				return null;
		} catch (NumberFormatException e) {
			// falls through to the message
		}
		return "Enter a whole number from " + min + " to " + max;
	}
}
