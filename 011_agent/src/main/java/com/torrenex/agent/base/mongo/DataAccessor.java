package com.torrenex.agent.base.mongo;

import com.torrenex.agent.base.probe2.proxy.ProxyFactory;

import org.jetbrains.annotations.Nullable;

public interface DataAccessor {

	/**
	 * Callers must handle a null factory.
	 */
	@Nullable ProxyFactory getProxyFactory();

	Object getFieldValue(Object document);
	
	String getFieldName(Object field);

	/**
	 * Every method takes the raw field or document object.
	 */
	String getTypeName(Object field);
	
	String getSummary(Object field);
	
	String getDetails(Object field);
	
	Object getNestedValue(Object field);
	
	String getPath(Object field);
	
	Object getContainer(Object field);
	
	String getDescriptionText(Object field);
	
	boolean isPresent(Object field);
	
}
