package com.torrenex.agent.base.hibernate;

import java.util.ArrayList;

/**
 * The EclipseLink interceptor of the persistence probe (id -16). Its interceptions are not part of this
 * build: it lists none.
 */
public class PersistenceSupport extends InterceptionBase {

	public PersistenceSupport(InterceptionState state, boolean queryMode) {
		super(state, queryMode);
	}

	/**
	 * Reads EclipseLink's queries and statements; implemented in the library's class loader.
	 */
	public interface PersistenceContext {
		boolean isModifyQuery(Object statement);

		Object getModifiedObject(Object statement);

		Object getAttributeName(Object mapping);

		Object getDatabaseQuery(Object query);

		String getJpqlString(Object query);

		String getSqlString(Object query);

		ArrayList getSqlStrings(Object mechanism);

		ArrayList getParameters(Object mechanism);
	}
}
