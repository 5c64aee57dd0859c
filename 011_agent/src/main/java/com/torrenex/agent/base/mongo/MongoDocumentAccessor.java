package com.torrenex.agent.base.mongo;

/**
 * Adds the find and aggregate iterables of the 3.x asynchronous driver to DataAccessor.
 */
public interface MongoDocumentAccessor extends DataAccessor {

	String findNamespace(Object iterable);

	Object findFilter(Object iterable);

	String aggregateNamespace(Object iterable);

	Object aggregatePipeline(Object iterable);
}
