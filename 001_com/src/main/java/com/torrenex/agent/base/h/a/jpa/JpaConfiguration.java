package com.torrenex.agent.base.h.a.jpa;

/**
 * The configuration that the JPA interceptors of one probe share: the probe's settings and whether remote
 * tracking is supported.
 */
public class JpaConfiguration
{
	private final JpaSettings probeSettings;
	private final boolean trackingSupported;

	public JpaConfiguration(JpaSettings pProbeSettings, boolean pTrackingSupported)
	{
		probeSettings = pProbeSettings;
		trackingSupported = pTrackingSupported;
	}

	public JpaSettings getProbeSettings()
	{
		return probeSettings;
	}

	public boolean isTrackingSupported()
	{
		return trackingSupported;
	}
}
