package com.torrenex.data.user;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Torrenex license key.
 */
public class LicenseKey extends AbstractXmlBean {
    /**
     * Pattern to get the VM count out of a key string.
     */
    private static final Pattern VM_COUNT_PATTERN = Pattern.compile("[FE]-\\d+-(\\d+)");

    /**
     * Pattern to get the major product version.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[FE]-(\\d+)-");

    /**
     * Pattern to parse evaluation key components.
     */
    private static final Pattern PATTERN_EVAL_KEY = Pattern.compile("(E-(\\d+)-\\d+-[^-]+-(\\d{4})\\.(\\d{2})\\.(\\d{2})-(\\d+))-(.*)");
    
    /**
     * The text of the key for serialization.
     */
    private String keyText = "";

    /**
     * The time when the key was added.
     */
    private Date dateAdded = new Date();

    /**
     * Constructor.
     */
    public LicenseKey() {
    }

    /**
     * Constructor.
     *
     * @param text the text form
     */
    public LicenseKey(String text) {
        // Expects "keyText<TAB>millis". Any other shape keeps the empty key text. An unparseable
        // time keeps the key text but leaves the construction time as the added date.
        if ((text != null) && !text.isEmpty()) {
            String[] parts = text.split("\t");
            if (parts.length == 2) {
                keyText = parts[0];
                try {
                    dateAdded = new Date(Long.parseLong(parts[1]));
                } catch (Throwable e) {
                }
            }
        }
    }

    @BeanAccessor
    public String getKeyText() {
        return keyText;
    }

    @BeanAccessor
    public void setKeyText(String keyText) {
        this.keyText = keyText;
    }

    @BeanAccessor
    public Date getDateAdded() {
        return dateAdded;
    }

    @BeanAccessor
    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    /**
     * Get the number of VMs.
     *
     * @return the number of VMs
     */
    public int getVmCount() {
        // An expired evaluation key counts as zero VMs, whatever its VM field says.
        if (isExpired()) {
            return 0;
        }
        return parseRegexGroupAsNumber(VM_COUNT_PATTERN);
    }

    /**
     * Get the major version.
     *
     * @return the major version
     */
    public int getMajorVersion() {
        // The version field carries a type offset. For example, 24, 34 and 54 all give 4. The
        // largest offset is tested first because 54 would also pass the lower checks. Values up to
        // 20 give 0.
        int version = parseRegexGroupAsNumber(VERSION_PATTERN);

        if (version > 50) {
            return version - 50;
        }
        if (version > 30) {
            return version - 30;
        }
        if (version > 20) {
            return version - 20;
        }

        return 0;
    }

    /**
     * Uses the first match anywhere in the text. Returns 0 when nothing matches or the digits
     * overflow an int.
     */
    private int parseRegexGroupAsNumber(Pattern pattern) {
        Matcher matcher = pattern.matcher(this.keyText);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * Check if wrong product version.
     *
     * @return {@code true} if wrong product version, otherwise {@code false}
     */
    public boolean isWrongMajorVersion() {
        return getMajorVersion() != 4;
    }

    /**
     * Checks if the license is an expired evaluation license.
     *
     * @return {@code true} if expired, otherwise {@code false}
     */
    public boolean isExpired() {
        // Only a key matching the whole evaluation pattern can expire. Any other key is never
        // expired.
        Matcher matcher = PATTERN_EVAL_KEY.matcher(keyText);
        if (matcher.matches()) {
            String yearText = matcher.group(3);
            String monthText = matcher.group(4);
            String dayText = matcher.group(5);

            try {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, Integer.parseInt(yearText));
                // Calendar months are zero-based.
                calendar.set(Calendar.MONTH, Integer.parseInt(monthText) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayText));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                // The key stays valid through its whole stated day in the local time zone, until
                // the following midnight. Milliseconds keep the current value.
                calendar.add(Calendar.DAY_OF_YEAR, 1);

                if (calendar.getTime().before(new Date())) {
                    return true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Get the license type.
     */
    @BeanAccessor
    public LicenseType getLicenseType() {
        return LicenseType.getFromKeyText(keyText);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Only keyText takes part in equality, which matches hashCode. Two keys added at different
        // times are equal.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        LicenseKey other = (LicenseKey) o;

        // Ignore creation date for comparison

        if (!keyText.equals(other.keyText)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return keyText.hashCode();
    }

    /**
     * Get the string form for serialization.
     *
     * @return the string form
     */
    public String toStringForm() {
        // This is the inverse of the String constructor. A key text containing a tab would not
        // read back.
        return keyText + "\t" + dateAdded.getTime();
    }
}
