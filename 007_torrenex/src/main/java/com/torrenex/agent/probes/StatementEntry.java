package com.torrenex.agent.probes;

import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.entry.BaseEntry;

/**
 * An executed JDBC statement: its text, recorded under the JDBC probe's id.
 */
public class StatementEntry extends BaseEntry {

	private int statements;

	public StatementEntry(CalleeProbe probe, String text, int statements) {
		super(probe, text);
		this.statements = statements;
	}

	/**
	 * Starts the entry anew for another execution, so that a thread can keep one entry.
	 */
	public StatementEntry reuse(CalleeProbe probe, String text, int statements) {
		setup(probe, text);
		this.statements = statements;
		return this;
	}

	/**
	 * Put before a text that describes the statement: the statement's name.
	 */
	public String getPrefix() {
		return getName() == null ? "" : getName() + " ";
	}

	/**
	 * The statements that the execution ran, or the completed executions if more.
	 */
	@Override
	public int getSize() {
		return Math.max(statements, super.getSize());
	}

	@Override
	public int getProbeId() {
		return -1;
	}
}
