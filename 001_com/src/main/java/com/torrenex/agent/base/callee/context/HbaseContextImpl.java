package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.hbase.HBaseTelemetry;
import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Reflective access to specific objects and methods of the HBase client and Hadoop MapReduce libraries. */
public class HbaseContextImpl implements HBaseTelemetry.OperationAccessor {
	
	/** The singleton instance of this class. */
	public static final HbaseContextImpl		INSTANCE					= new HbaseContextImpl();
	/** The {@link Method} 'getWriteBuffer' from {@code HTable}. */
	private static final Method					getWriteBufferMethod;
	/** The {@link Field} 'tableName' from {@code ScannerCallable}. */
	private static final Field					tableNameField;
	/** The {@link Method} 'getScan()' from {@code ScannerCallable}. */
	private static final Method					getScanMethod;
	/** The {@link Method} 'getFilter()' from {@code Scan}. */
	private static final Method					getFilterMethod;
	/** The {@link Method} 'getTimeRange()' from {@code Scan}. */
	private static final Method					getTimeRangeMethod;
	/** The {@link Field} 'minStamp' from {@code TimeRange}. */
	private static final Field					minStampField;
	/** The {@link Field} 'maxStamp' from {@code TimeRange}. */
	private static final Field					maxStampField;
	/** The {@link Method} 'getStartRow()' from {@code Scan}. */
	private static final Method					getStartRowMethod;
	/** The {@link Method} 'getStopRow()' from {@code Scan}. */
	private static final Method					getStopRowMethod;
	/** The {@link Method} 'getFilters()' from {@code FilterList}. */
	private static final Method					getFilterListsMethod;
	/** The {@link Method} 'getOperator()' from {@code FilterList}. */
	private static final Method					getOperatorMethod;
	/** The {@link Method} 'getFilter()' from {@code WhileMatchFilter}. */
	private static final Method					whileMatchFilterMethod;
	/** The {@link Method} 'getFilters()' from {@code SkipFilter}. */
	private static final Method					skipFilterMethod;
	/** The {@link Method} 'getMapperClass()' from {@code Job}. */
	private static final Method					getMapperClassMethod;
	/** The {@link Method} 'getReducerClass()' from {@code Job}. */
	private static final Method					getReducerClassMethod;
	/** The {@link Method} 'getName()' from {@code Table}. */
	private static final Method					getTableNameMethod;
	/** The {@link Method} 'getTable()' from {@code ClientScanner}. */
	private static final Method					getClientTableMethod;
	/** The {@link Method} 'getScan()' from {@code ClientScanner}. */
	private static final Method					getClientScanMethod;
	/** The {@link Field} 'cache' from {@code ClientScanner}. */
	private static final Field					cacheField;

	static {
		// Each class is looked up in its own try, so a class missing from the classpath only
		// disables the accessors that depend on it.
		Method m = null;
		try {
			m = Reflect.findMethod(Class.forName("org.apache.hadoop.hbase.client.HTable"), "getWriteBuffer", new Class[0]).value;
		} catch (final Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		getWriteBufferMethod = m;
		
		Method getTableName = null;
		try {
			getTableName = Reflect.findMethod(Class.forName("org.apache.hadoop.hbase.client.Table"), "getName", new Class[0]).value;
		} catch (final Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		getTableNameMethod = getTableName;
		
		Method getMapperClass = null;
		Method getReducerClass = null;
		// Mapper and reducer share one lookup: a missing getMapperClass leaves getReducerClass
		// null as well.
		try {
			Class cls = Class.forName("org.apache.hadoop.mapreduce.Job");
			getMapperClass = Reflect.findMethod(cls, "getMapperClass", new Class[0]).value;
			getReducerClass = Reflect.findMethod(cls, "getReducerClass", new Class[0]).value;
		} catch (final Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		getMapperClassMethod = getMapperClass;
		getReducerClassMethod = getReducerClass;
		
		Field tableField = null;
		Method getScan = null;
		// The tableName field and getScan share one lookup: a missing field leaves getScan null
		// too.
		try {
			Class cls = Class.forName("org.apache.hadoop.hbase.client.ScannerCallable");
			tableField = Reflect.findField(cls, "tableName").value;
			getScan = Reflect.findMethod(cls, "getScan", new Class[0]).value;
		} catch (final Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		tableNameField = tableField;
		getScanMethod = getScan;
		
		Method getTimeRange = null;
		Method getStartRow = null;
		Method getStopRow = null;
		Method getFilter = null;
		// The four Scan accessors share one lookup, in order; a missing getTimeRange leaves start
		// row, stop row and filter null as well.
		try {
			Class cls = Class.forName("org.apache.hadoop.hbase.client.Scan");
			getTimeRange = Reflect.findMethod(cls, "getTimeRange", new Class[0]).value;
			getStartRow = Reflect.findMethod(cls, "getStartRow", new Class[0]).value;
			getStopRow = Reflect.findMethod(cls, "getStopRow", new Class[0]).value;
			getFilter = Reflect.findMethod(cls, "getFilter", new Class[0]).value;
		} catch (final Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		getTimeRangeMethod = getTimeRange;
		getStartRowMethod = getStartRow;
		getStopRowMethod = getStopRow;
		getFilterMethod = getFilter;
		
		Method getClientTable = null;
		Method getClientScan = null;
		Field cache = null;
		// A missing getTable leaves getScan and the cache field null too.
		try {
			Class cls = Class.forName("org.apache.hadoop.hbase.client.ClientScanner");
			getClientTable = Reflect.findMethod(cls, "getTable", new Class[0]).value;
			getClientScan = Reflect.findMethod(cls, "getScan", new Class[0]).value;
			cache = Reflect.findField(cls, "cache").value;
		} catch (final Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		getClientTableMethod = getClientTable;
		getClientScanMethod = getClientScan;
		cacheField = cache;
		
		Field minStamp = null;
		Field maxStamp = null;
		// A missing minStamp leaves maxStamp null as well.
		try {
			Class cls = Class.forName("org.apache.hadoop.hbase.io.TimeRange");
			minStamp = Reflect.findField(cls, "minStamp").value;
			maxStamp = Reflect.findField(cls, "maxStamp").value;
		} catch (final Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		minStampField = minStamp;
		maxStampField = maxStamp;
		
		Method getFilters = null;
		Method getOp = null;
		try {
			Class cls = Class.forName("org.apache.hadoop.hbase.filter.FilterList");
			getFilters = Reflect.findMethod(cls, "getFilters", new Class[0]).value;
			getOp = Reflect.findMethod(cls, "getOperator", new Class[0]).value;
		} catch (final Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		getFilterListsMethod = getFilters;
		getOperatorMethod = getOp;
		
		Method whileMatchFilter = null;
		try {
			Class cls = Class.forName("org.apache.hadoop.hbase.filter.WhileMatchFilter");
			whileMatchFilter = Reflect.findMethod(cls, "getFilter", new Class[0]).value;
		} catch (Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		whileMatchFilterMethod = whileMatchFilter;
		
		Method skipFilter = null;
		try {
			Class cls = Class.forName("org.apache.hadoop.hbase.filter.SkipFilter");
			skipFilter = Reflect.findMethod(cls, "getFilters", new Class[0]).value;
		} catch (Throwable t) {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, t);
		}
		skipFilterMethod = skipFilter;
	}

	@Override
	public List getOperations(final Object HTable) {
		// Like every accessor below, this returns null when the lookup failed at class init or the
		// reflective call throws; call-time failures are logged, never rethrown.
		if (getWriteBufferMethod != null) {
			try {
				return (List) getWriteBufferMethod.invoke(HTable, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}

	@Override
	public Class getMapper(final Object job) {
		if (getMapperClassMethod != null) {
			try {
				return (Class) getMapperClassMethod.invoke(job, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Class getReducer(final Object job) {
		if (getReducerClassMethod != null) {
			try {
				return (Class) getReducerClassMethod.invoke(job, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public String getTableName(final Object scannerCallable) {
		if (tableNameField != null) {
			try {
				// The field may hold a byte array or another object; toUtf8String decodes bytes as
				// UTF-8 and uses toString otherwise, and a null field value gives null.
				return toUtf8String(tableNameField.get(scannerCallable));
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Object getQuery(final Object scannerCallable) {
		// Returns the Scan of the ScannerCallable, which the Scan accessors below take as input.
		if (getScanMethod != null) {
			try {
				return getScanMethod.invoke(scannerCallable, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Object getScanOptions(final Object scan) {
		// Returns the TimeRange object that getTimeRangeMin and getTimeRangeMax read.
		if (getTimeRangeMethod != null) {
			try {
				return getTimeRangeMethod.invoke(scan, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Long getTimeRangeMin(final Object timeRange) {
		if (minStampField != null) {
			try {
				// For a primitive long field, Field.get returns a boxed Long, so the cast holds; a
				// field of another type makes the cast throw, which is logged and yields null.
				return (Long) minStampField.get(timeRange);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Long getTimeRangeMax(final Object timeRange) {
		if (maxStampField != null) {
			try {
				return (Long) maxStampField.get(timeRange);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public byte[] getStartRow(final Object scan) {
		if (getStartRowMethod != null) {
			try {
				// The row bytes are returned as given by the Scan, without decoding.
				return (byte[]) getStartRowMethod.invoke(scan, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public byte[] getStopRow(final Object scan) {
		if (getStopRowMethod != null) {
			try {
				return (byte[]) getStopRowMethod.invoke(scan, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Object getFilter(final Object scan) {
		if (getFilterMethod != null) {
			try {
				return getFilterMethod.invoke(scan, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public List getFilterChildren(final Object filterList) {
		if (getFilterListsMethod != null) {
			try {
				return (List) getFilterListsMethod.invoke(filterList, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Object getFilterOperator(final Object filterList) {
		if (getOperatorMethod != null) {
			try {
				return getOperatorMethod.invoke(filterList, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Object getWhileMatchInner(final Object whileMatchFilter) {
		// Reads getFilter of WhileMatchFilter, the filter it wraps.
		if (whileMatchFilterMethod != null) {
			try {
				return whileMatchFilterMethod.invoke(whileMatchFilter, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Object getSkipInner(final Object skipFilter) {
		// Reads the method named getFilters on SkipFilter.
		if (skipFilterMethod != null) {
			try {
				return skipFilterMethod.invoke(skipFilter, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public String getRowKey(Object table) {
		// Returns Table.getName, decoded by toUtf8String, not a row key.
		if (getTableNameMethod != null) {
			try {
				return toUtf8String(getTableNameMethod.invoke(table, Reflect.NO_ARGS));
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public String getScanTable(final Object clientScanner) {
		if (getClientTableMethod != null) {
			try {
				// The table value is converted like getTableName: byte arrays as UTF-8, other
				// objects by toString.
				return toUtf8String(getClientTableMethod.invoke(clientScanner, Reflect.NO_ARGS));
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Object getNestedScan(final Object clientScanner) {
		if (getClientScanMethod != null) {
			try {
				return getClientScanMethod.invoke(clientScanner, Reflect.NO_ARGS);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}
	
	@Override
	public Object getResultRows(final Object clientScanner) {
		if (cacheField != null) {
			try {
				// The cache field's value is returned raw, with no conversion or type check.
				return cacheField.get(clientScanner);
			} catch (final Throwable t) {
				ProbeLogger.log(DiagnosticLevel.PROBES, 10, t);
			}
		}
		return null;
	}

	/**
	 * Converts the given bytes to a String, assuming UTF-8 encoded content; other objects are converted with {@code toString()}.
	 * @param source the byte array or object to convert
	 * @return the string representation, "&lt;error&gt;" or {@code null} for {@code null}
	 */
	private static String toUtf8String(final Object source) {
		String result = null;
		final byte[] bytes;
		// A byte array of length 0 gives an empty string; any non-array value is converted with
		// toString.
		if (source instanceof byte[]) {
			bytes = (byte[]) source;
			try {
				// Every Java platform must support UTF-8, so "<error>" is not expected in
				// practice.
				result = new String(bytes, "UTF-8");
			} catch (final UnsupportedEncodingException e) {
				result = "<error>";
			}
		} else if (source != null) {
			result = source.toString();
		}

		return result;
	}

}
