package com.torrenex.config.alerts;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.common.config.ConfigStore;
import com.torrenex.data.config.SmtpConfig;

/**
 * The mail settings of the server, kept in its global configuration.
 */
@Singleton
public class MailConfig {

	@Inject
	private ConfigStore configStore;

	/**
	 * Null until they are set, as by the first-time setup.
	 */
	public SmtpConfig getSmtpConfig() {
		return configStore.getConfig(false).getSmtpConfig();
	}
}
