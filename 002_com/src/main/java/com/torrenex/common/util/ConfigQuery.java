package com.torrenex.common.util;

import java.util.List;

/**
 * Configuration beans of one class for ConfigStore.save. The two name lists that the callers give are not
 * read yet.
 */
public class ConfigQuery<T> {

	private final List<T> beans;
	private final Class<T> type;

	public ConfigQuery(List<T> beans, List<String> names, List<String> otherNames, Class<T> type) {
		this.beans = beans;
		this.type = type;
	}

	public List<T> getBeans() {
		return beans;
	}

	public Class<T> getType() {
		return type;
	}
}
