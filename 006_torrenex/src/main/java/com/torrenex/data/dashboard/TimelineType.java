/*
 * Two timeline filters, all transactions or web requests only, each printed by label.
 */
package com.torrenex.data.dashboard;

public enum TimelineType
{
	ALL("All transactions"),
	WEB("Web requests");


	private final String label;


	TimelineType(String label)
	{
		this.label = label;
	}


	@Override
	public String toString()
	{
		return label;
	}
}
