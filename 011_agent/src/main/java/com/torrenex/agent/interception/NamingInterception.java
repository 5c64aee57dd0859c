package com.torrenex.agent.interception;

import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.base.util.log.DiagnosticLevel;
import org.objectweb.asm.Type;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.common.collections.IndexSet;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.transaction.owner.InterceptionOwner;
import com.torrenex.annotation.Part;
import com.torrenex.annotation.PackageMode;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Common super class for interceptions whose transaction name is built from naming parts.
 */
public abstract class NamingInterception extends NamedInterception {
    /**
     * Marks a value path entry that inserts the class of the instance. The entry consists of the input index, a '/',
     * the insertion position in the text, a '/', this marker, the ordinal of the package mode and a final '/'.
     */
    public static final String INSTANCE_CLASS_MARKER = "1_";

    /**
     * Marks a value path entry that inserts a value retrieved by a getter call chain. The entry consists of the input
     * index, a '/', the insertion position in the text, a '/', this marker, the dot separated getter chain and a final '/'.
     */
    public static final String GETTER_CHAIN_MARKER = "2_";

    /**
     * As an advice index, NO_PARAMETER_INDEX means no parameter is used and INSTANCE_INDEX means
     * several are. In path entries, INSTANCE_INDEX stands for the instance itself.
     */
    public static final int NO_PARAMETER_INDEX = -2;
    public static final int INSTANCE_INDEX = -1;

    public NamingInterception(InterceptionOwner owner, Set<DefinitionDependency> definedMethods, Handler handler, String declaringClassName) {
        super(owner, definedMethods, handler, declaringClassName);
    }

    public abstract String getGroup();

    public abstract ReentryInhibition getReentryInhibition();

    public abstract Annotation getAnnotation();

    public abstract Advice buildAdvice(String declaringClassName, String methodName, boolean instanceMethod, Type[] parameterTypes);

    /**
     * Builds the name from the given naming parts without extracting runtime values. The text holds everything
     * that does not depend on runtime values, the value path describes where runtime values are inserted.
     */
    protected final Advice buildNamedAdvice(Part[] namings, String declaringClassName, String methodName, boolean instanceMethod, Type[] parameterTypes) {
        StringBuilder text = new StringBuilder();
        StringBuilder path = new StringBuilder();
        // Left null when parameter types are unknown, which also forces NO_PARAMETER_INDEX below.
        IndexSet parameterIndices = parameterTypes != null ? new IndexSet() : null;
        for (Part naming : namings) {
            switch (naming.value()) {
                case CLASS:
                    appendPackageName(text, declaringClassName, naming.packageMode());
                    break;
                case INSTANCE_CLASS:
                    if (instanceMethod) {
                        // Records the current text length as the insertion point. For example,
                        // after the text "Order." this appends "-1/6/1_" followed by the ordinal
                        // and "/".
                        path.append(INSTANCE_INDEX).append('/').append(text.length()).append('/').append(INSTANCE_CLASS_MARKER).append(naming.packageMode().ordinal()).append('/');
                    } else {
                        appendPackageName(text, declaringClassName, naming.packageMode());
                    }
                    break;
                case METHOD:
                    text.append(methodName);
                    break;
                case PARAMETER:
                    // An out-of-range index, or any index when parameter types are unknown, is
                    // logged and skipped; the part's literal text is still appended.
                    if (parameterTypes == null || naming.parameterIndex() >= parameterTypes.length) {
                        AgentLog.log(DiagnosticLevel.USER, 1, true, "usage of parameter %d on method %s.%s with %d parameters\n", naming.parameterIndex(), declaringClassName, methodName, parameterTypes == null ? 0 : parameterTypes.length);
                    } else {
                        parameterIndices.addIndex(naming.parameterIndex());
                        appendGetter(naming.parameterIndex(), text, path, naming);
                    }
                    break;
                case INSTANCE:
                    if (instanceMethod) {
                        appendGetter(INSTANCE_INDEX, text, path, naming);
                    } else {
                        AgentLog.log(DiagnosticLevel.USER, 1, true, "usage of Type.INSTANCE on static method or constructor %s.%s\n", declaringClassName, methodName);
                    }
                    break;
            }
            // Appended after every part, including skipped ones.
            text.append(naming.text());
        }
        // If one parameter index was recorded, that index is used. Several indices give
        // INSTANCE_INDEX, and none gives NO_PARAMETER_INDEX.
        int index = NO_PARAMETER_INDEX;
        if (parameterIndices != null) {
            if (parameterIndices.size() == 1) {
                index = parameterIndices.indexIterator().nextInt();
            } else if (parameterIndices.size() > 1) {
                index = INSTANCE_INDEX;
            }
        }
        // A null value path means the name is fully static.
        return new Advice(text.toString(), path.length() > 0 ? path.toString() : null, index);
    }

    /**
     * Appends "index/textLength/2_chain/". For example, parameter 2 at text length 5 with chain
     * "getA.getB" gives "2/5/2_getA.getB/". Leading empty segments are dropped, so ".getA" becomes
     * "getA", and an empty chain gives "2/5/2_/".
     */
    private void appendGetter(int parameterIndex, StringBuilder text, StringBuilder path, Part naming) {
        path.append(parameterIndex).append('/').append(text.length()).append('/').append(GETTER_CHAIN_MARKER);
        boolean needsSplit = false;
        for (String getter : naming.getterChain().split("\\.")) {
            if (needsSplit) {
                path.append('.');
            }
            if (getter == null || getter.isEmpty()) {
                continue;
            }
            path.append(getter);
            needsSplit = true;
        }
        path.append('/');
    }

    /**
     * For "com.foo.Bar", FULL gives "com.foo.Bar", ABBREVIATED gives "c.f.Bar" and NONE gives
     * "Bar". A name without a dot is appended whole in every mode.
     */
    private static void appendPackageName(StringBuilder sb, String name, PackageMode packageMode) {
        if (packageMode == PackageMode.FULL) {
            sb.append(name);
        } else {
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex < 0) {
                sb.append(name);
            } else {
                switch (packageMode) {
                    case ABBREVIATED:
                        boolean append = true;
                        for (int i = 0; i < dotIndex; i++) {
                            char c = name.charAt(i);
                            if (c == '.') {
                                sb.append('.');
                                append = true;
                            } else if (append) {
                                sb.append(c);
                                append = false;
                            }
                        }
                        sb.append(name, dotIndex, name.length());
                        break;
                    case NONE:
                        sb.append(name, dotIndex + 1, name.length());
                        break;
                }
            }
        }
    }

    public static class Advice {
        private String text;
        private String valuePath;
        private int index;

        public Advice(String text, String valuePath, int index) {
            this.text = text;
            this.valuePath = valuePath;
            this.index = index;
        }

        public String getText() {
            return text;
        }

        public String getValuePath() {
            return valuePath;
        }

        public int getIndex() {
            return index;
        }

        /**
         * The name of a call: the text with the values of the value path inserted, each read from the instance or
         * from a parameter, which is the given argument or, for INSTANCE_INDEX, the element of the given argument
         * array.
         */
        public String nameFor(Object instance, Object argument) throws Exception {
            if (valuePath == null) {
                return text;
            }
            StringBuilder sb = new StringBuilder();
            String[] entries = valuePath.split("/");
            int last = 0;
            for (int i = 0; i + 2 < entries.length; i += 3) {
                int input = Integer.parseInt(entries[i]);
                int position = Integer.parseInt(entries[i + 1]);
                Object value = input == INSTANCE_INDEX ? instance : index == INSTANCE_INDEX ? ((Object[]) argument)[input] : argument;
                sb.append(text, last, position);
                last = position;
                if (entries[i + 2].startsWith(INSTANCE_CLASS_MARKER)) {
                    appendPackageName(sb, value.getClass().getName(), PackageMode.values()[Integer.parseInt(entries[i + 2].substring(INSTANCE_CLASS_MARKER.length()))]);
                } else {
                    for (String getter : entries[i + 2].substring(GETTER_CHAIN_MARKER.length()).split("\\.")) {
                        if (!getter.isEmpty() && value != null) {
                            Method method = accessibleGetter(value.getClass(), getter);
                            value = (method != null ? method : value.getClass().getMethod(getter)).invoke(value);
                        }
                    }
                    sb.append(value);
                }
            }
            return sb.append(text, last, text.length()).toString();
        }

        /**
         * The getter as the agent may call it: declared by the class, else, where the agent may not call it there (a
         * class of a package that its module does not export), by a supertype; null if there is none.
         */
        private static Method accessibleGetter(Class<?> type, String name) {
            if (type == null) {
                return null;
            }
            try {
                Method method = type.getMethod(name);
                if (method.trySetAccessible()) {
                    return method;
                }
            } catch (NoSuchMethodException e) {
                return null;
            }
            Method method = accessibleGetter(type.getSuperclass(), name);
            for (Class<?> superType : type.getInterfaces()) {
                method = method != null ? method : accessibleGetter(superType, name);
            }
            return method;
        }
    }
}
