package com.torrenex.agent.base.h.a.jpa;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * JPA interceptor base class.
 * Contains base methods from which other JPA interceptors can be derived directly or indirectly.
 */
public abstract class InterceptionMethodSource extends AbstractProbe
{
	/** JPA configuration. */
	protected final JpaConfiguration configuration;
	
	/** if set, only the base methods are intercepted and the extra methods are left out. */
	protected final boolean withExtraMethods;
	
	/**
	 * Gets interception methods in addition to base methods.
	 * @return additional methods for interception
	 */
	public abstract InterceptionDefinition[] getExtraInterceptionMethods();
	
	/**
	 * Gets base interception methods.
	 * @return methods for interception
	 */
	public abstract InterceptionDefinition[] getBaseInterceptionMethods();
	
	/**
	 * Creates interceptor object.
	 * @param pConfiguration configuration
	 * @param pWithExtraMethods if set, the extra interception methods are left out
	 */
	public InterceptionMethodSource(JpaConfiguration pConfiguration, boolean pWithExtraMethods)
	{
		// The tracking flag for the base class is taken from the configuration, so pConfiguration
		// must not be null.
		super(pConfiguration.isTrackingSupported());
		configuration = pConfiguration;
		withExtraMethods = pWithExtraMethods;
	}
	
	/**
	 * Get probe settings.
	 * @return probe settings
	 */
	protected JpaSettings getSettings()
	{
		return configuration.getProbeSettings();
	}
	
	/**
	 * Combines {@link #getBaseInterceptionMethods()} with {@link #getExtraInterceptionMethods()}
	 * unless only the base methods are requested.
	 * @return methods for interception
	 */
	@Override
	public final InterceptionDefinition[] getInterceptionMethods()
	{
		InterceptionDefinition[] lBaseMethods = getBaseInterceptionMethods();
		// The extra methods are appended only when withExtraMethods is false. When it is true, the
		// base methods alone are returned.
		if (!withExtraMethods)
		{
			InterceptionDefinition[] lExtraMethods = getExtraInterceptionMethods();
			// The base methods come first and the extras after them. For example, 3 base and 2
			// extra give 5 entries, with the extras at indices 3 and 4.
			InterceptionDefinition[] lAllMethods = new InterceptionDefinition[lBaseMethods.length + lExtraMethods.length];
			System.arraycopy(lBaseMethods, 0, lAllMethods, 0, lBaseMethods.length);
			System.arraycopy(lExtraMethods, 0, lAllMethods, lBaseMethods.length, lExtraMethods.length);
			return lAllMethods;
		}
		else
		{
			// The array from getBaseInterceptionMethods is returned as is, without a copy.
			return lBaseMethods;
		}
	}
}
