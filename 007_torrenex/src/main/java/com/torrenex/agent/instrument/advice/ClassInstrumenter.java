/*
 * Reads a class file with ASM, forwarding nothing, and gathers the rules that apply to the class
 * and to each of its methods. visit records the class and gets a type matcher from the registry.
 * visitAnnotation and visitMethod collect annotation tags, transaction annotations and method
 * hooks into per-method rule sets. visitEnd then applies no-transaction exclusions, hands the
 * collected public methods to group definitions, and stores the results on the matcher and the
 * registry. visitEnd reads state that the earlier visits fill, so it must come last; on a
 * retransform, transaction annotations come from the registry's stored state instead of the class
 * bytes.
 */
package com.torrenex.agent.instrument.advice;

import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.callee.PojoHandler;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.core.util.logging.LogCategory2;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.instrument.ClassResolver;
import com.torrenex.agent.instrument.MethodDefinitionResolver;
import com.torrenex.agent.instrument.definition.DefinitionTarget;
import com.torrenex.agent.instrument.definition.TypeCache;
import com.torrenex.agent.instrument.definition.annotation.AnnotationEntry;
import com.torrenex.agent.instrument.definition.annotation.AnnotationRule;
import com.torrenex.agent.instrument.definition.annotation.GroupRule;
import com.torrenex.agent.instrument.definition.annotation.RuleDefinition;
import com.torrenex.agent.instrument.definition.config.ConfigEntry;
import com.torrenex.agent.instrument.definition.config.ConfigurableRule;
import com.torrenex.agent.matcher.ClassTransactionDefinition;
import com.torrenex.agent.matcher.TransactionAnnotations;
import com.torrenex.agent.matcher.TypeMatcher;
import com.torrenex.agent.matcher.TypeMatcher.MatchResult;
import com.torrenex.agent.matcher.TypeMatcher.PartialMatchInfo;
import com.torrenex.agent.instrument.rule.AnnotatedMethodRule;
import com.torrenex.agent.instrument.rule.MethodRule;
import com.torrenex.agent.instrument.rule.Rule;
import com.torrenex.agent.instrument.rule.TypeRule;
import com.torrenex.agent.log.Log;
import com.torrenex.annotation.ClassTransaction;
import com.torrenex.annotation.Inheritance;
import com.torrenex.annotation.Telemetry;
import com.torrenex.annotation.MethodTransaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Class visitor that collects the handlers applicable to a class and its methods.
 * It also passes the gathered meta-data on to the class registry.
 */
public class ClassInstrumenter extends ClassVisitor {

	/**
	 * Source of rules, hooks, matchers and stored transaction state; visitEnd also sends pending
	 * methods and transaction records back to it.
	 */
	ClassResolver registry;
	/**
	 * Reused lookup key that is re-aimed by update before each map lookup. It must not be stored
	 * as a map key; addHandler stores a fresh copy instead.
	 */
	InterceptionMethod lookupKey=new InterceptionMethod(null, null);
	/**
	 * Supplies the per-class context from which configured rule entries build their handlers in
	 * addMethodHandlers.
	 */
	private TypeCache typeCache=new TypeCache();
	/**
	 * Supplies the method context from which annotation rule entries build their handlers.
	 */
	TypeCache.Context typeContext=new TypeCache.Context();
	/**
	 * Matcher for the visited class, created in visit; every later step reads or updates it, so
	 * visit must run before anything else.
	 */
	private TypeMatcher classInfo;
	/**
	 * Created lazily by getTransformState(true), only when a rule cannot be decided yet or the
	 * resolver is incomplete; otherwise it stays null.
	 */
	private PartialMatchInfo transformState;
	private Set<Rule> handlers=new HashSet<Rule>();
	/**
	 * Rules per method, keyed by name and descriptor, or by name with a null descriptor for hooks
	 * registered without one; filled by addHandler and pruned in visitEnd.
	 */
	private Map<InterceptionMethod, Set<Rule>> handlersByMethod=new HashMap<InterceptionMethod, Set<Rule>>();
	/**
	 * Null while no rule needs the list of the class's public instance methods; the first rule or
	 * annotation that needs it creates the set, and visitEnd hands it over and resets the field to
	 * null.
	 */
	private Set<InterceptionMethod> definedMethods;
	/**
	 * Compared by identity, so each distinct rule object that defines methods receives the
	 * collected set, even when two such rules are equal.
	 */
	private Set<DefinitionTarget> targets=Collections.newSetFromMap(new IdentityHashMap<DefinitionTarget, Boolean>());
	/**
	 * Descriptors of visible class annotations plus class transaction markers; visitEnd stores
	 * them on the matcher.
	 */
	private Set<Object> annotationTags=new HashSet<Object>();
	/**
	 * Method annotation descriptors and method transaction groups found in the class; visitEnd
	 * also stores these on the matcher.
	 */
	Set<Object> lookupNames=new HashSet<Object>();
	/**
	 * Created when the first telemetry method is found; null when the class has none.
	 */
	Map<InterceptionMethod,Telemetry> telemetryAnnotations;
	/**
	 * Methods listed under each annotation descriptor that the registry names as inherited; each
	 * entry goes to registry.registerPending in visitEnd.
	 */
	Map<String, Set<InterceptionMethod>> pendingMethods=new HashMap<String, Set<InterceptionMethod>>();
	private boolean hasAnnotation;
	private int access;
	private String internalName;
	String className;
	/**
	 * When true, transaction annotations in the bytes are skipped and the registry's stored state
	 * is used instead.
	 */
	final boolean isRetransform;
	/**
	 * When false, only method hooks and class data are gathered: no method visitors, configured
	 * method rules or telemetry.
	 */
	private boolean instrumenting;
	/**
	 * Set only for a class transaction with inheritance; it receives the defined methods in
	 * visitEnd.
	 */
	private ClassTransactionDefinition groupKey;
	/**
	 * Transaction annotations read from this class's own bytes, created on first need.
	 */
	private TransactionAnnotations localState;
	/**
	 * Stored state from the registry, looked up only on a retransform; it may be null.
	 */
	private TransactionAnnotations inheritedState;

	public ClassInstrumenter (ClassResolver registry, boolean isRetransform, boolean instrumenting) {
		// The API level of the ASM that the build uses, which reads the class files of current JDKs
		super(Opcodes.ASM9, null);
		this.registry=registry;
		this.isRetransform=isRetransform;
		this.instrumenting=instrumenting;
	}

	public boolean isInterface() {
		// ACC_INTERFACE
		return (access & 0x200)>0;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.access=access;
		this.internalName=name;
		// Dotted form, so com/x/Foo becomes com.x.Foo; used for transaction records, log output
		// and handler contexts.
		className=name.replace('/', '.');
		if (isRetransform) {
			this.inheritedState=registry.lookupInherited(className);
			// The stored class annotation is replayed only in visitEnd, so method collection for
			// "implementing only" must be switched on before the methods are visited.
			ClassTransaction stored=inheritedState!=null?inheritedState.getClassTransaction():null;
			if (instrumenting && stored!=null && stored.inheritance().value()!=Inheritance.Mode.NONE
					&& stored.inheritance().implementingOnly() && definedMethods==null) definedMethods=new HashSet<InterceptionMethod>();
		}
		// Interned in place, so the matcher receives canonical string instances.
		for (int i=0; i<interfaces.length; i++) {
			interfaces[i]=interfaces[i].intern();
		}
		classInfo=registry.matcherFor(name.intern(),superName.intern(),interfaces,instrumenting);
		// Configured rules for exactly this class; those that define methods receive the collected
		// public methods in visitEnd.
		List<ConfigEntry> list=registry.getClassRules().get(classInfo.getName());
		if (list!=null) for (ConfigEntry entry: list) {
			if (entry.getRule().definesMethods()) {
				targets.add(entry.getRule());
				if (definedMethods==null) definedMethods=new HashSet<InterceptionMethod>();
			}
		}
	}

	final TransactionAnnotations getLocalState() {
		if (localState==null) localState=new TransactionAnnotations();
		return localState;
	}

	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		// A class-level no-transaction makes visitEnd drop every collected handler.
		if (AnnotationRule.NO_TRANSACTION_ANNOTATION.equals(desc)) {
			getLocalState().setNoTransaction(true);
		} else if (AnnotationRule.CLASS_ANNOTATION.equals(desc)) {
			// On a retransform the class annotation is not parsed here, because visitEnd replays
			// the stored one. Otherwise the callback runs once the annotation's values are read.
			if (!isRetransform) return new AnnotationProxyVisitor(ClassTransaction.class, new AnnotationProxyVisitor.Callback<ClassTransaction>() {
				@Override
				public void accept(ClassTransaction value) {
					addClassAnnotation(value);
					getLocalState().setClassTransaction(value);
				}
			});
		} else if (visible) {
			annotationTags.add(desc.intern());
			List<AnnotationEntry> list=registry.getAnnotationRules().get(desc);
			if (list!=null) for (AnnotationEntry entry: list) {
				if (entry.getRule() instanceof GroupRule) {
					GroupRule groupRule=(GroupRule) entry.getRule();
					if (groupRule.isClassLevel()) {
						targets.add(groupRule);
						if (definedMethods==null) definedMethods=new HashSet<InterceptionMethod>();
					}
				}
			}
		}
		// A null visitor means ASM does not report the annotation's values.
		return null;
	}

	private void addClassAnnotation(ClassTransaction value) {
		// Without inheritance, the class is tagged with the class annotation descriptor with the
		// group name appended. With inheritance, a group definition is tagged instead, and
		// implementingOnly starts collection of the class's own public methods.
		if (value.inheritance().value()==Inheritance.Mode.NONE) {
			annotationTags.add((AnnotationRule.CLASS_ANNOTATION + value.group()).intern());
		} else {
			groupKey=ClassTransactionDefinition.fromClassAnnotation(value, className);
			annotationTags.add(groupKey);
			if (value.inheritance().implementingOnly() && definedMethods==null) definedMethods=new HashSet<InterceptionMethod>();
		}
	}
	
	/**
	 * Adds the rule to the set for key and creates the set on first use; the HashSet keeps an
	 * equal rule only once.
	 */
	private void addHandler(InterceptionMethod key,Rule handler) {
		Set<Rule> set = handlersByMethod.get(key);
		if (set==null) {
			set=new HashSet<Rule>();
			// The key may be the shared lookupKey, which changes on every update call. A copy of
			// its name and signature is stored instead; the owning class is not kept in it.
			handlersByMethod.put(new InterceptionMethod(key.getMethodName(), key.getMethodSignature()), set);
		}
		set.add(handler);
	}

	/**
	 * Returns the partial match information collected for this class.
	 * @param create whether the information should be created if it does not exist yet
	 */
	public PartialMatchInfo getTransformState(boolean create) {
		if (transformState == null && create) {
			transformState=classInfo.newPartialInfo();
		}
		return transformState;
	}

	public boolean isAnnotated() {
		return this.hasAnnotation;
	}

	public Map<InterceptionMethod, Telemetry> getTelemetryAnnotations() {
		return telemetryAnnotations;
	}

	@Override
	public MethodVisitor visitMethod(final int access, final String name, final String desc, String signature, String[] exceptions) {
		
		/* remember if any method of this class is marked */
		if (MarkedMethods.isMarked(internalName, access, name, desc)) {
			this.hasAnnotation=true;
		}
		
		/* add public instance methods to the inventory of defined methods, if it is being collected */
		if (definedMethods!=null && (access&8)==0 && (access&1)>0) {
			if (name.startsWith("<")) {
				//initializers not supported
			} else {
				InterceptionMethod key = new InterceptionMethod(name, desc);
				definedMethods.add(key);
			}
		}
		
		/* gather handlers to apply */
		if (!isInterface()) {
			// Each hook list is looked up twice: once by exact descriptor, then by name with a
			// null descriptor, so a hook for every overload of a name also applies. The add
			// methods pass the still-updated lookupKey to addHandler, so each lookup must come
			// directly before its add call. Interfaces get no handlers.
			addFieldHandlers(registry.getMethodHooks().get(lookupKey.update(null, name, desc)));
			addFieldHandlers(registry.getMethodHooks().get(lookupKey.update(null, name, null)));
			if (instrumenting) {
				addMethodHandlers(registry.getMethodRules().get(lookupKey.update(null, name, desc)));
				addMethodHandlers(registry.getMethodRules().get(lookupKey.update(null, name, null)));
			}
		}
		
		/* return a method visitor only if instrumentation is taking place */
		return !instrumenting?null:new MethodVisitor(Opcodes.ASM9) {
			@Override
			public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
				Log.log(LogCategory2.INSTRUMENTATION, 20, false,"found method annotation %s (%s) for %s\n",annotationDesc, visible,registry.getAnnotationRules());
				// Telemetry is accepted only on static methods without arguments that return int,
				// long, short, float, double or their boxed types. For example, descriptor ()J
				// passes, while ()Z and (I)J do not. It is also skipped on a retransform.
				if (AnnotationRule.TELEMETRY_ANNOTATION.equals(annotationDesc)) {
					// static methods without arguments only
					if (!isRetransform && (access & 8) > 0
							&& Type.getArgumentTypes(desc).length == 0) {
						Type type=Type.getReturnType(desc);
						if (type.equals(Type.INT_TYPE)||type.equals(Type.LONG_TYPE)||type.equals(Type.SHORT_TYPE)||type.equals(Type.FLOAT_TYPE)||type.equals(Type.DOUBLE_TYPE)||
								type.equals(Type.getType(Integer.class))||type.equals(Type.getType(Long.class))||type.equals(Type.getType(Short.class))||type.equals(Type.getType(Float.class))||type.equals(Type.getType(Double.class))) {
							return new AnnotationProxyVisitor(Telemetry.class, new AnnotationProxyVisitor.Callback<Telemetry>() {
								@Override
								public void accept(Telemetry value) {
									Log.log(LogCategory2.INSTRUMENTATION, 1, false,"found custom telemetry %s.%s %s\n", className , name, value);
									if (telemetryAnnotations==null) telemetryAnnotations=new HashMap<InterceptionMethod, Telemetry>();
									telemetryAnnotations.put(new InterceptionMethod(name, desc), value);
								}
							});
						}
					}
				} else if (AnnotationRule.NO_TRANSACTION_ANNOTATION.equals(annotationDesc)) {
					// Recorded per method; visitEnd removes that method's handlers and drops it
					// from the defined methods.
					if (!isRetransform)  {
						getLocalState().addNoTransactionMethod(new InterceptionMethod(name, desc));
					}
				} else if (AnnotationRule.METHOD_ANNOTATION.equals(annotationDesc)) {
					if (!isRetransform)  {
						return new AnnotationProxyVisitor(MethodTransaction.class, new AnnotationProxyVisitor.Callback<MethodTransaction>() {
							@Override
							public void accept(MethodTransaction value) {
								InterceptionMethod key = new InterceptionMethod(name, desc);
								addMemberHandlers(key, value);
								getLocalState().putMethodTransaction(key,value);
							}
						});
					}
				} else if (visible) {
					List<AnnotationEntry> list = registry.getAnnotationRules().get(annotationDesc);
					if (list != null) for (AnnotationEntry entry : list) {
						RuleDefinition rule=entry.getRule();
						// Only method rules that are not type rules become per-method handlers
						// here; a null handler means the entry built nothing for this context.
						if (rule.isMethodRule() && !rule.isTypeRule()) {
							Handler handler=entry.getHandler(typeContext.forMethod(className, className));
							if (handler!=null) {
								addHandler(new InterceptionMethod(name, desc),new TypeRule(rule, handler));
							}
						}
					}
					// The interned descriptor is both a lookup name for the matcher and the key
					// for pending inherited-annotation methods.
					String string=annotationDesc.intern();
					lookupNames.add(string);
					if (registry.getInheritedNames().contains(string)) {
						Set<InterceptionMethod> set = pendingMethods.get(string);
						if (set==null) {
							set=new HashSet<InterceptionMethod>();
							pendingMethods.put(string, set);
						}
						set.add(new InterceptionMethod(name, desc));
					}
				}
				return null;
			}
		};
	}

	private void addMemberHandlers(InterceptionMethod key,MethodTransaction transaction) {
		// Without inheritance, rules are looked up under the method annotation descriptor with the
		// group appended, falling back to the bare descriptor when that group has none. An empty
		// group already looks up the bare descriptor. AnnotationRule entries keep the transaction
		// and class name through AnnotatedMethodRule.
		if (transaction.inheritance().value()==Inheritance.Mode.NONE) {
			String group=transaction.group();
			List<AnnotationEntry> list = registry.getAnnotationRules().get(AnnotationRule.METHOD_ANNOTATION + group);
			if (list == null && !group.isEmpty()) {
				list = registry.getAnnotationRules().get(AnnotationRule.METHOD_ANNOTATION);
			}
			if (list != null)
				for (AnnotationEntry entry : list) {
					if (entry.getRule().isMethodRule()) {
						Handler handler=entry.getHandler(typeContext.forMethod(className,className));
						if (handler!=null) {
							if (entry.getRule() instanceof AnnotationRule) {
								addHandler(key,new AnnotatedMethodRule(entry.getRule(),handler,transaction,className));
							} else {
								addHandler(key,new TypeRule(entry.getRule(),handler));
							}
						}
					}
				}
			lookupNames.add((AnnotationRule.METHOD_ANNOTATION + group).intern());
		} else {
			ClassTransactionDefinition group=ClassTransactionDefinition.fromMethodAnnotation(transaction,className);
			group.setDefinedMethods(Collections.singleton(key));
			lookupNames.add(group);
		}
	}

	private void addMethodHandlers(List<ConfigEntry> list) {
		if (list!=null) for (ConfigEntry entry: list) {
			ConfigurableRule rule = entry.getRule();
			// A type-scoped rule applies when the class resolves as a subtype of the rule's class.
			// An undecided result only records that class name in the transform state, and a false
			// result adds nothing.
			if (rule.isTypeScoped()) {
				MatchResult result=classInfo.resolve(rule.getClassName());
				if (result==MatchResult.TRUE) {
					PojoHandler handler=entry.getHandler(typeCache.forClass(className));
					if (handler!=null) addHandler(lookupKey,new TypeRule(rule,handler));
				} else if (result==MatchResult.UNDEFINED) {
					getTransformState(true).getUnsureSuperclasses().add(rule.getClassName());
				}
			} else {
				// Any other rule needs an exact class match, compared in dotted form.
				if (rule.getClassName().equals(classInfo.getName().replace('/', '.'))) {
					PojoHandler handler=entry.getHandler(typeCache.forClass(className));
					if (handler!=null) addHandler(lookupKey,new TypeRule(rule,handler));
				}
			}
		}
	}

	private void addFieldHandlers(List<BytecodeHook> list) {
		if (list!=null) for (BytecodeHook hook: list) {
			if (hook.isTypeScoped()) {
				// Some probes name their classes dotted, the type graph has internal names.
				MatchResult result = classInfo.resolve(hook.getClassName().replace('.', '/'));
				if (result==MatchResult.TRUE) {
					addHandler(lookupKey,new MethodRule(hook));
				} else if (result==MatchResult.UNDEFINED) {
					// Deferred hooks are added even while the type relation is undecided; the rest
					// only record the unsure class name.
					if (hook.isDeferred()) {
						addHandler(lookupKey,new MethodRule(hook));
					} else {
						getTransformState(true).getUnsureSuperclasses().add(hook.getClassName());
					}
				}
			} else if (hook.getClassName() == null
					|| hook.getClassName().length() == 0
					|| hook.getClassName().equals(classInfo.getName())) {
				addHandler(lookupKey,new MethodRule(hook));
			}
		}
	}

	@Override
	public void visitEnd() {
		// On a retransform this comes from the registry and may be null; otherwise it stays null
		// unless a transaction annotation was read.
		TransactionAnnotations annotations=isRetransform?this.inheritedState:this.localState;
		// Replays the stored annotations through the same paths used when parsing, after all
		// methods are visited, so the stored state yields the same handlers and tags that parsing
		// the annotations does.
		if (instrumenting && isRetransform && inheritedState!=null) {
			for (Map.Entry<InterceptionMethod, MethodTransaction> entry: inheritedState.getMethodTransactions().entrySet()) {
				addMemberHandlers(entry.getKey(), entry.getValue());
			}
			if (inheritedState.getClassTransaction()!=null) {
				addClassAnnotation(inheritedState.getClassTransaction());
			}
		}
		for (Map.Entry<String, Set<InterceptionMethod>> entry: pendingMethods.entrySet()) {
			registry.registerPending(className,entry.getKey(),entry.getValue());
		}
		boolean superUnsure=false;
		// A class-level no-transaction clears all handlers and marks superclasses unsure, which
		// also skips the resolver step below; otherwise only the excluded methods lose their
		// handlers.
		if (annotations!=null) {
			if (annotations.isNoTransaction()) {
				superUnsure=true;
				handlersByMethod.clear();
			} else {
				for (InterceptionMethod key: annotations.getNoTransactionMethods()) {
					handlersByMethod.remove(key);
				}
			}
			if (definedMethods!=null) {
				definedMethods.removeAll(annotations.getNoTransactionMethods());
			}
		}
		classInfo.setSuperclassesUnsure(superUnsure);
		registry.recordTransactions(className, annotations);
		// An empty collection is stored as null rather than an empty array.
		if (annotationTags.size()>0) {
			classInfo.setFrameLocals(annotationTags.toArray());
		} else {
			classInfo.setFrameLocals((Object[])null);
		}
		if (lookupNames.size()>0) {
			classInfo.setFrameStack(lookupNames.toArray());
		} else {
			classInfo.setFrameStack((Object[])null);
		}
		// The group definition and every target receive the same set instance.
		if (definedMethods!=null) {
			if (groupKey!=null) {
				Log.log(LogCategory2.INSTRUMENTATION, 6, false,"setting defined methods %s for dev ops transaction\n", definedMethods);
				groupKey.setDefinedMethods(definedMethods);
			}
			for (DefinitionTarget target: targets) {
				Log.log(LogCategory2.INSTRUMENTATION, 6, false,"setting defined methods %s for %s\n", definedMethods,target);
				target.setDefinedMethods(definedMethods);
			}
			definedMethods=null;
		}
		// The resolver is attached only to instrumented classes that are not interfaces and have
		// no class-level no-transaction; when it reports itself incomplete, the transform state
		// records the handler count.
		if (!isInterface() && instrumenting && !superUnsure) {
			MethodDefinitionResolver resolver = new MethodDefinitionResolver(registry.getClassRules(),registry.getAnnotationRules(),handlers,annotations,registry);
			classInfo.setParent(resolver);
			if (!resolver.isComplete()) {
				getTransformState(true).setInterceptionCount(handlers.size());
			}
		}
	}

	public Set<Rule> getHandlers() {
		return handlers;
	}

	public Map<InterceptionMethod, Set<Rule>> getHandlersByMethod() {
		return handlersByMethod;
	}

}
