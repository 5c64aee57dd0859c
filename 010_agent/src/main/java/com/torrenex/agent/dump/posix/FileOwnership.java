/*
 * Parses /proc/<pid>/status on Linux: readAccessIds collects the Uid, Gid and Groups lines into an
 * OwnerInfo, and getNamespacePid reads the NSpid line. Both read the whole file as UTF-8 lines and
 * split each at the colon, ignoring lines that do not split into exactly two parts. Number format
 * errors become IOException.
 */
package com.torrenex.agent.dump.posix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FileOwnership {
    @NotNull
    public static OwnerInfo readAccessIds(int pid) throws IOException {
        // A missing status file, as for a pid that no longer exists, is reported as
        // FileNotFoundException.
        File proc = new File("/proc/" + pid + "/status");
        if (!proc.exists())
            throw new FileNotFoundException("proc file not found: " + proc.getAbsolutePath());
        try {
            // -1 means not seen; only a missing Uid line is an error, so gid stays -1 when there
            // is no Gid line.
            int uid = -1;
            int effectiveUid = -1;
            int gid = -1;
            // Insertion order is kept and duplicates drop out, so a primary group also listed
            // under Groups is stored once.
            Set<Integer> groupIds = new LinkedHashSet<Integer>();
            for (String line : readLines(proc, Charset.forName("UTF-8"))) {
                String[] parts = line.split(":");
                if (parts.length == 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();
                    if (key.equals("Uid")) {
                        uid = parseUidOrGid(value);
                        effectiveUid = parseEffectiveId(value);
                    } else if (key.equals("Gid")) {
                        gid = parseUidOrGid(value);
                        groupIds.add(gid);
                    }
                    else if (key.equals("Groups")) {
                        // Groups is split on single spaces, and empty tokens from repeated spaces
                        // are skipped.
                        for (String token : value.split(" ")) {
                            if (!token.trim().isEmpty())
                                groupIds.add(Integer.parseInt(token));
                        }
                    }
                }
            }
            if (uid == -1)
                throw new IOException("did not find Uid line");
            return new OwnerInfo(uid, effectiveUid, gid, groupIds);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new IOException("could not parse proc status");
        }
    }

    /**
     * Picks one id from the tab-separated list: the fourth when there are four, else the second,
     * else the only one; for "1000\t1001\t1000\t1002" it returns 1002, while parseEffectiveId
     * returns 1001.
     */
    private static int parseUidOrGid(String value) throws IOException {
        String[] tokens = value.split("\t");
        if (tokens.length == 4)
            return Integer.parseInt(tokens[3]);
        if (tokens.length >= 2)
            return Integer.parseInt(tokens[1]);
        if (tokens.length == 1)
            return Integer.parseInt(tokens[0]);
        // Reached only when the split yields no tokens at all.
        throw new IOException("could not parse Uid/Gid");
    }

    /**
     * The second of the tab-separated ids (real, effective, saved, filesystem), or the only one.
     */
    private static int parseEffectiveId(String value) {
        String[] tokens = value.split("\t");
        // Throws NumberFormatException, not IOException, on bad input; readAccessIds converts it.
        return Integer.parseInt(tokens[tokens.length >= 2 ? 1 : 0]);
    }

    private static List<String> readLines(File file, Charset charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } finally {
            reader.close();
        }
    }

    /**
     * Returns the last NSpid entry, the pid as seen in the innermost namespace; for
     * "NSpid:\t4321\t7" it returns 7. Without a status file or NSpid line the given pid comes back
     * unchanged.
     */
    public static int getNamespacePid(int pid) throws IOException {
        File proc = new File("/proc/" + pid + "/status");
        if (!proc.exists())
            return pid;
        try {
            for (String line : readLines(proc, Charset.forName("UTF-8"))) {
                String[] parts = line.split(":");
                if (parts.length == 2) {
                    String key = parts[0].trim();
                    if (key.equals("NSpid")) {
                        String value = parts[1].trim();
                        String[] tokens = value.split("\\s+");
                        return Integer.parseInt(tokens[tokens.length - 1]);
                    }
                }
            }
            return pid;
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
    }

    public static class OwnerInfo {
        public final int uid;
        public final int effectiveUid;
        public final int gid;
        /**
         * The set passed in is stored as is, not copied.
         */
        public final Set<Integer> groupIds;

        public OwnerInfo(int uid, int effectiveUid, int gid, Set<Integer> groupIds) {
            this.uid = uid;
            this.effectiveUid = effectiveUid;
            this.gid = gid;
            this.groupIds = groupIds;
        }

        @Override
        public String toString() {
            // Prints only uid and groupIds.
            return "ProcessAccessIds{" +
                    "uid=" + uid +
                    ", groupIds=" + groupIds +
                    '}';
        }
    }
}
