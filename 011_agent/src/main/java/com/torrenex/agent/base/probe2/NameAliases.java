/*
 * Keeps one shared map from names to replacement names; resolveAlias gives the mapped name, or the
 * name itself when none was added.
 */
package com.torrenex.agent.base.probe2;

import java.util.HashMap;
import java.util.Map;

public class NameAliases 
{
	private static Map<String, String> aliases = new HashMap<String, String>();
	
	public static String resolveAlias(String name)
	{
		String mapping = aliases.get(name);
		return mapping != null ? mapping : name;
	}
	
	public static void addAlias(String name, String mapping)
	{
		aliases.put(name, mapping);
	}
	
	private NameAliases()
	{
		//avoid instantiation
	}
}
