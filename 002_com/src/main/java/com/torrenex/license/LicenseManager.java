/*
 * Keeps license keys in a database table, mirrors them in memory and turns them into a cap on how
 * many VMs may hold a license at once. postConstruct creates the table and loads it. resetKeys and
 * updateKeys change the table and the in-memory list. Each load or change recomputes the cap
 * through LicenseKeys.summarize in refreshLicenseCount, which pings listeners when the cap moves.
 * VMs take and return licenses against that cap; the key list, the checked-out set and the cap are
 * guarded by this object's monitor, and table rows hold plain key text while the list holds each
 * key in encodeKey form.
 */
package com.torrenex.license;

import com.common.service.license.LicenseInterface;
import com.google.inject.Singleton;
import com.torrenex.server.JdbcTask;
import com.torrenex.server.db.SqlDialect;
import com.torrenex.data.vmdata.VM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

@Singleton
public class LicenseManager extends JdbcTask implements LicenseInterface {

    /** Table to store licenses. */
    private static final String LICENSE_TABLE = "1x881xtb1sot1u9l1tou1vv11vu91to01u9x1sox1xu71x8m";
    /** Column to store licenses. */
    private static final String LICENSE_COLUMN = "1yeq1tvn1tvb1rwl1uvc1ym71uuu1rw91tvr1tvf1yfg";

    private static final Logger LOG = JdbcTask.LOGGER;

    /**
     * The cap last computed by refreshLicenseCount; zero until the first refresh.
     */
    private int maxLicenses;

    /**
     * VMs currently holding a license. acquireLicense never grows it past maxLicenses, but it can
     * exceed a lowered cap, since a refresh takes nothing back.
     */
    @GuardedBy("this")
    private Set<VM> checkedOutVms = new HashSet<>();

    /**
     * Synchronized, insertion-ordered set: listeners are pinged in the order added, and adding one
     * twice has no effect.
     */
    private Set<LicenseListener> listeners = Collections.synchronizedSet(new LinkedHashSet<LicenseListener>());

    /**
     * Each entry is encodeKey of a stored row, which may carry a tab-separated suffix after the
     * key.
     */
    @GuardedBy("this")
    private List<String> keys = new ArrayList<>();

    /**
     * Set up SQL table to store licenses.
     */
    @Override
    public void postConstruct() {
        // Creates the table before the first read in reloadKeys.
        runUpdate(new JdbcUpdate() {
            @Override
            public void run(Connection connection) throws Exception {
                Statement statement = connection.createStatement();
                SqlDialect.getInstance().createTable(statement, decodeKey(LICENSE_TABLE) + "(" + decodeKey(LICENSE_COLUMN) + " VARCHAR(1000) NOT NULL)");
                statement.close();
            }
        });
        reloadKeys();
    }

    /**
     * Remove all license keys.
     */
    public void resetKeys() {
        runUpdate(new JdbcUpdate() {
            @Override
            public void run(Connection connection) throws Exception {
                Statement statement = connection.createStatement();
                statement.executeUpdate("delete from " + decodeKey(LICENSE_TABLE));
                statement.close();
            }
        });
        // With the table emptied, the reload sets the cap to zero and pings listeners if it was
        // nonzero; VMs already checked out keep their entries.
        reloadKeys();
    }

    private void reloadKeys() {
        // The query runs without the monitor; only the swap of the list contents below is locked.
        final List<String> keyList = runQuery(new JdbcQuery<List<String>>() {

            public List<String> query(Connection connection) throws Exception {
                List<String> newKeys = new ArrayList<>();
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("select * from " + decodeKey(LICENSE_TABLE));
                while (result.next()) {
                    // Only the first column is read, and each value is kept in encodeKey form.
                    newKeys.add(encodeKey(result.getString(1)));
                }
                result.close();
                statement.close();
                return newKeys;
            }

            @Override
            public Object run(Connection connection) throws Exception {
                return query(connection);
            }
        });
        synchronized (this) {
            keys.clear();
            keys.addAll(keyList);
        }
        // Logs the new count and any key rejections, and pings listeners if the count changed.
        refreshLicenseCount(true);
    }

    public void addListener(LicenseListener licenseListener) {
        listeners.add(licenseListener);
    }

    /**
     * A VM that already holds a license gets true again without using another. Otherwise a license
     * is granted only while fewer VMs hold one than the cap: with a cap of 5 and 5 held, the sixth
     * VM is refused and a warning logged.
     */
    public synchronized boolean acquireLicense(VM vm) {
        if (checkedOutVms.contains(vm)) {
            return true;
        }
        if (maxLicenses - checkedOutVms.size() > 0) {
            checkedOutVms.add(vm);
            LOG.debug("License available for " + vm.getVerbose() + ", " + checkedOutVms.size() + " out of " + maxLicenses + " licenses used");
            return true;
        }
        LOG.warn("License denied for " + vm.getVerbose() + ", maximum license count of " + maxLicenses + " is exceeded");
        return false;
    }

    public synchronized void releaseLicense(VM vm) {
        // Logs only when the VM actually held a license.
        if (checkedOutVms.remove(vm)) {
            LOG.debug("License released for " + vm.getVerbose() + ", " + checkedOutVms.size() + " out of " + maxLicenses + " licenses used");
        }
    }

    public synchronized void releaseAllLicenses() {
        checkedOutVms.clear();
    }

    /**
     * True only when at least one key is stored and none starts with "F", so an empty list gives
     * false.
     */
    public synchronized boolean hasOnlyVmKeys() {
        for (String key : keys) {
            key = decodeKey(key);
            if (key.startsWith("F")) {
                return false;
            }
        }
        return keys.size() > 0;
    }

    /**
     * The key list changes only through reloadKeys and updateKeys, which refresh the count
     * themselves. A change seen here therefore comes from validation turning out differently, such
     * as an expiring key passing its date, and it also pings listeners.
     */
    public void warnIfExpired() {
        if (refreshLicenseCount(false)) {
            LOG.warn("License key has expired.");
        }
    }

    /**
     * Returns whether the count changed. Validation is always on, so invalid or expired keys add
     * nothing; with log false no logger is passed and their errors go unlogged.
     */
    private boolean refreshLicenseCount(boolean log) {
        boolean listenersNeedPing;
        synchronized (this) {
            // getKeys is synchronized as well, which works here because the monitor is reentrant.
            LicenseKeys.LicenseTally tally = LicenseKeys.summarize(getKeys(), true, log ? LOG : null);
            int vmKeys = tally.getTotal();
            listenersNeedPing = vmKeys != maxLicenses;
            maxLicenses = vmKeys;
            if (log) {
                LOG.info("Found licenses for " + maxLicenses + " VMs");
                if (!tally.isPermanent() && tally.getAdditional() > 0) {
                    LOG.warn("No permanent key was found, additional VM keys for " + tally.getAdditional() + " VMs were not activated");
                }
            }
        }

        // listeners are notified outside the synchronized block
        if (listenersNeedPing) {
            for (LicenseListener listener : listeners) {
                listener.onLicenseChange();
            }
        }
        return listenersNeedPing;
    }

    /**
     * Returns a new list of decoded keys, so callers cannot change the stored list through it.
     */
    public synchronized List<String> getKeys() {
        List<String> decodedKeys = new ArrayList<>(keys.size());
        for (String key : keys) {
            decodedKeys.add(decodeKey(key));
        }
        return decodedKeys;
    }

    /**
     * Does nothing when both lists are empty. Removals run before additions, so a key in both
     * lists ends up stored again.
     */
    public void updateKeys(final List<String> removedKeys, final List<String> addedKeys) {
        if (removedKeys.isEmpty() && addedKeys.isEmpty()) {
            return;
        }
        synchronized (this) {
            // The monitor is held across the database work and the refresh below, so the table and
            // the in-memory list change together.
            runUpdate(new JdbcUpdate() {

                @Override
                public void run(Connection connection) throws Exception {
                    PreparedStatement deleteStatement = connection.prepareStatement("delete from " + LicenseManager.decodeKey(LICENSE_TABLE) + " where "
                            + LicenseManager.decodeKey(LICENSE_COLUMN) + " = ?");
                    PreparedStatement insertStatement = connection.prepareStatement("insert into " + LicenseManager.decodeKey(LICENSE_TABLE) + " ("
                            + LicenseManager.decodeKey(LICENSE_COLUMN) + ") values (?)");

                    for (String key : removedKeys) {
                        // The row is deleted by the stored text, including any tab suffix, not by
                        // the text passed in.
                        int pos = indexOfKey(key);
                        if (pos > -1) {
                            String obfuscatedKey = keys.get(pos);
                            String decodedKey = decodeKey(obfuscatedKey);
                            keys.remove(pos);
                            deleteStatement.setString(1, decodedKey);
                            deleteStatement.execute();
                        }
                    }
                    for (String key : addedKeys) {
                        // A key whose part before any tab is already stored is skipped, so it is
                        // not added twice.
                        if (indexOfKey(key) == -1) {
                            keys.add(encodeKey(key));
                            insertStatement.setString(1, key);
                            insertStatement.execute();
                        }
                    }
                    deleteStatement.close();
                    insertStatement.close();
                }
            });
            // This call sits inside the synchronized block, so listeners pinged from here run
            // while the monitor is held.
            refreshLicenseCount(true);
        }
    }

    /**
     * Compares only the part before a tab and needs the stored entry to continue with a tab. "K1"
     * and "K1\tnote" both look for the prefix "K1\t", so they match a stored "K1\tother" but never
     * "K10\t…". Returns the first matching index, or -1.
     */
    private synchronized int indexOfKey(String key) {
        int pos = key.indexOf('\t');
        if (pos > -1) {
            key = key.substring(0, pos + 1);
        } else {
            key += '\t';
        }
        for (int i = 0; i < keys.size(); i++) {
            if (decodeKey(keys.get(i)).startsWith(key)) {
                return i;
            }
        }
        return -1;
    }

    private static String encodeKey(String value) {
        // simple obfuscation, not encryption
        StringBuilder encode = new StringBuilder();
        byte[] bytes = value.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            byte first = bytes[i];
            byte second = bytes[value.length() - (i + 1)];
            // Pairs each byte a with its mirror byte b from the other end and packs them as
            // (127+a+b)*256 + (127+a-b) in base 36. For ASCII input this stays below 36^4, so the
            // padding gives every byte exactly four characters: "AB" starts with a=65 and b=66,
            // which gives 66174, written "1f26".
            String code = Integer.toString((127 + first + second) * 256 + (127 + first - second), 36);
            switch (code.length()) {
            case 1:
                encode.append('0');
                encode.append('0');
                encode.append('0');
                encode.append(code);
                break;
            case 2:
                encode.append('0');
                encode.append('0');
                encode.append(code);
                break;
            case 3:
                encode.append('0');
                encode.append(code);
                break;
            default:
                encode.append(code);
            }
        }
        return encode.toString();
    }

    private static String decodeKey(String value) {
        // Reads four base-36 characters per byte: code/256 is 127+a+b and code%256 is 127+a-b, so
        // their sum minus 254, halved, is a. "1f26" gives 66174, which splits into 258 and 126,
        // and (258+126-254)/2 = 65, which is "A". The buffer of length/2 bytes is larger than
        // needed, and only len bytes are used.
        byte[] key = new byte[value.length() / 2];
        int len = 0;
        for (int p = 0; p < value.length(); p += 4) {
            int code = Integer.parseInt(value.substring(p, p + 4), 36);
            int first = code / 256;
            int second = code % 256;
            key[len++] = (byte) ((first + second - 254) / 2);
        }
        return new String(key, 0, len);
    }
}
