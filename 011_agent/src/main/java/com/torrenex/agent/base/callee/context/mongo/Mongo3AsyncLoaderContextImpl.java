package com.torrenex.agent.base.callee.context.mongo;

import com.torrenex.agent.base.mongo.MongoAsyncTracer;
import com.torrenex.agent.base.mongo.MongoDocumentAccessor;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator.MethodAccess;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

/**
 * Reflective accessor for the 3.x asynchronous driver (MONGO_3_ASYNC): its collections, find and aggregate
 * iterables, and the generated Mongo3Callback that carries an operation's span to the driver's callback.
 * What the driver shares with the synchronous one (commands, map-reduce and distinct) is read as there.
 */
public class Mongo3AsyncLoaderContextImpl extends MongoSyncLoaderContextImpl implements MongoDocumentAccessor {

	public static final Mongo3AsyncLoaderContextImpl INSTANCE = new Mongo3AsyncLoaderContextImpl();

	private static final ProxyFactory callbackFactory;
	private static final Class<?> asyncCollectionClass;
	private static final Method asyncCollectionNamespace;
	private static final Field findNamespaceField;
	private static final Field findOperationsField;
	private static final Field findFilterField;
	private static final Field aggregateNamespaceField;
	private static final Field aggregatePipelineField;

	static {
		ProxyFactory factory = null;
		try {
			// the span stays readable by the callback's thread; the cursor key and the frame type are fixed
			factory = ProxyGenerator.createFactory(Class.forName("com.mongodb.async.SingleResultCallback"),
					MongoAsyncTracer.mongo3CallbackClass, false, MethodAccess.MUTABLE, MethodAccess.NONE,
					MethodAccess.FINAL, true);
		} catch (Throwable t) {
		}
		callbackFactory = factory;
		Class<?> collectionClass = null;
		Method namespace = null;
		try {
			collectionClass = Class.forName("com.mongodb.async.client.MongoCollection");
			namespace = Reflect.findMethod(collectionClass, "getNamespace").value;
		} catch (Throwable t) {
		}
		asyncCollectionClass = collectionClass;
		asyncCollectionNamespace = namespace;
		Field findNamespace = null;
		Field findOperations = null;
		Field findFilter = null;
		try {
			// up to 3.7 the iterable holds the namespace, later its operations object does
			Class<?> c = Class.forName("com.mongodb.async.client.FindIterableImpl");
			findNamespace = Reflect.findField(c, "namespace").value;
			findOperations = Reflect.findField(c, "operations").value;
			findFilter = Reflect.findField(c, "filter").value;
		} catch (Throwable t) {
		}
		findNamespaceField = findNamespace;
		findOperationsField = findOperations;
		findFilterField = findFilter;
		Field aggregateNamespace = null;
		Field aggregatePipeline = null;
		try {
			Class<?> c = Class.forName("com.mongodb.async.client.AggregateIterableImpl");
			aggregateNamespace = Reflect.findField(c, "namespace").value;
			aggregatePipeline = Reflect.findField(c, "pipeline").value;
		} catch (Throwable t) {
		}
		aggregateNamespaceField = aggregateNamespace;
		aggregatePipelineField = aggregatePipeline;
	}

	private static Object read(Field field, Object target) {
		if (field == null || target == null) {
			return null;
		}
		try {
			return field.get(target);
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	@Nullable
	public ProxyFactory getProxyFactory() {
		return callbackFactory;
	}

	@Override
	public boolean isCollection(Object obj) {
		return asyncCollectionClass != null && asyncCollectionClass.isInstance(obj) || super.isCollection(obj);
	}

	/**
	 * An asynchronous collection by its namespace ("db.collection").
	 */
	@Override
	public String getCollectionName(Object obj) {
		if (asyncCollectionNamespace != null && asyncCollectionClass.isInstance(obj)) {
			try {
				return resolveCollectionName(asyncCollectionNamespace.invoke(obj, Reflect.NO_ARGS));
			} catch (Throwable t) {
				return null;
			}
		}
		return super.getCollectionName(obj);
	}

	@Override
	public String findNamespace(Object iterable) {
		Object namespace = read(findNamespaceField, iterable);
		if (namespace != null) {
			return resolveCollectionName(namespace);
		}
		Object operations = read(findOperationsField, iterable);
		try {
			return operations == null ? null : MongoCommonContext.getOperationsNamespace(operations);
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	public Object findFilter(Object iterable) {
		return read(findFilterField, iterable);
	}

	@Override
	public String aggregateNamespace(Object iterable) {
		Object namespace = read(aggregateNamespaceField, iterable);
		return namespace == null ? null : resolveCollectionName(namespace);
	}

	@Override
	public Object aggregatePipeline(Object iterable) {
		return read(aggregatePipelineField, iterable);
	}
}
