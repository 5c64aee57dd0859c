package com.torrenex.agent.base.mongo;

import com.torrenex.agent.base.probe2.proxy.ProxyFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the driver objects that the MongoDB probe's handlers get; implemented in the driver's class
 * loader. Every method takes the raw driver object.
 */
public interface DataAccessor {

	/**
	 * Callers must handle a null factory.
	 */
	@Nullable ProxyFactory getProxyFactory();

	boolean isCollection(Object collection);

	String getCollectionName(Object collection);

	String getTargetCollectionName(Object operation);

	Object getTargetFilter(Object operation);

	String getMapReduceCollectionName(Object iterable);

	Object getMapReduceFilter(Object iterable);

	String getDistinctCollectionName(Object iterable);

	Object getDistinctFilter(Object iterable);

	String getDistinctFieldName(Object iterable);

	String toDisplayString(Object value);
}
