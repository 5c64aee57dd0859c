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
	protected abstract SqlContext selectRecord();

	protected abstract SqlEntry createStatementContext(String sql, String url, SqlContext ctx);

	protected abstract void recordSqlText(SqlContext ctx, SqlEntry sql, Object connection);

	protected abstract boolean isReplaceDoubleQuotes();

	protected abstract boolean isKeepLiterals();

	/**
	 * A statement with this SQL starts executing; nested statements on the thread are part of it.
	 */
	public void startStatement(String sql) {
		SqlContext ctx = selectRecord();
		if (ctx != null && ctx.depth++ == 0 && sql != null) {
			SqlEntry entry = createStatementContext(isKeepLiterals() ? sql : maskLiterals(sql, isReplaceDoubleQuotes()), null, ctx);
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
	 * entry that the subclass reuses, the statement in progress.
	 */
	public static class SqlContext {
		public final ProbeBackend recorder = ProviderRegistry.getCurrent();
		public SqlEntry entry;
		SqlEntry pending;
		int depth;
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

		@Override
		public int getTypeCode() {
			return -1;
		}
	}
}
