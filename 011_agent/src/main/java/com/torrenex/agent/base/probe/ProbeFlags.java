package com.torrenex.agent.base.probe;

/**
 * Collects options for configuring probes.
 * @see Probes#setProbeOptions(String, ProbeFlags)
 */
public class ProbeFlags {

	/**
	 * The default options, with sql strings and bind values excluded.
	 */
	public final static ProbeFlags DEFAULT = new ProbeFlags().freeze();

	/**
	 * The default options, with sql strings included.
	 */
	public final static ProbeFlags WITH_SQL = new ProbeFlags().setCaptureSql(true).freeze();

	/**
	 * Both flags start false, which matches DEFAULT.
	 */
	private boolean captureSql = false;

	private boolean captureBindings = false;

	private boolean frozen = false;

	public ProbeFlags() {
	}

	/**
	 * Includes or excludes sql statements in collected data items.
	 * @return this options object
	 */
	public ProbeFlags setCaptureSql(boolean captureSql) {
		checkNotFrozen();
		this.captureSql = captureSql;
		return this;
	}

	/**
	 * Used only for jdbc probe, includes or excludes sql bind values in collected data items.
	 * @return this options object
	 */
	public ProbeFlags setCaptureBindings(boolean captureBindings) {
		checkNotFrozen();
		this.captureBindings = captureBindings;
		return this;
	}

	public boolean isCaptureSql() {
		return captureSql;
	}

	/**
	 * Read only for the JDBC probe by Probes.setProbeOptions; other probes get no advanced flags.
	 */
	public boolean isCaptureBindings() {
		return captureBindings;
	}

	/**
	 * One-way: no method clears frozen, so DEFAULT and WITH_SQL stay fixed for every caller.
	 */
	public ProbeFlags freeze() {
		this.frozen = true;
		return this;
	}

	private void checkNotFrozen() {
		if (frozen) {
			throw new UnsupportedOperationException("parameters are frozen");
		}
	}
}
