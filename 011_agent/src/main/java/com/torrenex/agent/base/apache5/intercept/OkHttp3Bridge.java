/*
 * Bridge to an HTTP client through Object parameters, which starts and ends a span for a call and
 * builds events from an AbbrevCodec.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.probe2.AbbrevCodec;

public interface OkHttp3Bridge
{
   /**
    * Internal class name in slash form, as the JVM writes class names internally.
    */
   public static final String LISTENER_CLASS_NAME = "com/torrenex/agent/base/callee/OkHttp3EventListener";

   Object getCall(Object client);

   Object getResponse(Object client);

   void recordEnd(Object client, HttpRecorder.RequestSpan startData, String scheme)
         throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   Object recordStart(Object client, HttpRecorder.RequestSpan data, String scheme)
         throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   Object getBodyInfo(Object response);

   Object createRequestEvent(Object client, String scheme, AbbrevCodec codec);

   Object createEvent(String scheme, AbbrevCodec codec);

}
