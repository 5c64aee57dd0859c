/*
 * Serves demo sessions with the inherited server behaviour, except that dashboard and sample
 * queries are answered from generated data. Archive downloads and user saves are refused with a
 * SecurityException, and view-settings saves are silently dropped. Guice builds it with the user
 * and log server passed through an assisted factory, then calls generateData. Access checks add a
 * demo rule on top of the inherited one, so bean access is refused to users whose level is exactly
 * PROFILER as well as to whoever the inherited checks refuse.
 */
package com.torrenex.f.server;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.torrenex.config.alerts.AlertConfig;
import com.torrenex.config.alerts.ExportConfig;
import com.torrenex.config.alerts.ImportConfig;
import com.torrenex.config.alerts.MailConfig;
import com.torrenex.config.alerts.ReportConfig;
import com.torrenex.config.alerts.ThresholdConfig;
import com.torrenex.config.transactions.TransactionConfig;
import com.torrenex.config.transactions.ViewConfig;
import com.torrenex.config.probes.ProbeConfig;
import com.torrenex.config.agents.AgentConfig;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.core.events.ListenerRegistry;
import com.torrenex.core.cluster.ClusterConfig;
import com.shared.common.stats.Counter;
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.demo.data.DashboardDataGenerator;
import com.torrenex.demo.data.DemoContext;
import com.torrenex.demo.data.SampleDataProvider;
import com.torrenex.rmi.api.ClientSettings;
import com.torrenex.rmi.api.LogServer;
import com.torrenex.license.LicenseManager;
import com.torrenex.core.store.ResultStore;
import com.torrenex.xmlstore.XmlBeanStore;
import com.torrenex.core.store.XmlConfig;
import com.torrenex.transactions.navigation.Direction;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

/**
 * A server variant for demo mode that refuses or ignores operations which change state. Its dashboard and
 * samples are generated when the session is made.
 */
public class DemoServer extends ImplServer {

	/**
	 * Message of each SecurityException raised through throwRestricted.
	 */
	public static final String RESTRICTED_MESSAGE = "This operation is restricted in demo mode.";

	@Inject
	public DemoServer(@Assisted User authenticatedUser, @Assisted LogServer logServer, ClientSettings clientSettings, MainService mainService, LicenseManager licenseManager, XmlConfig xmlConfig,
			ThresholdConfig thresholdConfig, AlertConfig alertConfig, MailConfig mailConfig, ReportConfig reportConfig, ExportConfig exportConfig, ImportConfig importConfig,
			ProbeConfig probeConfig, AgentConfig agentConfig, ViewConfig viewConfig, TransactionConfig transactionConfig, ListenerRegistry listenerRegistry, UserManager userManager,
			XmlBeanStore beanStore, ResultStore resultStore, ClusterConfig clusterConfigService) {
		super(authenticatedUser, logServer, clientSettings, mainService, licenseManager, xmlConfig, thresholdConfig, alertConfig, mailConfig, reportConfig, exportConfig, importConfig,
				probeConfig, agentConfig, viewConfig, transactionConfig, listenerRegistry, userManager, beanStore, resultStore, clusterConfigService);
	}

	/**
	 * Set by generateData rather than the constructor; Guice calls injected methods after the
	 * constructor, so these are still null while the constructor runs.
	 */
	private DashboardDataGenerator dashboard;

	private SampleDataProvider samples;

	/**
	 * Both generators are built from the one DemoContext that Guice supplies.
	 */
	@Inject
	void generateData(DemoContext context) {
		dashboard = new DashboardDataGenerator(context);
		samples = new SampleDataProvider(context);
	}

	@Override
	public Group<Map<ThresholdIdentifier, Counter>> getDashboardGroups() {
		return dashboard.getGroupTree();
	}

	@Override
	public DashboardTimeline getDashboardTimeline(SparkLineRange range) {
		return dashboard.getTimeline(range);
	}

	@Override
	public Collection<DashboardTransaction> getDashboardTransactions() {
		return dashboard.getTransactions();
	}

	@Override
	public SampleCursor getFirstSampleCursor() {
		return samples.getFirstCursor();
	}

	@Override
	public SampleCursor getAdjacentSampleCursor(SampleCursor cursor, Direction direction) {
		return samples.getAdjacentCursor(cursor, direction);
	}

	@Override
	public SampleData getSampleData(SampleCursor cursor) {
		return samples.getData(cursor);
	}

	@Override
	public SampleHistogramData getSampleHistogram() {
		return samples.getHistogram();
	}

	/**
	 * throwRestricted always throws, so the null return is never reached.
	 */
	@Override
	public ArchiveFile downloadArchive(ArchiveFileType fileType) throws RemoteException, FileNotFoundException {
		throwRestricted();
		return null;
	}

	@Override
	public void saveUser(User user) {
		throwRestricted();
	}

	/**
	 * Discards the settings without an error, unlike saveUser, so the client's save appears to
	 * succeed.
	 */
	@Override
	public void saveViewSettings(ViewSettings viewSettings) {
	}

	/**
	 * The inherited check runs first, so too low a level still fails with its message. After that,
	 * a user whose level is exactly PROFILER is refused anything that needs PROFILER. For example,
	 * a PROFILER user needing PROFILER is refused, an ADMIN user needing PROFILER passes this
	 * rule, and a PROFILER user needing a lower level passes it.
	 */
	@Override
	protected void checkAccess(AccessLevel requiredAccessLevel) throws RemoteException {
		super.checkAccess(requiredAccessLevel);
		if (getUser().getAccessLevel() == AccessLevel.PROFILER && requiredAccessLevel == AccessLevel.PROFILER) {
			throwRestricted();
		}
	}

	/**
	 * Calls the overriding checkAccess above, so the PROFILER rule applies to every bean class
	 * once the inherited bean check has passed.
	 */
	@Override
	protected void checkBeanAccess(Class<? extends Bean> beanClass) throws RemoteException {
		super.checkBeanAccess(beanClass);
		checkAccess(AccessLevel.PROFILER);
	}

	private void throwRestricted() {
		throw new SecurityException(RESTRICTED_MESSAGE);
	}

}
