package com.torrenex.agent.base.hibernate;

/**
 * The OpenJPA interceptor of the persistence probe (id -17). Its interceptions are not part of this
 * build: it lists none.
 */
public class PersistenceSupport2 extends InterceptionBase {

	public PersistenceSupport2(InterceptionState state, boolean queryMode) {
		super(state, queryMode);
	}

	/**
	 * Reads OpenJPA's state managers and queries; implemented in the library's class loader.
	 */
	public interface JpaContext {
		Integer getAssociationType(Object target);

		Object getManagedInstance(Object target);

		Object getLanguage(Object target);

		Object getPrimaryKey(Object target);

		Integer getAction(Object target);
	}
}
