/*
 * Two request body formats, each printing a readable label instead of its constant name.
 */
package com.torrenex.data.config.triggers.actions;

public enum BodyContentType
{
	FORM_DATA("Form data"),
	JSON("JSON");


	private final String label;


	BodyContentType(String label)
	{
		this.label = label;
	}


	@Override
	public String toString()
	{
		return label;
	}
}
