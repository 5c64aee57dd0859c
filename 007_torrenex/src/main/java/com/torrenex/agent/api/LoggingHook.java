/*
 * Counts warnings and errors logged through java.util.logging, the JBoss log manager, Log4j 1,
 * Log4j 2 and Logback into the agent's log statistics. For each library, openScope names the
 * logging method to intercept, the argument position that holds the record or level, and javaLog
 * or otherLog as the method to call. The handlers then sort that argument into a warning or an
 * error. A static switch turns counting off for all of them at once.
 */
package com.torrenex.agent.api;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.util.BytecodeHook;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LoggingHook extends AbstractInterceptor
{
   /**
    * Static, so one call to setLoggingEnabled affects every instance.
    */
   private static boolean enabled = true;

   public static void setLoggingEnabled(boolean bEnabled) {
      enabled = bEnabled;
   }

   @Override
   public InterceptionMethod[] openScope() {
      return new InterceptionMethod[]{new BytecodeHook("java/util/logging/Logger", "log", "(Ljava/util/logging/LogRecord;)V", 6144).withArgs(new int[]{0}).withMethod("javaLog"), new BytecodeHook("org/jboss/logmanager/LoggerNode", "publish", "(Lorg/jboss/logmanager/ExtLogRecord;)V", 6144).withArgs(new int[]{0}).withMethod("javaLog"), new BytecodeHook("org/apache/log4j/Category", "forcedLog", "(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V", 6144).withArgs(new int[]{1}).withMethod("otherLog"), new BytecodeHook("org/apache/logging/log4j/core/Logger", "log", "(Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V", 6144).withArgs(new int[]{2}).withMethod("otherLog"), new BytecodeHook("ch/qos/logback/classic/Logger", "buildLoggingEventAndAppend", "(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Throwable;)V", 6144).withArgs(new int[]{2}).withMethod("otherLog")};
   }

   public void handleJavaLog(Class type, Object obj, LogRecord record) {
      if (enabled && record != null) {
         Level level = record.getLevel();
         // Levels are compared by reference, so only the Level.WARNING and Level.SEVERE objects
         // themselves count; INFO, FINE and every other level are ignored.
         if (level == Level.WARNING) {
            AgentRegistry.getInstance().getLogStatistics().incrementWarnings();
         } else if (level == Level.SEVERE) {
            AgentRegistry.getInstance().getLogStatistics().incrementErrors();
         }
      }

   }

   public void handleOtherLog(Class type, Object obj, Object lvl) {
      if (enabled && lvl != null) {
         // The level's text is matched exactly and case-sensitively: WARN counts as a warning,
         // ERROR and FATAL count as errors, and anything else, such as INFO or warn, is ignored.
         String level = lvl.toString();
         if ("WARN".equals(level)) {
            AgentRegistry.getInstance().getLogStatistics().incrementWarnings();
         } else if ("ERROR".equals(level) || "FATAL".equals(level)) {
            AgentRegistry.getInstance().getLogStatistics().incrementErrors();
         }
      }

   }
}
