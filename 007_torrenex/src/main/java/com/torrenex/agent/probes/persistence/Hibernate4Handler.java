package com.torrenex.agent.probes.persistence;

/**
 * The handler of the persistence probe for Hibernate 4 sessions.
 */
public class Hibernate4Handler extends Hibernate3Handler {

	public Hibernate4Handler(PersistenceContext context, boolean queryMode) {
		super(context, queryMode);
	}
}
