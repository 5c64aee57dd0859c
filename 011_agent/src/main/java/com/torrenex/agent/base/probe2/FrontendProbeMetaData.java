/*
 * Holds the frontend's metadata for one probe on top of a ProbeDescriptor. It stores a probe name
 * and payload type, read from a stream by readFrom, along with display settings such as enabled,
 * selectable, recordable, hidden2, label, description and icon. readFrom reads the inherited
 * extended descriptor data only when the stream's flag says it is present. getActiveProbe builds a
 * lazy index over the inherited descriptors. Instances sort by probe name.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.ProbeType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.TelemetryDescriptor;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.io.DataInput;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class FrontendProbeMetaData extends ProbeDescriptor implements Comparable {
	public static final String CONTROL_OBJECTS = "Control Objects";
	public static final String CONTROL_OBJECT = "Control Object";
	private IntMap<TelemetryDescriptor> activeProbes;
	private String probeName;
	private int payloadType;
	private boolean extendedMetaDataAvailable;
	private boolean enabled = true;
	private boolean selectable = true;
	private boolean recordable = true;
	private boolean[] argumentFlags = null;
	private boolean hidden2 = false;
	/**
	 * Both defaults are passed through NameAliases once, when each instance is created; setLabel
	 * and setDescription2 replace them with no alias lookup.
	 */
	private String label = NameAliases.resolveAlias(CONTROL_OBJECTS);
	private String description2 = NameAliases.resolveAlias(CONTROL_OBJECT);
	@Nullable
	private String iconName = null;

	/**
	 * A name whose first character is a digit gets the prefix "script." with no lookup, so "3abc"
	 * becomes "script.3abc". Any other name is looked up as "builtin." plus the name. A matching
	 * ProbeType other than ALL_CUSTOM supplies its own class name; otherwise the input comes back
	 * unchanged. An empty name skips the digit check and goes straight to the lookup.
	 */
	public static String resolveName(String className) {
		if (!className.isEmpty() && Character.isDigit(className.charAt(0))) {
			return "script." + className;
		}
		ProbeType probeType = ProbeType.fromClassName("builtin." + className);
		if (probeType != null && probeType != ProbeType.ALL_CUSTOM) {
			className = probeType.getClassName();
		}
		return className;
	}

	public FrontendProbeMetaData() {
	}

	public FrontendProbeMetaData(String className, String probeName, int payloadType) {
		super(className);
		this.probeName = probeName;
		this.payloadType = payloadType;
	}

	/**
	 * The read order is UTF name, int payload type, then boolean flag, and the writer must use the
	 * same order. The version number is only passed on to the inherited read.
	 */
	public void readFrom(DataInput in, int version) throws IOException {
		this.probeName = in.readUTF();
		this.payloadType = in.readInt();
		this.extendedMetaDataAvailable = in.readBoolean();
		if (this.extendedMetaDataAvailable) {
			read(in, this.probeName, version);
		}
	}

	public int compareByProbeName(FrontendProbeMetaData o2) {
		return getProbeName().compareTo(o2.getProbeName());
	}

	/**
	 * The first call builds the map once. Indices count only the descriptors whose type is not 0,
	 * in iteration order. For descriptor types [0, 3, 5], index 0 gives the second descriptor and
	 * index 1 the third. The map is never rebuilt, so descriptors added later are not indexed.
	 */
	public TelemetryDescriptor getActiveProbe(int index) {
		if (this.activeProbes == null) {
			this.activeProbes = new HashIntMap<>();
			int i = 0;
			for (TelemetryDescriptor probe : getDescriptors()) {
				if (probe.getType() != 0) {
					this.activeProbes.put(i++, probe);
				}
			}
		}
		return this.activeProbes.get(index);
	}

	public String getProbeName() {
		return this.probeName;
	}

	public int getPayloadType() {
		return this.payloadType;
	}

	public boolean isExtendedMetaDataAvailable() {
		return this.extendedMetaDataAvailable;
	}

	@Override
	public String toString() {
		return "FrontendProbeMetaData{probeName='" + this.probeName + '\'' + ", payloadType=" + this.payloadType + ", extendedMetaDataAvailable=" + this.extendedMetaDataAvailable + ", iconName =" + this.iconName + "}";
	}

	public String getPayloadLabel(int index) {
		return getSettings().getLabel(index);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSelectable() {
		return this.selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isRecordable() {
		return this.recordable;
	}

	public void setRecordable(boolean recordable) {
		this.recordable = recordable;
	}

	public void setArgumentFlags(boolean... argumentFlags) {
		this.argumentFlags = argumentFlags;
	}

	public boolean isArgumentRequired(int argument) {
		// A null array means every argument is required. Otherwise the argument is used as a
		// direct array index.
		return this.argumentFlags == null ? true : this.argumentFlags[argument];
	}

	public boolean isHidden2() {
		return this.hidden2;
	}

	public void setHidden2(boolean hidden2) {
		this.hidden2 = hidden2;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription2() {
		return this.description2;
	}

	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	@Nullable
	public String getIconName() {
		return this.iconName;
	}

	public void setIconName(@Nullable String iconName) {
		this.iconName = iconName;
	}

	@Override
	public int compareTo(Object o) {
		// The cast means any object that is not a FrontendProbeMetaData throws ClassCastException.
		// Ordering is lexicographic by probe name.
		return compareByProbeName((FrontendProbeMetaData) o);
	}
}
