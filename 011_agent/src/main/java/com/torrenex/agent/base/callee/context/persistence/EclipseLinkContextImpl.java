/*
 * Reads EclipseLink query and batch-writing state through reflection handles that the static
 * initializer resolves once. Each handle group has its own try, so a missing class or member
 * disables only the accessors that depend on it. Every accessor returns null (isModifyQuery
 * returns false) when its handle is absent or the reflective call throws, and these errors are
 * dropped without being reported.
 */
package com.torrenex.agent.base.callee.context.persistence;

import com.torrenex.agent.base.hibernate.PersistenceSupport;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class EclipseLinkContextImpl implements PersistenceSupport.PersistenceContext {
	public static final EclipseLinkContextImpl INSTANCE = new EclipseLinkContextImpl();

	private static final Class<?> objectLevelModifyQueryClass;
	private static final Method getObjectMethod;
	private static final Method getAttributeNameMethod;
	private static final Field parametersField;
	private static final Field sqlStringsField;
	private static final Method getDatabaseQueryInternalMethod;
	private static final Method getJpqlStringMethod;
	private static final Method getSqlStringMethod;
	
	static {
		// Each group's failure is isolated: for example, a missing DynamicSQLBatchWritingMechanism
		// leaves sqlStringsField null but does not affect parametersField.
		Class<?> tmpQueryClass = null;
		Method tmpGetObjectMethod = null;
		try {
			tmpQueryClass = Class.forName("org.eclipse.persistence.queries.ObjectLevelModifyQuery");
			tmpGetObjectMethod = Reflect.findMethod(tmpQueryClass, "getObject", new Class[0]).value;
		} catch (Throwable t) {
			// ignore
		}
		objectLevelModifyQueryClass = tmpQueryClass;
		getObjectMethod = tmpGetObjectMethod;

		Method tmpGetAttNameMethod = null;
		try {
			Class<?> mappingClass = Class.forName("org.eclipse.persistence.mappings.DatabaseMapping");
			tmpGetAttNameMethod = Reflect.findMethod(mappingClass, "getAttributeName", new Class[0]).value;
		} catch (Throwable t) {
			// ignore
		}
		getAttributeNameMethod = tmpGetAttNameMethod;

		Field tmpParameterField = null;
		try {
			Class<?> writingMechClass = Class.forName("org.eclipse.persistence.internal.databaseaccess.ParameterizedSQLBatchWritingMechanism");
			tmpParameterField = Reflect.findField(writingMechClass, "parameters").value;
		} catch (Throwable t) {
			// ignore
		}
		parametersField = tmpParameterField;

		Field tmpSQLStringField = null;
		try {
			Class<?> writingMechClass = Class.forName("org.eclipse.persistence.internal.databaseaccess.DynamicSQLBatchWritingMechanism");
			tmpSQLStringField = Reflect.findField(writingMechClass, "sqlStrings").value;
		} catch (Throwable t) {
			// ignore
		}
		sqlStringsField = tmpSQLStringField;

		Method tmpGetDBQMethod = null;
		try {
			Class<?> queryClass;
			// QueryImpl is tried first and EJBQueryImpl is the fallback; if neither loads, the
			// outer catch leaves the handle null.
			try {
				queryClass = Class.forName("org.eclipse.persistence.internal.jpa.QueryImpl");
			} catch (Throwable t) {
				queryClass = Class.forName("org.eclipse.persistence.internal.jpa.EJBQueryImpl");
			}
			tmpGetDBQMethod = Reflect.findMethod(queryClass, "getDatabaseQueryInternal", new Class[0]).value;
		} catch (Throwable t) {
			// ignore
		}
		getDatabaseQueryInternalMethod = tmpGetDBQMethod;
		
		Method tmpJPQLMethod = null;
		Method tmpSQLMethod = null;
		try {
			// If DatabaseQuery cannot be loaded, both getters stay null; if it loads, each
			// getter's lookup result is kept on its own.
			Class<?> queryClass = Class.forName("org.eclipse.persistence.queries.DatabaseQuery");
			tmpJPQLMethod = Reflect.findMethod(queryClass, "getJPQLString", new Class[0]).value;
			tmpSQLMethod = Reflect.findMethod(queryClass, "getSQLString", new Class[0]).value;
		} catch (Throwable t) {
			// ignore
		}
		getJpqlStringMethod = tmpJPQLMethod;
		getSqlStringMethod = tmpSQLMethod;
	}
	
	@Override
	public boolean isModifyQuery(Object statement) {
		// isAssignableFrom also accepts subclasses of ObjectLevelModifyQuery; a null statement or
		// a missing class gives false.
		return statement != null && objectLevelModifyQueryClass != null && objectLevelModifyQueryClass.isAssignableFrom(statement.getClass());
	}

	@Override
	public Object getModifiedObject(Object statement) {
		if (getObjectMethod == null) {
			return null;
		}
		try {
			return getObjectMethod.invoke(statement, Reflect.NO_ARGS);
		} catch (Throwable t) {
			return null;
		}
	}
	
	@Override
	public Object getAttributeName(Object mapping) {
		if (getAttributeNameMethod == null) {
			return null;
		}
		try {
			return getAttributeNameMethod.invoke(mapping, Reflect.NO_ARGS);
		} catch (Throwable t) {
			return null;
		}
	}
	
	@Override
	public Object getDatabaseQuery(Object query) {
		if (getDatabaseQueryInternalMethod == null) {
			return null;
		}
		try {
			return getDatabaseQueryInternalMethod.invoke(query, Reflect.NO_ARGS);
		} catch (Throwable e) {
			return null;
		}
	}
	
	@Override
	public String getJpqlString(Object inner) {
		if (getJpqlStringMethod == null) {
			return null;
		}
		try {
			return (String) getJpqlStringMethod.invoke(inner, Reflect.NO_ARGS);
		} catch (Throwable e) {
			return null;
		}
	}
	
	@Override
	public String getSqlString(Object inner) {
		if (getSqlStringMethod == null) {
			return null;
		}
		try {
			return (String) getSqlStringMethod.invoke(inner, Reflect.NO_ARGS);
		} catch (Throwable e) {
			return null;
		}
	}
	
	@Override
	public ArrayList getSqlStrings(Object mechanism) {
		if (sqlStringsField == null) {
			return null;
		}
		try {
			return (ArrayList) sqlStringsField.get(mechanism);
		} catch (Throwable t) {
			return null;
		}
	}
	
	@Override
	public ArrayList getParameters(Object mechanism) {
		if (parametersField == null) {
			return null;
		}
		try {
			return (ArrayList) parametersField.get(mechanism);
		} catch (Throwable t) {
			return null;
		}
	}
}
