package com.torrenex.agent.bytecode.analysis;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.BasicVerifier;

import java.util.List;

/**
 * Value interpreter that keeps exact reference types and merges them by walking the class
 * hierarchy. Classes are loaded through classLoader without initialization. baseType is the
 * exception: it is answered from the constructor arguments, so it need not be loadable.
 */
public class TypeHierarchyMerger extends BasicVerifier {
    private final Type baseType;
    private final Type baseSuperType;
    private final List<Type> baseInterfaces;
    private final boolean baseIsInterface;
    /**
     * Defaults to the loader of this class. Set it before analysis so that the types used by the
     * analyzed code resolve.
     */
    private ClassLoader classLoader = getClass().getClassLoader();

    public TypeHierarchyMerger() {
        this(null, null, false);
    }

    public TypeHierarchyMerger(Type baseType, Type baseSuperType, boolean baseIsInterface) {
        this(baseType, baseSuperType, null, baseIsInterface);
    }

    public TypeHierarchyMerger(Type baseType, Type baseSuperType, List<Type> baseInterfaces, boolean baseIsInterface) {
        this(Opcodes.ASM9, baseType, baseSuperType, baseInterfaces, baseIsInterface);
        // Public constructors reject subclasses. A subclass must call the protected constructor
        // and pass its own api value.
        if (getClass() != TypeHierarchyMerger.class) {
            throw new IllegalStateException();
        }
    }

    protected TypeHierarchyMerger(int api, Type baseType, Type baseSuperType, List<Type> baseInterfaces, boolean baseIsInterface) {
        super(api);
        this.baseType = baseType;
        this.baseSuperType = baseSuperType;
        this.baseInterfaces = baseInterfaces;
        this.baseIsInterface = baseIsInterface;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public BasicValue createValue(Type type) {
        // A null type marks an uninitialized slot.
        if (type == null) {
            return BasicValue.UNINITIALIZED_VALUE;
        }
        boolean array = type.getSort() == Type.ARRAY;
        if (array) {
            // Arrays of booleans, chars, bytes and shorts get their exact type without asking the
            // superclass.
            switch (type.getElementType().getSort()) {
                case Type.BOOLEAN:
                case Type.CHAR:
                case Type.BYTE:
                case Type.SHORT:
                    return new BasicValue(type);
            }
        }
        BasicValue t = super.newValue(type);
        // The superclass answers every reference with the generic REFERENCE_VALUE, so it is
        // replaced here with one that keeps the concrete type. For [[Ljava/lang/String; the
        // element becomes Ljava/lang/String; and two '[' are put back in front.
        if (BasicValue.REFERENCE_VALUE.equals(t)) {
            if (array) {
                BasicValue element = createValue(type.getElementType());
                StringBuilder b = new StringBuilder();
                for (int i=0; i<type.getDimensions(); i++) {
                    b.append('[');
                }
                b.append(element.getType().getDescriptor());
                t = new BasicValue(Type.getType(b.toString()));
            }
            else {
                t = new BasicValue(type);
            }
        }
        return t;
    }

    @Override
    protected boolean isArrayValue(BasicValue value) {
        Type t = value.getType();
        return t != null && (t.getSort() == Type.ARRAY || t.equals(NULL_TYPE));
    }

    @Override
    protected BasicValue getElementValue(BasicValue value) throws AnalyzerException {
        Type t = value.getType();
        if (t != null) {
            if (t.getSort() == Type.ARRAY) {
                return createValue(Type.getType(t.getDescriptor().substring(1)));
            }
            // Loading an element from a null array reference yields the same null value.
            if (t.equals(NULL_TYPE)) {
                return value;
            }
        }
        // Callers must pass only array or null values.
        throw new AssertionError();
    }

    @Override
    protected boolean isSubTypeOf(BasicValue subTypeValue, BasicValue superTypeValue) {
        Type superType = superTypeValue.getType();
        Type subType = subTypeValue.getType();
        // int, float, long and double match only the identical type.
        switch (superType.getSort()) {
            case Type.INT:
            case Type.FLOAT:
            case Type.LONG:
            case Type.DOUBLE:
                return subType.equals(superType);
            case Type.ARRAY:
            case Type.OBJECT:
                // The null type is a subtype of every array and object type.
                if (subType.equals(NULL_TYPE)) {
                    return true;
                }
                if (subType.getSort() != Type.OBJECT && subType.getSort() != Type.ARRAY) {
                    return false;
                }
                if (isAssignable(superType, subType)) {
                    return true;
                }
                // Any loadable reference type is accepted where an interface is expected, because
                // every loaded class is assignable to Object. loadClass may throw
                // TypeNotPresentException here.
                if (loadClass(superType).isInterface()) {
                    return Object.class.isAssignableFrom(loadClass(subType));
                }
                return false;
        }
        // Any other sort for the expected type ends in AssertionError.
        throw new AssertionError();
    }

    @Override
    public BasicValue merge(BasicValue t, BasicValue u) {
        if (!t.equals(u)) {
            Type a = t.getType();
            Type b = u.getType();
            // Mixing a non-reference or untyped value with anything else makes the slot unusable.
            if (a == null || (a.getSort() != Type.OBJECT && a.getSort() != Type.ARRAY) || b == null || (b.getSort() != Type.OBJECT && b.getSort() != Type.ARRAY)) {
                return BasicValue.UNINITIALIZED_VALUE;
            }
            if (a.equals(NULL_TYPE)) {
                return u;
            }
            if (b.equals(NULL_TYPE)) {
                return t;
            }
            // If one type accepts the other, the wider one is the merge result.
            if (isAssignable(a, b)) {
                return t;
            }
            if (isAssignable(b, a)) {
                return u;
            }
            int dimension = 0;
            // Arrays of equal dimensions with object elements are merged by their element types
            // and then rewrapped, e.g. String[] and Integer[] give Object[]. Other array pairs
            // fall through with dimension 0.
            if (a.getSort() == Type.ARRAY && b.getSort() == Type.ARRAY) {
                if (a.getDimensions() == b.getDimensions() && a.getElementType().getSort() == Type.OBJECT && b.getElementType().getSort() == Type.OBJECT) {
                    dimension = a.getDimensions();
                    a = a.getElementType();
                    b = b.getElementType();
                }
            }
            // Climbs the superclasses of a until one accepts b, stopping at the first interface.
            // E.g. ArrayList and LinkedList merge to AbstractList.
            while (a != null && !isInterfaceType(a)) {
                a = getSuperType(a);
                if (isAssignable(a, b)) {
                    return arrayOf(a, dimension);
                }
            }
            // When no common class is found, or a is an interface, the result is Object with the
            // same dimensions.
            return arrayOf(Type.getObjectType("java/lang/Object"), dimension);
        }
        else {
            return t;
        }
    }

    /**
     * Wraps type in the given number of array dimensions; 0 returns the type itself.
     */
    private BasicValue arrayOf(Type type, int dimensions) {
        if (dimensions == 0) {
            return createValue(type);
        }
        StringBuilder b = new StringBuilder();
        for (int i=0; i<dimensions; i++) {
            b.append('[');
        }
        b.append(type.getDescriptor());
        return createValue(Type.getType(b.toString()));
    }

    /**
     * baseType is answered from baseIsInterface; every other type is answered by loading its
     * class.
     */
    protected boolean isInterfaceType(Type type) {
        if (baseType != null && baseType.equals(type)) {
            return baseIsInterface;
        }
        else {
            return loadClass(type).isInterface();
        }
    }

    protected Type getSuperType(Type type) {
        if (baseType != null && baseType.equals(type)) {
            return baseSuperType;
        }
        else {
            // Class.getSuperclass gives null for Object, interfaces and primitives, and that null
            // is passed on.
            Class<?> superclass = loadClass(type).getSuperclass();
            return superclass == null ? null : Type.getType(superclass);
        }
    }

    /**
     * Reports whether a value of subType can be stored where type is expected. The baseType
     * branches avoid loading that class.
     */
    protected boolean isAssignable(Type type, Type subType) {
        if (type.equals(subType)) {
            return true;
        }
        if (baseType != null && baseType.equals(type)) {
            // With baseType expected, a subtype without a superclass cannot reach it. An interface
            // base accepts any reference. Otherwise the subtype's superclass chain is walked.
            if (getSuperType(subType) == null) {
                return false;
            } else if (baseIsInterface) {
                return subType.getSort() == Type.OBJECT || subType.getSort() == Type.ARRAY;
            } else {
                return isAssignable(type, getSuperType(subType));
            }
        }
        else if (baseType != null && baseType.equals(subType)) {
            // With baseType supplied, it fits if its superclass or any listed interface fits. When
            // baseInterfaces is null, only the superclass is checked.
            if (isAssignable(type, baseSuperType)) {
                return true;
            }
            if (baseInterfaces != null) {
                for (Type intf : baseInterfaces) {
                    if (isAssignable(type, intf)) {
                        return true;
                    }
                }
            }
            return false;
        }
        else {
            return loadClass(type).isAssignableFrom(loadClass(subType));
        }
    }

    protected Class<?> loadClass(Type type) {
        try {
            // Array classes are looked up by descriptor with dots, e.g. [Ljava.lang.String;.
            if (type.getSort() == Type.ARRAY) {
                return Class.forName(type.getDescriptor().replace('/', '.'), false, classLoader);
            }
            // Passing false loads the class without running its static initializers.
            return Class.forName(type.getClassName(), false, classLoader);
        } catch (ClassNotFoundException e) {
            // The error is rethrown unchecked, so a missing class aborts the merge or subtype
            // check that asked for it.
            throw new TypeNotPresentException(e.toString(), e);
        }
    }

    @Override
    public BasicValue newValue(Type type) {
        return createValue(type);
    }
}
