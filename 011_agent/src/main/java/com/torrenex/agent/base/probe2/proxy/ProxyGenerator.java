package com.torrenex.agent.base.probe2.proxy;

import com.torrenex.agent.base.probe.loading.ClassDefiner;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import static org.objectweb.asm.Opcodes.*;
import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generates, at run time and in the class loader of a library type, a class that implements or extends
 * that type and {@link FrameDataWrapper}: each public method of the type calls the same method on a
 * delegate, and the probe's payload, data and type travel with the object. The agent instruments the
 * generated classes by their names.
 */
public class ProxyGenerator {

	/**
	 * How the generated class keeps one value: NONE as a plain field; FINAL with accessors that
	 * subclasses can't override; MUTABLE in a volatile field, for values that change while other threads
	 * read them.
	 */
	public enum MethodAccess {
		NONE, FINAL, MUTABLE
	}

	private static final String WRAPPER = Type.getInternalName(FrameDataWrapper.class);
	private static final String OBJECT = "java/lang/Object";

	public static ProxyFactory createFactory(Class<?> type, String internalName, boolean delegateObjectMethods,
			MethodAccess payloadAccess, MethodAccess dataAccess, MethodAccess typeAccess) throws ReflectiveOperationException {
		return createFactory(type, internalName, delegateObjectMethods, payloadAccess, dataAccess, typeAccess, true);
	}

	/**
	 * @param delegateObjectMethods whether equals, hashCode and toString also go to the delegate
	 * @param fixedDelegate whether the delegate stays the one given at creation ({@code __ejt_setDelegate} then has no effect)
	 */
	public static ProxyFactory createFactory(Class<?> type, String internalName, boolean delegateObjectMethods,
			MethodAccess payloadAccess, MethodAccess dataAccess, MethodAccess typeAccess, boolean fixedDelegate)
			throws ReflectiveOperationException {
		byte[] bytes = generateClass(type, internalName, delegateObjectMethods, payloadAccess, dataAccess, typeAccess, fixedDelegate);
		Class<?> proxyClass = ClassDefiner.defineClass(internalName.replace('/', '.'), bytes, type.getClassLoader());
		final Constructor<?> constructor = proxyClass.getConstructor(Object.class, Object.class, Object.class, int.class);
		return new ProxyFactory() {
			@Override
			public FrameDataWrapper create(Object delegate, Object payload, Object data, int kind) {
				try {
					return (FrameDataWrapper) constructor.newInstance(delegate, payload, data, kind);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	static byte[] generateClass(Class<?> type, String internalName, boolean delegateObjectMethods, MethodAccess payloadAccess,
			MethodAccess dataAccess, MethodAccess typeAccess, boolean fixedDelegate) {
		String typeName = Type.getInternalName(type);
		boolean isInterface = type.isInterface();
		String superName = isInterface ? OBJECT : typeName;
		String[] interfaces = isInterface ? new String[] {typeName, WRAPPER} : new String[] {WRAPPER};
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC | ACC_SUPER | ACC_SYNTHETIC, internalName, null, superName, interfaces);
		field(cw, "delegate", "Ljava/lang/Object;", fixedDelegate ? MethodAccess.FINAL : MethodAccess.NONE);
		field(cw, "payload", "Ljava/lang/Object;", payloadAccess);
		field(cw, "data", "Ljava/lang/Object;", dataAccess);
		field(cw, "data2", "Ljava/lang/Object;", MethodAccess.MUTABLE);
		field(cw, "type", "I", typeAccess);

		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
		String[] names = {"delegate", "payload", "data"};
		for (int i = 0; i < names.length; i++) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, i + 1);
			mv.visitFieldInsn(PUTFIELD, internalName, names[i], "Ljava/lang/Object;");
		}
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ILOAD, 4);
		mv.visitFieldInsn(PUTFIELD, internalName, "type", "I");
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		accessors(cw, internalName, "Delegate", "delegate", "Ljava/lang/Object;", MethodAccess.NONE, !fixedDelegate);
		accessors(cw, internalName, "Payload", "payload", "Ljava/lang/Object;", payloadAccess, true);
		accessors(cw, internalName, "Data", "data", "Ljava/lang/Object;", dataAccess, true);
		accessors(cw, internalName, "Data2", "data2", "Ljava/lang/Object;", MethodAccess.NONE, true);
		accessors(cw, internalName, "Type", "type", "I", typeAccess, false);

		for (Method method : forwardedMethods(type, delegateObjectMethods).values()) {
			String descriptor = Type.getMethodDescriptor(method);
			mv = cw.visitMethod(ACC_PUBLIC, method.getName(), descriptor, null, exceptions(method));
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, internalName, "delegate", "Ljava/lang/Object;");
			Class<?> owner = method.getDeclaringClass();
			String ownerName = owner == Object.class ? OBJECT : typeName;
			if (owner != Object.class) {
				mv.visitTypeInsn(CHECKCAST, ownerName);
			}
			int slot = 1;
			for (Type argument : Type.getArgumentTypes(descriptor)) {
				mv.visitVarInsn(argument.getOpcode(ILOAD), slot);
				slot += argument.getSize();
			}
			boolean viaInterface = owner != Object.class && isInterface;
			mv.visitMethodInsn(viaInterface ? INVOKEINTERFACE : INVOKEVIRTUAL, ownerName, method.getName(), descriptor, viaInterface);
			mv.visitInsn(Type.getReturnType(descriptor).getOpcode(IRETURN));
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		cw.visitEnd();
		return cw.toByteArray();
	}

	private static void field(ClassWriter cw, String name, String descriptor, MethodAccess access) {
		int modifiers = ACC_PRIVATE;
		if (access == MethodAccess.MUTABLE) {
			modifiers |= ACC_VOLATILE;
		}
		cw.visitField(modifiers, name, descriptor, null, null).visitEnd();
	}

	/**
	 * A getter, and a setter when the value may be set; the setter of a value that may not does nothing.
	 */
	private static void accessors(ClassWriter cw, String owner, String suffix, String field, String descriptor,
			MethodAccess access, boolean settable) {
		int modifiers = ACC_PUBLIC | (access == MethodAccess.FINAL ? ACC_FINAL : 0);
		Type type = Type.getType(descriptor);
		MethodVisitor mv = cw.visitMethod(modifiers, "__ejt_get" + suffix, "()" + descriptor, null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, owner, field, descriptor);
		mv.visitInsn(type.getOpcode(IRETURN));
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		if (!"I".equals(descriptor)) {
			mv = cw.visitMethod(modifiers, "__ejt_set" + suffix, "(" + descriptor + ")V", null, null);
			mv.visitCode();
			if (settable) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitVarInsn(ALOAD, 1);
				mv.visitFieldInsn(PUTFIELD, owner, field, descriptor);
			}
			mv.visitInsn(RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
	}

	/**
	 * The public instance methods of the type that a subclass can override, by name and descriptor.
	 */
	private static Map<String, Method> forwardedMethods(Class<?> type, boolean delegateObjectMethods) {
		Map<String, Method> methods = new LinkedHashMap<String, Method>();
		if (delegateObjectMethods) {
			for (Method method : Object.class.getMethods()) {
				String name = method.getName();
				if (name.equals("equals") || name.equals("hashCode") || name.equals("toString")) {
					methods.put(name + Type.getMethodDescriptor(method), method);
				}
			}
		}
		for (Method method : type.getMethods()) {
			int modifiers = method.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || method.getDeclaringClass() == Object.class) {
				continue;
			}
			methods.put(method.getName() + Type.getMethodDescriptor(method), method);
		}
		return methods;
	}

	private static String[] exceptions(Method method) {
		Class<?>[] types = method.getExceptionTypes();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			names[i] = Type.getInternalName(types[i]);
		}
		return names;
	}
}
