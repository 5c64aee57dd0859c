/*
 * Collects the description of a chart or table of metrics through chained MetricBuilder calls, and
 * writes it to or reads it from a binary stream. Metric descriptors created by the add methods go
 * into the series list. Timers, rates and histograms are also filed under each index they are
 * given, and identifiers added by addId grow the ids array and are mapped from indexes. write and
 * read must walk the fields in the same order, and read skips fields that a stream's version does
 * not hold, so older streams still load. The two index maps are transient and are not part of the
 * stream.
 */
package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.probe.ControlSource;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe2.Unit;
import com.torrenex.agent.probe2.ValueKind;
import com.torrenex.agent.core.telemetry.data.ValueType;
import com.torrenex.agent.common.collections.HashIntMap;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChartDescriptor extends MetricBuilder {

	public static final String DEFAULT_DESCRIPTION = "[No description set]";
	
	/**
	 * Stream codes for the value type, converted by typeToInt and intToType; changing a value
	 * makes streams written earlier decode to a different type or fail.
	 */
	private static final int TYPE_NUMERIC = 1;
	private static final int TYPE_TEXT = 2;
	private static final int TYPE_BOOLEAN = 3;

	private String name;

	private String description = DEFAULT_DESCRIPTION;

	private String label;

	private boolean visible;

	private boolean expanded;

	private boolean hidden;

	private boolean normalized;

	private boolean reset;

	private boolean sorted;
	
	private boolean enabled = true;
	
	private List<ChartLine> sections = new ArrayList<ChartLine>();

	private List<ChartLine> lines = new ArrayList<ChartLine>();

	private List<TelemetryDescriptor> series = new ArrayList<TelemetryDescriptor>();

	private String[] seriesNames;

	private int[] seriesIndexes;
	
	private String[] tags;

	/**
	 * Starts as an empty array rather than null, so addId can copy it and getIds can be read
	 * without a null check.
	 */
	private String[] ids = new String[0];
	
	/**
	 * Next index handed to timer, rate, histogram, gauge and counter descriptors; addSeries does
	 * not advance it.
	 */
	private int count;
	
	/**
	 * Raised only by addCounter, so getSeriesCount reports how many counters were added, not the
	 * size of series.
	 */
	private int seriesCount;
	
	private boolean selectable;
	
	private boolean persistent;
	
	private boolean exported;
	
	private boolean pinned;
	
	private boolean locked;

	private String openLabel = "Open";

	private String closeLabel = "Close";

	private ValueType valueType = ValueType.NUMERIC;

	/**
	 * Filled by addControlSource, including the calls made inside setNormalized and setVisible;
	 * read adds to it without clearing it first.
	 */
	private final Set<ControlSource> flags = new HashSet<ControlSource>();

	/**
	 * Maps each index passed to addTimer, addRate or addHistogram to the descriptors registered
	 * under it; not written by write, so a descriptor built by read starts with it empty.
	 */
	private transient HashIntMap<List<TelemetryDescriptor>> seriesByIndex = new HashIntMap<List<TelemetryDescriptor>>();
	
	/**
	 * Maps an index to a position in ids, as set by addId; like seriesByIndex it is rebuilt only
	 * by calls, never by read.
	 */
	private transient HashIntMap<Integer> idsByIndex = new HashIntMap<Integer>();
	
	/**
	 * Leaves name and label null, so read (or setName and setLabel) must fill them before write,
	 * because writeUTF cannot write null.
	 */
	public ChartDescriptor() {
		
	}
	
	/**
	 * The label starts equal to the name until setLabel replaces it.
	 */
	public ChartDescriptor(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		this.name = name;
		this.label = name;
	}

	/**
	 * The field order here is the stream format; read consumes the same sequence, and any change
	 * must be made in both and gated by a version check in read.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(description);
		out.writeUTF(label);
		out.writeUTF(openLabel);
		out.writeUTF(closeLabel);
		out.writeBoolean(visible);
		out.writeBoolean(expanded);
		out.writeBoolean(hidden);
		out.writeBoolean(normalized);
		out.writeBoolean(reset);
		out.writeBoolean(sorted);
		// Size and elements are written inside one lock on the set, so the count matches the
		// number of ids that follow for writers that also lock it.
		synchronized (flags) {
			out.writeInt(flags.size());
			for (ControlSource flag : flags) {
				out.writeInt(ProbeRecord.idOf(flag));
			}
		}
		out.writeInt(typeToInt(valueType));
		out.writeInt(sections.size());
		for (ChartLine section : sections) {
			section.write(out);
		}
		out.writeInt(lines.size());
		for (ChartLine line : lines) {
			line.write(out);
		}
		out.writeInt(series.size());
		for (TelemetryDescriptor line : series) {
			line.write(out);
		}
		// A null array is written as length 0, so after a round trip seriesNames, tags or
		// seriesIndexes come back as empty arrays, not null.
		writeStrings(out, ids);
		writeStrings(out, seriesNames);
		writeStrings(out, tags);
		writeInts(out, seriesIndexes);
		
		out.writeBoolean(persistent);
		out.writeBoolean(exported);
		out.writeBoolean(pinned);
		out.writeBoolean(locked);
	}
	
	/**
	 * The version gates which fields exist: below 32 reset, sorted and flags are absent, below 36
	 * persistent is absent, and below 38 exported, pinned and locked are absent and stay false.
	 */
	public void read(DataInput in, String probeName, int version) throws IOException {
		name = in.readUTF();
		description = in.readUTF();
		label = in.readUTF();
		openLabel = in.readUTF();
		closeLabel = in.readUTF();
		visible = in.readBoolean();
		expanded = in.readBoolean();
		hidden = in.readBoolean();
		normalized = in.readBoolean();
		if (version >= 32) {
			reset = in.readBoolean();
			sorted = in.readBoolean();
			int flagSize = in.readInt();
			for (int i = 0; i < flagSize; i++) {
				flags.add(ProbeRecord.objectTypeForId(in.readInt()));
			}
		}
		valueType = intToType(in.readInt());
		int sectionSize = in.readInt();
		for (int idx = 0; idx < sectionSize; idx++) {
			sections.add(ChartLine.readLine(in, version));
		}
		int lineSize = in.readInt();
		for (int idx = 0; idx < lineSize; idx++) {
			lines.add(ChartLine.readLine(in, version));
		}
		int seriesSize = in.readInt();
		for (int idx = 0; idx < seriesSize; idx++) {
			series.add(TelemetryDescriptor.read(in, version));
		}
		ids = readStrings(in);
		seriesNames = readStrings(in);
		tags = readStrings(in);
		seriesIndexes = readInts(in);
		if (version >= 36) {
			persistent = in.readBoolean();
		} else {
			// Streams older than version 36 carry no persistent flag, so it is set only when the
			// probe name matches this literal and stays false otherwise.
			if ("builtin.PersistenceProbe".equals(probeName)) {
				persistent = true;
			}
		}
		if (version >= 38) {
			exported = in.readBoolean();
			pinned = in.readBoolean();
			locked = in.readBoolean();
		}
	}

	private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
		if (strings == null) {
			out.writeInt(0);
		} else {
			out.writeInt(strings.length);
			for (String string : strings) {
				out.writeUTF(string);
			}
		}
	}

	/**
	 * Never returns null; a stored length of 0 gives an empty array.
	 */
	private static String[] readStrings(DataInput in) throws IOException {
		String[] out = new String[in.readInt()];
		for (int idx = 0; idx < out.length; idx++) {
			out[idx] = in.readUTF();
		}
		return out;
	}
	
	private static void writeInts(DataOutputStream out, int[] ints) throws IOException {
		if (ints == null) {
			out.writeInt(0);
		} else {
			out.writeInt(ints.length);
			for (int ordinal : ints) {
				out.writeInt(ordinal);
			}
		}
	}

	private static int[] readInts(DataInput in) throws IOException {
		int[] out = new int[in.readInt()];
		for (int idx = 0; idx < out.length; idx++) {
			out[idx] = in.readInt();
		}
		return out;
	}

	public HashIntMap<List<TelemetryDescriptor>> seriesMap() {
		return seriesByIndex;
	}
	
	public HashIntMap idMap() {
		return idsByIndex;
	}

	/**
	 * Example: on a fresh descriptor, addTimer("t", new int[]{2, 4}, "", false) creates a
	 * descriptor with index 0, adds it to series and to the lists for keys 2 and 4, and the next
	 * add method hands out index 1.
	 */
	public MetricBuilder addTimer(String name, int[] indexes, String id, boolean defaultFlag) {
		register(new TelemetryDescriptor(TelemetryDescriptor.TYPE_TIMER, count++, name, Unit.SECONDS, 1, id, defaultFlag), indexes);
		return this;
	}
	
	public MetricBuilder addRate(String name, int[] indexes, String id, boolean defaultFlag) {
		register(new TelemetryDescriptor(TelemetryDescriptor.TYPE_RATE, count++, name, Unit.PERCENT, 1, id, defaultFlag), indexes);
		return this;
	}
	
	public MetricBuilder addHistogram(String name, int[] indexes, String id, boolean defaultFlag) {
		register(new TelemetryDescriptor(TelemetryDescriptor.TYPE_HISTOGRAM, count++, name, Unit.COUNT, 1, id, defaultFlag), indexes);
		return this;
	}

	/**
	 * The same descriptor object is shared by every index list it is added to and by series, so it
	 * is appended to series exactly once per call.
	 */
	private void register(TelemetryDescriptor line, int[] indexes) {
		for (int index : indexes) {
			List<TelemetryDescriptor> lines = seriesByIndex.get(index);
			if (lines == null) {
				lines = new ArrayList<TelemetryDescriptor>();
				seriesByIndex.put(index, lines);
			}
			lines.add(line);
		}
		series.add(line);
	}

	/**
	 * Unlike timers, gauges are not filed in seriesByIndex and always use Unit.BYTES with factor
	 * 1.
	 */
	public MetricBuilder addGauge(String name, String id) {
		series.add(new TelemetryDescriptor(TelemetryDescriptor.TYPE_GAUGE, count++, name, Unit.BYTES, 1, id, false));
		return this;
	}

	/**
	 * The id must be empty or two characters long, otherwise the TelemetryDescriptor constructor
	 * throws before anything is added.
	 */
	public MetricBuilder addCounter(String name, Unit unit, float factor, String id, boolean defaultFlag) {
		seriesCount++;
		series.add(new TelemetryDescriptor(TelemetryDescriptor.TYPE_COUNTER, count++, name, unit, factor, id, defaultFlag));
		return this;
	}

	@Override
	public MetricBuilder addGauge(String name) {
		return addGauge(name, "");
	}

	@Override
	public MetricBuilder addCounter(String name, Unit unit, float factor) {
		return addCounter(name, unit, factor, "", false);
	}

	@Override
	public MetricBuilder addSeries(String name) {
		return addSeries(name, false);
	}

	public MetricBuilder addSeries(String name, boolean stacked) {
		return addSeries(name, stacked, "", false);
	}

	/**
	 * Uses the series constructor of TelemetryDescriptor, which sets index -1 and leaves count
	 * unchanged.
	 */
	public MetricBuilder addSeries(String name, boolean stacked, String id, boolean defaultFlag) {
		series.add(new TelemetryDescriptor(name, stacked, id, defaultFlag));
		return this;
	}
	
	public int getSeriesCount() {
		return seriesCount;
	}
	
	/**
	 * Appends the id by copying into a one-longer array. Example: with ids empty, addId("x", new
	 * int[]{3, 5}) gives ids = ["x"] and maps both 3 and 5 to position 0.
	 */
	public MetricBuilder addId(String metricId, int[] indexes) {
		Integer ret = ids.length;
		String[] temp = new String[ids.length + 1];
		System.arraycopy(ids, 0, temp, 0, ids.length);
		temp[ids.length] = metricId;
		ids = temp;
		
		for (int index : indexes) {
			idsByIndex.put(index, ret);
		}
		
		return this;
	}

	public String[] getIds() {
		return ids;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public MetricBuilder setValueType(ValueType valueType) {
		this.valueType = valueType;
		return this;
	}

	/**
	 * Adding a section switches the value type to BOOLEAN, replacing whatever setValueType set
	 * before.
	 */
	@Override
	public MetricBuilder addSection(String description, ValueKind kind) {
		valueType = ValueType.BOOLEAN;
		sections.add(new ChartLine(description, kind, false));
		return this;
	}

	@Override
	public MetricBuilder addLine(String description, ValueKind kind, boolean newSection) {
		lines.add(new ChartLine(description, kind, newSection));
		return this;
	}

	public List<ChartLine> getSections() {
		return sections;
	}

	public List<ChartLine> getLines() {
		return lines;
	}

	public List<TelemetryDescriptor> getSeries() {
		return series;
	}

	public String[] getSeriesNames() {
		return seriesNames;
	}

	@Override
	public MetricBuilder setSeriesNames(String[] seriesNames) {
		this.seriesNames = seriesNames;
		return this;
	}
	
	public String[] getTags() {
		return tags;
	}
	
	public MetricBuilder setTags(String[] tags) {
		this.tags = tags;
		return this;
	}

	public boolean isNormalized() {
		return normalized;
	}

	/**
	 * The two control sources are added whatever value is passed, including false.
	 */
	@Override
	public MetricBuilder setNormalized(boolean normalized) {
		this.normalized = normalized;
		addControlSource(ControlSource.fromDescription);
		addControlSource(ControlSource.fromId);
		return this;
	}

	public int[] getSeriesIndexes() {
		return seriesIndexes;
	}

	@Override
	public MetricBuilder setSeriesIndexes(int[] seriesOrdinals) {
		this.seriesIndexes = seriesOrdinals;
		return this;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Adds the hotspot control source for both true and false.
	 */
	@Override
	public MetricBuilder setVisible(boolean visible) {
		this.visible = visible;
		addControlSource(ControlSource.hotspot);
		return this;
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public MetricBuilder setExpanded(boolean expanded) {
		this.expanded = expanded;
		return this;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public MetricBuilder setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}
	
	
	public MetricBuilder setReset(boolean reset) {
		this.reset = reset;
		return this;
	}

	public boolean isReset() {
		return reset;
	}

	public boolean isSorted() {
		return sorted;
	}

	public MetricBuilder setSorted(boolean sorted) {
		this.sorted = sorted;
		return this;
	}

	public String getName() {
		return name;
	}

	@Override
	public MetricBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public MetricBuilder setLabel(String label) {
		this.label = label;
		return this;
	}

	@Override
	public MetricBuilder setOpenLabel(String openLabel) {
		this.openLabel = openLabel;
		return this;
	}

	@Override
	public MetricBuilder setCloseLabel(String closeLabel) {
		this.closeLabel = closeLabel;
		return this;
	}

	@Override
	public MetricBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getOpenLabel() {
		return openLabel;
	}

	public String getCloseLabel() {
		return closeLabel;
	}

	/**
	 * Returns the live set, so changes made through it affect what write emits.
	 */
	public Collection getFlags() {
		return flags;
	}

	public MetricBuilder addControlSource(ControlSource flag) {
		flags.add(flag);
		return this;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public MetricBuilder setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
	
	public boolean isSelectable() {
		return selectable;
	}
	
	@Override
	public MetricBuilder setSelectable(boolean selectable) {
		this.selectable = selectable;
		return this;
	}
	
	public int getCount() {
		return count;
	}

	/**
	 * Compares names, labels, the visible, expanded, hidden, reset, sorted, exported and pinned
	 * flags, sections, lines, series, seriesNames, ids and valueType; description, normalized,
	 * enabled, flags, tags, seriesIndexes, selectable, persistent and locked do not take part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		ChartDescriptor that = (ChartDescriptor) obj;

		if (exported != that.exported) return false;
		if (pinned != that.pinned) return false;
		if (visible != that.visible) return false;
		if (hidden != that.hidden) return false;
		if (reset != that.reset) return false;
		if (sorted != that.sorted) return false;
		if (expanded != that.expanded) return false;
		if (sections != null ? !sections.equals(that.sections) : that.sections != null) return false;
		if (lines != null ? !lines.equals(that.lines) : that.lines != null) return false;
		if (closeLabel != null ? !closeLabel.equals(that.closeLabel) : that.closeLabel != null) return false;
		if (!Arrays.equals(seriesNames, that.seriesNames)) return false;
		if (!Arrays.equals(ids, that.ids)) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (openLabel != null ? !openLabel.equals(that.openLabel) : that.openLabel != null) return false;
		if (label != null ? !label.equals(that.label) : that.label != null) return false;
		if (series != null ? !series.equals(that.series) : that.series != null) return false;
		if (valueType != that.valueType) return false;

		return true;
	}

	/**
	 * Uses only the name, which equals also compares, so equal descriptors always hash alike.
	 */
	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}


	/**
	 * Unknown or null types throw, so write fails rather than storing a code that intToType cannot
	 * read back.
	 */
	public static int typeToInt(ValueType type) {
		if (type == ValueType.NUMERIC) {
			return TYPE_NUMERIC;
		} else if (type == ValueType.TEXT) {
			return TYPE_TEXT;
		} else if (type == ValueType.BOOLEAN) {
			return TYPE_BOOLEAN;
		} else {
			throw new RuntimeException("unknown type "+type);
		}
	}

	public static ValueType intToType(int type) {
		if (type == TYPE_NUMERIC) {
			return ValueType.NUMERIC;
		} else if (type == TYPE_TEXT) {
			return ValueType.TEXT;
		} else if (type == TYPE_BOOLEAN) {
			return ValueType.BOOLEAN;
		} else {
			throw new RuntimeException("unknown type "+type);
		}
	}

	/**
	 * Returns the first series whose "name: " prefix begins the given text. Example: with
	 * seriesNames ["cpu", "cpu2"], "cpu2: 5" does not start with "cpu: " but does start with
	 * "cpu2: ", giving 1. Null text or null names give -1.
	 */
	public int indexOfPrefix(String prefix) {
		if (prefix != null && seriesNames != null) {
			for (int idx = 0; idx < seriesNames.length; idx++) {
				if (prefix.startsWith(prefixFor(idx))) {
					return idx;
				}
			}
		}
		return -1;
	}

	/**
	 * Out-of-range indexes and null seriesNames give the empty prefix rather than throwing.
	 */
	public String prefixFor(int index) {
		if (seriesNames != null && index >= 0 && index < seriesNames.length) {
			return seriesNames[index] + ": ";
		}
		return "";
	}
	
	/**
	 * The initial capacity of a text of that index: its prefix and room for the rest.
	 */
	public int capacityFor(int index) {
		// Example: with seriesNames[0] = "cpu", the prefix "cpu: " has 5 characters, giving 69; an
		// index with no name gives 64.
		return prefixFor(index).length() + 64;
	}

	public boolean isPersistent() {
		return persistent;
	}
	
	public ChartDescriptor setPersistent(boolean persistent) {
		this.persistent = persistent;
		return this;
	}
	
	public boolean isExported() {
		return exported;
	}
	
	public ChartDescriptor setExported(boolean exported) {
		this.exported = exported;
		return this;
	}
	
	public boolean isPinned() {
		return pinned;
	}
	
	public ChartDescriptor setPinned(boolean pinned) {
		this.pinned = pinned;
		return this;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public ChartDescriptor setLocked(boolean locked) {
		this.locked = locked;
		return this;
	}
	
}
