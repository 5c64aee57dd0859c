/*
 * Builds ASM bytecode patches for three Apache HTTP client classes. Each factory returns a
 * ClassPatch that names its target class and, when asked for a visitor, wraps only the matching
 * method. Inside that method, a call-site visitor or a method-entry visitor inserts static calls
 * into callee classes, passing the library tag and objects taken from the operand stack or from
 * local variables. The fluent Async patch comes in two variants that share createFluentPatch and
 * differ only in class, descriptor and callee.
 */
package com.torrenex.agent.instrument.apachehttp;

import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.core.util.logging.LogCategory2;
import com.torrenex.agent.instrument.ClassPatch;
import com.torrenex.agent.instrument.ClassResolver;
import com.torrenex.agent.log.Log;
import com.torrenex.agent.patch.library.InvokeRef;
import com.torrenex.agent.patch.library.MethodRef;
import com.torrenex.agent.patch.library.PatchHelper;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ApacheHttpPatches {

	/**
	 * Internal names of the classes the inserted INVOKESTATIC calls target: PM22 serves the 4.x
	 * patches and PM23 the hc5 fluent patch.
	 */
	private static final String pm22CalleeClass = "com/torrenex/agent/base/callee/PM22Callee";
	private static final String pm23CalleeClass = "com/torrenex/agent/base/callee/PM23Callee";

	@NotNull
	public static ClassPatch fluentAsyncPatch() {
		// The descriptor picks out only the three-argument execute overload, so other execute
		// methods in Async are left unchanged.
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
	 * Inside the matched execute method, calls to Executor.execute(Runnable) and new
	 * Thread(Runnable) first pass their Runnable through the callee's __ejt_i_patch_fluent. The
	 * executor or thread then receives the Runnable the callee returns.
	 */
	@NotNull
	private static ClassPatch createFluentPatch(final String className,
			final String descriptor, final String calleeClass) {
		return new ClassPatch() {

			@Override
			public String[] getTargetClasses() {
				return new String[] {
						className
				};

			}

			@Override
			public ClassVisitor createVisitor(final String name,
					final ClassReader container,
					final ClassWriter output, ClassResolver context) {
				return new PatchHelper.MethodMatchVisitor(output, new MethodRef("execute", descriptor, false)) {
					@Override
					protected MethodVisitor wrapMatchingMethod(MethodVisitor cv,
							final MethodRef method) {

						Log.log(
								LogCategory2.INSTRUMENTATION,
								5,
								true, "patching %s\n", method);
						// 185 = INVOKEINTERFACE, 183 = INVOKESPECIAL
						return new PatchHelper.CallSiteVisitor(cv, true,
								new InvokeRef(185,
										"java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V"),
								new InvokeRef(183, "java/lang/Thread", "<init>",
										"(Ljava/lang/Runnable;)V")) {

							// Runs just before the matched call, while the Runnable argument is on
							// top of the stack. The inserted call takes a Runnable and returns
							// one, so the stack keeps its shape.
							@Override
							protected void beforeCall(InvokeRef insn, boolean hasReturnValue) {
								// wraps the Runnable on the stack
								adapter.visitMethodInsn(Opcodes.INVOKESTATIC, calleeClass,
										"__ejt_i_patch_fluent", "(Ljava/lang/Runnable;)Ljava/lang/Runnable;",
										false);
							}
						};
					}

				};
			}
		};
	}

	/**
	 * Patches doExecute of the 4.x InternalHttpClient in one of two ways, chosen by whether that
	 * method calls HttpRequestWrapper.wrap.
	 */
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
			public String[] getTargetClasses() {
				return new String[] {
						"org/apache/http/impl/client/InternalHttpClient"
				};
			}

			@Override
			public ClassVisitor createVisitor(final String name,
					final ClassReader container,
					final ClassWriter output, ClassResolver context) {
				final InvokeRef wrapInvoke =
						new InvokeRef(Opcodes.INVOKESTATIC,
								WRAPPER_OWNER, WRAP_NAME,
								"(Lorg/apache/http/HttpRequest;Lorg/apache/http/HttpHost;)Lorg/apache/http/client/methods/HttpRequestWrapper;");
				final MethodRef executeRef =
						new MethodRef(EXECUTE_NAME, EXECUTE_DESC, false);

				// Scans the class for the invocations doExecute makes. A null result means this
				// patch supplies no visitor at all.
				final List<InvokeRef> matches = PatchHelper.collectInvocations(container, executeRef);
				if (matches == null) {
					return null;
				}

				return new PatchHelper.MethodMatchVisitor(output, executeRef) {

					@Override
					protected MethodVisitor wrapMatchingMethod(MethodVisitor cv,
							final MethodRef method) {

						Log.log(
								LogCategory2.INSTRUMENTATION,
								5,
								true, "patching %s\n", method);
						// When wrap is present, the hook runs right after it, so the callee gets
						// the wrapper the method goes on to use.
						if (matches.contains(wrapInvoke)) {
							return new PatchHelper.CallSiteVisitor(cv, false, wrapInvoke) {
								@Override
								protected void afterCall(InvokeRef insn, boolean hasReturnValue) {
									// DUP, push tag, SWAP, ALOAD 1, INVOKESTATIC
									adapter.visitInsn(Opcodes.DUP);
									PatchHelper.pushLibrary(adapter, InstrumentedLibrary.APACHE_4_HTTP);
									// From [wrapper] the stack becomes [wrapper, wrapper], then
									// [wrapper, wrapper, tag], and SWAP gives [wrapper, tag,
									// wrapper]. Local 1, the HttpHost argument, completes the
									// three arguments, and the void callee leaves the original
									// wrapper for the method.
									adapter.visitInsn(Opcodes.SWAP);
									adapter.visitVarInsn(Opcodes.ALOAD, 1);
									adapter.visitMethodInsn(Opcodes.INVOKESTATIC, pm22CalleeClass,
											"__ejt_i_patch_apacheExecuteInternalWrap",
											"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false);
								}
							};
						}

						// Without wrap, the hook goes at method entry instead and passes the tag,
						// the HttpRequest argument in local 2 and the HttpHost in local 1.
						return new MethodVisitor(Opcodes.ASM9, cv) {
							@Override
							public void visitCode() {
								super.visitCode();
								// push tag, ALOAD 2, ALOAD 1, INVOKESTATIC
								PatchHelper.pushLibrary(this, InstrumentedLibrary.APACHE_4_HTTP);
								visitVarInsn(Opcodes.ALOAD, 2);
								visitVarInsn(Opcodes.ALOAD, 1);
								visitMethodInsn(Opcodes.INVOKESTATIC, pm22CalleeClass,
										"__ejt_i_patch_apacheExecuteInternal43",
										"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false);
							}
						};
					}
				};
			}
		};
	}

	/**
	 * Hooks start() of MinimalClientExchangeHandlerImpl just before its requestConnection call,
	 * giving the callee the tag, the handler and its responseConsumer field.
	 */
	@NotNull
	public static ClassPatch minimalClientStartPatch() {
		return new ClassPatch() {

			private static final String MINIMAL_CLIENT_OWNER =
					"org/apache/http/impl/nio/client/MinimalClientExchangeHandlerImpl";
			private static final String RESPONSE_CONSUMER_DESC =
					"Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;";
			private static final String RESPONSE_CONSUMER_FIELD = "responseConsumer";

			@Override
			public String[] getTargetClasses() {
				return new String[] {
						"org/apache/http/impl/nio/client/MinimalClientExchangeHandlerImpl"
				};

			}

			@Override
			public ClassVisitor createVisitor(final String name,
					final ClassReader container,
					final ClassWriter output, ClassResolver context) {
				// A MethodRef is used here only to carry the field's name, descriptor and static
				// flag for the hasField check.
				final MethodRef consumerRef =
						new MethodRef(RESPONSE_CONSUMER_FIELD, RESPONSE_CONSUMER_DESC, false);
				return new PatchHelper.MethodMatchVisitor(output, new MethodRef("start", "()V", false)) {

					@Override
					protected MethodVisitor wrapMatchingMethod(MethodVisitor cv,
							final MethodRef method) {

						// Classes without a responseConsumer field of this type are not wrapped,
						// because the inserted GETFIELD would refer to a field they lack.
						if (!(hasField(consumerRef.name, consumerRef.desc, consumerRef.isStatic))) {
							return null;
						}

						Log.log(
								LogCategory2.INSTRUMENTATION,
								5,
								true, "patching %s\n", method);

						// 182 = INVOKEVIRTUAL
						return new PatchHelper.CallSiteVisitor(cv, true,
								new InvokeRef(182,
										MINIMAL_CLIENT_OWNER, "requestConnection", "()V")) {
							@Override
							protected void beforeCall(InvokeRef insn, boolean hasReturnValue) {
								// DUP, push tag, SWAP, DUP, GETFIELD, INVOKESTATIC
								adapter.visitInsn(Opcodes.DUP);
								PatchHelper.pushLibrary(adapter, InstrumentedLibrary.APACHE_4_HTTP);
								// From [handler] the stack becomes [handler, handler, tag], and
								// SWAP gives [handler, tag, handler]. DUP and GETFIELD then make
								// [handler, tag, handler, consumer]. The void callee takes the top
								// three, which leaves the receiver for requestConnection.
								adapter.visitInsn(Opcodes.SWAP);
								adapter.visitInsn(Opcodes.DUP);
								adapter.visitFieldInsn(Opcodes.GETFIELD, MINIMAL_CLIENT_OWNER,
										consumerRef.name, consumerRef.desc);
								adapter.visitMethodInsn(Opcodes.INVOKESTATIC, pm22CalleeClass,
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
