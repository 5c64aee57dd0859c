/*
 * Wraps methods that have registered hooks as the class passes through a native-prefix adapter.
 * register fills a map keyed by owner, name and descriptor, plus a set of owner names. visit
 * records the owner before visitMethod looks up a hook for each method. The constructor that takes
 * a parent shares the parent's map and set, so hooks registered on either apply to both; both
 * collections are synchronized wrappers.
 */
package com.torrenex.agent.instrument.advice;

import com.torrenex.agent.nativeprefix.NativePrefixAdapter;
import com.torrenex.agent.probe2.InterceptionMethod;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Visitor that applies registered method advice to specific methods in a class.
 *
 */
public class MethodHandlerVisitor extends NativePrefixAdapter {

	private final Map<InterceptionMethod, MethodHooks> methodHandlers;
	private final Set<String> names;
	private String owner;
	/**
	 * Reused key, updated on every lookup; each instance has its own, even when the map is shared.
	 */
	private InterceptionMethod lookupKey=new InterceptionMethod(null, null);
	
	private MethodHandlerVisitor(ClassVisitor cv, boolean shouldWrapNatives, Map<InterceptionMethod, MethodHooks> methodHandlers,
			Set<String> names) {
		super(cv, shouldWrapNatives);
		this.methodHandlers = methodHandlers;
		this.names = names;
	}
	
	public MethodHandlerVisitor(ClassVisitor cv, boolean shouldWrapNatives) {
		this(cv, shouldWrapNatives, Collections.synchronizedMap(new HashMap<InterceptionMethod, MethodHooks>()),
				Collections.synchronizedSet(new HashSet<String>()));
	}
	
	public MethodHandlerVisitor() {
		this(null, false);
	}

	public MethodHandlerVisitor(ClassVisitor cv, boolean shouldWrapNatives, MethodHandlerVisitor parent) {
		this(cv, shouldWrapNatives, parent.methodHandlers, parent.names);
	}

	public void register(InterceptionMethod key, MethodHooks handler) {
		methodHandlers.put(key,handler);
		// Owner names let containsName tell whether a class has any hook.
		this.names.add(key.getClassName());
	}
	
	public boolean containsName(String name) {
		return names.contains(name);
	}
	
	@Override
	public void visit(int version, int access, String name, String methodSignature, String base, String[] interfaces) {
		this.owner=name;
		super.visit(version, access, name, methodSignature, base, interfaces);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		// A method with a hook goes to wrapMethod; every other method goes to the adapter's own
		// visitMethod.
		MethodHooks handler=findHandler(name, desc);
		if (handler!=null) {
			return wrapMethod(access, name, desc, signature, exceptions, handler);
		} else {
			return super.visitMethod(access, name, desc, signature, exceptions);
		}
	}
	
	private MethodHooks findHandler(String name,String desc) {
		// Most specific first: owner, name and descriptor, then any descriptor of that name, then
		// a hook for the whole class with null name and descriptor.
		MethodHooks handler=methodHandlers.get(lookupKey.update(owner,name,desc));
		if (handler==null) {
			handler=methodHandlers.get(lookupKey.update(owner,name,null));
		}
		if (handler==null) {
			handler=methodHandlers.get(lookupKey.update(owner,null,null));
		}
		return handler;
	}
}
