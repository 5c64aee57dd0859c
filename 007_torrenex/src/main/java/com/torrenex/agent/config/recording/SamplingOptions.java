/*
 * Holds sampling settings: an overdue threshold in seconds, a cross-VM switch, a list of package
 * prefixes to filter, a list of package entries to include, and a sampling mode. Setters fire
 * named events through the base bean, so edits mark it modified. initDefault, read and the live
 * lists returned by the getters change state without events. read and write move the fields in one
 * fixed order: seconds, switch, filter list, include list, mode name.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.transfer.PortAllocator;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.OptionalXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SamplingOptions extends OptionalXmlBean implements Transferable {
	public static final String PROPERTY_OVERDUE_MINIMUM_SAMPLING_SECONDS = "overdueMinimumSamplingSeconds";

	public static final String PROPERTY_CROSS_VM_SAMPLING = "crossVmSampling";

	public static final String PROPERTY_FILTER_ENTRIES = "filterEntries";

	public static final String PROPERTY_INCLUDE_ENTRIES = "includeEntries";

	public static final String PROPERTY_SAMPLING_MODE = "samplingMode";

	/**
	 * These defaults apply to every new instance. filterEntries starts empty until initDefault is
	 * called.
	 */
	private int overdueMinimumSamplingSeconds = 60;

	private boolean crossVmSampling = true;

	private List<FilterEntry> filterEntries = new ArrayList<FilterEntry>();

	private List<PackageEntry> includeEntries = new ArrayList<PackageEntry>();

	private SamplingMode samplingMode = SamplingMode.EXCLUSIVE;

	/**
	 * Clears any existing filters first, so repeated calls leave the same 21 prefixes rather than
	 * duplicates. The list covers the platform's own packages and a set of third-party ones. It
	 * returns this so it can be chained after the constructor.
	 */
	public SamplingOptions initDefault() {
		filterEntries.clear();
		filterEntries.add(new FilterEntry("java."));
		filterEntries.add(new FilterEntry("javax."));
		filterEntries.add(new FilterEntry("sun."));
		filterEntries.add(new FilterEntry("com.sun."));
		filterEntries.add(new FilterEntry("oracle."));
		filterEntries.add(new FilterEntry("groovy.lang."));
		filterEntries.add(new FilterEntry("org.codehaus.groovy."));
		filterEntries.add(new FilterEntry("org.jruby."));
		filterEntries.add(new FilterEntry("org.apache."));
		filterEntries.add(new FilterEntry("org.eclipse."));
		filterEntries.add(new FilterEntry("org.jboss."));
		filterEntries.add(new FilterEntry("io.undertow."));
		filterEntries.add(new FilterEntry("org.wildfly."));
		filterEntries.add(new FilterEntry("weblogic."));
		filterEntries.add(new FilterEntry("org.glassfish."));
		filterEntries.add(new FilterEntry("com.mysql.jdbc."));
		filterEntries.add(new FilterEntry("org.mariadb."));
		filterEntries.add(new FilterEntry("org.postgresql."));
		filterEntries.add(new FilterEntry("org.h2."));
		filterEntries.add(new FilterEntry("org.hsqldb."));
		filterEntries.add(new FilterEntry("com.mchange."));
		return this;
	}

	public List<PackageEntry> getIncludeEntries() {
		return includeEntries;
	}

	public void setIncludeEntries(List<PackageEntry> includeEntries) {
		List<PackageEntry> oldIncludeEntries = this.includeEntries;
		this.includeEntries = includeEntries;
		// Lists compare by content, so an equal replacement list fires no event.
		firePropertyChange(PROPERTY_INCLUDE_ENTRIES, oldIncludeEntries, includeEntries);
	}

	@BeanAccessor
	public SamplingMode getSamplingMode() {
		return samplingMode;
	}

	@BeanAccessor
	public void setSamplingMode(SamplingMode samplingMode) {
		SamplingMode oldSamplingMode = this.samplingMode;
		this.samplingMode = samplingMode;
		firePropertyChange(PROPERTY_SAMPLING_MODE, oldSamplingMode, samplingMode);
	}

	@BeanAccessor
	public int getOverdueMinimumSamplingSeconds() {
		return overdueMinimumSamplingSeconds;
	}

	@BeanAccessor
	public void setOverdueMinimumSamplingSeconds(int samplingOverdueMaximumSeconds) {
		int oldSamplingOverdueMaximumSeconds = this.overdueMinimumSamplingSeconds;
		this.overdueMinimumSamplingSeconds = samplingOverdueMaximumSeconds;
		// Same-value ints fire nothing, so 60 to 60 leaves the modified flag untouched.
		firePropertyChange(PROPERTY_OVERDUE_MINIMUM_SAMPLING_SECONDS, oldSamplingOverdueMaximumSeconds, samplingOverdueMaximumSeconds);
	}

	@BeanAccessor
	public boolean isCrossVmSampling() {
		return crossVmSampling;
	}

	@BeanAccessor
	public void setCrossVmSampling(boolean samplingCrossVmGlobal) {
		boolean oldSamplingCrossVmGlobal = this.crossVmSampling;
		this.crossVmSampling = samplingCrossVmGlobal;
		firePropertyChange(PROPERTY_CROSS_VM_SAMPLING, oldSamplingCrossVmGlobal, samplingCrossVmGlobal);
	}

	/**
	 * Returns the live list. Adding or removing through it fires no event and does not set the
	 * modified flag.
	 */
	public List<FilterEntry> getFilterEntries() {
		return filterEntries;
	}

	public void setFilterEntries(List<FilterEntry> filterEntries) {
		List<FilterEntry> oldFilterEntries = this.filterEntries;
		this.filterEntries = filterEntries;
		firePropertyChange(PROPERTY_FILTER_ENTRIES, oldFilterEntries, filterEntries);
	}

	@Override
	public boolean isAvailable(SerializationContext serializationContext) {
		return true;
	}

	@Override
	public void read(SerializationContext serializationContext, DataInputStream dis) throws IOException {
		overdueMinimumSamplingSeconds = dis.readInt();
		crossVmSampling = dis.readBoolean();
		// The current list objects are passed in and filled by readList. These calls must stay in
		// the same order as in write.
		PortAllocator.readList(serializationContext, dis, filterEntries);
		PortAllocator.readList(serializationContext, dis, includeEntries);
		// valueOf throws IllegalArgumentException when the read name matches no SamplingMode
		// constant.
		samplingMode = SamplingMode.valueOf(dis.readUTF());
	}

	@Override
	public void write(SerializationContext serializationContext, DataOutputStream dos) throws IOException {
		dos.writeInt(overdueMinimumSamplingSeconds);
		dos.writeBoolean(crossVmSampling);
		PortAllocator.writeList(serializationContext, dos, filterEntries);
		PortAllocator.writeList(serializationContext, dos, includeEntries);
		// samplingMode must be non-null here, since name() is called on it.
		dos.writeUTF(samplingMode.name());
	}
}
