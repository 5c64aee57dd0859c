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
}
