package com.torrenex.agent.base.mongo;

/**
 * Adds collection, document, filter and update lookups to DataAccessor.
 */
public interface MongoDocumentAccessor extends DataAccessor {

	String getCollectionName(Object collection);

	Object getDocumentValue(Object document);

	String getFilterText(Object data);

	Object getUpdateValue(Object data);

}
