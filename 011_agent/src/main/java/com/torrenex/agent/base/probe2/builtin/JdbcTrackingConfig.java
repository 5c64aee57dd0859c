package com.torrenex.agent.base.probe2.builtin;

import com.torrenex.agent.base.probe2.ClassNames;

/**
 * Settings of the JDBC probe of a tracking agent, read like those of every probe.
 */
public class JdbcTrackingConfig extends ClassNames {
}
