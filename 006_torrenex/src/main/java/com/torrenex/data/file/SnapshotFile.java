package com.torrenex.data.file;

import java.io.File;

/**
 * The files of stored snapshots, which live in the snapshot folder.
 */
public class SnapshotFile {

	private static volatile File snapshotDirectory;

	private SnapshotFile() {
	}

	public static void setSnapshotDirectory(File directory) {
		snapshotDirectory = directory;
	}

	/**
	 * The file of the snapshot with the id.
	 */
	public static File getFile(long snapshotId) {
		return new File(snapshotDirectory, snapshotId + ".snapshot");
	}
}
