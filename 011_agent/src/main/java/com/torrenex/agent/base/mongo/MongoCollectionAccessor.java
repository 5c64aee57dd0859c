package com.torrenex.agent.base.mongo;

import java.util.List;

/**
 * Collection-level lookups. Every getter takes the raw driver object and returns text or an opaque
 * object.
 */
public interface MongoCollectionAccessor extends DataAccessor {

	/**
	 * Operation names are compared as exact strings. BULK_WRITE is uppercase, while the others use
	 * method spelling.
	 */
	public static final String BULK_WRITE = "BULK_WRITE";
	public static final String FIND_ONE_AND_UPDATE = "findOneAndUpdate";
	public static final String FIND_ONE_AND_REPLACE = "findOneAndReplace";
	public static final String FIND_ONE_AND_DELETE = "findOneAndDelete";

	String getCollectionName(Object collection);

	List<?> getPipeline(Object collection);

	String getPipelineSummary(List<?> pipeline);

	String getFilterText(Object data);

	Object getFilter(Object data);

	Object getUpdate(Object data);

	Object getProjection(Object data);

	Object getSort(Object data);

	Object getSkip(Object data);

	String getLimitText(Object data);

	String getHintText(Object data);

	String getCollationText(Object data);

	Object getDocument(Object data);

	String getIndexText(Object data);

	Object getOptions(Object data);

	String getWriteConcernText(Object data);

	Object getReadPreference(Object data);

	String getSessionText(Object data);

	String getClusterTime(Object data);

	Object getBatchSize(Object data);

	String getNamespace(Object data);

	Object getDatabase(Object data);

	Object getWriteModel(Object data);

	String getUpsertText(Object data);

	Object getArrayFilters(Object data);

	String getLocale(Object data);

	Object getCollectionInfo(Object database);

	String getRetryText(Object data);

	String getReturnDocumentText(Object data);

	Object getVersion(Object collection);

	Object getMaxTime(Object collection);

	String getExplainText(Object data);

	String getComment(Object data);

	String getLogText(Object data);

}
