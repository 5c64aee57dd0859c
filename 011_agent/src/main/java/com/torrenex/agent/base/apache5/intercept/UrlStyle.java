/*
 * Lists the URL formatting choices, parsed from a configuration string. fromValue returns the
 * constant with exactly that value, or def for any unknown or null input. toString returns a
 * label, not the value.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.EnumLabels;

public enum UrlStyle {
	WITHOUT_QUERY("withoutQuery"),
	SCRIPT("script");
	
	private final String value;
	
	public static UrlStyle fromValue(String value, UrlStyle def) {
		for (UrlStyle style : UrlStyle.values()) {
			if (style.value.equals(value)) {
				return style;
			}
		}
		return def;
	}
	
	private UrlStyle(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return EnumLabels.labelFor(this);
	}
}
