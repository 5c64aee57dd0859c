package com.torrenex.agent.base.probes.builtin;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.hibernate.InterceptionState;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.Map;
import java.util.SortedMap;
import java.util.WeakHashMap;

/**
 * Base of the JDBC probes: a statement's SQL, with its literals replaced by "?" unless they are kept, is
 * timed from the start to the end of its execution and handed to the subclass with the connection. The
 * persistence probe's state is shared with the ORM interceptors. The interceptions of the JDBC API are not
 * part of this build: the probe lists none; its handlers are startStatement and endStatement.
 */
public abstract class SqlRecorder extends AbstractProbe {

	protected final InterceptionState state;
	private final ThreadLocal<SqlContext> contexts = PlatformSupport.getPlatformHelper().createThreadLocal(SqlContext::new);

	protected SqlRecorder(InterceptionState state) {
		super(true);
		this.state = state;
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}

	@Override
	public ProbeDescriptor getMetaData() {
		ProbeDescriptor descriptor = ProbeDescriptor.create("JDBC").setHotspot(true).setCached(true).setLegacy(true);
		descriptor.addKeys(new String[] {"Statement"});
		configureMetaData(descriptor);
		return descriptor;
	}

	protected void configureMetaData(ProbeDescriptor descriptor) {
	}

	/**
	 * The calling thread's context.
	 */
	protected SqlContext currentContext() {
		return contexts.get();
	}

	/**
	 * The thread's context if its statements are recorded, else null.
	 */
	protected SqlContext selectRecord() {
		return contextImpl != null && contextImpl.isActive() ? currentContext() : null;
	}

	protected abstract SqlEntry createStatementContext(String sql, String url, SqlContext ctx);

	protected abstract void recordSqlText(SqlContext ctx, SqlEntry sql, Object connection);

	protected boolean isReplaceDoubleQuotes() {
		return true;
	}

	protected boolean isKeepLiterals() {
		return false;
	}

	/**
	 * The statement's SQL as it is recorded.
	 */
	protected String normalizeName(String sql) {
		return isKeepLiterals() ? sql : maskLiterals(sql, isReplaceDoubleQuotes());
	}

	/**
	 * The parameters in their order, such as "[1=a, 2=3]", after the text so far if there is one.
	 */
	protected String getParamText(SortedMap<Object, String> params, StringBuilder text) {
		StringBuilder sb = text != null ? text.append(' ') : new StringBuilder();
		sb.append('[');
		if (params != null) {
			for (Map.Entry<Object, String> param : params.entrySet()) {
				sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ", ").append(param.getKey()).append('=').append(param.getValue());
			}
		}
		return sb.append(']').toString();
	}

	/**
	 * A prepared statement starts executing; its parameters are recorded with it.
	 */
	public void startStatement(Object statement, String sql) {
		currentContext().target = statement;
		startStatement(sql);
	}

	/**
	 * A statement with this SQL starts executing; nested statements on the thread are part of it.
	 */
	public void startStatement(String sql) {
		SqlContext ctx = selectRecord();
		if (ctx != null && ctx.depth++ == 0 && sql != null) {
			SqlEntry entry = createStatementContext(normalizeName(sql), null, ctx);
			ThreadContext.markNanoTime(entry);
			ctx.pending = entry;
		}
	}

	/**
	 * The statement started last ends; it is recorded for the connection it ran on.
	 */
	public void endStatement(Object connection) {
		SqlContext ctx = currentContext();
		if (ctx.depth > 0 && --ctx.depth == 0 && ctx.pending != null) {
			SqlEntry entry = ctx.pending;
			ctx.pending = null;
			ThreadContext.finishTiming(entry);
			try {
				recordSqlText(ctx, entry, connection);
			} catch (Throwable t) {
				ProbeRegistry.handleThrowable(t);
			}
		}
	}

	/**
	 * Quoted strings (in double quotes too, if asked) and numbers outside identifiers become "?".
	 */
	static String maskLiterals(String sql, boolean doubleQuotes) {
		StringBuilder masked = new StringBuilder(sql.length());
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (c == '\'' || (doubleQuotes && c == '"')) {
				int end = i + 1;
				while (end < sql.length()) {
					if (sql.charAt(end) == c) {
						// a doubled quote stands for the quote itself
						if (end + 1 < sql.length() && sql.charAt(end + 1) == c) {
							end += 2;
							continue;
						}
						break;
					}
					end++;
				}
				masked.append('?');
				i = end + 1;
			} else if (Character.isDigit(c) && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)) && sql.charAt(i - 1) != '_')) {
				while (i < sql.length() && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
					i++;
				}
				masked.append('?');
			} else {
				masked.append(c);
				i++;
			}
		}
		return masked.toString();
	}

	/**
	 * A thread's statement state: the recorder of the thread (its transaction in a tracking agent), the
	 * entry that the subclass reuses, the statement in progress; for the connection probe the statement that
	 * executes, the pooled connection a connection is handed out from, the statement whose execution is
	 * pending, and the parameters set on each prepared statement.
	 */
	public static class SqlContext {
		public final ProbeBackend recorder = ProviderRegistry.getCurrent();
		public SqlEntry entry;
		public Object target, ref, pendingKey, pendingRef;
		public String key;
		public boolean skipFlag;
		private final Map<Object, Object> params = new WeakHashMap<Object, Object>();
		SqlEntry pending;
		int depth;

		public Map<Object, Object> getParams() {
			return params;
		}
	}

	/**
	 * One statement, named by its SQL.
	 */
	public static class SqlEntry extends MetricsNode {
		private int kind;

		public SqlEntry(ProbeContext context, String sql, int kind) {
			super(context, sql);
			this.kind = kind;
		}

		/**
		 * The same entry for another statement.
		 */
		public SqlEntry reuse(ProbeContext context, String sql, int kind) {
			reset();
			setCount(1);
			setPayloadByName(context, sql);
			this.kind = kind;
			return this;
		}

		public int getKind() {
			return kind;
		}

		/**
		 * Put before a text that describes the statement: its SQL.
		 */
		public String getPrefix() {
			return getDescription() == null ? "" : getDescription() + " ";
		}

		@Override
		public int getTypeCode() {
			return -1;
		}
	}
}
