/*
 * Names web requests as transactions and tags their outcome, driven by servlet probe callbacks on
 * the request's thread. On the outermost entry, handleRequest reads the URI, query string and a
 * reference header by reflection. resolveTransaction then matches them against the definitions and
 * starts a transaction. onStatus records the response status while a transaction is open. On the
 * outermost exit, handleError tags that transaction and any linked one, then resets the thread
 * state.
 */
package com.torrenex.agent.api;

import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.agent.telemetry.model.ReferenceId;
import com.torrenex.agent.probes.ServletProbe;
import com.torrenex.agent.sampling.ThreadTracker;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class WebTransactionHook extends ServletProbe
{
   private static WebTransactionHook instance = new WebTransactionHook();
   public static final String TORRENEX_PATH_PREFIX = "/__torrenex/";

   /**
    * Must not be null, since resolveTransaction reads its size on every tracked request.
    */
   private List<WebTransactionDef> webTransactionDefs = defaultDefinitions();

   /**
    * Until a configuration sets others, every request is named by the first three segments of its URL, as many as
    * the HTTP probe keeps of a URL, under the default policy, which tells errors by the response status.
    */
   private static List<WebTransactionDef> defaultDefinitions() {
      WebTransactionDef all = new WebTransactionDef(".*", new TransactionDef.Naming(
            Collections.<NamingElement>singletonList(new UrlSegmentsElement(1, 3)), null), false, true, true);
      all.setPolicy(new PolicyDef());
      return Collections.singletonList(all);
   }

   public static WebTransactionHook getInstance() {
      return instance;
   }

   public void setWebTransactionDefs(List<WebTransactionDef> defs) {
      this.webTransactionDefs = defs;
   }

   protected WebTransactionHook() {
      super("X-ejt-pws");
   }

   @Override
   protected boolean usesHistogram() {
      return false;
   }

   @Override
   protected boolean isServletEnabled() {
      return true;
   }

   @Override
   protected void handleRequest(Object servletRequest, Object requestClass) {
      ServletState threadContext = this.currentState();
      // Accessors are resolved once per thread state from the request object's class and kept only
      // when resolution succeeds, so a failed attempt is retried on the next request.
      if (threadContext.requestMethods == null && requestClass != null) {
         ServletRequestMethods requestMethods = new ServletRequestMethods(requestClass.getClass());
         if (requestMethods.isResolved()) {
            threadContext.requestMethods = requestMethods;
         }
      }

      // Depth rises on each entry and falls in handleError, so only the outermost call of a nested
      // request, at depth 1, reads and names it.
      ++threadContext.depth;
      if (threadContext.depth == 1) {
         Class clazz = servletRequest.getClass();
         if (this.ignoredClasses.contains(clazz.getName())) {
            threadContext.ignored = true;
         } else {
            String method = null;
            String path = null;
            ReferenceId referenceId = null;

            try {
               if (threadContext.requestMethods != null) {
                  // The request URI goes into method and the query string into path; a null
                  // method, whether from missing accessors or an exception, leaves the request
                  // untracked.
                  method = (String)threadContext.requestMethods.getRequestUri.invoke(requestClass, EMPTY_ARGS);
                  path = (String)threadContext.requestMethods.getQueryString.invoke(requestClass, EMPTY_ARGS);
                  String rid = (String)threadContext.requestMethods.getHeader.invoke(requestClass, this.args);
                  if (rid != null) {
                     referenceId = ReferenceId.parse(rid);
                  }
               }
            } catch (Throwable e) {
               // values that could not be read stay null
            }

            if (method != null) {
               // requests under the torrenex path are not tracked
               if (method.contains("/__torrenex/")) {
                  threadContext.ignored = true;
               } else {
                  if (referenceId != null) {
                     threadContext.linkedTransactionId = threadContext.hook.idOfClass(referenceId);
                  }

                  this.resolveTransaction(method, path, threadContext);
               }
            }
         }

      }
   }

   public void resolveTransaction(String method, String servlet, ServletState threadContext) {
      // Cleared first so that a discarded or unnamed request leaves 0, which handleError and
      // onStatus treat as no transaction.
      threadContext.transactionId = 0L;
      String requestUri = method;
      // Example: "/shop/cart" with query "id=7" is matched as "/shop/cart?id=7"; a null or empty
      // query leaves the path alone.
      if (servlet != null && servlet.length() > 0) {
         requestUri = method + "?" + servlet;
      }

      TransactionDef fallbackPolicy = null;
      String defaultOperation = null;

      // Definitions are tried in order, and the loop stops once both a name and a policy are
      // found; the two may come from different matching definitions.
      for(int i = 0; i < this.webTransactionDefs.size() && (defaultOperation == null || fallbackPolicy == null); ++i) {
         WebTransactionDef def = this.webTransactionDefs.get(i);
         Matcher matcher = def.matchesWithMatcher(requestUri);
         if (matcher != null) {
            // A matching discard definition ends resolution at once, even after an earlier match
            // gave a name, so no transaction starts.
            if (def.isDiscard()) {
               return;
            }

            if (fallbackPolicy == null && def.isPolicyActive()) {
               fallbackPolicy = def;
            }

            if (defaultOperation == null && def.isNamingActive()) {
               WebTransactionDef.WebTransactionEnvironment env = new WebTransactionDef.WebTransactionEnvironment(matcher, method, servlet);
               defaultOperation = WebTransactionDef.getTransactionName(def.getNaming().getNamingElements(), env);
            }
         }
      }

      if (defaultOperation != null) {
         // Without a matching definition that has an active policy, the transaction starts with a
         // null filter.
         PolicyDef filter = fallbackPolicy == null ? null : fallbackPolicy.findPolicyDef(defaultOperation);
         if (filter == TransactionDef.DISCARD_POLICY_DEF) {
            return;
         }

         threadContext.transactionId = ((ThreadTracker)threadContext.hook).startTransactionDefault(defaultOperation, TransactionType.WEB, true, filter, null);
      }

   }

   @Override
   protected void handleError(Throwable throwable) {
      ServletState threadContext = this.currentState();
      if (threadContext.depth > 0) {
         --threadContext.depth;
         if (threadContext.depth == 0) {
            try {
               if (!threadContext.ignored) {
                  Object result = null;
                  // A throwable takes precedence; otherwise a status of 400 or more becomes the
                  // result as an Integer, and a successful request is tagged with null.
                  if (threadContext.transactionId != 0L) {
                     if (throwable != null) {
                        result = throwable;
                     } else if (threadContext.status >= 400) {
                        result = threadContext.status;
                     }

                     threadContext.hook.tagObject(threadContext.transactionId, result);
                  }

                  // The linked transaction gets the same result even when this request started no
                  // transaction of its own.
                  if (threadContext.linkedTransactionId != 0L) {
                     threadContext.hook.tagObject(threadContext.linkedTransactionId, result);
                  }
               }
            } finally {
               // In finally so the state is cleared even if tagging throws, and the next request
               // on this thread starts from depth 0.
               threadContext.reset();
            }
         }
      }

   }

   @Override
   public void onStatus(Class clazz, Object servletResponse, int status) {
      ServletState threadContext = this.currentState();
      if (threadContext.depth > 0) {
         // Example: a 404 stored here makes handleError tag the transaction with 404.
         if (threadContext.transactionId != 0L) {
            threadContext.status = status;
         }
      }
   }
}
