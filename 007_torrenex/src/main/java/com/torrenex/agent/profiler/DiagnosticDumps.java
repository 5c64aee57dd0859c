/*
 * Produces a class histogram and a thread dump of this JVM, preferring the platform
 * DiagnosticCommand MBean and falling back to the attach mechanism in AgentAttach. The static
 * initializer probes the MBean once. It keeps the MBean only if both gcClassHistogram and
 * threadPrint take a single String[] and return String; otherwise diagnosticBean stays null for
 * the life of the class. Each public method tries the MBean first, and on any failure discards
 * partial output and runs the attach fallback, whose errors are only logged. Histogram text from
 * either source goes through the same line parser, while thread dumps are copied into a DumpBuffer
 * as UTF-8 bytes.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.support.ErrorReporter;
import com.torrenex.agent.util.IoUtil;
import com.torrenex.agent.result.HistogramEntry;
import com.torrenex.agent.core.util.logging.LogCategory2;
import com.torrenex.agent.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class DiagnosticDumps {
  /**
   * Each operation takes exactly one String[] parameter, so the argument array holds a single
   * array: an empty one here, and one carrying "-l" in ARG_L.
   */
  private static final Object[] NO_ARGS = new Object[] { new String[0] };
  private static final Object[] ARG_L = new Object[] { new String[] { "-l" } };
  private static final String[] STRING_ARRAY_SIGNATURE = new String[] { String[].class.getName() };
  private static final DynamicMBean diagnosticBean;
  private static final String GC_HISTOGRAM_OP = "gcClassHistogram";
  private static final String THREAD_PRINT_OP = "threadPrint";

  static {
    DynamicMBean bean;
    try {
      bean = new PlatformBean(new ObjectName("com.sun.management:type=DiagnosticCommand"));
      MBeanInfo mBeanInfo = bean.getMBeanInfo();
      if (mBeanInfo == null) {
        throw new RuntimeException("no mbean info found");
      }
      boolean gcHistogramFound = false;
      boolean threadPrintFound = false;
      for (MBeanOperationInfo op : mBeanInfo.getOperations()) {
        if (GC_HISTOGRAM_OP.equals(op.getName())) {
          if (matchesStringOperation(op)) {
            gcHistogramFound = true;
          }
        }
        if (THREAD_PRINT_OP.equals(op.getName())) {
          if (matchesStringOperation(op)) {
            threadPrintFound = true;
          }
        }
      }
      if (!gcHistogramFound) {
        throw new RuntimeException("heap operation not found");
      }
      if (!threadPrintFound) {
        throw new RuntimeException("thread operation not found");
      }
    } catch (Throwable e) {
      // Any failure during probing, including a null MBeanInfo, lands here and disables the MBean
      // path permanently.
      Log.log(LogCategory2.COMMON, 2, false, "DiagnosticCommand MBean not available. Using attach API. (" + e.toString() + ")");
      bean = null;
    }
    diagnosticBean = bean;
  }

  /**
   * Matches only a String return type and a signature identical in length and type names to
   * STRING_ARRAY_SIGNATURE.
   */
  private static boolean matchesStringOperation(MBeanOperationInfo op) {
    if (!op.getReturnType().equals(String.class.getName())) {
      return false;
    }
    MBeanParameterInfo[] params = op.getSignature();
    if (params.length != STRING_ARRAY_SIGNATURE.length) {
      return false;
    }
    for (int i=0; i<STRING_ARRAY_SIGNATURE.length; i++) {
      if (!STRING_ARRAY_SIGNATURE[i].equals(params[i].getType())) {
        return false;
      }
    }
    return true;
  }

  public static synchronized List<HistogramEntry> getClassHistogram() throws IOException {
    List<HistogramEntry> histo = new ArrayList<HistogramEntry>();
    if (diagnosticBean != null) {
      try {
        String data = (String) diagnosticBean.invoke(GC_HISTOGRAM_OP, NO_ARGS, STRING_ARRAY_SIGNATURE);
        parseHistogram(new StringReader(data), histo);
      } catch (Throwable e) {
        AgentLog.error(e);
        // Entries parsed before the failure are dropped so the fallback does not add duplicates.
        histo.clear();
        fallbackHistogram(histo);
      }
    } else {
      fallbackHistogram(histo);
    }
    return histo;
  }

  private static void fallbackHistogram(final List<HistogramEntry> entries) {
    try {
      // The attach operation takes one Object[] argument, here empty, and returns an InputStream
      // that the callback decodes as UTF-8. If the attach call fails, the error is only logged and
      // the list keeps whatever was already added.
      AgentAttach.invokeAgentMethod("heapHisto", new Class[] { Object[].class }, new Object[] { new Object[0] },
          new AgentAttach.AttachCallback() {
            @Override
            public void handle(Object output) throws Exception {
              parseHistogram(new BufferedReader(new InputStreamReader((InputStream) output, "UTF-8")), entries);
            }
          });
    } catch (Throwable e) {
      AgentLog.error(e);
    }
  }

  /**
   * Lines before the first one starting with '-' are header and are skipped. Each later line is
   * split on spaces: the first token is skipped, then come instance count, byte count and class
   * name. For example, "1:  1200  48000  java.lang.String" gives 1200 instances, 48000 bytes and
   * class java.lang.String. Only entries passing isValid are kept. A line that fails to parse is
   * reported and skipped without ending the loop, and the reader is closed even when reading
   * throws.
   */
  private static void parseHistogram(Reader reader, List<HistogramEntry> histo) throws IOException {
    BufferedReader r = new BufferedReader(reader);
    try {
      String line = r.readLine();
      boolean started = false;
      while (line != null) {
        if (!started) {
          // entries start after the separator line
          if (line.startsWith("-")) {
            started = true;
          }
        } else {
          try {
            StringTokenizer tokenizer = new StringTokenizer(line.trim(), " ");
            if (tokenizer.hasMoreTokens()) {
              HistogramEntry entry = new HistogramEntry();
              tokenizer.nextToken();
              if (tokenizer.hasMoreTokens()) {
                entry.setInstances(Long.parseLong(tokenizer.nextToken()));
                if (tokenizer.hasMoreTokens()) {
                  entry.setBytes(Long.parseLong(tokenizer.nextToken()));
                  if (tokenizer.hasMoreTokens()) {
                    entry.setClassName(tokenizer.nextToken());
                  }
                }
              }
              if (entry.isValid()) {
                histo.add(entry);
              }
            }
          } catch (Throwable t) {
            ErrorReporter.report("error creating heap histogram", t, false);
          }
        }
        line = r.readLine();
      }
    } finally {
      r.close();
    }
  }

  public synchronized static DumpBuffer getThreadDump() {
    DumpBuffer buffer = new DumpBuffer();
    if (diagnosticBean != null) {
      try {
        // Writes the string as UTF-8 into buffer. The flush is needed because the writer chain
        // holds encoded characters until flushed.
        String dump = (String) diagnosticBean.invoke(THREAD_PRINT_OP, ARG_L, STRING_ARRAY_SIGNATURE);
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(buffer, "UTF-8"));
        writer.append(dump);
        writer.flush();
      } catch (Throwable e) {
        AgentLog.error(e);
        // Partial output is dropped before the fallback writes into the same buffer.
        buffer.reset();
        fallbackThreadDump(buffer);
      }
    } else {
      fallbackThreadDump(buffer);
    }
    return buffer;
  }

  private static void fallbackThreadDump(final DumpBuffer buffer) {
    try {
      AgentAttach.invokeAgentMethod("remoteDataDump", new Class[] { Object[].class }, new Object[] { new Object[] { "-l" } },
          new AgentAttach.AttachCallback() {
            @Override
            public void handle(final Object output) throws Exception {
              BufferedInputStream in = new BufferedInputStream((InputStream) output);
              try {
                // Long.MAX_VALUE sets no practical limit, so the whole stream is copied; the input
                // is closed in finally.
                IoUtil.copy(in, buffer, Long.MAX_VALUE);
              } finally {
                in.close();
              }
            }
          });
    } catch (Throwable e) {
      AgentLog.error(e);
    }
  }

  public static class DumpBuffer extends ByteArrayOutputStream {
    /**
     * Returns the internal array without copying. Only the first size() bytes are content, and the
     * rest may be unused capacity.
     */
    public byte[] getBytes() {
      return buf;
    }
  }

  /**
   * The diagnostic command MBean as the platform MBean server offers it; the JDK's own accessor for it is
   * internal to its module. Only its operations are used.
   */
  private static class PlatformBean implements DynamicMBean {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final ObjectName name;

    PlatformBean(ObjectName name) {
      this.name = name;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
      try {
        return server.invoke(name, actionName, params, signature);
      } catch (InstanceNotFoundException e) {
        throw new ReflectionException(e);
      }
    }

    @Override
    public MBeanInfo getMBeanInfo() {
      try {
        return server.getMBeanInfo(name);
      } catch (Exception e) {
        return null;
      }
    }

    @Override
    public Object getAttribute(String attribute) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setAttribute(Attribute attribute) {
      throw new UnsupportedOperationException();
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
      throw new UnsupportedOperationException();
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
      throw new UnsupportedOperationException();
    }
  }

}
