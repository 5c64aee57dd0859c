/*
 * Mutable per-thread state of one HTTP request in progress, returned by
 * HttpRecorder.getThreadState. ContextRunnable sets ownerTask around a task and puts back the
 * previous value afterwards.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.util.collection.RecentQueue;

import java.net.HttpURLConnection;

public class HttpRequestContext extends AbstractProbe.BaseProbeState
{
   public String protocol;
   
   public String method;

   public String url;
   
   /**
    * Starts at UNSET_STATUS, which is -10, so "not yet known" differs from 0 and from any real
    * status code.
    */
   public int status = UNSET_STATUS;
   
   public static final int UNSET_STATUS = -10;
   
   /**
    * Created with capacity 4 and handed out unchanged by getAttributes.
    */
   final RecentQueue<Object> attributes = new RecentQueue<Object>(4);

   public HttpRecorder.RequestSpan context;
   
   public HttpRecorder.ConnectionEntry listener;
   
   public HttpURLConnection connection;

   public int attempt;

   public FrameDataWrapper response;

   public Object payload;

   public AbbrevCodec request;
   
   public TraceNode ownerTask;
   
   public boolean active;
   
   public boolean finished;

   public boolean failed;

   @Override
   public RecentQueue<Object> getAttributes()
   {
      return attributes;
   }
}
