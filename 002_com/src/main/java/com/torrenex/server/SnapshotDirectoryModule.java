/*
 * Places the snapshot directory in a snapshots folder under the data directory, in canonical form;
 * an IOException while resolving it is rethrown as an unchecked RuntimeException.
 */
package com.torrenex.server;

import com.torrenex.common.ServerConfig;

import java.io.File;
import java.io.IOException;

public class SnapshotDirectoryModule extends BaseServerModule {

	@Override
	protected File getSnapshotDirectory() {
		try {
			return new File(ServerConfig.getDataDirectory(), "snapshots").getCanonicalFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
  
}
