package com.torrenex.agent.base.mongo;

/**
 * The lookups of the legacy driver's wire messages and commands. The opcode is a boxed Integer rather
 * than an int.
 */
public interface ExtendedAccessor extends DataAccessor {

	Object getMessageHeader(Object message);

	Object getMessageQuery(Object message);

	Integer getOpCode(Object header);

	Object getMapReduceQuery(Object command);

	Object getGroupKey(Object command);

	String getSourceCollectionName(Object cursor);

	String resolveCollectionName(Object namespace);
}
