package com.torrenex.agent.instrument.apachehttp;

import com.torrenex.agent.base.util.InterceptorTag;
import com.torrenex.agent.base.util.logging.LogCategory;
import com.torrenex.agent.bytecode.ClassOutput;
import com.torrenex.agent.bytecode.ClassSource;
import com.torrenex.agent.bytecode.ClassTransform;
import com.torrenex.agent.bytecode.MethodTransform;
import com.torrenex.agent.instrument.ClassPatch;
import com.torrenex.agent.log.Log;
import com.torrenex.agent.weaving.TransformContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds class patches that rewrite Apache HTTP client classes so that they call static hooks in
 * the callee classes.
 */
public class ApacheHttpPatches {

	private static final String pm22CalleeClass = "com/perfino/agent/callee/PM22Callee";
	private static final String pm23CalleeClass = "com/perfino/agent/callee/PM23Callee";

	@NotNull
	public static ClassPatch fluentAsyncPatch() {
		final String className = "org/apache/http/client/fluent/Async";
		final String descriptor =
				"(Lorg/apache/http/client/fluent/Request;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;";
		return createFluentPatch(className, descriptor, pm22CalleeClass);
	}

	@NotNull
	public static ClassPatch hc5FluentAsyncPatch() {
		final String className = "org/apache/hc/client5/http/fluent/Async";
		final String descriptor =
				"(Lorg/apache/hc/client5/http/fluent/Request;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;";

		return createFluentPatch(className, descriptor, pm23CalleeClass);
	}

	/**
	 * Patches the execute method that has the given descriptor. Each Runnable handed to
	 * Executor.execute or to new Thread(Runnable) is replaced by whatever the callee hook returns.
	 * The hook must take and return a Runnable, so the stack stays the same shape for the original
	 * call.
	 */
	@NotNull
	private static ClassPatch createFluentPatch(final String className,
			final String descriptor, final String calleeClass) {
		return new ClassPatch() {

			@Override
			public String[] getClassNames() {
				return new String[] {
						className
				};

			}

			@Override
			public ClassTransform createTransform(final String name,
					final ClassSource container,
					final ClassOutput output, TransformContext context) {
				return new PatchSupport.MethodPatch(output, new MemberRef("execute", descriptor, false)) {
					@Override
					protected MethodTransform transformMethod(MethodTransform cv,
							final MemberRef method) {

						Log.log(
								LogCategory.INSTRUMENTATION,
								5,
								true, "patching %s\n", method);
						// 185 = INVOKEINTERFACE, 183 = INVOKESPECIAL
						return new PatchSupport.CallSiteAdapter(cv, true,
								new MethodCall(185,
										"java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V"),
								new MethodCall(183, "java/lang/Thread", "<init>",
										"(Ljava/lang/Runnable;)V")) {

							// The Runnable argument is on top of the stack here. The static call
							// consumes it and leaves the wrapped Runnable in the same position.
							@Override
							protected void beforeCall(MethodCall insn, boolean hasReturnValue) {
								// 184 = INVOKESTATIC; wraps the Runnable on the stack
								emitter.methodInsn(184, calleeClass,
										"__ejt_i_patch_fluent", "(Ljava/lang/Runnable;)Ljava/lang/Runnable;",
										false);
							}
						};
					}

				};
			}
		};
	}

	@NotNull
	public static ClassPatch executeInternalPatch() {
		return new ClassPatch() {

			private static final String WRAPPER_OWNER =
					"org/apache/http/client/methods/HttpRequestWrapper";
			private static final String EXECUTE_NAME = "doExecute";
			private static final String EXECUTE_DESC =
					"(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)"
							+
							"Lorg/apache/http/client/methods/CloseableHttpResponse;";
			private static final String WRAP_NAME = "wrap";

			@Override
			public String[] getClassNames() {
				return new String[] {
						"org/apache/http/impl/client/InternalHttpClient"
				};
			}

			@Override
			public ClassTransform createTransform(final String name,
					final ClassSource container,
					final ClassOutput output, TransformContext context) {
				final MethodCall wrapInvoke =
						new MethodCall(184,
								WRAPPER_OWNER, WRAP_NAME,
								"(Lorg/apache/http/HttpRequest;Lorg/apache/http/HttpHost;)Lorg/apache/http/client/methods/HttpRequestWrapper;");
				final MemberRef executeRef =
						new MemberRef(EXECUTE_NAME, EXECUTE_DESC, false);

				// These are the calls found in doExecute. Below, they decide whether the hook goes
				// after the wrap call or at method entry.
				final List<MethodCall> matches = PatchSupport.findCalls(container, executeRef);
				if (matches == null) {
					return null;
				}

				return new PatchSupport.MethodPatch(output, executeRef) {

					@Override
					protected MethodTransform transformMethod(MethodTransform cv,
							final MemberRef method) {

						Log.log(
								LogCategory.INSTRUMENTATION,
								5,
								true, "patching %s\n", method);
						// If doExecute calls HttpRequestWrapper.wrap, the hook runs after that
						// call and receives the returned wrapper. Otherwise the hook runs at
						// method entry and receives the local variables instead.
						if (matches.contains(wrapInvoke)) {
							// Right after wrap returns, the stack holds the wrapper W. The emitted
							// sequence builds W, tag, W, local 1. The hook consumes three values
							// and returns nothing, so W is left on top for the original code.
							return new PatchSupport.CallSiteAdapter(cv, false, wrapInvoke) {
								@Override
								protected void afterCall(MethodCall insn, boolean hasReturnValue) {
									// DUP, push tag, SWAP, ALOAD 1, INVOKESTATIC
									emitter.insn(89);
									PatchSupport.pushTag(emitter, InterceptorTag.APACHE_4_HTTP);
									emitter.insn(95);
									emitter.varInsn(25, 1);
									emitter.methodInsn(184, pm22CalleeClass,
											"__ejt_i_patch_apacheExecuteInternalWrap",
											"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false);
								}
							};
						}

						return new MethodTransform(589824, cv) {
							@Override
							public void onCodeStart() {
								super.onCodeStart();
								// push tag, ALOAD 2, ALOAD 1, INVOKESTATIC
								PatchSupport.pushTag(emitter, InterceptorTag.APACHE_4_HTTP);
								emitter.varInsn(25, 2);
								emitter.varInsn(25, 1);
								emitter.methodInsn(184, pm22CalleeClass,
										"__ejt_i_patch_apacheExecuteInternal43",
										"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false);
							}
						};
					}
				};
			}
		};
	}

	@NotNull
	public static ClassPatch minimalClientStartPatch() {
		return new ClassPatch() {

			private static final String MINIMAL_CLIENT_OWNER =
					"org/apache/http/impl/nio/client/MinimalClientExchangeHandlerImpl";
			private static final String RESPONSE_CONSUMER_DESC =
					"Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;";
			private static final String RESPONSE_CONSUMER_FIELD = "responseConsumer";

			@Override
			public String[] getClassNames() {
				return new String[] {
						"org/apache/http/impl/nio/client/MinimalClientExchangeHandlerImpl"
				};

			}

			@Override
			public ClassTransform createTransform(final String name,
					final ClassSource container,
					final ClassOutput output, TransformContext context) {
				final MemberRef consumerRef =
						new MemberRef(RESPONSE_CONSUMER_FIELD, RESPONSE_CONSUMER_DESC, false);
				return new PatchSupport.MethodPatch(output, new MemberRef("start", "()V", false)) {

					@Override
					protected MethodTransform transformMethod(MethodTransform cv,
							final MemberRef method) {

						// Without a responseConsumer field, the GETFIELD emitted below would fail
						// to link, so start gets no transform.
						if (!(hasMember(consumerRef))) {
							return null;
						}

						Log.log(
								LogCategory.INSTRUMENTATION,
								5,
								true, "patching %s\n", method);

						// 182 = INVOKEVIRTUAL
						return new PatchSupport.CallSiteAdapter(cv, true,
								new MethodCall(182,
										MINIMAL_CLIENT_OWNER, "requestConnection", "()V")) {
							// Before requestConnection, the receiver H is on top of the stack. The
							// sequence builds H, tag, H, H.responseConsumer. The hook consumes
							// three values, which leaves H as the receiver for the original call.
							@Override
							protected void beforeCall(MethodCall insn, boolean hasReturnValue) {
								// DUP, push tag, SWAP, DUP, GETFIELD, INVOKESTATIC
								emitter.insn(89);
								PatchSupport.pushTag(emitter, InterceptorTag.APACHE_4_HTTP);
								emitter.insn(95);
								emitter.insn(89);
								emitter.fieldInsn(180, MINIMAL_CLIENT_OWNER,
										consumerRef.name, consumerRef.desc);
								emitter.methodInsn(184, pm22CalleeClass,
										"__ejt_i_patch_asyncMinimalStart",
										"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false);
							}
						};
					}
				};
			}
		};
	}

}
