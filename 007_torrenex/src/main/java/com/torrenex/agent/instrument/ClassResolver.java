package com.torrenex.agent.instrument;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.callee.DevOpsHandler;
import com.torrenex.agent.callee.TransactionProbeCallee;
import com.torrenex.agent.instrument.advice.ClassInstrumenter;
import com.torrenex.agent.instrument.advice.MethodHandlerVisitor;
import com.torrenex.agent.instrument.advice.ProbeAdviceAdapter;
import com.torrenex.agent.instrument.definition.annotation.AnnotationEntry;
import com.torrenex.agent.instrument.definition.annotation.AnnotationRule;
import com.torrenex.agent.instrument.definition.config.ConfigEntry;
import com.torrenex.agent.instrument.rule.Rule;
import com.torrenex.agent.instrument.rule.TypeRule;
import com.torrenex.agent.matcher.TransactionAnnotations;
import com.torrenex.agent.matcher.TypeMatcher;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.profiler.Technology;
import com.torrenex.agent.util.BytecodeHook;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The agent's Java instrumentation: the registry of what applies to the classes of the monitored program
 * (the rules of the transaction annotations, the hooks of the transaction probes and the configured rules),
 * and the transformer that reads each class as it is loaded (ClassInstrumenter) and weaves the calls of its
 * rules into its methods (ProbeAdviceAdapter).
 */
public class ClassResolver implements ClassFileTransformer {

	/**
	 * Whether the profiler's split dispatch is on, which SplitDispatch switches together with this.
	 */
	private static volatile boolean splitEnabled;

	public static void setSplitEnabled(boolean enabled) {
		splitEnabled = enabled;
	}

	public static boolean isSplitEnabled() {
		return splitEnabled;
	}

	private final Map<String, List<ConfigEntry>> classRules = new ConcurrentHashMap<String, List<ConfigEntry>>();
	private final Map<String, List<AnnotationEntry>> annotationRules = new ConcurrentHashMap<String, List<AnnotationEntry>>();
	private final Map<InterceptionMethod, List<BytecodeHook>> methodHooks = new HashMap<InterceptionMethod, List<BytecodeHook>>();
	private final Map<InterceptionMethod, List<ConfigEntry>> methodRules = new ConcurrentHashMap<InterceptionMethod, List<ConfigEntry>>();
	private final Set<String> inheritedNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Map<String, TransactionAnnotations> transactions = new ConcurrentHashMap<String, TransactionAnnotations>();
	private final Map<String, Map<String, Set<InterceptionMethod>>> pendingMethods = new ConcurrentHashMap<String, Map<String, Set<InterceptionMethod>>>();
	private final Map<String, TypeMatcher> matchers = new ConcurrentHashMap<String, TypeMatcher>();
	private final ThreadLocal<TypeMatcher> currentMatcher = new ThreadLocal<TypeMatcher>();

	/**
	 * The annotations define transactions of every group through one handler; the transaction probes of all
	 * technologies are registered and their recording switched on.
	 */
	public ClassResolver() {
		DevOpsHandler devOps = new DevOpsHandler();
		annotationRules.put(AnnotationRule.METHOD_ANNOTATION, Collections.singletonList(new AnnotationEntry(new AnnotationRule(true, false), devOps)));
		annotationRules.put(AnnotationRule.CLASS_ANNOTATION, Collections.singletonList(new AnnotationEntry(new AnnotationRule(false, true), devOps)));
		Set<String> technologies = new HashSet<String>();
		for (Technology technology : Technology.values()) {
			technologies.add(technology.getLabel());
		}
		for (BytecodeHook hook : TransactionProbeCallee.registerProbes(new Technology.TechnologyFilter(technologies))) {
			addHook(new InterceptionMethod(null, hook.getMethodName(), hook.getMethodSignature()), hook);
		}
		TransactionProbeCallee.setProbeRecording(true);
	}

	private void addHook(InterceptionMethod key, BytecodeHook hook) {
		List<BytecodeHook> list = methodHooks.get(key);
		if (list == null) {
			list = new ArrayList<BytecodeHook>();
			methodHooks.put(key, list);
		}
		list.add(hook);
	}

	/**
	 * Starts the instrumentation in a VM that loaded the agent.
	 */
	public static ClassResolver install(Instrumentation instrumentation) {
		ClassResolver resolver = new ClassResolver();
		ClassRegistrar.getInstance().setInstrumentation(instrumentation);
		instrumentation.addTransformer(resolver, true);
		resolver.retransformLoaded(instrumentation);
		return resolver;
	}

	/**
	 * The classes that were loaded before the agent started and that hooks apply to are woven now.
	 */
	private void retransformLoaded(Instrumentation instrumentation) {
		Set<String> hooked = new HashSet<String>();
		for (List<BytecodeHook> hooks : methodHooks.values()) {
			for (BytecodeHook hook : hooks) {
				if (hook.isTypeScoped()) {
					hooked.add(hook.getClassName().replace('.', '/'));
				}
			}
		}
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
			String name = loaded.getName().replace('.', '/');
			if (instrumentation.isModifiableClass(loaded) && !isExcluded(name) && (seesAgent(loaded.getClassLoader()) || ON_BOOT_PATH)
					&& isSubtype(loaded, hooked)) {
				classes.add(loaded);
			}
		}
		if (!classes.isEmpty()) {
			try {
				instrumentation.retransformClasses(classes.toArray(new Class<?>[classes.size()]));
			} catch (Throwable t) {
				AgentLog.error(t);
			}
		}
	}

	private static boolean isSubtype(Class<?> type, Set<String> names) {
		if (type == null) {
			return false;
		}
		if (names.contains(type.getName().replace('.', '/')) || isSubtype(type.getSuperclass(), names)) {
			return true;
		}
		for (Class<?> implemented : type.getInterfaces()) {
			if (isSubtype(implemented, names)) {
				return true;
			}
		}
		return false;
	}

	public Map<String, List<ConfigEntry>> getClassRules() {
		return classRules;
	}

	public Map<String, List<AnnotationEntry>> getAnnotationRules() {
		return annotationRules;
	}

	/**
	 * Keyed by method name and descriptor, or name alone.
	 */
	public Map<InterceptionMethod, List<BytecodeHook>> getMethodHooks() {
		return methodHooks;
	}

	public Map<InterceptionMethod, List<ConfigEntry>> getMethodRules() {
		return methodRules;
	}

	/**
	 * The annotations that subclasses inherit.
	 */
	public Set<String> getInheritedNames() {
		return inheritedNames;
	}

	public void registerPending(String className, String annotation, Set<InterceptionMethod> methods) {
		Map<String, Set<InterceptionMethod>> byAnnotation = pendingMethods.get(className);
		if (byAnnotation == null) {
			byAnnotation = new ConcurrentHashMap<String, Set<InterceptionMethod>>();
			pendingMethods.put(className, byAnnotation);
		}
		byAnnotation.put(annotation, methods);
	}

	/**
	 * The transaction annotations that a class had when it was first read, for its retransformation.
	 */
	public void recordTransactions(String className, TransactionAnnotations annotations) {
		if (annotations != null) {
			transactions.put(className, annotations);
		}
	}

	public TransactionAnnotations lookupInherited(String className) {
		return transactions.get(className);
	}

	/**
	 * The node of a class in the type graph, linked to those of its superclass and interfaces; classes not
	 * read yet are nodes whose own supertypes are unknown.
	 */
	public TypeMatcher matcherFor(String name, String superName, String[] interfaces, boolean instrumenting) {
		TypeMatcher matcher = new TypeMatcher(name, true);
		if (superName != null) {
			matcher.setParent(known(superName));
		}
		TypeMatcher[] children = new TypeMatcher[interfaces.length];
		for (int i = 0; i < interfaces.length; i++) {
			children[i] = known(interfaces[i]);
		}
		matcher.setChildren(children);
		matchers.put(name, matcher);
		currentMatcher.set(matcher);
		return matcher;
	}

	/**
	 * A supertype that has not been read yet is read from the class file that the loader of the class being
	 * read finds, since it is defined only after its subclass has been read; one not found stays unknown.
	 */
	private TypeMatcher known(String name) {
		TypeMatcher matcher = matchers.get(name);
		if (matcher != null) {
			return matcher;
		}
		ClassLoader loader = loaders.get();
		try (InputStream in = loader != null ? loader.getResourceAsStream(name + ".class") : ClassLoader.getSystemResourceAsStream(name + ".class")) {
			if (in != null) {
				ClassReader reader = new ClassReader(in);
				matcher = new TypeMatcher(name, true);
				if (reader.getSuperName() != null) {
					matcher.setParent(known(reader.getSuperName()));
				}
				String[] interfaces = reader.getInterfaces();
				TypeMatcher[] children = new TypeMatcher[interfaces.length];
				for (int i = 0; i < interfaces.length; i++) {
					children[i] = known(interfaces[i]);
				}
				matcher.setChildren(children);
				matchers.put(name, matcher);
				return matcher;
			}
		} catch (IOException e) {
			// taken as unknown
		}
		return new TypeMatcher(name, false);
	}

	/**
	 * The node of the class being read on this thread.
	 */
	TypeMatcher currentMatcher() {
		return currentMatcher.get();
	}

	/**
	 * The class that the calls of the rule go to, as the instrumented class's loader sees it.
	 */
	public Class resolve(String className, TypeRule rule) throws ClassNotFoundException {
		ClassLoader loader = loaders.get();
		return Class.forName(rule.handler().getClass().getName(), false, loader);
	}

	private final ThreadLocal<ClassLoader> loaders = new ThreadLocal<ClassLoader>();

	/**
	 * Whether the agent's classes are on the boot class path, where the JDK's classes see the callees.
	 */
	private static final boolean ON_BOOT_PATH = ClassResolver.class.getClassLoader() == null;

	/**
	 * The agent's own classes and ASM's are left as they are, the JDK's unless the agent is on the boot class path.
	 */
	private static boolean isExcluded(String className) {
		return (!ON_BOOT_PATH && isJdkClass(className)) || className.startsWith("com/torrenex/agent/")
				|| className.startsWith("com/torrenex/annotation/") || className.startsWith("org/objectweb/asm/");
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) {
		ClassRegistrar.getInstance().registerPending();
		if (className == null || isExcluded(className) || (!seesAgent(loader) && !ON_BOOT_PATH) || transforming.get() != null) {
			return null;
		}
		try {
			transforming.set(Boolean.TRUE);
			loaders.set(loader);
			ClassReader reader = new ClassReader(classfileBuffer);
			// The JDK's classes, which the agent's own work loads too, are read further only when a hook names one of
			// their methods.
			if (isJdkClass(className) && !hasHookedMethod(reader)) {
				return null;
			}
			final Map<String, Integer> methods = new LinkedHashMap<String, Integer>();
			ClassInstrumenter instrumenter = new ClassInstrumenter(this, classBeingRedefined != null, true);
			reader.accept(new ClassVisitor(Opcodes.ASM9, instrumenter) {
				@Override
				public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
					methods.put(name + desc, access);
					return super.visitMethod(access, name, desc, signature, exceptions);
				}
			}, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
			if (instrumenter.getTelemetryAnnotations() != null) {
				ClassRegistrar.getInstance().addPending(loader, className, instrumenter.getTelemetryAnnotations());
			}
			return weave(reader, className, methods, instrumenter.getHandlersByMethod(), instrumenter.getHandlers());
		} catch (Throwable t) {
			AgentLog.error(t);
			return null;
		} finally {
			currentMatcher.remove();
			loaders.remove();
			transforming.remove();
		}
	}

	/**
	 * Set while this thread reads a class: the classes that the reading loads are left as they are.
	 */
	private final ThreadLocal<Boolean> transforming = new ThreadLocal<Boolean>();

	/**
	 * The boot and platform loaders don't see the agent on the class path.
	 */
	private static boolean seesAgent(ClassLoader loader) {
		return loader != null && loader != ClassLoader.getPlatformClassLoader();
	}

	private static boolean isJdkClass(String className) {
		return className.startsWith("java/") || className.startsWith("jdk/") || className.startsWith("sun/") || className.startsWith("com/sun/");
	}

	private boolean hasHookedMethod(ClassReader reader) {
		final boolean[] found = new boolean[1];
		reader.accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				found[0] |= methodHooks.containsKey(new InterceptionMethod(null, name, desc)) || methodHooks.containsKey(new InterceptionMethod(null, name, null));
				return null;
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
		return found[0];
	}

	/**
	 * Weaves the calls of each method's rules (its own and, for instance methods with code, those of the
	 * whole class) into the class; null if no method has any.
	 */
	private byte[] weave(ClassReader reader, String className, Map<String, Integer> methods,
			Map<InterceptionMethod, Set<Rule>> byMethod, Set<Rule> classRules) {
		MethodHandlerVisitor visitor = null;
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
			/**
			 * From the class files that the type graph reads, not from loaded classes: a class loaded now would
			 * not be woven. Interfaces count as their superclass, Object, as the verifier takes them. The resolvers
			 * that stand between a class and its superclass have no name.
			 */
			@Override
			protected String getCommonSuperClass(String type1, String type2) {
				Set<String> supers = new HashSet<String>();
				for (TypeMatcher type = known(type1); type != null; type = type.getParent()) {
					supers.add(type.getName());
				}
				for (TypeMatcher type = known(type2); type != null; type = type.getParent()) {
					if (type.getName() != null && supers.contains(type.getName())) {
						return type.getName();
					}
				}
				return "java/lang/Object";
			}
		};
		for (Map.Entry<String, Integer> method : methods.entrySet()) {
			int access = method.getValue();
			String key = method.getKey();
			String name = key.substring(0, key.indexOf('('));
			String desc = key.substring(key.indexOf('('));
			Set<Rule> rules = new LinkedHashSet<Rule>();
			add(rules, byMethod.get(new InterceptionMethod(name, desc)));
			add(rules, byMethod.get(new InterceptionMethod(name, null)));
			if ((access & Opcodes.ACC_PUBLIC) != 0 && (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0 && !name.startsWith("<")) {
				add(rules, classRules);
			}
			if (!rules.isEmpty()) {
				if (visitor == null) {
					visitor = new MethodHandlerVisitor(writer, false);
				}
				visitor.register(new InterceptionMethod(className, name, desc),
						new ProbeAdviceAdapter(access, name, desc, new ArrayList<Rule>(rules), className, Type.getObjectType(className), this));
			}
		}
		if (visitor == null) {
			return null;
		}
		reader.accept(visitor, ClassReader.EXPAND_FRAMES);
		return writer.toByteArray();
	}

	private static void add(Set<Rule> rules, Set<Rule> added) {
		if (added != null) {
			rules.addAll(added);
		}
	}
}
