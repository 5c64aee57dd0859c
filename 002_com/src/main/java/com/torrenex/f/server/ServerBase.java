/*
 * Shared base for server implementations. It builds telemetry time series from heap snapshots,
 * transaction cursors and end-user data, offers agent-download and local-host helpers, and queues
 * ServerListener objects for clients to drain. Subclasses supply snapshot and heap loading, and
 * the base relies on getCursor, getUser and getEndUserData for cursors, the current user and
 * end-user data. Every series ends in buildTelemetry, which wraps parallel timestamp and value
 * lists in a single-node TelemetryData.
 */
package com.torrenex.f.server;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.torrenex.common.ServerConfig;
import com.torrenex.core.events.ServerListener;
import com.torrenex.agent.enduser.EndUserTransaction;
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.data.agent.DownloadArchiveFile;
import com.torrenex.data.config.external.ServerInitConfig;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.data.snapshot.heap.HeapValueType;
import com.torrenex.data.snapshot.heap.HeapViewType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.EndUserValueType;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.TimeLineValueType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.rmi.api.ServerApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public abstract class ServerBase implements ServerApi {

	/**
	 * Filled by Guice field injection from named bindings, which happens after the constructor, so
	 * neither field can be read during construction.
	 */
	@Inject @Named("agentDirectory")
	private File agentDirectory;

	@Inject @Named("vmUseSsl")
	private boolean vmUseSsl;

	/**
	 * Listeners wait here until a client drains them; the synchronized set lets addListener run
	 * alongside drainListeners.
	 */
	private final Set<ServerListener> listeners = Collections.synchronizedSet(Sets.<ServerListener>newHashSet());

	@Override
	public ServerInitConfig getServerInitConfig() throws RemoteException {
		checkAccess(AccessLevel.ADMIN);
		return new ServerInitConfig(getVmTree(true), getThresholds(), getAlerts(), getMailSettings(), getReports(), getExports(), getProbes(), getTransactionSettings(), getViewConfig());
	}

	@Override
	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	protected abstract LinkedHashMap<Long, Snapshot> loadSnapshots(VM vm, SnapshotType type, long startTime, long endTime) throws RemoteException;

	protected abstract HeapData loadHeapData(Snapshot snapshot) throws RemoteException;

	/**
	 * Compares the argument with each address of each local network interface using equals; an I/O
	 * failure while listing them is reported as not local.
	 */
	@Override
	public boolean isLocalAddress(InetAddress inetAddress) throws RemoteException {
		try {
			for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
					InetAddress address = inetAddresses.nextElement();
					if (address.equals(inetAddress)) {
						return true;
					}
				}
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public String getAgentJarPath() throws RemoteException {
		try {
			// An unresolvable path yields "<unknown>" instead of an exception.
			return new File(agentDirectory, "torrenex.jar").getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			return "<unknown>";
		}
	}

	@Override
	public Set<ServerListener> drainListeners() throws RemoteException {
		// Copying and clearing under the set's own lock, which add also takes, makes the drain
		// atomic. A listener added concurrently lands either in this result or in the next drain.
		synchronized (listeners) {
			if (listeners.isEmpty()) {
				return Collections.emptySet();
			}
			Set<ServerListener> result = new HashSet<ServerListener>(listeners);
			listeners.clear();
			return result;
		}
	}

	@Override
	public HeapData getHeapData(Snapshot snapshot) throws RemoteException {
		return loadHeapData(snapshot);
	}

	@Override
	public TelemetryData getHeapTelemetry(VM vm, long startTime, long endTime, String className, HeapViewType viewType, HeapValueType heapValueType)
			throws RemoteException {
		List<Long> timeStamps = Lists.newArrayList();
		List<Long> values = Lists.newArrayList();
		// One point per snapshot, in the map's order and stamped with its key; a snapshot without
		// the class contributes 0 rather than a gap.
		LinkedHashMap<Long, Snapshot> snapshots = loadSnapshots(vm, SnapshotType.HEAP, startTime, endTime);
		for (Long time : snapshots.keySet()) {
			long total = getHeapEntryTotal(snapshots.get(time), viewType, heapValueType, className);
			timeStamps.add(time);
			values.add(total);
		}
		return buildTelemetry(heapValueType, timeStamps, values);
	}

	@Override
	public TelemetryData getTransactionTelemetry(VM vm, long startTime, long endTime, TransactionInfo transactionInfo, TransactionTreeValueType valueType,
			TransactionTreeInterval interval) throws RemoteException {
		return getTelemetry(vm, startTime, endTime, transactionInfo, valueType, interval, new ValueAggregator.TransactionAggregator());
	}

	@Override
	public TelemetryData getAggregatedTransactionTelemetry(VM vm, long startTime, long endTime, TransactionInfo transactionInfo, TransactionTreeValueType valueType,
			TransactionTreeInterval interval) throws RemoteException {
		return getTelemetry(vm, startTime, endTime, transactionInfo, valueType, interval, new ValueAggregator.RootTransactionAggregator());
	}
	
	@Override
	public TelemetryData getTopTransactionTelemetry(VM vm, long startTime, long endTime, String transactionPath, TransactionTreeValueType valueType, int top,
			TransactionTreeInterval interval) throws RemoteException {
		return getTelemetry(vm, startTime, endTime, transactionPath, valueType, interval, new ValueAggregator.HotspotAggregator(top));
	}

	/**
	 * Steps through time like getTelemetry but reads end-user data: an interval without data
	 * leaves no point, and a page missing from an interval's data counts as 0.
	 */
	@Override
	public TelemetryData getEndUserTelemetry(VM vm, long startTime, long endTime, String pageName, EndUserValueType valueType, TransactionTreeInterval interval)
			throws RemoteException {
		List<Long> timeStamps = Lists.newArrayList();
		List<Long> values = Lists.newArrayList();
		long lastInterval = -1;
		for (long time = startTime; time < endTime; time = time + interval.getTimeExtent()) {
			TransactionCursor cursor = getCursor(vm, interval, TransactionDataType.END_USER, time);
			EndUserData data = getEndUserData(cursor);
			long currentInterval = cursor.getStartTime() + interval.getTimeExtent();
			if (data != null && lastInterval < currentInterval) {
				timeStamps.add(currentInterval);
				values.add(getEndUserValue(data, pageName, valueType));
				lastInterval = currentInterval;
			}
		}
		return buildTelemetry(valueType, timeStamps, values);
	}

	@Override
	public ArchiveFile downloadArchive(ArchiveFileType fileType) throws RemoteException, FileNotFoundException {
		// PROFILER is required; an IOException becomes FileNotFoundException and keeps only its
		// message.
		checkAccess(AccessLevel.PROFILER);
		try {
			return exportRemote(new DownloadArchiveFile(fileType, agentDirectory, usesSsl(), getDownloadDirectory()));
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	/**
	 * Null here, and the value is passed on to DownloadArchiveFile; subclasses may override it.
	 */
	public File getDownloadDirectory() {
		return null;
	}

	@Override
	public boolean usesSsl() throws RemoteException {
		return vmUseSsl;
	}

	@Override
	public File getInstallDirectory() throws RemoteException {
		return ServerConfig.getBaseDirectory();
	}

	/**
	 * Returns its argument unchanged, so in this class downloadArchive hands back the plain
	 * object; an override decides what remote callers receive.
	 */
	protected <T extends Remote> T exportRemote(T remote) throws RemoteException {
		return remote;
	}
	
	/**
	 * Each step asks for the cursor at that time and stamps the point at the cursor's start plus
	 * one extent. With extent 60000, start 0 and end 180000, the steps are 0, 60000 and 120000. If
	 * the cursors for 60000 and 120000 both start at 60000, the stamp 120000 is recorded once,
	 * because lastInterval is no longer smaller the second time. A null aggregate leaves no point.
	 */
	protected <T> TelemetryData getTelemetry(VM vm, long startTime, long endTime, T target, TransactionTreeValueType valueType, TransactionTreeInterval interval,
			ValueAggregator<T> aggregator) throws RemoteException {
		List<Long> timeStamps = Lists.newArrayList();
		List<Long> values = Lists.newArrayList();
		long lastInterval = -1;
		for (long time = startTime; time < endTime; time = time + interval.getTimeExtent()) {
			TransactionCursor cursor = getCursor(vm, interval, TransactionDataType.TRANSACTION, time);
			Long value = aggregator.aggregate(this, cursor, target, valueType);
			long currentInterval = cursor.getStartTime() + interval.getTimeExtent();
			if (value != null && lastInterval < currentInterval) {
				timeStamps.add(currentInterval);
				values.add(value);
				lastInterval = currentInterval;
			}
		}
		return buildTelemetry(valueType, timeStamps, values);
	}

	/**
	 * Goes through getHeapData, so an override of it also shapes the telemetry; the view type
	 * derives the data to search, and the first entry with an equal class name wins.
	 */
	private long getHeapEntryTotal(Snapshot snapshot, HeapViewType viewType, HeapValueType heapValueType, String className) throws RemoteException {
		HeapData snapshotHeapData = getHeapData(snapshot);
		HeapData actualHeapData = viewType.getActualHeapData(snapshotHeapData);
		for (HeapEntry heapEntry : actualHeapData.getEntries()) {
			if (className.equals(heapEntry.getClassName())) {
				return getHeapEntryValue(heapEntry, heapValueType);
			}
		}
		return 0;
	}

	/**
	 * Any heap value type other than COUNT or SIZE throws a RuntimeException naming it.
	 */
	private long getHeapEntryValue(HeapEntry heapEntry, HeapValueType heapValueType) {
		switch (heapValueType) {
		case COUNT:
			return heapEntry.getCount();
		case SIZE:
			return heapEntry.getShallowSize();
		default:
			throw new RuntimeException(heapValueType.toString());
		}
	}

	private long getEndUserValue(EndUserData data, String pageName, EndUserValueType valueType) {
		for (EndUserTransaction transaction : data.getTransactions()) {
			if (transaction.getName().equals(pageName)) {
				return getTransactionValue(transaction, valueType);
			}
		}
		return 0;
	}

	private long getTransactionValue(EndUserTransaction transaction, EndUserValueType valueType) {
		switch (valueType) {
		case AVERAGE_PAGE_LOAD_TIMES:
			return transaction.getAverageLoadTime();
		case OVERHEADS:
			// Negative overheads are clamped, so an overhead of -5 is reported as 0.
			return Math.max(0L, transaction.getOverhead());
		default:
			throw new RuntimeException(valueType.toString());
		}
	}

	/**
	 * Every caller adds timestamps and values in pairs, so both arrays have equal length; the
	 * single series is labelled with the value type's name and uses its unit and scale.
	 */
	private TelemetryData buildTelemetry(TimeLineValueType valueType, List<Long> timeStamps, List<Long> values) {
		TelemetryData result = new TelemetryData();
		result.setTimestamps(Longs.toArray(timeStamps));
		TelemetryNode root = new TelemetryNode("Telemetry data", false);
		root.setTelemetryUnit(valueType.getTelemetryUnit(), valueType.getTelemetryScale());
		result.setRootNode(root);
		root.addData(valueType.toString(), "", Longs.toArray(values));
		return result;
	}

	public void addListener(ServerListener serverListener) {
		listeners.add(serverListener);
	}

	/**
	 * Throws SecurityException, not RemoteException, when the user's level is below the required
	 * one; DemoServer overrides this and calls it first.
	 */
	protected void checkAccess(AccessLevel requiredAccessLevel) throws RemoteException {
		if (!getUser().getAccessLevel().isAtLeast(requiredAccessLevel)) {
			throw new SecurityException("Access level " + requiredAccessLevel + " is required for this operation");
		}
	}

}
