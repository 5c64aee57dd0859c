package com.torrenex.rmi.api;

import com.shared.common.stats.Counter;
import com.torrenex.core.events.ServerListener;
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.config.external.ServerInitConfig;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.snapshot.heap.HeapValueType;
import com.torrenex.data.snapshot.heap.HeapViewType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.EndUserValueType;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.user.User;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.api.ClientSession;
import com.torrenex.transactions.navigation.Direction;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.CredentialException;

/**
 * What a logged-in user does through the session: the server's configuration, telemetries over time of the
 * heap snapshots, transactions and end-user pages, the dashboard and samples, the agent download and the
 * user's own settings.
 */
public interface ServerApi extends ClientSession {

	/**
	 * The whole configuration of the server; for administrators only.
	 */
	ServerInitConfig getServerInitConfig() throws RemoteException;

	/**
	 * The monitored VMs that the server knows, ordered by their group path and name; with groups, the root
	 * group and each group that holds one of them come before their VMs.
	 */
	List<VM> getVmTree(boolean withGroups) throws RemoteException;

	List<Threshold> getThresholds() throws RemoteException;

	List<Alert> getAlerts() throws RemoteException;

	SmtpConfig getMailSettings() throws RemoteException;

	List<String> getReports() throws RemoteException;

	List<String> getExports() throws RemoteException;

	List<String> getProbes() throws RemoteException;

	List<FilterSet> getTransactionSettings() throws RemoteException;

	ViewSettings getViewConfig() throws RemoteException;

	long getCurrentTime() throws RemoteException;

	boolean isLocalAddress(InetAddress inetAddress) throws RemoteException;

	String getAgentJarPath() throws RemoteException;

	boolean usesSsl() throws RemoteException;

	File getInstallDirectory() throws RemoteException;

	/**
	 * The agent folder as an archive that the client reads; for profilers and administrators.
	 */
	ArchiveFile downloadArchive(ArchiveFileType fileType) throws RemoteException, FileNotFoundException;

	/**
	 * The events for this session since the last call.
	 */
	Set<ServerListener> drainListeners() throws RemoteException;

	HeapData getHeapData(Snapshot snapshot) throws RemoteException;

	TelemetryData getHeapTelemetry(VM vm, long startTime, long endTime, String className, HeapViewType viewType, HeapValueType heapValueType)
			throws RemoteException;

	/**
	 * The cursor of the stored data nearest to the time.
	 */
	TransactionCursor getCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type, long time) throws RemoteException;

	EndUserData getEndUserData(TransactionCursor cursor) throws RemoteException;

	TelemetryData getTransactionTelemetry(VM vm, long startTime, long endTime, TransactionInfo transactionInfo, TransactionTreeValueType valueType,
			TransactionTreeInterval interval) throws RemoteException;

	TelemetryData getAggregatedTransactionTelemetry(VM vm, long startTime, long endTime, TransactionInfo transactionInfo, TransactionTreeValueType valueType,
			TransactionTreeInterval interval) throws RemoteException;

	TelemetryData getTopTransactionTelemetry(VM vm, long startTime, long endTime, String transactionPath, TransactionTreeValueType valueType, int top,
			TransactionTreeInterval interval) throws RemoteException;

	TelemetryData getEndUserTelemetry(VM vm, long startTime, long endTime, String pageName, EndUserValueType valueType, TransactionTreeInterval interval)
			throws RemoteException;

	/**
	 * The groups of the monitored VMs with the threshold violations of each VM, summed up in each group.
	 */
	Group<Map<ThresholdIdentifier, Counter>> getDashboardGroups() throws RemoteException;

	/**
	 * The transaction counts over the range with the alerts in it; null when the server has none.
	 */
	DashboardTimeline getDashboardTimeline(SparkLineRange range) throws RemoteException;

	Collection<DashboardTransaction> getDashboardTransactions() throws RemoteException;

	/**
	 * The newest sample; null when there is none.
	 */
	SampleCursor getFirstSampleCursor() throws RemoteException;

	/**
	 * Null at the end.
	 */
	SampleCursor getAdjacentSampleCursor(SampleCursor cursor, Direction direction) throws RemoteException;

	SampleData getSampleData(SampleCursor cursor) throws RemoteException;

	/**
	 * The number of samples per hour.
	 */
	SampleHistogramData getSampleHistogram() throws RemoteException;

	/**
	 * Stores a new user or the changes of one; for administrators only.
	 */
	void saveUser(User user) throws RemoteException, CredentialException;

	/**
	 * Stores the view settings of the session's user.
	 */
	void saveViewSettings(ViewSettings viewSettings) throws RemoteException, CredentialException;
}
