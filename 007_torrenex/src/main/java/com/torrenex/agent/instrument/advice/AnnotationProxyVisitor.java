/*
 * Turns ASM annotation events into an annotation object that is built by AnnotationProxies.create
 * around a ProxyHandler holding the element values. The constructor creates the handler and the
 * annotation, and the visit methods store each element into the handler's map. Nested annotations,
 * whether single or inside arrays, get their own visitor whose callback stores the finished object
 * in the parent. visitEnd passes the finished annotation to the callback. An element that was
 * never visited falls back to its declared default the first time it is read.
 */
package com.torrenex.agent.instrument.advice;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.instrument.AnnotationProxies;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AnnotationProxyVisitor extends AnnotationVisitor {
	
	ProxyHandler handler;
	
	Annotation annotation;
	
	private final Callback callback;
	
	public static interface Callback<T extends Annotation> {
		
		public void accept(T annotation);
	}
	
	public <T extends Annotation> AnnotationProxyVisitor(Class<T> annotationType, Callback<T> cb) {
		super(Opcodes.ASM9);
		this.callback = cb;
		try {
			// If the type is not an annotation, the annotation stays null, so every visit is
			// ignored and visitEnd never calls the callback.
			if (annotationType.isAnnotation()) {
				handler = new ProxyHandler(annotationType);
				annotation = AnnotationProxies.create(annotationType, handler);
			}
		} catch (Throwable e) {
			AgentLog.error(e);
		}
	}
	
	public Annotation getAnnotation() {
		return annotation;
	}
	
	@Override
	public void visit(String name, Object value) {
		if (annotation != null) {
			handler.putValue(name, value);
		}
	}
	
	@Override
	public AnnotationVisitor visitArray(final String name) {
		if (annotation != null) {
			try {
				// The element's full return type is kept (for example String[]) so that visitEnd
				// can create an array of the matching component type.
				final Class componentType = annotation.getClass().getMethod(name).getReturnType();
				// A non-array element returns null, which makes ASM skip the nested values.
				if (!componentType.isArray()) return null;
				return new AnnotationVisitor(Opcodes.ASM9) {
					List<Object> values = new ArrayList<Object>();
					
					@Override
					public void visit(String elementName, Object value) {
						values.add(value);
					}
					
					@Override
					public void visitEnum(String elementName, String desc, String value) {
						// returnTypeOf strips the array level and gives the enum class; a constant
						// that does not resolve is dropped instead of being stored.
						Object enm = enumConstant(returnTypeOf(annotation, name), value);
						if (enm != null) values.add(enm);
					}
					
					@Override
					public AnnotationVisitor visitAnnotation(String elementName, String desc) {
						Class componentType = returnTypeOf(annotation, name);
						if (componentType != null) {
							return new AnnotationProxyVisitor(componentType, new Callback<Annotation>() {
								@Override
								public void accept(Annotation arg) {
									values.add(arg);
								}
							});
						}
						return null;
					}
					
					@Override
					public void visitEnd() {
						// Values keep their visit order; for an int[] element visited with 1 and
						// 2, this creates an int array of length 2, and Array.set unboxes each
						// Integer.
						Object arr = Array.newInstance(componentType.getComponentType(), values.size());
						for (int i = 0; i < values.size(); i++) Array.set(arr, i, values.get(i));
						handler.putValue(name, arr);
					}
				};
			} catch (NoSuchMethodException e) {
				return null;
			}
		}
		return null;
	}
	
	@Override
	public AnnotationVisitor visitAnnotation(final String name, String desc) {
		Class ann = returnTypeOf(annotation, name);
		if (ann != null) {
			return new AnnotationProxyVisitor(ann, new Callback<Annotation>() {
				@Override
				public void accept(Annotation arg) {
					handler.putValue(name, arg);
				}
			});
		}
		return null;
	}
	
	@Override
	public void visitEnum(String name, String desc, String value) {
		Object v = enumConstant(returnTypeOf(annotation, name), value);
		if (v != null) {
			handler.putValue(name, v);
		}
	}
	
	private static Class returnTypeOf(Annotation ann, String name) {
		try {
			if (ann != null) {
				Class r = ann.getClass().getMethod(name).getReturnType();
				// Array elements give their component type, so arrays of enums or annotations
				// resolve to the element class.
				return r.isArray() ? r.getComponentType() : r;
			}
		} catch (Throwable e) {
			AgentLog.error(e);
		}
		return null;
	}
	
	private static Object enumConstant(Class type, String val) {
		try {
			// Enum.valueOf throws IllegalArgumentException for an unknown constant name, which
			// turns into a null result without logging.
			return type != null && type.isEnum() ? Enum.valueOf(type, val) : null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (Throwable e) {
			AgentLog.error(e);
			return null;
		}
	}
	
	@Override
	public void visitEnd() {
		if (annotation != null) {
			callback.accept(annotation);
		}
	}
	
	public static class ProxyHandler implements InvocationHandler {
		
		/**
		 * This sentinel caches "no value and no default", so a later read skips the default
		 * lookup; invoke maps it back to null.
		 */
		private static final Object NULL_VALUE = new Object();
		
		private final Class<? extends Annotation> annotationType;
		
		private Map<String, Object> values = new HashMap<String, Object>();
		
		public ProxyHandler(Class<? extends Annotation> annotationType) {
			this.annotationType = annotationType;
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("toString")) return annotationType.getName() + "{" + values + "}";
			// Hashing uses the value map, while equals on the proxy is reference identity.
			if (method.getName().equals("hashCode")) return hashCode();
			if (method.getName().equals("equals")) {
				if (args.length == 1) return proxy == args[0];
				return false;
			}
			
			// The first read of a missing element stores its default or the sentinel; a later
			// putValue still overwrites it.
			Object o = values.get(method.getName());
			if (o == null) {
				try {
					o = method.getDefaultValue();
				} catch (Throwable e) {
					// Ignore default value extraction failure
				}
				if (o == null) {
					o = NULL_VALUE;
				}
				values.put(method.getName(), o);
			}
			return o == NULL_VALUE ? null : o;
		}
		
		public void putValue(String name, Object value) {
			values.put(name, value);
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			
			ProxyHandler that = (ProxyHandler) o;
			
			// Only the value maps are compared, so handlers for different annotation types with
			// equal maps count as equal.
			if (!values.equals(that.values)) return false;
			
			return true;
		}
		
		@Override
		public int hashCode() {
			return values.hashCode();
		}
	}
}
