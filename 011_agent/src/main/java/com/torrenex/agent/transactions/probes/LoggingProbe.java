package com.torrenex.agent.transactions.probes;

import com.torrenex.agent.TransactionSessionRecorder;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Probe that intercepts logging calls to the JDK or common frameworks.
 * <p>
 * Log events with level WARNING or SEVERE (or WARN, ERROR and FATAL) are recorded on the current thread.
 */
public class LoggingProbe extends AbstractProbe {

	// ***************************************************************************
	// Static resources
	// ***************************************************************************

	private static boolean enabled = true;

	/**
	 * This method can be called to disable logging events to the transaction.
	 * 
	 * @param e if {@code true} all SEVERE and WARNING log events will be recorded
	 */
	public static void setEnabled(final boolean e) {
		// The flag is static, so it switches every LoggingProbe instance at once. It is read on
		// each intercepted call.
		enabled = e;
	}

	// ***************************************************************************
	// Instance members
	// ***************************************************************************

	/**
	 * Creates a new instance.
	 */
	public LoggingProbe() {
		super(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// Each entry routes one logging entry point to a handler. The parameter index selects the
		// argument passed on: the record itself for the JDK and JBoss loggers, and the level
		// argument for log4j (index 1), log4j 2 (index 2) and logback (index 2).
		return new InterceptionDefinition[] {
				new InterceptionDefinition("java/util/logging/Logger", "log", "(Ljava/util/logging/LogRecord;)V", 0x1800l)
						.setEnterParameterIndices(new int[] {0}).setTargetMethodName("javaLog"),
				new InterceptionDefinition("org/jboss/logmanager/LoggerNode", "publish",
						"(Lorg/jboss/logmanager/ExtLogRecord;)V", 0x1800l).setEnterParameterIndices(new int[] {0})
						.setTargetMethodName("javaLog"),
				new InterceptionDefinition("org/apache/log4j/Category", "forcedLog",
						"(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V", 0x1800l)
						.setEnterParameterIndices(new int[] {1}).setTargetMethodName("otherLog"),
				new InterceptionDefinition("org/apache/logging/log4j/core/Logger", "log",
						"(Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V",
						0x1800l).setEnterParameterIndices(new int[] {2}).setTargetMethodName("otherLog"),
				new InterceptionDefinition("ch/qos/logback/classic/Logger", "buildLoggingEventAndAppend",
						"(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Throwable;)V",
						0x1800l).setEnterParameterIndices(new int[] {2}).setTargetMethodName("otherLog")
		};
	}

	/**
	 * Handles a JDK log record.
	 * 
	 * @param r the log record
	 */
	public void onJavaLog(LogRecord r) {
		if (enabled) {
			// get level
			if (r != null) {
				// Levels are compared by identity, so only the Level.WARNING and Level.SEVERE
				// constants count. Every other level, including custom subclasses, records
				// nothing.
				Level l = r.getLevel();

				// probe
				if (l == Level.WARNING) {
					TransactionSessionRecorder.getInstance().getCurrentThread().recordWarning();
				} else if (l == Level.SEVERE) {
					TransactionSessionRecorder.getInstance().getCurrentThread().recordError();
				}
			}
		}
	}

	/**
	 * Handles a logging call of a different framework.
	 * 
	 * @param o the level
	 */
	public void onOtherLog(Object o) {
		// probe
		if (enabled && o != null) {
			// Matching relies on the level's toString giving exactly WARN, ERROR or FATAL. Any
			// other text, including a different case, records nothing.
			String level = o.toString();
			if ("WARN".equals(level)) {
				TransactionSessionRecorder.getInstance().getCurrentThread().recordWarning();
			} else if ("ERROR".equals(level) || "FATAL".equals(level)) {
				TransactionSessionRecorder.getInstance().getCurrentThread().recordError();
			}
		}
	}
}
