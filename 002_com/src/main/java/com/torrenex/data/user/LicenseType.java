/*
 * Classifies a license key by its text prefix and gives each class a readable description, which
 * is also its text form.
 */
package com.torrenex.data.user;

/**
 * License types.
 */
public enum LicenseType
{
	PERMANENT("Permanent license"), ADDITIONAL("Additional VMs"), EVALUATION("Evaluation license"), UNKNOWN("Unknown");

	private String description;

	/**
	 * Returns the appropriate license type for the given key text.
	 */
	public static LicenseType getFromKeyText(String keyText)
	{
		// Prefixes are tried in order; an empty text yields UNKNOWN.
		if (keyText.startsWith("F-2"))
			return PERMANENT;
		if (keyText.startsWith("F-3"))
			return ADDITIONAL;
		if (keyText.startsWith("E-"))
			return EVALUATION;
		return UNKNOWN;
	}

	LicenseType(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return description;
	}
}
