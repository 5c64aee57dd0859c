package com.torrenex.agent.instrument.advice;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.callee.TransactionProbeCallee;
import com.torrenex.agent.instrument.ClassResolver;
import com.torrenex.agent.instrument.DescriptorBuilder;
import com.torrenex.agent.instrument.TransactionNames;
import com.torrenex.agent.instrument.definition.config.ConfigurableRule;
import com.torrenex.agent.instrument.rule.CallRule;
import com.torrenex.agent.instrument.rule.MethodRule;
import com.torrenex.agent.instrument.rule.Rule;
import com.torrenex.agent.instrument.rule.TypeRule;
import com.torrenex.agent.nativeprefix.NativePrefixAdapter;
import com.torrenex.agent.sampling.StackEntry;

import java.util.List;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Emits probe callbacks ('probes') in the method body:
 * <pre>
 * // class descriptor: Ljava/lang/Class;
 * Class ownerClass = SampleClass.class;
 * // optional method name, description and owner object
 * String className = "com/torrenex/sample/Sample", methodName = "work", methodDesc = "(ILjava/lang/String;)V";
 * Object owner = sampleRef; // or null for static
 * // optional arguments
 * Object[] args = new Object[] {a,b};
 * TorrenexProbeCallee.__ejt_i_enter(123, ownerClass, className, methodName, methodDesc, owner, args);
 * TorrenexProbeCallee.__ejt_i_enter(456, ownerClass, className, methodName, methodDesc, owner, args);
 * try {
 * 	...original code...
 * } catch (Throwable t) {
 * 	// class descriptor: Ljava/lang/Class;
 * 	Class ownerClass = SampleClass.class;
 * 	// method name and description
 * 	String className = "com/torrenex/sample/Sample", methodName = "work", methodDesc = "(ILjava/lang/String;)V";
 * 	TorrenexProbeCallee.__ejt_i_exception(t, 456, ownerClass, className, methodName, methodDesc);
 * 	TorrenexProbeCallee.__ejt_i_exception(t, 123, ownerClass, className, methodName, methodDesc);
 * 
 *	throw t;
 * }
 * 
 * TorrenexProbeCallee.__ejt_i_exit(null, 456, ownerClass, className, methodName, methodDesc);
 * TorrenexProbeCallee.__ejt_i_exit(null, 123, ownerClass, className, methodName, methodDesc);
 * </pre>
 */
public class ProbeAdviceAdapter extends NativePrefixAdapter.MethodHooks {
	
	/**
	 * Enter probes are emitted in list order and exit and exception probes in reverse, so
	 * callbacks for several rules nest like the 123/456 example above.
	 */
	public ProbeAdviceAdapter(int access, String methodName, String methodDesc, List<Rule> rules, String className, Type classType, ClassResolver classResolver) {
		this.access = access;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.rules = rules;
		this.className = className;
		this.classType = classType;
		this.classResolver = classResolver;
	}
	
	private final Type classType;
	
	private final String className;
	
	private final ClassResolver classResolver;
	
	private final int access;
	
	private final String methodName;
	
	private final String methodDesc;
	
	private final List<Rule> rules;
	
	private static final String PROBE_CALLEE_NAME = TransactionProbeCallee.class.getName().replace('.', '/');
	
	/**
	 * Argument order of __ejt_i_enter: probe id, owner Class, internal class name, method name,
	 * method descriptor, receiver or null, argument array or null.
	 */
	private static final String ENTER_DESCRIPTOR = "(ILjava/lang/Class;" + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" + "Ljava/lang/Object;[Ljava/lang/Object;)V";
	
	/**
	 * The first parameter is the boxed return value, or null for void methods and rules that
	 * ignore it.
	 */
	private static final String EXIT_DESCRIPTOR = "(Ljava/lang/Object;ILjava/lang/Class;" + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
	
	private static final String EXCEPTION_DESCRIPTOR = "(Ljava/lang/Throwable;ILjava/lang/Class;" + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
	
	private static final String ENTER_DESCRIPTOR_UNUSED = "Ljava/lang/Object;";
	
	/**
	 * All enter rules share one try, so a ClassNotFoundException stops the enter probes of any
	 * later rules; it is only logged.
	 */
	@Override
	protected void onMethodStart(GeneratorAdapter mv) {
		try {
			for (Rule rule : rules) {
				if (!rule.isEnterEnabled()) continue;
				
				// static methods are only instrumented for rules that apply to them
				if (isStaticMethod() && !rule.appliesToStatic()) continue;
				
				if (rule instanceof MethodRule) {
					MethodRule methodRule = (MethodRule) rule;
					if (methodRule.hasDedicatedCallee()) {
						
						// The descriptor is appended in step with each push below; changing one
						// without the other gives a call that does not match the stack.
						StringBuilder desc = new StringBuilder();
						desc.append("(Ljava/lang/Class;Ljava/lang/Object;");
						
						// *** class name ***
						mv.visitLdcInsn(classType);
						
						// *** instance ***
						loadReceiver(mv, false);
						
						// *** arguments ***
						appendArgTypes(mv, methodRule.enterArguments(), desc);
						mv.visitMethodInsn(184, methodRule.calleeClass(), "__ejt_i_enter_" + methodRule.calleeSuffix(), desc.toString(), false); // INVOKESTATIC
					} else {
						
						// ** method id **
						mv.visitLdcInsn(Integer.valueOf(methodRule.probeId()));
						
						// ** class, method name/descriptor
						pushMethodInfo(mv);
						
						// *** instance ***
						loadReceiver(mv, false);
						
						// *** arguments ***
						if (methodRule.enterArguments() == null && mv.getArgumentTypes().length > 0) {
							// The parameters are boxed into one Object[] only when the rule names
							// no specific arguments and the method has any; otherwise that slot
							// gets null.
							mv.loadArgArray();
						} else {
							mv.visitInsn(1); // ACONST_NULL
						}
						
						// The pushes above are in ENTER_DESCRIPTOR order: id, then pushMethodInfo,
						// receiver, array.
						mv.visitMethodInsn(184, PROBE_CALLEE_NAME, "__ejt_i_enter", ProbeAdviceAdapter.ENTER_DESCRIPTOR, false); // INVOKESTATIC
					}
				} else if (rule instanceof TypeRule) { // type rule
					TypeRule typeRule = (TypeRule) rule;
					Class ruleClass = resolveRuleClass(typeRule);
					
					// Class names arrive in internal slash form; TransactionNames works on dotted
					// names.
					String dottedClassName = className.replace('/', '.');
					String normalizedFromClassName = TransactionNames.normalizeClassName(dottedClassName);
					String fullMethodName = TransactionNames.fullMethodName(dottedClassName, methodName, methodDesc);
					
					int additionalSlots = 0;
					
					if (rule instanceof CallRule) {
						// False for static methods and constructors; the plan needs to know
						// whether a receiver was pushed.
						boolean hasReceiver = ProbeAdviceAdapter.this.pushThisFlag(mv);
						CallRule callRule = (CallRule) rule;
						
						CallRule.CallPlan args = callRule.plan(normalizedFromClassName, fullMethodName, hasReceiver, mv.getArgumentTypes());
						
						mv.visitLdcInsn(args.callee());
						
						if (args.argumentName() == null) {
							mv.visitInsn(1); // ACONST_NULL
						} else {
							mv.visitLdcInsn(args.argumentName());
						}
						
						mv.visitLdcInsn(callRule.callee());
						mv.push(StackEntry.encode(callRule.entryClass(), callRule.entryMethod()));
						
						int idx = args.argumentIndex();
						
						// -2: no argument, -1: all arguments as array, otherwise the boxed argument at idx
						if (args.argumentName() != null && idx != -2) {
							if (idx == -1) {
								mv.loadArgArray();
								// additionalSlots tells DescriptorBuilder what the last parameter
								// is: -1 an Object[], 1 one boxed argument, 0 nothing. An index
								// past the last parameter pushes nothing and leaves 0.
								additionalSlots = -1;
							} else if (idx < mv.getArgumentTypes().length) {
								mv.loadArg(idx);
								mv.box(mv.getArgumentTypes()[idx]);
								additionalSlots = 1;
							}
						}
					} else {
						String fromName = typeRule.fromName(normalizedFromClassName);
						Handler handler = typeRule.handler().forMethod(fromName, methodName, !isStaticMethod() && !methodName.equals("<init>"), mv.getArgumentTypes());
						// A positive naming id computes the transaction name now and embeds it as
						// a constant; otherwise null is passed and nothing is computed.
						int naming = handler.getNaming().namingIdentifier();
						
						mv.visitLdcInsn(Integer.valueOf(naming));
						
						if (naming > 0) {
							mv.visitLdcInsn(handler.calculateStaticTransactionName(fromName, fullMethodName));
						} else {
							mv.visitInsn(1); // ACONST_NULL
						}
						
						mv.visitLdcInsn(fromName);
						mv.visitLdcInsn(fullMethodName);
						
						pushThisFlag(mv);
						
						// Arguments are pushed one by one only for a ConfigurableRule with
						// includeArguments; DescriptorBuilder must describe the same list.
						if (typeRule.config() instanceof ConfigurableRule && ((ConfigurableRule) typeRule.config()).includeArguments()) {
							mv.loadArgs();
						}
						
						// A name read from the arguments gets the one argument it reads, boxed, or all as an array
						int idx = handler.argumentIndex();
						if (idx == -1) {
							mv.loadArgArray();
							additionalSlots = -1;
						} else if (idx >= 0) {
							mv.loadArg(idx);
							mv.box(mv.getArgumentTypes()[idx]);
							additionalSlots = 1;
						}
					}
					
					mv.visitMethodInsn(184, ruleClass.getName().replace('.', '/'), "__ejt_t_enter", DescriptorBuilder.enterDescriptor(typeRule, additionalSlots), false); // INVOKESTATIC
				}
			}
		} catch (ClassNotFoundException e) {
			AgentLog.error(e);
		}
	}
	
	private boolean pushThisFlag(GeneratorAdapter mv) {
		// Bit 8 is ACC_STATIC. Constructors also pass null instead of this.
		boolean hasThis = ((access & 8) == 0) && !methodName.equals("<init>"); // ACC_STATIC
		if (hasThis) {
			mv.loadThis();
		} else {
			mv.visitInsn(1); // ACONST_NULL
		}
		return hasThis;
	}
	
	private Class resolveRuleClass(TypeRule rule) throws ClassNotFoundException {
		return classResolver.resolve(className, rule);
	}
	
	private void loadReceiver(MethodVisitor mv, boolean checkConstructor) {
		// checkConstructor is true only at a normal exit: by then a constructor has run its super
		// or this call, so this is initialized. On entry and on the exception path it may not be,
		// so null is passed.
		if (isStaticMethod() || (!checkConstructor && methodName.equals("<init>"))) {
			mv.visitInsn(1); // ACONST_NULL
		} else {
			// Local slot 0 holds this in an instance method.
			mv.visitVarInsn(25, 0); // ALOAD
		}
	}
	
	private boolean isStaticMethod() {
		return (access & 8) > 0; // ACC_STATIC
	}
	
	/**
	 * This push order is shared by the enter, exit and exception descriptors, right after the
	 * probe id.
	 */
	private void pushMethodInfo(MethodVisitor mv) {
		mv.visitLdcInsn(classType);
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(methodDesc);
	}
	
	@Override
	protected void onMethodEnd(GeneratorAdapter mv) {
		// Reverse order, so exception callbacks unwind opposite to the enter callbacks.
		for (int i = rules.size() - 1; i >= 0; i--) {
			Rule rule = rules.get(i);
			if (!rule.isExceptionEnabled()) continue;
			
			// static methods are only instrumented for rules that apply to them
			if (isStaticMethod() && !rule.appliesToStatic()) continue;
			
			if (rule instanceof MethodRule) {
				MethodRule methodRule = (MethodRule) rule;
				
				if (methodRule.hasDedicatedCallee()) {
					if (methodRule.exitOnException()) {
						// This rule reports a thrown exception through its exit callee.
						// getOpcode(172) maps IRETURN to the return opcode of the method's type,
						// so emitExitCall pushes a matching placeholder.
						emitExitCall(mv, mv.getReturnType().getOpcode(172), methodRule, true); // IRETURN
					} else {
						StringBuilder desc = new StringBuilder();
						desc.append("(Ljava/lang/Throwable;Ljava/lang/Class;");
						
						// *** throwable ***
						mv.visitInsn(89); // DUP
						
						// *** class name ***
						mv.visitLdcInsn(classType);
						
						// *** instance ***
						if (methodRule.needsOwner()) {
							desc.append("Ljava/lang/Object;");
							loadReceiver(mv, false);
						}
						
						// *** arguments ***
						appendArgTypes(mv, methodRule.exitArguments(), desc);
						mv.visitMethodInsn(184, methodRule.calleeClass(), "__ejt_i_exception_" + methodRule.calleeSuffix(), desc.toString(), false); // INVOKESTATIC
					}
				} else {
					mv.visitInsn(89); // DUP
					
					// ** method id **
					mv.visitLdcInsn(Integer.valueOf(methodRule.probeId()));
					
					// ** class, method name/descriptor
					pushMethodInfo(mv);
					
					// *** nop for instance ***
					
					// *** nop for arguments ***
					
					mv.visitMethodInsn(184, PROBE_CALLEE_NAME, "__ejt_i_exception", EXCEPTION_DESCRIPTOR, false); // INVOKESTATIC
				}
			} else if (rule instanceof TypeRule) { // type rule
				try {
					Class ruleClass = resolveRuleClass((TypeRule) rule);
					
					mv.visitInsn(89); // DUP
					// The DUP keeps the throwable on the stack for the rethrow.
					mv.visitMethodInsn(184, ruleClass.getName().replace('.', '/'), "__ejt_t_exception", "(Ljava/lang/Throwable;)V", false); // INVOKESTATIC
				} catch (ClassNotFoundException e) {
					AgentLog.error(e);
				}
			}
		}
	}
	
	@Override
	protected boolean hasEntryHook() {
		for (Rule rule : rules) {
			if (rule.needsOwner()) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected boolean hasExitHook() {
		for (Rule rule : rules) {
			if (rule.needsArguments()) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected boolean isEnabled() {
		for (Rule rule : rules) {
			if (rule.isExceptionEnabled()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onInsn(GeneratorAdapter mv, int ret) {
		for (int i = rules.size() - 1; i >= 0; i--) {
			Rule rule = rules.get(i);
			// skip rules without return advice
			if (!rule.isReturnEnabled())
			{
				continue;
			}
			if (isStaticMethod() && !rule.appliesToStatic())
			// this is a static method and this rule is not being instrumented for static methods
			{
				continue;
			}
			
			if (rule instanceof MethodRule) {
				MethodRule methodRule = (MethodRule) rule;
				if (methodRule.hasDedicatedCallee()) {
					emitExitCall(mv, ret, methodRule, false);
				} else {
					if (ret == 177 || methodRule.ignoresReturnValue()) { // RETURN
						mv.visitInsn(1); // put null as return value
					} else if (ret == 176) { // ARETURN
						// The callback gets a copy of the reference; the original is still
						// returned.
						mv.visitInsn(89); // duplicate reference for the call
					} else {
						Type rt = Type.getReturnType(methodDesc);
						// long and double take two stack words, so they need DUP2; DUP would copy
						// only half. The copy is then boxed for the Object parameter.
						if (ret != 173 && ret != 175) { // LRETURN, DRETURN
							mv.visitInsn(89); // DUP
						} else {
							mv.visitInsn(92); // DUP2
						}
						mv.box(rt);
					}
					
					// ** method id **
					mv.visitLdcInsn(Integer.valueOf(methodRule.probeId()));
					
					// ** class, method name/descriptor
					pushMethodInfo(mv);
					
					// *** nop for instance ***
					
					// *** nop for arguments ***
					
					mv.visitMethodInsn(184, PROBE_CALLEE_NAME, "__ejt_i_exit", EXIT_DESCRIPTOR, false); // INVOKESTATIC
				}
			} else if (rule instanceof TypeRule) { // type
				try {
					Class ruleClass = resolveRuleClass((TypeRule) rule);
					// Type rule exit callbacks take no arguments, so the stack is left untouched.
					mv.visitMethodInsn(184, ruleClass.getName().replace('.', '/'), "__ejt_t_exit", "()V", false); // INVOKESTATIC
				} catch (ClassNotFoundException e) {
					AgentLog.error(e);
				}
			}
		}
	}
	
	/**
	 * The return value keeps its real descriptor here, not Object. On an exception exit there is
	 * no value, so a typed zero or null is pushed. For a long method the call starts "(J" with
	 * LCONST_0.
	 */
	private void emitExitCall(GeneratorAdapter mv, int ret, MethodRule rule, boolean exceptionExit) {
		StringBuilder desc = new StringBuilder("(");
		
		// *** return value ***
		if (!rule.ignoresReturnValue()) {
			if (ret == 176) { // ARETURN
				desc.append("Ljava/lang/Object;");
				if (exceptionExit) {
					mv.visitInsn(1); // ACONST_NULL
				} else {
					mv.visitInsn(89); // DUP
				}
			} else if (ret != 177) { // RETURN
				desc.append(Type.getReturnType(methodDesc).getDescriptor());
				if (exceptionExit) {
					if (ret == 173) { // LRETURN
						mv.visitInsn(9); // LCONST_0
					} else if (ret == 175) { // DRETURN
						mv.visitInsn(14); // DCONST_0
					} else if (ret == 174) { // FRETURN
						mv.visitInsn(11); // FCONST_0
					} else {
						// IRETURN also covers boolean, byte, char and short, which all take
						// ICONST_0.
						mv.visitInsn(3); // ICONST_0
					}
				} else if (ret != 173 && ret != 175) {
					mv.visitInsn(89); // DUP
				} else {
					mv.visitInsn(92); // DUP2
				}
			}
		}
		
		// *** class name ***
		desc.append("Ljava/lang/Class;");
		mv.visitLdcInsn(classType);
		
		// *** instance ***
		if (rule.needsOwner()) {
			desc.append("Ljava/lang/Object;");
			loadReceiver(mv, !exceptionExit);
		}
		
		// *** arguments ***
		appendArgTypes(mv, rule.exitArguments(), desc);
		mv.visitMethodInsn(184, rule.calleeClass(), "__ejt_i_exit_" + rule.calleeSuffix(), desc.toString(), false); // INVOKESTATIC
	}
	
	/**
	 * With null indices one Object parameter is appended: the boxed parameter array, or null for a
	 * method without parameters. Otherwise each listed index appends one parameter. For (I[B)V
	 * with {0, 1, 5} this gives "IL java/lang/Object;", and index 5 is skipped on both the stack
	 * and the descriptor.
	 */
	private void appendArgTypes(GeneratorAdapter mv, int[] argsArray, StringBuilder desc) {
		if (argsArray == null) {
			desc.append("Ljava/lang/Object;");
			if (mv.getArgumentTypes().length > 0) {
				mv.loadArgArray();
			} else {
				mv.visitInsn(1); // ACONST_NULL
			}
		} else {
			Type[] args = mv.getArgumentTypes();
			
			for (int idx : argsArray) {
				if (idx < args.length) {
					Type pt = args[idx];
					// object (10) and array (9) arguments are passed as Object
					if (pt.getSort() == 10 || pt.getSort() == 9) {
						desc.append("Ljava/lang/Object;");
					} else {
						desc.append(pt.getDescriptor());
					}
					mv.loadArg(idx);
				}
			}
		}
		
		// Only the closing part is appended; the caller must already have opened the descriptor
		// with "(".
		desc.append(")V");
	}
}
