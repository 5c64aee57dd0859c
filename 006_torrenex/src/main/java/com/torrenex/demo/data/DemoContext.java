package com.torrenex.demo.data;

import com.google.inject.Inject;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.monitoring.telemetry.TelemetryTypeProvider;
import com.torrenex.server.core.ServerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * What the demo data is made of: the VMs and telemetry types of the server, the current time, random numbers
 * and the statements of the demo VMs' JDBC jobs.
 */
public class DemoContext {

	private static final String[] SQL_STATEMENTS = {
			"INSERT INTO demo_order (item, quantity) VALUES (?, ?)",
			"SELECT item, SUM(quantity) FROM demo_order GROUP BY item",
			"DELETE FROM demo_order WHERE id <= (SELECT MAX(id) FROM demo_order) - ?",
			"SELECT COUNT(*) FROM demo_order WHERE item = ?"
	};

	@Inject
	private ServerContext serverContext;

	@Inject
	private TelemetryTypeProvider telemetryTypeProvider;

	private final Random random = new Random();

	public Random getRandom() {
		return random;
	}

	/**
	 * The VMs that the server knows in their order, else the root group alone.
	 */
	public List<VM> getVms() {
		List<VM> vms = new ArrayList<VM>(serverContext.getVms());
		if (vms.isEmpty()) {
			vms.add(serverContext.getDefaultVm());
		}
		Collections.sort(vms);
		return vms;
	}

	public List<TelemetryType> getTelemetryTypes() {
		return new ArrayList<TelemetryType>(telemetryTypeProvider.getTypes().values());
	}

	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * The index runs over the statements again and again.
	 */
	public String getSqlStatement(int index) {
		return SQL_STATEMENTS[index % SQL_STATEMENTS.length];
	}
}
