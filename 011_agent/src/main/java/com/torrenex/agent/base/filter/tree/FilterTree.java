package com.torrenex.agent.base.filter.tree;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The call tree filters of a session: package or class name prefixes, each included or excluded.
 */
public class FilterTree {

	private final List<String> prefixes = new ArrayList<>();
	private final List<Boolean> included = new ArrayList<>();

	public synchronized void add(String prefix, boolean include) {
		prefixes.add(prefix);
		included.add(include);
	}

	public synchronized boolean isEmpty() {
		return prefixes.isEmpty();
	}

	public synchronized void clear() {
		prefixes.clear();
		included.clear();
	}

	/**
	 * The number of filters, then per filter its prefix and whether it includes.
	 */
	public synchronized void write(DataOutput out) throws IOException {
		out.writeInt(prefixes.size());
		for (int i = 0; i < prefixes.size(); i++) {
			out.writeUTF(prefixes.get(i));
			out.writeBoolean(included.get(i));
		}
	}
}
