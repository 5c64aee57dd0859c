/*
 * Defines the shared base probe for servlet, JSP and filter interception. getInterceptionMethods
 * lists the container methods to hook, in matching javax and jakarta forms, and hooked calls reach
 * the abstract hooks that subclasses implement. Each thread gets its own ServletState from a
 * thread-local, which holds the request path stack, timing, status code and nesting depth.
 * setStatusCode writes into that state only while a servlet call is open on the thread. The
 * dispatch, onEnd and handleFailure entry points each wrap a subclass hook, so a failing hook is
 * caught instead of propagating to the instrumented caller.
 */
package com.torrenex.agent.base.servlet.split;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.RuntimeSupport;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.interceptor.servlet.split.resolution.PathResolution;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common base for servlet, JSP and filter interceptors.
 */
public abstract class ServletInterceptor
    extends AbstractProbe
{
    /**
     * Method names and JVM descriptors used as match keys below; the service and _jspService
     * descriptors are identical strings, both taking request and response and returning void.
     */
    public static final String FILTER_METHOD = "doFilter";
    public static final String FILTER_DESC_JAVAX =
        "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
    public static final String FILTER_DESC_JAKARTA =
        "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V";

    public static final String SERVICE_METHOD = "service";
    public static final String SERVICE_DESC_JAVAX =
        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    public static final String SERVICE_DESC_JAKARTA =
        "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";

    public static final String JSP_SERVICE_METHOD = "_jspService";
    public static final String JSP_SERVICE_DESC_JAVAX =
        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    public static final String JSP_SERVICE_DESC_JAKARTA =
        "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";

    private static final String SEND_ERROR = "sendError";
    private static final String SET_STATUS = "setStatus";

    /** Default OK status code */
    private static final int OK_STATUS = 200;

    /**
     * The constructor seeds this set with Tomcat's default servlet; a HashSet is not synchronized,
     * so writes from several threads need outside locking.
     */
    protected final HashSet<String> knownServlets = new HashSet<String>();

    /** Constructor args */
    protected final Object[] constructorArgs;
    /**
     * Gives each thread its own ServletState through the platform helper's initializer. The
     * counter exists only if tracksTiming() returns true when that state is created; otherwise it
     * is null and the state's setCounter and getCounter would throw NullPointerException.
     */
    private final ThreadLocal<ServletState> state = PlatformSupport.getPlatformHelper().createThreadLocal(new RuntimeSupport.Initializer<ServletState>()
    {
        public ServletState create()
        {
            return new ServletState(ServletInterceptor.this, tracksTiming() ? new AtomicInteger() : null);
        }

        // Delegates to create so that both initializer paths build the same state.
        public ServletState initialValue()
        {
            return create();
        }
    });

    protected ServletInterceptor(String pathResolverClassName, boolean enabledByDefault)
    {
        super(enabledByDefault);
        // The resolver class name is kept only as element 0 of this array, while enabledByDefault
        // goes to the superclass instead.
        constructorArgs = new Object[] { pathResolverClassName };
        // The set starts with one entry, present for every instance whichever subclass is built.
        knownServlets.add("org.apache.catalina.servlets.DefaultServlet");
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods()
    {
        // When this is false, the six service, JSP and filter definitions get a null class name
        // and serviceFlags lacks the 16L bit; the response and Jetty entries are built the same
        // way in both cases.
        boolean servletDetected = isServletDetected();
        long responseFlags = 6160L;
        long serviceFlags = 0x1800002002L | (servletDetected ? 16L : 0L);
        long handlerFlags = 103079747602L;
        // The same pattern string is shared by the javax and jakarta Jetty entries, which differ
        // only in their descriptor and scope.
        String jettyHandler = "org.eclipse.jetty.server.Handler|-org.eclipse.jetty.server";
        // The list holds the same eight entries twice, first for javax and then for jakarta. The
        // halves differ only in package names and the library scope, so an edit to one half must
        // be mirrored in the other. Parameter index 0 picks the status code on response methods
        // and the request on service methods. The Jetty handle entry uses index 2, its
        // HttpServletRequest argument.
        return new InterceptionDefinition[] {
            // handle sendError
            new InterceptionDefinition("javax/servlet/http/HttpServletResponse",
                    SEND_ERROR, "(ILjava/lang/String;)V", responseFlags)
                .setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
            new InterceptionDefinition("javax/servlet/http/HttpServletResponse",
                    SEND_ERROR, "(I)V", responseFlags)
                .setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
            // handle setStatus
            new InterceptionDefinition("javax/servlet/http/HttpServletResponse",
                    SET_STATUS, "(I)V", responseFlags)
                .setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
            new InterceptionDefinition("javax/servlet/http/HttpServletResponse",
                    SET_STATUS, "(ILjava/lang/String;)V", responseFlags)
                .setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
            // handle container specific path propagation
            new InterceptionDefinition(jettyHandler, "handle",
                    "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
                    handlerFlags)
                .setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(new int[] { 2 }).setScope(InstrumentedLibrary.SERVLET),
            // servlet service method interception
            new InterceptionDefinition(servletDetected ? "javax.servlet.Servlet" : null,
                    SERVICE_METHOD, SERVICE_DESC_JAVAX, serviceFlags)
                .setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(new int[] { 0 }).setScope(InstrumentedLibrary.SERVLET),
            // JSP page service method interception
            new InterceptionDefinition(servletDetected ? "javax.servlet.jsp.HttpJspPage" : null,
                    JSP_SERVICE_METHOD, JSP_SERVICE_DESC_JAVAX, serviceFlags)
                .setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(new int[] { 0 }).setScope(InstrumentedLibrary.SERVLET),
            new InterceptionDefinition(servletDetected ? "javax.servlet.Filter" : null, FILTER_METHOD, FILTER_DESC_JAVAX,
                    serviceFlags)
                .setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(new int[] { 0 }).setScope(InstrumentedLibrary.SERVLET),
      // handle sendError
      new InterceptionDefinition(
              "jakarta/servlet/http/HttpServletResponse",
              SEND_ERROR,
              "(ILjava/lang/String;)V",
              responseFlags).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
      new InterceptionDefinition(
              "jakarta/servlet/http/HttpServletResponse",
              SEND_ERROR,
              "(I)V",
              responseFlags).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
      // handle setStatus
      new InterceptionDefinition(
              "jakarta/servlet/http/HttpServletResponse",
              SET_STATUS,
              "(I)V",
              responseFlags).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
      new InterceptionDefinition(
              "jakarta/servlet/http/HttpServletResponse",
              SET_STATUS,
              "(ILjava/lang/String;)V",
              responseFlags).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("status"),
      // handle container specific path propagation
      new InterceptionDefinition(
              jettyHandler,
              "handle",
              "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V",
              handlerFlags).setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(new int[] { 2 }).setScope(InstrumentedLibrary.JAKARTA_SERVLET),
      // servlet service method interception
      new InterceptionDefinition(
              servletDetected ? "jakarta.servlet.Servlet" : null,
              SERVICE_METHOD,
              SERVICE_DESC_JAKARTA,
              serviceFlags).setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(new int[] { 0 }).setScope(InstrumentedLibrary.JAKARTA_SERVLET),
      // JSP page service method interception
      new InterceptionDefinition(
              servletDetected ? "jakarta.servlet.jsp.HttpJspPage" : null,
              JSP_SERVICE_METHOD,
              JSP_SERVICE_DESC_JAKARTA,
              serviceFlags).setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(new int[] { 0 }).setScope(InstrumentedLibrary.JAKARTA_SERVLET),
      new InterceptionDefinition(
              servletDetected ? "jakarta.servlet.Filter" : null,
              FILTER_METHOD,
              FILTER_DESC_JAKARTA,
              serviceFlags).setTargetMethodName(SERVICE_METHOD).setEnterParameterIndices(new int[] { 0 }).setScope(InstrumentedLibrary.JAKARTA_SERVLET)
        };
    }

    public void setStatusCode(int statusCode)
    {
        // A status is recorded only when the context is active, a service call is open on this
        // thread (depth > 0) and a parent node is set. For example, setStatus(404) inside service
        // at depth 1 stores 404, but the same call at depth 0 is dropped. The last write wins, so
        // sendError(500) after setStatus(404) leaves 500.
        if (contextImpl.isActive())
        {
            ServletState state = getState();
            if (state.depth > 0 && state.parentState != null)
            {
                state.statusCode = statusCode;
            }
        }
    }

    protected ServletState getState()
    {
        // Each thread sees its own instance, so callers can change its fields without locking.
        return state.get();
    }

    /**
     * Any Throwable from doIntercept, Errors included, goes to handleThrowable; if that also
     * throws, the second error is only printed, so the intercepted method never receives either
     * exception.
     */
    public void dispatch(Class<?> invocation, Object value1, Object value2)
    {
        try
        {
            doIntercept(invocation, value1, value2);
        } catch (Throwable error)
        {
            try
            {
                handleThrowable(error);
            } catch (Throwable err)
            {
                err.printStackTrace();
            }
        }
    }

    /**
     * Normal completion calls onError with a null error and success false; handleFailure passes
     * the same false, so a subclass can tell the two apart only by whether the error is null.
     */
    public void onEnd()
    {
        try
        {
            onError(null, false);
        } catch (Throwable error)
        {
            try
            {
                handleThrowable(error);
            } catch (Throwable err)
            {
                err.printStackTrace();
            }
        }
    }

    /**
     * Passes the caught failure to onError under the same two-level guard as dispatch.
     */
    public void handleFailure(Throwable failure)
    {
        try
        {
            onError(failure, false);
        } catch (Throwable err)
        {
            try
            {
                handleThrowable(err);
            } catch (Throwable err2)
            {
                err2.printStackTrace();
            }
        }
    }

    /**
     * value1 and value2 are passed through from dispatch untouched; this class gives them no
     * meaning.
     */
    protected abstract void doIntercept(Class<?> invocation, Object value1, Object value2);

    protected abstract void onError(Throwable err, boolean success);

    protected abstract boolean isServletDetected();

    /**
     * Consulted each time a thread state is created; the answer fixes whether that state has a
     * counter.
     */
    protected abstract boolean tracksTiming();

    /**
     * Mutable per-thread request state; reached through the thread-local, so its fields are not
     * synchronized.
     */
    public static class ServletState extends BaseProbeState
    {
        /**
         * Call tree node of the enclosing call; setStatusCode ignores status writes while this is
         * null.
         */
        InterceptorOrder parentState;
        /**
         * ArrayDeque grows past the initial capacity of 3 as needed and rejects null elements.
         */
        public ArrayDeque<Object> pathStack = new ArrayDeque<Object>(3);
        public long startTime;
        public long endTime;
        String requestPath;
        /** status code of this call */
        public int statusCode = OK_STATUS;
        /**
         * Nesting level of open service calls on this thread; setStatusCode requires it to be
         * above zero.
         */
        public int depth;
        int mark;
        public boolean handled;
        private AtomicInteger counter;

        /** cached path resolution holder */
        PathResolution cachedResult;

        public ServletState(AbstractProbe interceptor, AtomicInteger counter)
        {
            super(interceptor);
            this.counter = counter;
        }

        /**
         * Throws NullPointerException when the state was created with tracksTiming() false.
         */
        public void setCounter(int count)
        {
            counter.set(count);
        }

        int getCounter()
        {
            return counter.get();
        }

        /**
         * Restores the request fields to their defaults but leaves depth, mark, counter and
         * cachedResult unchanged, so nesting and the cached resolution object carry over to the
         * next request on the thread.
         */
        public void reset()
        {
            parentState = null;
            pathStack.clear();
            requestPath = null;
            statusCode = OK_STATUS;
            startTime = 0;
            endTime = 0;
            handled = false;
        }

        /**
         * For SCRIPT_SERVLET the source object is returned as is. For PATH and SCRIPT_GENERIC, one
         * PathResolution per state is updated in place and returned, so a caller must finish with
         * it before the next resolve on the same thread overwrites it.
         */
        public Object resolve(UrlSplittingConfig config, Object pathSource, String path,
                SplitType splitType)
        {
            if (splitType == SplitType.SCRIPT_SERVLET)
            {
                return pathSource;
            } else
            {
                PathResolution cachedResult = this.cachedResult;
                // Created lazily on the first non-script resolve and then reused for the life of
                // the thread's state.
                if (cachedResult == null)
                {
                    cachedResult = new PathResolution();
                    this.cachedResult = cachedResult;
                }
                cachedResult.update(config, pathSource, path);
                return cachedResult;
            }
        }
    }

    /**
     * Call tree node type for servlet calls; every instance reports the same fixed type code.
     */
    protected static class InterceptorOrder extends MetricsNode
    {
        public InterceptorOrder(String fqmn)
        {
            super(fqmn);
        }

        @Override
        public int getTypeCode()
        {
            return -4;
        }
    }
}
