package com.torrenex.core.store;

import com.google.inject.Singleton;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.snapshot.DataWithNames;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.StorableData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.JdbcTask;
import com.torrenex.server.db.SqlDialect;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;

/**
 * The snapshots that the server stores: one row per snapshot in the table snapshot of the data database, its data
 * in its file in the snapshot folder (the version of the file's layout, then the data as StorableData writes it),
 * and the names of the ids in the data in the table snapshot_names.
 */
@Singleton
public class ResultStore extends JdbcTask {

	/**
	 * Creates the tables unless they exist.
	 */
	@Override
	public void postConstruct() {
		runUpdate(Target.DATA, new JdbcUpdate("error creating the snapshot tables") {
			@Override
			public void run(Connection connection) throws Exception {
				try (Statement statement = connection.createStatement()) {
					SqlDialect.getInstance().createTable(statement,
							"snapshot (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, vm_id BIGINT NOT NULL, type TINYINT NOT NULL, start_time BIGINT NOT NULL)");
					SqlDialect.getInstance().createTable(statement, "snapshot_names (id INT NOT NULL PRIMARY KEY, value VARCHAR(1000) NOT NULL)");
				}
			}
		});
	}

	/**
	 * The snapshots of the type that were taken of the VM from startTime to endTime, both included, by their times,
	 * oldest first; none when the database fails.
	 */
	public LinkedHashMap<Long, Snapshot> getSnapshots(final VM vm, final SnapshotType type, final long startTime, final long endTime) {
		return runQuery(Target.DATA, new JdbcQuery<LinkedHashMap<Long, Snapshot>>("error reading the snapshots", new LinkedHashMap<Long, Snapshot>()) {
			@Override
			public Object run(Connection connection) throws Exception {
				LinkedHashMap<Long, Snapshot> result = new LinkedHashMap<Long, Snapshot>();
				try (PreparedStatement statement = connection.prepareStatement(
						"SELECT id, start_time FROM snapshot WHERE vm_id = ? AND type = ? AND start_time BETWEEN ? AND ? ORDER BY start_time")) {
					statement.setLong(1, vm.getId());
					statement.setInt(2, type.getDatabaseId());
					statement.setLong(3, startTime);
					statement.setLong(4, endTime);
					try (ResultSet rows = statement.executeQuery()) {
						while (rows.next()) {
							result.put(rows.getLong(2), new Snapshot(rows.getLong(1), vm.getId(), type, rows.getLong(2)));
						}
					}
				}
				return result;
			}
		});
	}

	/**
	 * The data of the snapshot, of its type's data class, read from its file, with the names of its ids.
	 */
	public StorableData loadData(Snapshot snapshot) throws IOException {
		final StorableData data;
		try {
			data = snapshot.getType().getDataClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(SnapshotFile.getFile(snapshot.getId()))))) {
			data.load(in, in.readInt());
		}
		if (data instanceof DataWithNames) {
			try {
				runOn(Target.DATA, new JdbcUpdate() {
					@Override
					public void run(Connection connection) throws Exception {
						try (PreparedStatement statement = connection.prepareStatement("SELECT value FROM snapshot_names WHERE id = ?")) {
							((DataWithNames) data).addNames(id -> {
								statement.setInt(1, id);
								try (ResultSet rows = statement.executeQuery()) {
									return rows.next() ? rows.getString(1) : null;
								}
							});
						}
					}
				});
			} catch (Exception e) {
				throw new IOException("the names of snapshot " + snapshot.getId() + " could not be read", e);
			}
		}
		return data;
	}
}
