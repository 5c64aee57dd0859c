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
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.rmi.api.ClientSettings;
import com.torrenex.rmi.api.LogServer;
import com.torrenex.license.LicenseManager;
import com.torrenex.core.store.ResultStore;
import com.torrenex.xmlstore.XmlBeanStore;
import com.torrenex.core.store.XmlConfig;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;

/**
 * A server variant for demo mode that refuses or ignores operations which change state.
 */
public class DemoServer extends ImplServer {

	public static final String RESTRICTED_MESSAGE = "This operation is restricted in demo mode.";

	@Inject
	public DemoServer(@Assisted User authenticatedUser, @Assisted LogServer logServer, ClientSettings clientSettings, MainService mainService, LicenseManager licenseManager, XmlConfig xmlConfig,
			ThresholdConfig thresholdConfig, AlertConfig alertConfig, MailConfig mailConfig, ReportConfig reportConfig, ExportConfig exportConfig, ImportConfig importConfig,
			ProbeConfig probeConfig, AgentConfig agentConfig, ViewConfig viewConfig, TransactionConfig transactionConfig, ListenerRegistry listenerRegistry, UserManager userManager,
			XmlBeanStore beanStore, ResultStore resultStore, ClusterConfig clusterConfigService) {
		super(authenticatedUser, logServer, clientSettings, mainService, licenseManager, xmlConfig, thresholdConfig, alertConfig, mailConfig, reportConfig, exportConfig, importConfig,
				probeConfig, agentConfig, viewConfig, transactionConfig, listenerRegistry, userManager, beanStore, resultStore, clusterConfigService);
	}

	@Override
	public ArchiveFile downloadArchive(ArchiveFileType fileType) throws RemoteException, FileNotFoundException {
		throwRestricted();
		// Never reached. The return is required because the compiler cannot see that
		// throwRestricted always throws.
		return null;
	}

	@Override
	public void saveUser(User user) {
		throwRestricted();
	}

	@Override
	public void saveViewSettings(ViewSettings viewSettings) {
	}

	@Override
	protected void checkAccess(AccessLevel requiredAccessLevel) throws RemoteException {
		super.checkAccess(requiredAccessLevel);
		// After the normal check, a user whose level is exactly PROFILER is refused every
		// PROFILER-level operation. Users at other levels pass if the normal check passes.
		if (getUser().getAccessLevel() == AccessLevel.PROFILER && requiredAccessLevel == AccessLevel.PROFILER) {
			throwRestricted();
		}
	}

	@Override
	protected void checkBeanAccess(Class<? extends Bean> beanClass) throws RemoteException {
		super.checkBeanAccess(beanClass);
		// Every bean access also goes through the PROFILER check. This refuses users at exactly
		// PROFILER, and lower levels fail the normal check.
		checkAccess(AccessLevel.PROFILER);
	}

	private void throwRestricted() {
		// SecurityException is unchecked, so overrides without a throws clause can use it.
		throw new SecurityException(RESTRICTED_MESSAGE);
	}

}
