/*
 * Records HTTP client requests as spans and keeps per-probe counters that fillTelemetryData reads
 * and resets. The script and mode settings live in static fields, so setConfiguration on any
 * instance changes them for all instances. A finished span goes through recordSpan: its timing is
 * closed, its status class picks a counter, an event is recorded when event recording is on, and a
 * node is recorded. URL keys are built by passing the current hotspot script, which may be null,
 * to UrlUtils.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.hook.reactive.UrlUtils;
import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.callback.NameMapper;
import com.torrenex.agent.base.callback.StringMatcher;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.events.buffer.ProbeContext;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpClientProbe extends HttpRecorder implements TelemetryFiller
{
   /**
    * responseCount and totalTime together give the average wait in telemetry slot 3; bodyCount and
    * otherCount are plain counts.
    */
   private final LongAdder responseCount = new LongAdder();
   private final LongAdder totalTime = new LongAdder();
   private final LongAdder bodyCount = new LongAdder();
   private final LongAdder otherCount = new LongAdder();
   
   /**
    * Static and shared by all probe instances; the last HttpClientConfig given to setConfiguration
    * wins. fullQueryEnabled is true until such a config arrives.
    */
   private static boolean fullQueryEnabled = true;
   private static boolean bodyTiming = TimingMode.isBodyConsumed(HttpClientConfig.DEFAULT_TIMING);
   private static NameMapper hotspotScript;
   private static StringMatcher trackingScript;

   public HttpClientProbe()
   {
      super(true, "x-ejt-ws-cs");
   }
   
   @Override
   public boolean isUrlTracking()
   {
      // trackingScript is non-null only while the tracking mode is SCRIPT, because
      // HttpClientConfig.getTrackingScript returns null otherwise.
      return trackingScript != null;
   }

   @Override
   public boolean isFullUrlRecording()
   {
      return hotspotScript != null;
   }

   @Override
   public boolean shouldTrackUrl(HttpRequestContext hc, boolean https, String url)
   {
      try
      {
         // With no script every URL is tracked; a throwing script also lets the URL be tracked,
         // and its trace is printed only when user script debugging is on.
         return trackingScript == null || trackingScript.matchString(GlobalContextStore.getInstance(), url);
      }
      catch (Throwable e)
      {
         if (isDebugUserScripts())
            e.printStackTrace();
         return true;
      }
   }

   @Override
   public String buildUrlKeyFromUrl(HttpRequestContext context, boolean https, String method, URL uri)
   {
      return UrlUtils.sanitizeWithScript(method, uri, hotspotScript);
   }
   
   @Override
   public String buildUrlKeyFromUri(HttpRequestContext hc, boolean https, String method, URI uri)
   {
      return UrlUtils.sanitizeWithScript(method, uri, hotspotScript);
   }
   
   @Override
   public String buildUrlKey(HttpRequestContext hc, boolean https, String url)
   {
      return UrlUtils.sanitizeWithScript(url, hotspotScript);
   }
   
   @Override
   public String buildUriKey(HttpRequestContext hc, boolean https, URI uri)
   {
      return UrlUtils.sanitizeWithScript(uri, hotspotScript);
   }

   @Override
   public boolean isRecordingEnabled()
   {
      // Reflects whether the timing mode is body-consumed, taken from the config or from
      // setBodyTiming.
      return bodyTiming;
   }
   
   @Override
   public boolean isRequestUriRecorded()
   {
      return fullQueryEnabled;
   }

   @Override
   public RequestSpan createSpan(String protocol, String method, String host, String url)
   {
      // The variant that takes a host creates an interceptor TrackedExchange; the one without a
      // host creates a plain RequestSpan.
      return new ApacheHttpInterceptor.TrackedExchange(contextImpl, protocol, method, host, url);
   }

   @Override
   public @NotNull RequestSpan createSpan(String protocol, String method, String url)
   {
      return new RequestSpan(contextImpl, protocol, method, url);
   }

   @Override
   public void recordSpan(@Nullable ProbeBackend backend, RequestSpan context)
   {
      // Timing is finished before the counters read the span's wait time and status class.
      ThreadContext.finishTiming(context);
      int status = context.getStatusClass();
      countByKind(context, status);
      recordEvent(backend, context, status);
      contextImpl.recordNode(context);
   }

   @Override
   protected void recordEvent(ProbeBackend backend, RequestSpan context, int status)
   {
      if (eventRecording)
      {
         RecordEvent event = contextImpl.recordNodeWithKind(backend, context, status, null);
         String url = context.getUrl();
         // A null URL still produces an event, just without a descriptor.
         if (url != null)
            event.withDescriptorString(contextImpl, url);
         context.fillEvent(event);
         contextImpl.record(backend, event);
      }
   }

   @Override
   protected void finishSpan(RequestSpan context)
   {
      // Only counts the span as other; no node or event is recorded here.
      otherCount.increment();
   }

   private void countByKind(RequestSpan context, int status)
   {
      // Status class 0 adds the span's wait time and one response, class 1 counts a body, anything
      // else counts as other. For example, spans of class 0, 0 and 1 give responseCount 2 and
      // bodyCount 1.
      if (status == 0)
      {
         totalTime.add(context.getTimeOfKind(MetricsNode.KIND_WAIT));
         responseCount.increment();
      }
      else if (status == 1)
         bodyCount.increment();
      else
         otherCount.increment();
   }

   @Override
   public void setRecording(boolean enabled, boolean events, boolean compact)
   {
      super.setRecording(enabled, events, compact);
      // Counters are cleared on disable, so counts from before are not reported after recording is
      // enabled again.
      if(!enabled) {
         responseCount.reset();
         totalTime.reset();
         bodyCount.reset();
         otherCount.reset();
      }
   }

   @Override
   public void fillTelemetryData(ProbeContext pc, long[] attributes)
   {
      // Every counter is read and reset in the same call, so each call covers only what happened
      // since the previous one.
      long requests = responseCount.sumThenReset();
      long total = totalTime.sumThenReset();
      attributes[0] = requests;
      attributes[1] = bodyCount.sumThenReset();
      attributes[2] = otherCount.sumThenReset();
      // Slot 3 is the average wait per response, truncated: 4 responses with 1001 total give 250.
      // With no responses it is Long.MIN_VALUE, not 0.
      if (requests > 0)
         attributes[3] = total / requests;
      else
         attributes[3] = Long.MIN_VALUE;
   }

   @Override
   public void setConfiguration(ClassNames config, ProbeState settings,  boolean emitEvents)
   {
      super.setConfiguration(config, settings, emitEvents);
      // Any other config type leaves the static settings as they were.
      if (config instanceof HttpClientConfig)
      {
         HttpClientConfig cc = (HttpClientConfig) config;
         fullQueryEnabled = cc.isFullQuery();
         hotspotScript = cc.getHotspotScript();
         trackingScript = cc.getTrackingScript();
         bodyTiming = TimingMode.isBodyConsumed(cc.getTiming());
      }
   }
   
   public static void setBodyTiming(boolean enabled)
   {
      // The flag is also recorded as a config modification; a later setConfiguration with an
      // HttpClientConfig overwrites it from the timing mode.
      bodyTiming = enabled;
      Agent.setConfigModification("probe.httpClient.bodyTiming", String.valueOf(enabled));
   }
}
