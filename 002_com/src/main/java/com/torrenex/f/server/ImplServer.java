package com.torrenex.f.server;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.shared.common.stats.Counter;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.agent.transaction.TransactionClassifier;
import com.torrenex.agent.tree.policy.PolicyType;
import com.torrenex.config.agents.AgentConfig;
import com.torrenex.config.alerts.AlertConfig;
import com.torrenex.config.alerts.ExportConfig;
import com.torrenex.config.alerts.ImportConfig;
import com.torrenex.config.alerts.MailConfig;
import com.torrenex.config.alerts.ReportConfig;
import com.torrenex.config.alerts.ThresholdConfig;
import com.torrenex.config.probes.ProbeConfig;
import com.torrenex.config.transactions.TransactionConfig;
import com.torrenex.config.transactions.ViewConfig;
import com.torrenex.core.cluster.ClusterConfig;
import com.torrenex.core.events.ListenerRegistry;
import com.torrenex.core.store.ResultStore;
import com.torrenex.core.store.XmlConfig;
import com.torrenex.data.base.Interval;
import com.torrenex.data.config.SmtpConfig;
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
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.license.LicenseManager;
import com.torrenex.rmi.api.ClientSettings;
import com.torrenex.rmi.api.LogServer;
import com.torrenex.server.api.TransactionDataService;
import com.torrenex.server.core.ServerContext;
import com.torrenex.transactions.navigation.Direction;
import com.torrenex.xmlstore.XmlBeanStore;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.security.auth.login.CredentialException;

/**
 * The session of a logged-in user, created by SessionCreator with the user and the server that exports its
 * remote objects as the assisted arguments. It reads what the server holds: the configuration services, the
 * users, the snapshots, the transaction data and the VMs that the server knows.
 */
public class ImplServer extends ServerBase {

	private final User authenticatedUser;
	private final LogServer logServer;
	private final ThresholdConfig thresholdConfig;
	private final AlertConfig alertConfig;
	private final MailConfig mailConfig;
	private final ReportConfig reportConfig;
	private final ExportConfig exportConfig;
	private final ProbeConfig probeConfig;
	private final TransactionConfig transactionConfig;
	private final UserManager userManager;
	private final ResultStore resultStore;

	@Inject
	private TransactionDataService transactionData;

	@Inject
	private ServerContext serverContext;

	/**
	 * The client settings, main service, licence manager, XML configuration, import, agent, view and cluster
	 * configurations, listener registry and bean store are not used by any job of the session yet.
	 */
	@Inject
	public ImplServer(@Assisted User authenticatedUser, @Assisted LogServer logServer, ClientSettings clientSettings, MainService mainService, LicenseManager licenseManager,
			XmlConfig xmlConfig, ThresholdConfig thresholdConfig, AlertConfig alertConfig, MailConfig mailConfig, ReportConfig reportConfig, ExportConfig exportConfig,
			ImportConfig importConfig, ProbeConfig probeConfig, AgentConfig agentConfig, ViewConfig viewConfig, TransactionConfig transactionConfig,
			ListenerRegistry listenerRegistry, UserManager userManager, XmlBeanStore beanStore, ResultStore resultStore, ClusterConfig clusterConfigService) {
		this.authenticatedUser = authenticatedUser;
		this.logServer = logServer;
		this.thresholdConfig = thresholdConfig;
		this.alertConfig = alertConfig;
		this.mailConfig = mailConfig;
		this.reportConfig = reportConfig;
		this.exportConfig = exportConfig;
		this.probeConfig = probeConfig;
		this.transactionConfig = transactionConfig;
		this.userManager = userManager;
		this.resultStore = resultStore;
	}

	@Override
	public User getUser() {
		return authenticatedUser;
	}

	@Override
	public List<VM> getVmTree(boolean withGroups) {
		TreeSet<VM> vms = new TreeSet<VM>(serverContext.getVms());
		if (withGroups) {
			vms.add(serverContext.getDefaultVm());
			for (VM vm : serverContext.getVms()) {
				for (String path = vm.getGroupName(); !path.isEmpty(); path = path.substring(0, Math.max(0, path.lastIndexOf('/')))) {
					int slash = path.lastIndexOf('/');
					vms.add(new VM(VmType.GROUP, 0, 0, path.substring(slash + 1), slash < 0 ? "" : path.substring(0, slash)));
				}
			}
		}
		return new ArrayList<VM>(vms);
	}

	@Override
	public List<Threshold> getThresholds() {
		return thresholdConfig.getThresholds();
	}

	@Override
	public List<Alert> getAlerts() {
		return alertConfig.getAlerts();
	}

	@Override
	public SmtpConfig getMailSettings() throws RemoteException {
		checkBeanAccess(SmtpConfig.class);
		return mailConfig.getSmtpConfig();
	}

	@Override
	public List<String> getReports() {
		return reportConfig.getReports();
	}

	@Override
	public List<String> getExports() {
		return exportConfig.getExports();
	}

	@Override
	public List<String> getProbes() {
		return probeConfig.getProbes();
	}

	@Override
	public List<FilterSet> getTransactionSettings() throws RemoteException {
		checkBeanAccess(FilterSet.class);
		return transactionConfig.getFilterSets();
	}

	@Override
	public ViewSettings getViewConfig() {
		return authenticatedUser.getViewSettings();
	}

	@Override
	protected LinkedHashMap<Long, Snapshot> loadSnapshots(VM vm, SnapshotType type, long startTime, long endTime) {
		return resultStore.getSnapshots(vm, type, startTime, endTime);
	}

	@Override
	protected HeapData loadHeapData(Snapshot snapshot) throws RemoteException {
		try {
			return (HeapData) resultStore.loadData(snapshot);
		} catch (IOException e) {
			throw new RemoteException("the heap snapshot " + snapshot.getId() + " could not be read", e);
		}
	}

	@Override
	public TransactionCursor getCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type, long time) {
		return transactionData.seekCursor(vm, interval, type, time);
	}

	@Override
	public EndUserData getEndUserData(TransactionCursor cursor) {
		return transactionData.getEndUserData(cursor);
	}

	@Override
	public TransactionTreeData fetchTree(TransactionCursor cursor, boolean showAggregate) {
		return transactionData.getFlatTreeData(cursor, showAggregate, true);
	}

	@Override
	public TransactionTreeData fetchTree(TransactionCursor cursor, boolean showAggregate, boolean orderByTime) {
		return transactionData.getTreeData(cursor, showAggregate, orderByTime);
	}

	@Override
	public ProbeHotspots fetchHotspots(TransactionCursor cursor, boolean showAggregate, int probeType) {
		return transactionData.getHotspots(cursor, showAggregate, probeType);
	}

	/**
	 * The known VMs in their groups; the server counts no threshold violations per VM, so their maps are empty.
	 */
	@Override
	public Group<Map<ThresholdIdentifier, Counter>> getDashboardGroups() throws RemoteException {
		Group<Map<ThresholdIdentifier, Counter>> root = new Group<Map<ThresholdIdentifier, Counter>>(HashMap.class, null);
		for (VM vm : serverContext.getVms()) {
			Group<Map<ThresholdIdentifier, Counter>> group = root;
			for (String name : vm.getGroupName().split("/")) {
				group = name.isEmpty() ? group : group.getOrCreateGroupChild(new VmIdentifier(name, VmType.GROUP));
			}
			group.getVmDataMap().put(vm, new HashMap<ThresholdIdentifier, Counter>());
		}
		return root;
	}

	/**
	 * The server keeps no timeline.
	 */
	@Override
	public DashboardTimeline getDashboardTimeline(SparkLineRange range) throws RemoteException {
		return null;
	}

	/**
	 * The transactions of the latest ten minutes of all VMs, their calls counted as normal or as errors by
	 * their policy.
	 */
	@Override
	public Collection<DashboardTransaction> getDashboardTransactions() throws RemoteException {
		Map<DashboardTransaction, DashboardTransaction> result = new LinkedHashMap<DashboardTransaction, DashboardTransaction>();
		TransactionTreeData data = transactionData.getTreeData(transactionData.newCursor(null, TransactionTreeInterval.TEN_MINUTE, TransactionDataType.TRANSACTION), true, false);
		for (TransactionTree node : data == null ? new ArrayList<TransactionTree>() : data.getTransactionTree().children()) {
			DashboardTransaction transaction = result.computeIfAbsent(new DashboardTransaction(node.getName(), node.getTransactionType()), key -> key);
			transaction.count(node.getPolicyType() == PolicyType.ERROR ? TransactionClassifier.Classification.ERROR : TransactionClassifier.Classification.NORMAL,
					node.getCount(), node.getTime());
		}
		return new ArrayList<DashboardTransaction>(result.values());
	}

	/**
	 * The server stores no samples.
	 */
	@Override
	public SampleCursor getFirstSampleCursor() throws RemoteException {
		return null;
	}

	@Override
	public SampleCursor getAdjacentSampleCursor(SampleCursor cursor, Direction direction) throws RemoteException {
		return null;
	}

	@Override
	public SampleData getSampleData(SampleCursor cursor) throws RemoteException {
		return null;
	}

	@Override
	public SampleHistogramData getSampleHistogram() throws RemoteException {
		return new SampleHistogramData(Interval.HOUR);
	}

	@Override
	public void saveUser(User user) throws RemoteException, CredentialException {
		checkBeanAccess(User.class);
		userManager.store(user);
	}

	@Override
	public void saveViewSettings(ViewSettings viewSettings) throws RemoteException, CredentialException {
		authenticatedUser.setViewSettings(viewSettings);
		userManager.store(authenticatedUser);
	}

	/**
	 * Users are changed by administrators only; other beans are open to every user.
	 */
	protected void checkBeanAccess(Class<? extends Bean> beanClass) throws RemoteException {
		checkAccess(User.class.isAssignableFrom(beanClass) ? AccessLevel.ADMIN : AccessLevel.VIEWER);
	}

	@Override
	protected <T extends Remote> T exportRemote(T remote) throws RemoteException {
		return logServer.exportRemote(remote);
	}
}
