/*
 * Stores a license key's text and the time it was added, persists both as one tab-separated
 * string, and reads VM count, expiry and license type out of the key text by pattern matching. An
 * evaluation key that has expired reports zero VMs.
 */
package com.torrenex.data.user;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Persistency bean for a license key.
 */
public class LicenseKey extends AbstractXmlBean
{
	public static final String PROPERTY_KEY_TEXT = "keyText";
	public static final String PROPERTY_DATE_ADDED = "dateAdded";
	public static final Object PROPERTY_VM_COUNT = "vmCount";
	public static final Object PROPERTY_LICENSE_TYPE = "licenseType";

	private String keyText = "";
	private Date dateAdded = new Date();

	/**
	 * Finds the second number after an F- or E- prefix anywhere in the text; for a key containing
	 * F-2-10, group 1 is 10.
	 */
	private static final Pattern VM_COUNT_PATTERN = Pattern.compile("[FE]-\\d+-(\\d+)");
	/**
	 * Evaluation key: E-SERIAL-VMCOUNT-NAME-YYYY.MM.DD-NUMBER-REST
	 */
	private static final Pattern PATTERN_EVAL_KEY = Pattern
		.compile("(E-(\\d+)-\\d+-[^-]+-(\\d{4})\\.(\\d{2})\\.(\\d{2})-(\\d+))-(.*)");

	public LicenseKey()
	{
		// empty
	}

	/** Constructor */
	public LicenseKey(String keyTextAndDate)
	{
		if (keyTextAndDate != null && keyTextAndDate.length() > 0)
		{
			// Only input with exactly one tab is taken; anything else keeps the empty text and the
			// current time. A readable text with an unparsable time keeps the text but the current
			// time.
			String[] split = keyTextAndDate.split("\t");
			if (split.length == 2)
			{
				keyText = split[0];
				try
				{
					dateAdded = new Date(Long.parseLong(split[1]));
				}
				catch (Throwable e)
				{
					// ignore
				}
			}
		}
	}

	@BeanAccessor
	public String getKeyText()
	{
		return keyText;
	}

	@BeanAccessor
	public void setKeyText(String keyText)
	{
		this.keyText = keyText;
	}

	@BeanAccessor
	public Date getDateAdded()
	{
		return dateAdded;
	}

	@BeanAccessor
	public void setDateAdded(Date dateAdded)
	{
		this.dateAdded = dateAdded;
	}

	/** Returns the number of VMs for this key */
	public int getVmCount()
	{
		if (isExpired())
			return 0;
		Matcher m = VM_COUNT_PATTERN.matcher(keyText);
		if (m.find())
		{
			try
			{
				// Digits too long for an int throw and fall through to zero.
				return Integer.parseInt(m.group(1));
			}
			catch (NumberFormatException e)
			{
				// invalid key
			}
		}
		return 0;
	}

	/**
	 * Checks the expiry date of an evaluation license key
	 */
	public boolean isExpired()
	{
		// The whole text must match, so only well-formed evaluation keys can expire; every other
		// key reports not expired.
		Matcher matcher = PATTERN_EVAL_KEY.matcher(keyText);
		if (matcher.matches())
		{
			String yearString = matcher.group(3);
			String monthString = matcher.group(4);
			String dayString = matcher.group(5);
			try
			{
				Calendar expCal = Calendar.getInstance();
				expCal.set(Calendar.YEAR, Integer.parseInt(yearString));
				// Calendar months start at zero, hence minus one.
				expCal.set(Calendar.MONTH, Integer.parseInt(monthString) - 1);
				expCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayString));
				expCal.set(Calendar.HOUR_OF_DAY, 0);
				expCal.set(Calendar.MINUTE, 0);
				expCal.set(Calendar.SECOND, 0);
				// Moving to midnight of the next day keeps the key valid through its whole printed
				// day.
				expCal.add(Calendar.DAY_OF_YEAR, 1);
				Date expiryDate = expCal.getTime();
				return expiryDate != null && expiryDate.before(new Date());
			}
			catch (NumberFormatException e2)
			{
				e2.printStackTrace();
			}
		}
		return false;
	}

	@BeanAccessor
	public LicenseType getLicenseType()
	{
		return LicenseType.getFromKeyText(keyText);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		LicenseKey that = (LicenseKey) o;

		// The added date plays no part in equality or hashing.
		if (!keyText.equals(that.keyText))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		return keyText.hashCode();
	}

	public String toStringForm()
	{
		// Produces the exact form the string constructor reads back.
		return keyText + "\t" + dateAdded.getTime();
	}
}
