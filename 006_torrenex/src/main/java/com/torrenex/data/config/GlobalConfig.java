package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;

/**
 * The server-wide configuration, one row in global_config.
 */
public class GlobalConfig extends AbstractXmlBean {
  public static final String PROPERTY_SMTP_CONFIG = "smtpConfig";

  private SmtpConfig smtpConfig;

  public SmtpConfig getSmtpConfig() {
    return smtpConfig;
  }

  public void setSmtpConfig(SmtpConfig smtpConfig) {
    SmtpConfig oldValue = this.smtpConfig;
    this.smtpConfig = smtpConfig;
    firePropertyChange(PROPERTY_SMTP_CONFIG, oldValue, smtpConfig);
  }
}
