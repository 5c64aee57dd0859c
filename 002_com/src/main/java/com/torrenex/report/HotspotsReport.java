/*
 * Writes probe hotspots as a root array of primary entries, with the probe type as a root
 * attribute. writeEntry opens an object and writes the common fields but leaves the object open,
 * so callers can add nested content before closing it. Secondary entries are closed right away;
 * primary entries are closed only after their optional content. In hierarchical output each
 * primary entry also gets its secondary entries grouped by probe key, and its backtrace tree
 * written through writeTree.
 */
package com.torrenex.report;

import com.google.common.collect.Maps;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.report.writer.ReportWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotspotsReport extends AbstractReportWriter<HotspotsReport> {

	private final ProbeHotspots hotspots;
	private final TorrenexProbe probeType;

	public HotspotsReport(ProbeHotspots hotspots, TorrenexProbe probe) {
		super("hotspots");
		this.hotspots = hotspots;
		probeType = probe;
	}
	
	@Override
	protected void writeDocument() throws IOException {
		// The attribute is added before calling super.writeDocument, so it is in place when the
		// inherited code writes the document.
		addAttribute("type", probeType.name().toLowerCase());
		super.writeDocument();
	}

	@Override
	protected void writeContent() throws IOException {
		for (ProbeHotspots.PrimaryEntry entry : sortCollection(hotspots.getEntries())) {
			writeEntry(entry);
			if (isHierarchical()) {
				if (!entry.getSecondaryEntries().isEmpty()) {
					Map<String, List<ProbeHotspots.SecondaryEntry>> mp = Maps.newTreeMap();
					for (ProbeHotspots.SecondaryEntry e : entry.getSecondaryEntries()) {
						TorrenexProbe probe = TorrenexProbe.getByType(e.getType());
						String key = probe == null ? ("custom" + e.getType()) : probe.name().toLowerCase();
						List<ProbeHotspots.SecondaryEntry> val = mp.get(key);
						if (val == null) {
							val = new ArrayList<ProbeHotspots.SecondaryEntry>();
							mp.put(key, val);
						}
						val.add(e);
					}
					writer.beginNamedObject("associated");
					for (Map.Entry<String, List<ProbeHotspots.SecondaryEntry>> mpEntry : mp.entrySet()) {
						writer.beginNamedArray(mpEntry.getKey());
						// Each secondary entry is closed right after its common fields, because it
						// has no nested content.
						for (ProbeHotspots.Entry e : sortList(mpEntry.getValue())) {
							writeEntry(e).endObject();
						}
						writer.endArray();
					}
					writer.endObject();
				}
				writer.beginNamedObject("backtraces");
				// mergeSubTrees is false here, so backtrace payloads carry no vm or associated
				// data. The tree's root writes nothing itself, so "backtraces" holds only a
				// "children" array, or nothing when the root has no children.
				writeTree(entry.getBacktraceTree(), false);
				writer.endObject();
			}
			// Closes the object that writeEntry opened for the primary entry.
			writer.endObject();
		}
	}

	/**
	 * Leaves the object open and returns the writer, so the caller decides when to close it. In
	 * hierarchical output the server is omitted only when null or empty; unlike writePayload,
	 * "<null>" is not checked.
	 */
	private ReportWriter writeEntry(ProbeHotspots.Entry e) throws IOException {
		writer.beginObject();
		writer.writeNamedString("name", e.getDescription());
		if (includeTimes) {
			writer.writeNamedLong("time", convertTime(e.getTime()));
		}
		writer.writeNamedLong("count", e.getCount());
		if (!isHierarchical() || (e.getServerDescription() != null && !e.getServerDescription().isEmpty())) {
			writer.writeNamedString("server", e.getServerDescription());
		}
		return writer;
	}

	@Override
	protected boolean isArrayRoot() {
		return true;
	}

}
