/*
 * Contract for reading the newer drivers' operation objects, with separate getters per operation
 * kind for its namespace and for its filter, document, pipeline or index keys.
 */
package com.torrenex.agent.base.mongo;

import java.util.List;

/**
 * The operations of the 4.x and later drivers' asynchronous internals. Every getter takes the raw
 * driver object and returns text or an opaque object.
 */
public interface MongoCollectionAccessor extends DataAccessor {

	/**
	 * Operation labels in two spellings, upper case for bulk writes and method-style names for the
	 * three find-and-modify kinds; any comparison must match them exactly.
	 */
	public static final String BULK_WRITE = "BULK_WRITE";
	public static final String FIND_ONE_AND_UPDATE = "findOneAndUpdate";
	public static final String FIND_ONE_AND_REPLACE = "findOneAndReplace";
	public static final String FIND_ONE_AND_DELETE = "findOneAndDelete";

	List<?> bulkRequests(Object operation);

	/**
	 * Takes the list from bulkRequests rather than the operation, so callers fetch the requests
	 * first.
	 */
	String bulkType(List<?> requests);

	String bulkNamespace(Object operation);

	String createIndexesNamespace(Object operation);

	String findOperationNamespace(Object operation);

	String mapReduceOperationNamespace(Object operation);

	/**
	 * Map-reduce has a plain and an Out variant, each with its own namespace getter and a matching
	 * filter getter further down.
	 */
	String mapReduceOutNamespace(Object operation);

	String aggregateOperationNamespace(Object operation);

	String distinctOperationNamespace(Object operation);

	String indexNamespace(Object operation);

	String indexOperation(Object operation);

	String dropIndexNamespace(Object operation);

	String renameNamespace(Object operation);

	String dropNamespace(Object operation);

	String countNamespace(Object operation);

	String filteredCountNamespace(Object operation);

	String estimatedCountNamespace(Object operation);

	/**
	 * The three find-and-modify kinds each have their own getter below: findAndDeleteFilter,
	 * findAndReplaceDocument and findAndUpdateDocument.
	 */
	String findAndModifyType(Object operation);

	String findAndModifyNamespace(Object operation);

	Object deleteFilter(Object operation);

	Object updateFilter(Object operation);

	Object findOperationFilter(Object operation);

	Object mapReduceOperationFilter(Object operation);

	Object mapReduceOutFilter(Object operation);

	Object aggregateOperationPipeline(Object operation);

	Object distinctOperationFilter(Object operation);

	Object indexKeys(Object operation);

	Object commandDocument(Object operation);

	/**
	 * A second command-document getter for the same operation object, next to commandDocument.
	 */
	Object altCommandDocument(Object operation);

	Object countFilter(Object operation);

	Object filteredCountFilter(Object operation);

	Object findAndDeleteFilter(Object operation);

	Object findAndReplaceDocument(Object operation);

	Object findAndUpdateDocument(Object operation);
}
