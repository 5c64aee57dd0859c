/*
 * Reads collection names, filters, query documents and opcodes from MongoDB Java driver objects by
 * reflection, so the agent works with whichever driver generation is on the class path without
 * linking against it. The static initializer probes each driver class under its current and legacy
 * names and keeps the first field or method it finds, leaving null where nothing matches. Every
 * accessor checks its own handle for null and turns any reflection failure into a null result, so
 * callers must read null as "not available" rather than as an error. Namespace objects are
 * formatted through MongoCommonContext.
 */
package com.torrenex.agent.base.callee.context.mongo;

import com.torrenex.agent.base.mongo.ExtendedAccessor;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class MongoSyncLoaderContextImpl implements ExtendedAccessor {

	/**
	 * Shared instance holding no state of its own; every handle is static and fixed once class
	 * initialization ends.
	 */
	public static final MongoSyncLoaderContextImpl INSTANCE = new MongoSyncLoaderContextImpl();

	private static final Method dbCollectionNameMethod;
	private static final Method outMessageOpCodeMethod;
	private static final Method outMessageQueryMethod;
	private static final Method opCodeValueMethod;
	private static final Method mapReduceQueryMethod;
	private static final Field mapReduceFilterField;
	private static final Field mapReduceNamespaceField;
	private static final Field distinctFilterField;
	private static final Field distinctFieldNameField;
	private static final Field distinctOperationsField;
	private static final Field distinctNamespaceField;
	private static final Field syncOperationsField;
	private static final Class<?> collectionClass;
	private static final Method collectionNamespaceMethod;
	private static final Field groupKeysField;
	private static final Field cursorNamespaceField;

	static {
		// Each group below fills locals and assigns its final fields once after its try, so a
		// failed lookup leaves only that group's fields null and the other groups unaffected.
		Field filterField = null;
		Field namespaceField = null;
		try {
			Class<?> c;
			try {
				// Newer drivers keep the iterable in an internal package, so the legacy package
				// name is tried on failure; if both fail, both map-reduce fields stay null.
				c = Class.forName("com.mongodb.client.internal.MapReduceIterableImpl");
			} catch (Throwable e) {
				c = Class.forName("com.mongodb.MapReduceIterableImpl");
			}
			filterField = Reflect.findField(c, "filter").value;
			namespaceField = Reflect.findField(c, "namespace").value;
		} catch (Throwable e) {
		}
		mapReduceFilterField = filterField;
		mapReduceNamespaceField = namespaceField;

		Field anotherFilterField = null;
		Field fieldNameField = null;
		Field operationsField = null;
		Field anotherNamespaceField = null;
		try {
			Class<?> c;
			try {
				// At most one of distinctOperationsField and distinctNamespaceField is set here:
				// the internal class supplies the operations field and the legacy class the
				// namespace field. getDistinctCollectionName picks its path by which of the two is
				// non-null.
				c = Class.forName("com.mongodb.client.internal.DistinctIterableImpl");
				operationsField = Reflect.findField(c, "operations").value;
			} catch (Throwable e) {
				c = Class.forName("com.mongodb.DistinctIterableImpl");
				anotherNamespaceField = Reflect.findField(c, "namespace").value;
			}
			anotherFilterField = Reflect.findField(c, "filter").value;
			fieldNameField = Reflect.findField(c, "fieldName").value;
		} catch (Throwable e) {
		}
		distinctFilterField = anotherFilterField;
		distinctFieldNameField = fieldNameField;
		distinctOperationsField = operationsField;
		distinctNamespaceField = anotherNamespaceField;

		Field anotherOperationsField = null;
		try {
			// The operations object read from a distinct iterable may wrap the real operations
			// inside this class; getDistinctCollectionName unwraps it through this field when the
			// field exists.
			Class<?> c = Class.forName("com.mongodb.internal.operation.SyncOperations");
			anotherOperationsField = Reflect.findField(c, "operations").value;
		} catch (Throwable e) {
		}
		syncOperationsField = anotherOperationsField;

		Method anotherCollectionNamespaceMethod = null;
		Class<?> anotherCollectionClass = null;
		try {
			anotherCollectionClass = Class.forName("com.mongodb.client.MongoCollection");
			anotherCollectionNamespaceMethod = Reflect.findMethod(anotherCollectionClass, "getNamespace").value;
		} catch (Throwable e) {
		}
		collectionClass = anotherCollectionClass;
		collectionNamespaceMethod = anotherCollectionNamespaceMethod;

		Method nameMethod = null;
		try {
			nameMethod = Reflect.findMethod(Class.forName("com.mongodb.DBCollection"), "getName").value;
		} catch (Throwable e) {
		}
		dbCollectionNameMethod = nameMethod;

		Method getOpCodeMethod = null;
		Method getQueryMethod = null;
		Method getValueMethod = null;
		try {
			Class<?> c = Class.forName("com.mongodb.OutMessage");
			// The hierarchy search also finds methods declared on superclasses of the message and
			// opcode classes.
			getOpCodeMethod = Reflect.findMethodHierarchy(c, "getOpCode").value;
			getQueryMethod = Reflect.findMethodHierarchy(c, "getQuery").value;
			Class<?> opCodeClass = Class.forName("com.mongodb.OutMessage$OpCode");
			getValueMethod = Reflect.findMethodHierarchy(opCodeClass, "getValue").value;
		} catch (Throwable e) {
		}
		outMessageOpCodeMethod = getOpCodeMethod;
		outMessageQueryMethod = getQueryMethod;
		opCodeValueMethod = getValueMethod;

		Method queryMethod = null;
		try {
			queryMethod = Reflect.findMethodHierarchy(Class.forName("com.mongodb.MapReduceCommand"), "getQuery").value;
		} catch (Throwable e) {
		}
		mapReduceQueryMethod = queryMethod;

		Field keysField = null;
		try {
			keysField = Reflect.findField(Class.forName("com.mongodb.GroupCommand"), "keys").value;
		} catch (Throwable e) {
		}
		groupKeysField = keysField;

		Field namespaceField2 = null;
		try {
			Class<?> c;
			// Cursor classes are tried in this order: CommandCursor, CommandBatchCursor, the
			// internal QueryBatchCursor, then the legacy operation package. The first one that
			// loads supplies the namespace field.
			try {
				try {
					c = Class.forName("com.mongodb.internal.operation.CommandCursor");
				} catch (Throwable e) {
					try {
						c = Class.forName("com.mongodb.internal.operation.CommandBatchCursor");
					} catch (Throwable e1) {
						c = Class.forName("com.mongodb.internal.operation.QueryBatchCursor");
					}
				}
			} catch (Throwable e) {
				c = Class.forName("com.mongodb.operation.QueryBatchCursor");
			}
			namespaceField2 = Reflect.findField(c, "namespace").value;
		} catch (Throwable e) {
		}
		cursorNamespaceField = namespaceField2;
	}

	@Override
	public String getSourceCollectionName(Object obj) {
		// obj must be an instance of whichever cursor class was loaded; otherwise Field.get throws
		// and the result is null.
		if (cursorNamespaceField != null) {
			try {
				Object namespace = cursorNamespaceField.get(obj);
				if (namespace == null) {
					return null;
				}
				return MongoCommonContext.formatNamespace(namespace);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public Object getGroupKey(Object obj) {
		if (groupKeysField != null) {
			try {
				return groupKeysField.get(obj);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public String getDistinctCollectionName(Object obj) {
		// One try covers both paths, so any reflection failure, including obj being of the wrong
		// class, yields null.
		try {
			if (distinctOperationsField != null) {
				Object operations = distinctOperationsField.get(obj);
				if (operations == null) {
					return null;
				}
				// Without the SyncOperations field, the value read from the iterable is passed on
				// unchanged.
				if (syncOperationsField != null) {
					// get inner field
					operations = syncOperationsField.get(operations);
				}
				if (operations == null) {
					return null;
				}
				return MongoCommonContext.getOperationsNamespace(operations);
			} else if (distinctNamespaceField != null) {
				// Legacy path: the iterable holds its namespace directly.
				Object namespace = distinctNamespaceField.get(obj);
				if (namespace == null) {
					return null;
				}
				return resolveCollectionName(namespace);
			} else {
				return null;
			}
		} catch (Throwable e) {
			return null;
		}
	}

	@Override
	public Object getDistinctFilter(Object obj) {
		if (distinctFilterField != null) {
			try {
				return distinctFilterField.get(obj);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public String getDistinctFieldName(Object obj) {
		if (distinctFieldNameField != null) {
			try {
				return (String) distinctFieldNameField.get(obj);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	/**
	 * A collection of the current API by its namespace ("db.collection"), a legacy DBCollection by its
	 * name.
	 */
	@Override
	public String getCollectionName(Object obj) {
		// Current-API collections are checked first, because invoking DBCollection.getName on an
		// object of another class throws and would only produce null here.
		if (isCollection(obj)) {
			return getTargetCollectionName(obj);
		}
		if (dbCollectionNameMethod != null) {
			try {
				Object name = dbCollectionNameMethod.invoke(obj, Reflect.NO_ARGS);
				if (name == null) {
					return null;
				}
				return name.toString();
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public Integer getOpCode(Object obj) {
		// obj is the opcode object returned by getMessageHeader, not the message itself; getValue
		// turns it into the numeric opcode.
		if (opCodeValueMethod != null) {
			try {
				return (Integer) opCodeValueMethod.invoke(obj, Reflect.NO_ARGS);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public Object getMessageHeader(Object obj) {
		if (outMessageOpCodeMethod != null) {
			try {
				// Returns the message's OpCode object; pass it to getOpCode to get the number.
				return outMessageOpCodeMethod.invoke(obj, Reflect.NO_ARGS);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public Object getMessageQuery(Object obj) {
		if (outMessageQueryMethod != null) {
			try {
				return outMessageQueryMethod.invoke(obj, Reflect.NO_ARGS);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public Object getMapReduceQuery(Object obj) {
		if (mapReduceQueryMethod != null) {
			try {
				// obj must be a MapReduceCommand; any other object makes invoke throw and yields
				// null.
				return mapReduceQueryMethod.invoke(obj, Reflect.NO_ARGS);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public Object getMapReduceFilter(Object obj) {
		if (mapReduceFilterField != null) {
			try {
				return mapReduceFilterField.get(obj);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public String getMapReduceCollectionName(Object obj) {
		if (mapReduceNamespaceField != null) {
			try {
				// Reads the namespace stored on the map-reduce iterable and formats it the same
				// way as the other namespace paths.
				Object namespace = mapReduceNamespaceField.get(obj);
				if (namespace == null) {
					return null;
				}
				return resolveCollectionName(namespace);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public String getTargetCollectionName(Object obj) {
		// Also reached from getCollectionName for current-API collections; a null namespace
		// returns null before any formatting.
		if (collectionNamespaceMethod != null) {
			try {
				Object namespace = collectionNamespaceMethod.invoke(obj, Reflect.NO_ARGS);
				if (namespace == null) {
					return null;
				}
				return resolveCollectionName(namespace);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	@Override
	public String resolveCollectionName(Object obj) {
		return MongoCommonContext.formatNamespace(obj);
	}

	@Override
	public String toDisplayString(Object obj) {
		return MongoCommonContext.toDisplayString(obj);
	}

	@Override
	public Object getTargetFilter(Object obj) {
		return MongoCommonContext.convertValue(obj);
	}

	@Override
	public boolean isCollection(Object obj) {
		// False whenever the MongoCollection interface could not be loaded, in which case
		// getCollectionName falls through to the DBCollection path.
		return collectionClass != null && obj != null && collectionClass.isInstance(obj);
	}

	@Override
	@Nullable
	public ProxyFactory getProxyFactory() {
		// No proxy is generated for this accessor, so callers must handle a null factory.
		return null;
	}

}
