package com.torrenex.agent.base.probe2.filter;

import com.torrenex.agent.base.probe2.ProbeEntry;

import java.util.regex.Pattern;

/**
 * The text filter of a probe's hot spot view: an entry passes when its name contains the filter
 * text, case ignored, where '*' stands for any text. Entries of the agent's own (consolidated,
 * jumps, null) pass unless removeUnknown is set.
 */
public class EntryFilter {

	private final String filter;
	private final boolean removeRecursion;
	private final ExcessTimeMode excessTimeMode;
	private final boolean removeUnknown;
	private Pattern pattern;

	public EntryFilter(String filter, boolean removeRecursion, ExcessTimeMode excessTimeMode, boolean removeUnknown) {
		this.filter = filter;
		this.removeRecursion = removeRecursion;
		this.excessTimeMode = excessTimeMode;
		this.removeUnknown = removeUnknown;
	}

	public EntryFilter compile() {
		StringBuilder regex = new StringBuilder(".*");
		for (String part : filter.split("\\*", -1)) {
			regex.append(Pattern.quote(part)).append(".*");
		}
		pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return this;
	}

	public boolean isRemoveRecursion() {
		return removeRecursion;
	}

	public ExcessTimeMode getExcessTimeMode() {
		return excessTimeMode;
	}

	public boolean accepts(ProbeEntry entry) {
		if (entry == null || entry.getEntryId() < 0) {
			return !removeUnknown;
		}
		if (pattern == null) {
			compile();
		}
		return entry.getEntryName() != null && pattern.matcher(entry.getEntryName()).matches();
	}

	/**
	 * Without a filter every entry passes.
	 */
	public static boolean accepts(EntryFilter filter, ProbeEntry entry) {
		return filter == null || filter.accepts(entry);
	}
}
