/*
 * Extracts names, query strings and target objects from Hibernate internals through reflection:
 * loaders, queries, Criteria trees, flush actions and save-or-update events. The static
 * initializer resolves handles group by group, each group in its own try, and some groups fall
 * back to an alternative class when the first is absent. Criteria text is built jointly with
 * HibernateCriteriaHelper, which receives this instance as provider both for whole criteria and
 * for each criterion entry. Accessors return null when a handle is missing or a reflective call
 * throws; only getCriterionString lets reflective exceptions reach its caller.
 */
package com.torrenex.agent.base.callee.context.persistence;

import com.torrenex.agent.base.hibernate.HibernateInterceptor;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public class Hibernate3ContextImpl implements HibernateCriteriaHelper.CriteriaImplProvider, HibernateInterceptor.EntityDescriber {
	public static final Hibernate3ContextImpl INSTANCE = new Hibernate3ContextImpl();
	
	private static final Field entityNameField;
	private static final Method getEntityMethod;
	private static final Method getQueryStringMethod;
	private static final Method criterionMethod;
	private static final Method entityOrClassNameMethod;
	private static final Method aliasMethod;
	private static final Method projectionMethod;
	private static final Method iterateSubcriteriaMethod;
	private static final Method iterateExpressionEntriesMethod;
	private static final Class<?> collectionActionClass;
	private static final Class<?> entityActionClass;
	private static final Field collectionRoleField;
	private static final Field collectionField;
	private static final Field collectionUpdateField;
	private static final Field collectionRecreateField;
	private static final Field entityActionNameField;
	private static final Field entityActionInstanceField;

	private static final Field saveOrUpdateEntityField;
	
	static {
		Field tmpEntityNameField = null;
		try {
			Class<?> loaderBaseClass = Class.forName("org.hibernate.loader.entity.AbstractEntityLoader");
			tmpEntityNameField = Reflect.findField(loaderBaseClass, "entityName").value;
		} catch (Throwable t) {
			// ignore
		}
		// The EntityLoader fallback runs whenever the first attempt produced no field, whether the
		// class was missing or had no entityName field.
		if (tmpEntityNameField == null) {
			try {
				Class<?> loaderBaseClass = Class.forName("org.hibernate.loader.entity.EntityLoader");
				tmpEntityNameField = Reflect.findField(loaderBaseClass, "entityName").value;
			} catch (Throwable t) {
				// ignore
			}
		}
		entityNameField = tmpEntityNameField;
		
		Method tmpGetEntityMethod = null;
		try {
			Class<?> pcEntryClass = Class.forName("org.hibernate.event.def.DefaultFlushEntityEventListener");
			tmpGetEntityMethod = Reflect.findMethod(pcEntryClass, "getEntity", new Class[0]).value;
		} catch (Throwable t) {
			// ignore
		}
		getEntityMethod = tmpGetEntityMethod;
		
		Method tmpQueryStringMethod = null;
		try {
			Class<?> queryClass;
			// org.hibernate.Query is tried first and org.hibernate.query.Query second;
			// getQueryString is then looked up on whichever class loaded.
			try {
				queryClass = Class.forName("org.hibernate.Query");
			} catch (Throwable t) {
				queryClass = Class.forName("org.hibernate.query.Query");
			}
			tmpQueryStringMethod = Reflect.findMethod(queryClass, "getQueryString", new Class[0]).value;
		} catch (Throwable t) {
			// ignore
		}
		getQueryStringMethod = tmpQueryStringMethod;
		
		Method tmpEntityOrClassNameMethod = null;
		Method tmpAliasMethod = null;
		Method tmpProjectionMethod = null;
		Method tmpIterateSubcriteriaMethod = null;
		Method tmpIterateExpressionEntriesMethod = null;
		// All five CriteriaImpl methods depend on one class load, and buildCriteriaString needs
		// every one of them; it returns null if any is missing.
		try {
			Class<?> criteriaClass = Class.forName("org.hibernate.impl.CriteriaImpl");
			tmpEntityOrClassNameMethod = Reflect.findMethod(criteriaClass, "getEntityOrClassName", new Class[0]).value;
			tmpAliasMethod = Reflect.findMethod(criteriaClass, "getAlias", new Class[0]).value;
			tmpProjectionMethod = Reflect.findMethod(criteriaClass, "getProjection", new Class[0]).value;
			tmpIterateSubcriteriaMethod = Reflect.findMethod(criteriaClass, "iterateSubcriteria", new Class[0]).value;
			tmpIterateExpressionEntriesMethod = Reflect.findMethod(criteriaClass, "iterateExpressionEntries", new Class[0]).value;
		} catch (Throwable t) {
			// ignore
		}
		entityOrClassNameMethod = tmpEntityOrClassNameMethod;
		aliasMethod = tmpAliasMethod;
		projectionMethod = tmpProjectionMethod;
		iterateSubcriteriaMethod = tmpIterateSubcriteriaMethod;
		iterateExpressionEntriesMethod = tmpIterateExpressionEntriesMethod;
		
		Method tmpCriterionMethod = null;
		try {
			Class<?> criterionEntryClass = Class.forName("org.hibernate.impl.CriteriaImpl$CriterionEntry");
			tmpCriterionMethod = Reflect.findMethod(criterionEntryClass, "getCriterion", new Class[0]).value;
		} catch (Throwable t) {
			// ignore
		}
		criterionMethod = tmpCriterionMethod;
		
		Field tmpSaveOrUpdateEntityField = null;
		try {
			Class<?> eventClass = Class.forName("org.hibernate.event.SaveOrUpdateEvent");
			tmpSaveOrUpdateEntityField = Reflect.findField(eventClass, "entity").value;
		} catch (Throwable t) {
			// ignore
		}
		saveOrUpdateEntityField = tmpSaveOrUpdateEntityField;

		// CollectionAction supplies the base collection field. The Update and Recreate subclass
		// fields are separate fallbacks, and describeOwner uses them only when the base field is
		// absent.
		Class<?> tmpCollActionClass = null;
		Field tmpCollRoleField = null;
		Field tmpCollectionField = null;
		try {
			tmpCollActionClass = Class.forName("org.hibernate.action.CollectionAction");
			tmpCollRoleField = Reflect.findField(tmpCollActionClass, "collectionRole").value;
			tmpCollectionField = Reflect.findField(tmpCollActionClass, "collection").value;
		} catch (Throwable t) {
			// ignore
		}
		collectionActionClass = tmpCollActionClass;
		collectionRoleField = tmpCollRoleField;
		collectionField = tmpCollectionField;

		Field tmpCollUpdateField = null;
		try {
			Class<?> updClass = Class.forName("org.hibernate.action.CollectionUpdateAction");
			tmpCollUpdateField = Reflect.findField(updClass, "collection").value;
		} catch (Throwable t) {
			// ignore
		}
		collectionUpdateField = tmpCollUpdateField;

		Field tmpCollRecreateField = null;
		try {
			Class<?> updClass = Class.forName("org.hibernate.action.CollectionRecreateAction");
			tmpCollRecreateField = Reflect.findField(updClass, "collection").value;
		} catch (Throwable t) {
			// ignore
		}
		collectionRecreateField = tmpCollRecreateField;
		
		Class<?> tmpEntityActionClass = null;
		Field tmpEntityNameField2 = null;
		Field tmpInstanceField = null;
		try {
			tmpEntityActionClass = Class.forName("org.hibernate.action.EntityAction");
			tmpInstanceField = Reflect.findField(tmpEntityActionClass, "instance").value;
			tmpEntityNameField2 = Reflect.findField(tmpEntityActionClass, "entityName").value;
		} catch (Throwable t) {
			// ignore
		}
		entityActionClass = tmpEntityActionClass;
		entityActionNameField = tmpEntityNameField2;
		entityActionInstanceField = tmpInstanceField;
	}

	@Override
	public String describeEntity(Object loader) {
		if (entityNameField == null) {
			return null;
		}
		try {
			return (String) entityNameField.get(loader);
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public Object unwrapEntity(Object listener) {
		if (getEntityMethod == null) {
			return null;
		}
		try {
			return getEntityMethod.invoke(listener, Reflect.NO_ARGS);
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public String describeCollection(Object query) {
		if (getQueryStringMethod == null) {
			return null;
		}
		try {
			return (String) getQueryStringMethod.invoke(query, Reflect.NO_ARGS);
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public String getCriterionString(Object criteriaEntry) throws InvocationTargetException, IllegalAccessException {
		if (criterionMethod == null) {
			return null;
		}
		return HibernateCriteriaHelper.describe(criterionMethod.invoke(criteriaEntry, Reflect.NO_ARGS), this);
	}

	@Override
	public String describeCriteria(Object criteria) {
		return HibernateCriteriaHelper.describe(criteria, this);
	}

	@Override
	public String buildCriteriaString(Object criteria) {
		if (entityOrClassNameMethod == null || aliasMethod == null || projectionMethod == null
				|| iterateSubcriteriaMethod == null || iterateExpressionEntriesMethod == null) {
			return null;
		}
		try {
			Object entityName = entityOrClassNameMethod.invoke(criteria, Reflect.NO_ARGS);
			Object alias = aliasMethod.invoke(criteria, Reflect.NO_ARGS);
			Object projection = projectionMethod.invoke(criteria, Reflect.NO_ARGS);
			
			@SuppressWarnings("unchecked")
			Iterator<Object> subCriteriaIt = (Iterator<Object>) iterateSubcriteriaMethod.invoke(criteria, Reflect.NO_ARGS);
			@SuppressWarnings("unchecked")
			Iterator<Object> criterionEntryIt = (Iterator<Object>) iterateExpressionEntriesMethod.invoke(criteria, Reflect.NO_ARGS);
			
			return entityName + ":"
				+ (alias == null ? "" : alias)
				+ HibernateCriteriaHelper.describeAll(subCriteriaIt, this)
				+ HibernateCriteriaHelper.describeAll(criterionEntryIt, this)
				+ (projection == null ? "" : projection.toString());
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public String describeAction(Object unitOfWork) {
		try {
			if (entityActionClass != null && entityActionClass.isInstance(unitOfWork)) {
				if (entityActionNameField != null) {
					return (String) entityActionNameField.get(unitOfWork);
				} else {
					return null;
				}
			} else if (collectionActionClass != null && collectionActionClass.isInstance(unitOfWork)) {
				if (collectionRoleField == null) {
					return null;
				}
				return (String) collectionRoleField.get(unitOfWork);
			}
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public Object extractKey(Object event) {
		if (saveOrUpdateEntityField == null) {
			return null;
		}
		try {
			return saveOrUpdateEntityField.get(event);
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public Object describeOwner(String collectionRole, Object persister) {
		try {
			if (collectionField != null) {
				return collectionField.get(persister);
			} else if (collectionRole.contains("Recreate") && collectionRecreateField != null) {
				return collectionRecreateField.get(persister);
			} else if (collectionRole.contains("Update") && collectionUpdateField != null) {
				return collectionUpdateField.get(persister);
			} else {
				return null;
			}
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public Object keyOf(Object unitOfWork) {
		if (entityActionInstanceField != null) {
			try {
				return entityActionInstanceField.get(unitOfWork);
			} catch (Throwable t) {
				return null;
			}
		}
		return null;
	}
}
