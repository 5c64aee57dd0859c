/*
 * Base for probes that trace servlet requests. It hooks the response's status setters and the
 * service, _jspService and doFilter entry points, and onRequest, onServiceEnd and onServiceError
 * hand each request to the subclass's handleRequest and handleError. Each thread keeps a
 * ServletState holding the current request's span, status, depth and transaction ids between those
 * calls. The entry and exit handlers catch every Throwable, so exceptions from the subclass do not
 * propagate out of them.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.core.util.collections.primitive.SampleHistogram;
import com.torrenex.agent.core.util.reflect.Reflection;

import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Servlet probe.
 * 
 */
public abstract class ServletProbe extends AbstractInterceptor {
	// Constants
	public static final String DO_FILTER = "doFilter";
	public static final String DO_FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
	public static final String SERVICE_METHOD = "service";
	public static final String SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	public static final String JSP_SERVICE_METHOD = "_jspService";
	public static final String JSP_SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	private static final String SEND_ERROR = "sendError";
	private static final String SET_STATUS = "setStatus";
	
	/** The names of classes to ignore. */
	protected final HashSet<String> ignoredClasses = new HashSet<String>();
	private static final int HTTP_OK = 200;

	/** Per-thread request state. */
	private ThreadLocal<ServletState> states = new ThreadLocal<ServletState>() {
		// The histogram is created only when usesHistogram returns true; otherwise the state's
		// histogram is null.
		protected ServletState createState() {
			return new ServletState(ServletProbe.this, usesHistogram() ? new SampleHistogram() : null);
		}
		@Override
		protected ServletState initialValue() {
			return createState();
		}
	};

	/**
	 * Holds just the probe name passed to the constructor, as a one-element array.
	 */
	protected final Object[] args;

	protected ServletProbe(String name) {
		this.args = new Object[] {name};
		
		this.ignoredClasses.add("org.apache.catalina.servlets.DefaultServlet");
	}
	
	@Override
	public InterceptionMethod[] openScope() {
		// When servlet tracing is off, the three entry hooks get a null class name and their flags
		// lack the 16 bit; the four status hooks are the same either way.
		boolean servletEnabled = isServletEnabled();
		int statusFlags = 6160;
		// Servlet API
		int servletFlags = 0x2002 | (servletEnabled ? 16 : 0);
		
		return new InterceptionMethod[] {
				// Servlet API
				new BytecodeHook("javax/servlet/http/HttpServletResponse", SEND_ERROR, "(ILjava/lang/String;)V", statusFlags).withArgs(new int[]{0}).withMethod("status"),
				new BytecodeHook("javax/servlet/http/HttpServletResponse", SEND_ERROR, "(I)V", statusFlags).withArgs(new int[]{0}).withMethod("status"),
				new BytecodeHook("javax/servlet/http/HttpServletResponse", SET_STATUS, "(I)V", statusFlags).withArgs(new int[]{0}).withMethod("status"),
				new BytecodeHook("javax/servlet/http/HttpServletResponse", SET_STATUS, "(ILjava/lang/String;)V", statusFlags).withArgs(new int[]{0}).withMethod("status"),
				new BytecodeHook(servletEnabled ? "javax.servlet.Servlet" : null, SERVICE_METHOD, SERVICE_DESC, servletFlags).withMethod("service").withArgs(new int[]{0}),
				new BytecodeHook(servletEnabled ? "javax.servlet.jsp.HttpJspPage" : null, JSP_SERVICE_METHOD, JSP_SERVICE_DESC, servletFlags).withMethod("service").withArgs(new int[]{0}),
				new BytecodeHook(servletEnabled ? "javax.servlet.Filter" : null, DO_FILTER, DO_FILTER_DESC, servletFlags).withMethod("service").withArgs(new int[]{0})
			};
	}
	
	/**
	 * onStatus.
	 * @param cls The owner class.
	 * @param owner The response.
	 * @param statusCode The HTTP status.
	 */
	public void onStatus(Class<?> cls, Object owner, int statusCode) {
		// The status is kept only inside a request with depth above 0 and a span; calls outside
		// one, or while the engine is inactive, are dropped. A later status overwrites an earlier
		// one, e.g. setStatus(302) then sendError(500) leaves 500.
		if (engine.isActive()) {
			ServletState state = currentState();
			if (state.depth > 0 && state.span != null) {
				state.status = statusCode;
			}
		}
	}
	
	protected ServletState currentState() {
		return states.get();
	}
	
	/**
	 * onRequest.
	 * @param cls The owner class.
	 * @param owner The instance.
	 * @param request The request.
	 */
	public void onRequest(Class<?> cls, Object owner, Object request) {
		// Any Throwable from the subclass is reported to ProbeControl; if reporting fails too,
		// only a stack trace is printed.
		try {
			handleRequest(owner, request);
		}
		catch (Throwable e) {
			try {
				ProbeControl.reportError(e);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * onServiceEnd.
	 * @param cls The class.
	 */
	public void onServiceEnd(Class<?> cls) {
		try {
			// Normal completion reaches handleError with a null error, while onServiceError passes
			// the actual one.
			handleError(null);
		}
		catch (Throwable e) {
			try {
				ProbeControl.reportError(e);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * onServiceError.
	 * @param cls The class.
	 * @param e The error.
	 */
	public void onServiceError(Throwable e, Class<?> cls) {
		try {
			handleError(e);
		}
		catch (Throwable t) {
			try {
				ProbeControl.reportError(t);
			}
			catch (Throwable te) {
				te.printStackTrace();
			}
		}
	}
	
	protected abstract void handleRequest(Object servlet, Object request);

	protected abstract void handleError(Throwable t);
	
	protected abstract boolean isServletEnabled();

	protected abstract boolean usesHistogram();
	
	/** Per-thread request state. */
	public static class ServletState extends BaseContext {
		public long startTime, endTime;
		ServletSpan span;
		/**
		 * Starts at 200 and returns to it on reset, so a request with no status call keeps 200.
		 */
		public int status = HTTP_OK;
		public int depth;
		int pendingDepth;
		String uri;
		private SampleHistogram histogram;
		public ServletRequestMethods requestMethods;
		public boolean errored;
		private int state;
		/** The web transaction of the request and the transaction that the caller's reference links it to, 0 if none. */
		public long transactionId, linkedTransactionId;
		/** Set for a request that no transaction is recorded for. */
		public boolean ignored;
		/**
		 * histogram is null when the probe does not use one.
		 */
		public ServletState(AbstractInterceptor interceptor, SampleHistogram histogram) {
			super(interceptor);
			this.histogram = histogram;
		}
		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		/**
		 * Records depth as a histogram sample and leaves the depth field unchanged; sampleCount
		 * reports how many samples were recorded.
		 */
		public void setDepth(int depth) {
			histogram.record(depth);
		}
		int sampleCount() {
			return histogram.size();
		}
		/**
		 * Clears the per-request fields, the transactions too. depth, pendingDepth, requestMethods and the histogram are
		 * kept.
		 */
		public void reset() {
			span = null;
			startTime = 0;
			uri = null;
			status = HTTP_OK;
			endTime = 0;
			errored = false;
			transactionId = 0;
			linkedTransactionId = 0;
			ignored = false;
		}
	}
	protected static class ServletSpan extends BaseEntry {
		public ServletSpan(String name) {
			super(name);
		}

		@Override
		public int getProbeId() {
			return -4;
		}
	}

	/**
	 * Looks up HttpServletRequest accessors starting from the class given to the constructor; if
	 * that interface is not found, all four methods stay null.
	 */
	public static class ServletRequestMethods {
		private Class<?> requestClass;
		protected Method getServletPath;
		public Method getRequestUri;
		public Method getQueryString;
		public Method getHeader;

		public ServletRequestMethods(Class<?> servletClass) {
			this.requestClass = Reflection.findClass(servletClass, "javax.servlet.http.HttpServletRequest");
			if (requestClass != null) {
				// getServletPath, getRequestURI and getQueryString take no parameters; getHeader
				// takes one String.
				this.getServletPath = Reflection.methodRef(requestClass, "getServletPath", new Class[0]).method;
				this.getRequestUri = Reflection.methodRef(requestClass, "getRequestURI", new Class[0]).method;
				this.getQueryString = Reflection.methodRef(requestClass, "getQueryString", new Class[0]).method;
				this.getHeader = Reflection.methodRef(requestClass, "getHeader", String.class).method;
			}
		}
		
		/**
		 * True only when all four lookups succeeded; a partly resolved set counts as unresolved.
		 */
		public boolean isResolved() {
			return getServletPath != null && getRequestUri != null && getQueryString != null && getHeader != null;
		}
	}
}
