/*
 * Generates two classes with ASM at runtime and defines them in the class loader of the given
 * trustedSubscriber interface, under the jdk.internal.net.http package names. The first is a
 * subclass of delegateSubscriber that also implements trustedSubscriber; its needsExecutor
 * forwards to the inherited "delegate" field. The second is a factory implementing the agent's
 * TrustedSubscriber, whose single method constructs that subclass from its arguments. create first
 * checks the interface's shape, then generates, sets module reads, defines both classes and
 * instantiates the factory. It returns null after logging on any mismatch or Throwable.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.probe.loading.ClassDefiner;
import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.util.Modules;
import com.torrenex.agent.base.util.reflect.Reflect;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public class TrustedSubscriberGenerator {
	/**
	 * Uses the internal slash form needed by ASM. Slashes are replaced with dots when the classes
	 * are defined.
	 */
	private static final String SUBSCRIBER_CLASS = "jdk/internal/net/http/__JProfilerTrustedBodySubscriber";
	private static final String FACTORY_CLASS = "jdk/internal/net/http/__JProfilerTrustedBodySubscriberFactory";
	private static final String INIT_NAME = "<init>";
	private static final String VOID_DESC = "()V";
	private static final String OBJECT_CLASS = "java/lang/Object";
	private static final String NEEDS_EXECUTOR_NAME = "needsExecutor";

	/**
	 * Accepts only an interface with exactly one superinterface, HttpResponse$BodySubscriber.
	 * Every non-static declared method must be needsExecutor returning boolean with no parameters,
	 * while static methods are ignored. These checks make the generated needsExecutor the only
	 * method the subclass has to add.
	 */
	@Nullable
	public static TrustedSubscriber create(Class<?> trustedSubscriber, Class<?> delegateSubscriber) {
		try {
			if (!trustedSubscriber.isInterface()) {
				ProbeLogger.logMessage("TrustedSubscriber is no interface");
				return null;
			}
			Class<?>[] interfaces = trustedSubscriber.getInterfaces();
			if (interfaces.length != 1 || !interfaces[0].getName().equals("java.net.http.HttpResponse$BodySubscriber")) {
				ProbeLogger.logMessage("TrustedSubscriber interfaces unexpected: " + Arrays.toString(interfaces));
				return null;
			}
			Method[] methods = trustedSubscriber.getDeclaredMethods();
			for (Method method : methods) {
				if (Modifier.isStatic(method.getModifiers())) {
					continue;
				}
				if (!method.getName().equals(NEEDS_EXECUTOR_NAME) || method.getReturnType() != Boolean.TYPE || method.getParameterCount() != 0) {
					ProbeLogger.logMessage("TrustedSubscriber methods unexpected: " + Arrays.toString(methods));
					return null;
				}
			}
			// Both class files are built before anything is defined, so a generation failure
			// leaves nothing in the loader.
			byte[] factoryCode = generateFactory(delegateSubscriber);
			byte[] subscriberCode = generateSubscriber(trustedSubscriber, delegateSubscriber);
			Module java8 = trustedSubscriber.getModule();
			Module ownModule = delegateSubscriber.getModule();
			// Lets the interface's module read the delegate's module, because the generated
			// subscriber extends delegateSubscriber.
			Modules.addReads(java8, ownModule);
			// The generated factory implements the agent's interface, which may sit in another
			// loader's module than the delegate.
			Modules.addReads(java8, TrustedSubscriber.class.getModule());
			// The subscriber is defined first, because the factory's method names SUBSCRIBER_CLASS
			// and resolves it from the same loader when it runs.
			ClassDefiner.defineClass(SUBSCRIBER_CLASS.replace("/", "."), subscriberCode, trustedSubscriber.getClassLoader());
			Class<?> clazz = ClassDefiner.defineClass(FACTORY_CLASS.replace("/", "."), factoryCode, trustedSubscriber.getClassLoader());
			Constructor<?> ctor = clazz.getConstructor();
			// The cast succeeds because the generated factory declares TrustedSubscriber as its
			// interface.
			return (TrustedSubscriber) Reflect.makeAccessible(ctor).newInstance();
		} catch (Throwable t) {
			ProbeLogger.logThrowable(t);
			return null;
		}
	}

	/**
	 * Uses class file version 1.5 with COMPUTE_MAXS, so the visitMaxs(0, 0) calls are placeholders
	 * that ASM recomputes.
	 */
	private static byte[] generateSubscriber(Class<?> subscriberClass, Class<?> delegateSubscriber) {
		String subscriberDescriptor = Type.getInternalName(subscriberClass);
		ClassWriter v = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		v.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, SUBSCRIBER_CLASS, null, Type.getInternalName(delegateSubscriber), new String[] { subscriberDescriptor });

		generateConstructor(v, delegateSubscriber);

		MethodVisitor needsExecutor = v.visitMethod(Opcodes.ACC_PUBLIC, NEEDS_EXECUTOR_NAME, "()Z", null, null);
		needsExecutor.visitCode();
		needsExecutor.visitVarInsn(Opcodes.ALOAD, 0);
		// The generated class declares no "delegate" field of its own, so GETFIELD resolves the
		// field inherited from delegateSubscriber. If that field's value does not implement the
		// interface, the CHECKCAST throws ClassCastException when needsExecutor is called.
		needsExecutor.visitFieldInsn(Opcodes.GETFIELD, SUBSCRIBER_CLASS, "delegate", "Ljava/net/http/HttpResponse$BodySubscriber;");
		needsExecutor.visitTypeInsn(Opcodes.CHECKCAST, subscriberDescriptor);
		needsExecutor.visitMethodInsn(Opcodes.INVOKEINTERFACE, subscriberDescriptor, NEEDS_EXECUTOR_NAME, "()Z", true);
		needsExecutor.visitInsn(Opcodes.IRETURN);
		needsExecutor.visitMaxs(0, 0);
		needsExecutor.visitEnd();

		v.visitEnd();
		return v.toByteArray();
	}

	/**
	 * Mirrors a public constructor of delegateSubscriber with the same descriptor and passes every
	 * argument straight to the superclass constructor.
	 */
	private static void generateConstructor(ClassWriter v, Class<?> delegateSubscriber) {
		// getConstructors returns no particular order, so which constructor is mirrored is fixed
		// only when delegateSubscriber has a single public constructor.
		Type ps = Type.getType(delegateSubscriber.getConstructors()[0]);
		String descriptor = ps.getDescriptor();
		MethodVisitor init = v.visitMethod(Opcodes.ACC_PUBLIC, INIT_NAME, descriptor, null, null);
		init.visitCode();

		init.visitVarInsn(Opcodes.ALOAD, 0);
		int index = 1;
		// Slot 0 is this, and long and double arguments take two slots. For example, for
		// (Ljava/net/http/HttpResponse$BodySubscriber;J)V the code emits ALOAD 1, then LLOAD 2,
		// leaving index at 4.
		for (Type t : ps.getArgumentTypes()) {
			init.visitVarInsn(t.getOpcode(Opcodes.ILOAD), index); // load instruction for the argument type
			index += t.getSize();
		}

		init.visitMethodInsn(Opcodes.INVOKESPECIAL, Type.getInternalName(delegateSubscriber), INIT_NAME, descriptor, false);
		init.visitInsn(Opcodes.RETURN);
		init.visitMaxs(0, 0);
		init.visitEnd();
	}

	/**
	 * The factory's method uses TrustedSubscriber's method descriptor but calls the subscriber
	 * constructor with the delegate constructor's descriptor. It bridges the two by casting
	 * arguments whose types differ.
	 */
	private static byte[] generateFactory(Class<?> delegateSubscriber) {
		ClassWriter v = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		v.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, FACTORY_CLASS, null, OBJECT_CLASS, new String[] { Type.getInternalName(TrustedSubscriber.class) });

		generateDefaultConstructor(v);
		// Takes the first declared method, which requires TrustedSubscriber to declare exactly one.
		Method trapMethod = TrustedSubscriber.class.getDeclaredMethods()[0];
		Type interceptorParameters = Type.getType(trapMethod);
		// This is the same constructor choice made in generateConstructor, so the descriptor
		// matches the one generated in the subscriber.
		Type p = Type.getType(delegateSubscriber.getConstructors()[0]);
		MethodVisitor trap = v.visitMethod(Opcodes.ACC_PUBLIC, trapMethod.getName(), interceptorParameters.getDescriptor(), null, null);
		trap.visitCode();

		// NEW and DUP leave two references: INVOKESPECIAL consumes one and ARETURN returns the
		// other.
		trap.visitTypeInsn(Opcodes.NEW, SUBSCRIBER_CLASS);
		trap.visitInsn(Opcodes.DUP);
		int index = 1;
		Type[] t1 = interceptorParameters.getArgumentTypes();
		Type[] t2 = p.getArgumentTypes();
		// Walks the interface method's parameters and indexes the constructor's parameters in
		// parallel, so the constructor needs at least as many parameters. For example, for
		// trap(Object, long) against (BodySubscriber, long) it emits ALOAD 1 with CHECKCAST
		// BodySubscriber, then LLOAD 2 with no cast.
		for (int i = 0; i < t1.length; i++) {
			trap.visitVarInsn(t1[i].getOpcode(Opcodes.ILOAD), index); // load instruction for the argument type
			index += t1[i].getSize();
			// The cast follows the load, so it applies to the argument just pushed.
			if (!t1[i].equals(t2[i])) {
				trap.visitTypeInsn(Opcodes.CHECKCAST, t2[i].getInternalName());
			}
		}
		trap.visitMethodInsn(Opcodes.INVOKESPECIAL, SUBSCRIBER_CLASS, INIT_NAME, p.getDescriptor(), false);
		trap.visitInsn(Opcodes.ARETURN);

		trap.visitMaxs(0, 0);
		trap.visitEnd();

		v.visitEnd();
		return v.toByteArray();
	}

	/**
	 * Calls Object's constructor, which matches OBJECT_CLASS as the factory's superclass.
	 */
	private static void generateDefaultConstructor(ClassWriter v) {
		MethodVisitor init = v.visitMethod(Opcodes.ACC_PUBLIC, INIT_NAME, VOID_DESC, null, null);
		init.visitCode();

		init.visitVarInsn(Opcodes.ALOAD, 0);
		init.visitMethodInsn(Opcodes.INVOKESPECIAL, OBJECT_CLASS, INIT_NAME, "()V", false);
		init.visitInsn(Opcodes.RETURN);

		init.visitMaxs(0, 0);
		init.visitEnd();
	}
}
