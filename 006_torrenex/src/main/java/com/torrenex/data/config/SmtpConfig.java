package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;

/**
 * The mail settings of the server, kept in the global configuration; no property of its own is used yet.
 */
public class SmtpConfig extends AbstractXmlBean {
}
