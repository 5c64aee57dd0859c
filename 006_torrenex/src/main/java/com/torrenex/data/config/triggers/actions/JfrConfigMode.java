/*
 * Choice between a predefined profile and a config file, each printed by its readable label.
 */
package com.torrenex.data.config.triggers.actions;

public enum JfrConfigMode
{
	PREDEFINED("Predefined profile"),
	CONFIG_FILE("Config file");


	private final String label;


	JfrConfigMode(String label)
	{
		this.label = label;
	}


	@Override
	public String toString()
	{
		return label;
	}
}
