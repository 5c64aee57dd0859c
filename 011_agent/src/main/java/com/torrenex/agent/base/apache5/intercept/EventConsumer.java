/*
 * Wraps the callbacks already registered for one HTTP exchange so that a recorded span is closed
 * by whichever event settles it first, and each event is then passed on to the handler that was in
 * place before. The constructor reads the current completion, response, failure, data and end
 * handlers from the HttpEventHandlers adapter. The as*Consumer methods hand out small adapters
 * that route into the matching on* method. The span sits in the non-final context field, and every
 * path that ends it sets that field to null so later events on the same exchange leave the span
 * alone.
 */
package com.torrenex.agent.base.apache5.intercept;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class EventConsumer implements BiConsumer
{
   private final AsyncSpanTracker owner;
   private final boolean endOnSuccess;
   /**
    * Set to null by whichever event ends the span first; later events see null and only forward to
    * their original handler.
    */
   HttpRecorder.RequestSpan context;
   private final HttpEventHandlers wrapper;
   final BiConsumer completeHandler;
   final BiConsumer responseHandler;
   final BiConsumer failureHandler;
   final BiConsumer dataHandler;
   final Consumer endHandler;
   
   public EventConsumer(AsyncSpanTracker owner, HttpRecorder.RequestSpan context, boolean endOnSuccess, boolean trackBody, HttpEventHandlers wrapper, Object route)
   {
      this.owner = owner;
      this.context = context;
      this.endOnSuccess = endOnSuccess;
      this.wrapper = wrapper;
      // When a handler read here is an adapter of an earlier EventConsumer, the assignments below
      // take that consumer's own captured handler instead, so an event does not pass through the
      // earlier consumer and its span a second time.
      BiConsumer responseHandler = wrapper.getResponseHandler(route);
      BiConsumer failureHandler = wrapper.getFailureHandler(route);
      // The data handler is read only when trackBody is set, and the end handler only when
      // endOnSuccess is set; otherwise the matching field stays null.
      BiConsumer dataHandler = trackBody ? wrapper.getDataHandler(route) : null;
      BiConsumer completeHandler = wrapper.getCompletionHandler(route);
      Consumer endHandler = endOnSuccess ? wrapper.getEndHandler(route) : null;
      // remove duplicates
      this.completeHandler = completeHandler instanceof EventConsumer ? ((EventConsumer) completeHandler).completeHandler : completeHandler;
      this.responseHandler = responseHandler instanceof ResponseConsumer ? ((ResponseConsumer) responseHandler).parent.responseHandler : responseHandler;
      this.failureHandler = failureHandler instanceof FailureConsumer ? ((FailureConsumer) failureHandler).parent.failureHandler : failureHandler;
      this.dataHandler = dataHandler instanceof DataConsumer ? ((DataConsumer) dataHandler).parent.dataHandler : dataHandler;
      this.endHandler = endHandler instanceof EndConsumer ? ((EndConsumer) endHandler).parent.endHandler : endHandler;
   }
   
   /**
    * Each call returns a new adapter bound to this consumer.
    */
   public BiConsumer asResponseConsumer()
   {
      return new ResponseConsumer(this);
   }
   
   public BiConsumer asFailureConsumer()
   {
      return new FailureConsumer(this);
   }
   
   public BiConsumer asDataConsumer()
   {
      return new DataConsumer(this);
   }
   
   public Consumer asEndConsumer()
   {
      return new EndConsumer(this);
   }
   
   @Override
   public void accept(Object t, Object u)
   {
      HttpRecorder.RequestSpan context = this.context;
      // The span is cleared only when finishSpan returns true, so a false result leaves it open
      // for a later end or failure event.
      if (context != null && owner.finishSpan(wrapper, context, t, !endOnSuccess))
         this.context = null;
      if (completeHandler != null)
         completeHandler.accept(t, u);
   }

   public void onResponse(Object t, Object u)
   {
      // The span is ended before the original handler runs, so the handler's own work is not
      // counted in the span.
      endWithError(u);
      if (responseHandler != null)
         responseHandler.accept(t, u);
   }

   public void onFailure(Object t, Object u)
   {
      endWithError(u);
      if (failureHandler != null)
         failureHandler.accept(t, u);
   }

   public void onEnd(Object t)
   {
      HttpRecorder.RequestSpan context = this.context;
      // A status code of 0 means none was recorded, and the span is then left open for another
      // event to end.
      if (context != null && context.getStatusCode() != 0)
      {
         owner.finishSpan(context);
         this.context = null;
      }
      if (endHandler != null)
         endHandler.accept(t);
   }
   
   private void endWithError(Object u)
   {
      HttpRecorder.RequestSpan context = this.context;
      // A u that is not a Throwable, including null, leaves the span untouched.
      if (context != null && u instanceof Throwable)
      {
         owner.failSpan(context, (Throwable) u);
         this.context = null;
      }
   }

   public void onData(Object t, Object u)
   {
      HttpRecorder.RequestSpan context = this.context;
      // Detaching does not clear context, so a later end, failure or completion event can still
      // close the span.
      if (context != null)
         owner.detachSpan(wrapper, context, t);
      if (dataHandler != null)
         dataHandler.accept(t, u);
   }
   
   
   static class DataConsumer implements BiConsumer
   {
      final EventConsumer parent;

      public DataConsumer(EventConsumer parent)
      {
         this.parent = parent;
      }
      
      @Override
      public void accept(Object t, Object u)
      {
         parent.onData(t, u);
      }
   }

   static class ResponseConsumer implements BiConsumer
   {
      final EventConsumer parent;
      
      public ResponseConsumer(EventConsumer parent)
      {
         this.parent = parent;
      }

      @Override
      public void accept(Object t, Object u)
      {
         parent.onResponse(t, u);
      }
   }

   static class FailureConsumer implements BiConsumer
   {
      final EventConsumer parent;

      public FailureConsumer(EventConsumer parent)
      {
         this.parent = parent;
      }

      @Override
      public void accept(Object t, Object u)
      {
         parent.onFailure(t, u);
      }
   }

   static class EndConsumer implements Consumer
   {
      final EventConsumer parent;

      public EndConsumer(EventConsumer parent)
      {
         this.parent = parent;
      }

      @Override
      public void accept(Object t)
      {
         parent.onEnd(t);
      }
   }
}
