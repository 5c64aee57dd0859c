package com.torrenex.agent.base.h.a.jpa;

import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/**
 * JPA settings
 */
public class JpaSettings extends ClassNames
{
	/** default value for hibernate3Enabled */
	public static final boolean DEFAULT_HIBERNATE3_ENABLED = true;
	
	/** default value for hibernate4Enabled */
	public static final boolean DEFAULT_HIBERNATE4_ENABLED = true;
	
	/** default value for eclipseLink23Enabled */
	public static final boolean DEFAULT_ECLIPSELINK23_ENABLED = true;
	
	/** default value for openJpa21Enabled */
	public static final boolean DEFAULT_OPENJPA21_ENABLED = true;
	
	/** default value for normalizeCriteria */
	public static final boolean DEFAULT_NORMALIZE_CRITERIA = true;
	
	/** Hibernate 3 property name. */
	private static final String HIBERNATE3_PROPERTY = "hibernate3";
	
	/** Hibernate 4 property name. */
	private static final String HIBERNATE4_PROPERTY = "hibernate4";
	
	/** EclipseLink 2.3 property name. */
	private static final String ECLIPSELINK23_PROPERTY = "eclipseLink23";
	
	/** OpenJPA 2.1 property name. */
	private static final String OPENJPA21_PROPERTY = "openJpa21";
	
	/** normalize criteria property name. */
	private static final String NORMALIZE_CRITERIA_PROPERTY = "normalizeCriteria";
	
	/** Is hibernate3 enabled? */
	private boolean hibernate3Enabled = DEFAULT_HIBERNATE3_ENABLED;
	
	/** Is hibernate 4 enabled? */
	private boolean hibernate4Enabled = DEFAULT_HIBERNATE4_ENABLED;
	
	/** Is eclipseLink 2.3 enabled? */
	private boolean eclipseLink23Enabled = DEFAULT_ECLIPSELINK23_ENABLED;

	/** Is openJpa 2.1 enabled? */
	private boolean openJpa21Enabled = DEFAULT_OPENJPA21_ENABLED;

	/** normalizeCriteria property. */
	private boolean normalizeCriteria = DEFAULT_NORMALIZE_CRITERIA;
	
	/**
	 * Get Open JPA 2.1 enabled state.
	 * @return enabled
	 */
	public boolean getOpenJpa21Enabled()
	{
		return openJpa21Enabled;
	}

	/**
	 * Set Open JPA 2.1 enabled state.
	 * @param pOpenJpa21Enabled enabled
	 */
	public void setOpenJpa21Enabled(boolean pOpenJpa21Enabled)
	{
		openJpa21Enabled = pOpenJpa21Enabled;
	}
	
	/**
	 * Get Hibernate 3 settings enabled state.
	 * @return enabled
	 */
	public boolean getHibernate3Enabled()
	{
		return hibernate3Enabled;
	}
	
	/**
	 * Set Hibernate 3 settings enabled state.
	 * @param pHibernate3Enabled whether enabled
	 */
	public void setHibernate3Enabled(boolean pHibernate3Enabled)
	{
		hibernate3Enabled = pHibernate3Enabled;
	}
	
	/**
	 * Get Hibernate 4 setting enabled state.
	 * @return enabled
	 */
	public boolean getHibernate4Enabled()
	{
		return hibernate4Enabled;
	}

	/**
	 * Set Hibernate 4 settings enabled state.
	 * @param pHibernate4Enabled enabled
	 */
	public void setHibernate4Enabled(boolean pHibernate4Enabled)
	{
		hibernate4Enabled = pHibernate4Enabled;
	}
	
	/**
	 * Get EclipseLink 2.3 settings enabled state.
	 * @return enabled
	 */
	public boolean getEclipseLink23Enabled()
	{
		return eclipseLink23Enabled;
	}

	/**
	 * Set EclipseLink 2.3 settings enabled state.
	 * @param pEclipseLink23Enabled enabled
	 */
	public void setEclipseLink23Enabled(boolean pEclipseLink23Enabled)
	{
		eclipseLink23Enabled = pEclipseLink23Enabled;
	}
	
	/**
	 * Get normalize criteria state.
	 * @return enabled
	 */
	public boolean getNormalizeCriteria()
	{
		return normalizeCriteria;
	}
	
	/**
	 * Set normalize criteria state.
	 * @param pNormalizeCriteria state
	 */
	public void setNormalizeCriteria(boolean pNormalizeCriteria)
	{
		normalizeCriteria = pNormalizeCriteria;
	}

	/**
	 * Read values from a configuration reader.
	 * @param pIn reader
	 * @throws IOException if error while reading
	 */
	@Override
	public void load(ConfigNode pIn) throws IOException
	{
		// The base class reads its own keys first. Every readBoolean gets the current field as its
		// fallback, so a key absent from the input keeps the value already held. That is the
		// DEFAULT_ constant on a fresh instance, but not after an earlier read or setter call.
		super.load(pIn);
		hibernate3Enabled = pIn.getBoolean(HIBERNATE3_PROPERTY, hibernate3Enabled);
		hibernate4Enabled = pIn.getBoolean(HIBERNATE4_PROPERTY, hibernate4Enabled);
		eclipseLink23Enabled = pIn.getBoolean(ECLIPSELINK23_PROPERTY, eclipseLink23Enabled);
		openJpa21Enabled = pIn.getBoolean(OPENJPA21_PROPERTY, openJpa21Enabled);
		normalizeCriteria = pIn.getBoolean(NORMALIZE_CRITERIA_PROPERTY, normalizeCriteria);
	}
	
	/**
	 * Read values from a properties object.
	 * @param pIn properties object
	 */
	@Override
	public void readFrom(Object pIn)
	{
		// Only the five JPA keys are read here. As in read, a missing key leaves the field as it
		// was, because the current value is passed as the fallback.
		hibernate3Enabled = getBoolean(pIn, HIBERNATE3_PROPERTY, hibernate3Enabled);
		hibernate4Enabled = getBoolean(pIn, HIBERNATE4_PROPERTY, hibernate4Enabled);
		eclipseLink23Enabled = getBoolean(pIn, ECLIPSELINK23_PROPERTY, eclipseLink23Enabled);
		openJpa21Enabled = getBoolean(pIn, OPENJPA21_PROPERTY, openJpa21Enabled);
		normalizeCriteria = getBoolean(pIn, NORMALIZE_CRITERIA_PROPERTY, normalizeCriteria);
	}
	
	/**
	 * Write values into a properties object.
	 * @param pOut properties object for values
	 */
	@Override
	public void writeTo(Object pOut)
	{
		// Each key is paired with its own DEFAULT_ constant. Keep key, field and default aligned
		// when adding a setting, and add it to read, readProperties, equals and hashCode as well.
		putBoolean(pOut, HIBERNATE3_PROPERTY, hibernate3Enabled, DEFAULT_HIBERNATE3_ENABLED);
		putBoolean(pOut, HIBERNATE4_PROPERTY, hibernate4Enabled, DEFAULT_HIBERNATE4_ENABLED);
		putBoolean(pOut, ECLIPSELINK23_PROPERTY, eclipseLink23Enabled, DEFAULT_ECLIPSELINK23_ENABLED);
		putBoolean(pOut, OPENJPA21_PROPERTY, openJpa21Enabled, DEFAULT_OPENJPA21_ENABLED);
		putBoolean(pOut, NORMALIZE_CRITERIA_PROPERTY, normalizeCriteria, DEFAULT_NORMALIZE_CRITERIA);
	}
	
	/**
	 * All five flags take part. The getClass check means an instance of a subclass never equals a
	 * plain JpaSettings, and vice versa.
	 */
	@Override
	public boolean equals(Object pObj)
	{
		if (this == pObj)
		{
			return true;
		}
		if (pObj == null || getClass() != pObj.getClass())
		{
			return false;
		}
		JpaSettings lSettings = (JpaSettings) pObj;
		if (eclipseLink23Enabled != lSettings.eclipseLink23Enabled)
		{
			return false;
		}
		if (hibernate3Enabled != lSettings.hibernate3Enabled)
		{
			return false;
		}
		if (hibernate4Enabled != lSettings.hibernate4Enabled)
		{
			return false;
		}
		if (openJpa21Enabled != lSettings.openJpa21Enabled)
		{
			return false;
		}
		if (normalizeCriteria != lSettings.normalizeCriteria)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// The booleans are folded as 0 or 1 with multiplier 31. With all five true the result runs
		// 1, 32, 993, 30784, 954305. The field order here is independent of the order in equals.
		int lResult = (hibernate3Enabled ? 1 : 0);
		lResult = 31 * lResult + (hibernate4Enabled ? 1 : 0);
		lResult = 31 * lResult + (eclipseLink23Enabled ? 1 : 0);
		lResult = 31 * lResult + (openJpa21Enabled ? 1 : 0);
		lResult = 31 * lResult + (normalizeCriteria ? 1 : 0);
		return lResult;
	}
}
