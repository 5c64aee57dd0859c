package com.torrenex.data.config.triggers.actions;

public enum JfrDefaultProfile
{
	/**
	 * Use "default" as the profile
	 */
	DEFAULT("default"),
	/**
	 * Use "profile" as the profile
	 */
	PROFILE("profile");


	private final String label;


	JfrDefaultProfile(String label)
	{
		this.label = label;
	}


	/**
	 * Returns the profile name, such as "default", rather than the constant name.
	 */
	@Override
	public String toString()
	{
		return label;
	}
}
