/*
 * Generates, with ASM, one bridge class per probe and package name. Each class has a public static
 * probe field and, for every intercepted target, static void methods that return at once while the
 * field is null and otherwise forward their arguments to the probe's matching Enter, Exit or
 * Exception instance method; any throwable from that call goes to the probe's handleThrowable.
 * generateProbes gathers TargetDefinition objects, writeProbeClass finds handler methods by name,
 * and emitProbeMethod checks each handler's parameters through buildArgSpecs and validateArgs
 * before writing bytecode. Each mismatch raises a ProbeException that is enriched with suffix,
 * target and class on the way out.
 */
package com.vallevik.blob;

import com.torrenex.agent.base.events.buffer.AbstractProbe;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.ProbeRegistry2;
import com.torrenex.agent.base.probe2.instrument.Intercept;
import com.torrenex.agent.base.probe2.instrument.Intercepts;
import com.torrenex.agent.base.probe2.instrument.ValueKind;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ProbeGenerator {
    public static final String ENTER = "Enter";
    public static final String EXIT = "Exit";
    public static final String EXCEPTION = "Exception";
    private static final String OBJECT_DESC = "Ljava/lang/Object;";
    private static final String CLASS_DESC = "Ljava/lang/Class;";
    private static final String THROWABLE_DESC = "Ljava/lang/Throwable;";

    /**
     * The first argument is the root directory under which class files are written in package
     * folders.
     */
    public static void main(String[] args) throws IOException {
        File base = new File(args[0]);
        generateProbes(base, ProbeRegistry2.createProbes(new ArrayList<>(), false), "com.torrenex.agent.base.callee.");
    }

    /**
     * Targets come from the probe's interception definitions and from its Intercepts annotation and are merged
     * by name. Any target failure is rethrown with the probe's simple class name attached.
     */
    public static void generateProbes(File base, Collection<? extends AbstractProbe> metricProbes, String... packageNames) throws IOException {
        for (AbstractProbe metricProbe : metricProbes) {
            AbstractProbe2 probe = metricProbe.getTarget();
            try {
                Map<String, TargetDefinition> targets = new HashMap<String, TargetDefinition>();
                // Only probes of this subtype supply interception definitions; the annotation
                // targets below are read for every probe.
                if (probe instanceof com.torrenex.agent.base.probe2.AbstractProbe) {
                    InterceptionDefinition[] options = ((com.torrenex.agent.base.probe2.AbstractProbe) probe).getInterceptionMethods();
                    if (options!=null) {
                        for (InterceptionDefinition option : options) {
                            if (option instanceof InterceptionDefinition) {
                                InterceptionDefinition methodDefinition = option;
                                // Definitions without a target method name produce no bridge.
                                if (methodDefinition.getTargetMethodName()!=null) {
                                    addTarget(targets, new TargetDefinition(methodDefinition));
                                }
                            }
                        }
                    }
                }
                Intercepts probeDefinition = probe.getClass().getAnnotation(Intercepts.class);
                if (probeDefinition!=null) {
                    for (Intercept methodDefinition : probeDefinition.value()) {
                        addTarget(targets, new TargetDefinition(methodDefinition));
                    }
                }
                // The same targets are written once per package prefix, each under the class name
                // the metric probe derives for that prefix.
                for (String packageName : packageNames) {
                    writeProbeClass(base, probe, targets.values(), metricProbe.getTargetClassName(packageName).replace('.', '/'));
                }
            } catch (ProbeException ex) {
                ex.setClassName(probe.getClass().getSimpleName());
                throw ex;
            }
        }
    }

    /**
     * A name seen twice is accepted only when both definitions are equal, and the later equal one
     * then replaces the earlier. Differing definitions for one name stop generation.
     */
    private static void addTarget(Map<String, TargetDefinition> targetMap, TargetDefinition targetDefinition) {
        TargetDefinition existing = targetMap.get(targetDefinition.name);
        if (existing!=null && !existing.equals(targetDefinition)) {
            throw new ProbeException(existing+" does not match "+targetDefinition);
        }
        targetMap.put(targetDefinition.name, targetDefinition);
    }

    private static void writeProbeClass(File base, AbstractProbe2 probe, Collection<TargetDefinition> targets, String internalClassName) throws IOException {
        // With no targets nothing is written, and any older class file of this name is left in
        // place.
        if (!targets.isEmpty()) {
            // ASM computes stack sizes and stack map frames, so the visitMaxs(0, 0) call in
            // emitProbeMethod only triggers that computation.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
            String probeDesc = "L"+probe.getClass().getName().replace('.', '/')+";";
            // No constructor is emitted; the class holds only the static field and static methods.
            cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, internalClassName, null, "java/lang/Object", null);
            cw.visitField(Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC, "probe", probeDesc, null, null);
            for (TargetDefinition targetDefinition : targets) {
                try {
                    String methodName = targetDefinition.name;
                    Object argument = null;
                    // Text after the first underscore becomes a constant passed to the handler:
                    // "read_2" gives method read with Integer 2, while "read_all" gives read with
                    // the String all.
                    int argumentIndex = targetDefinition.name.indexOf('_');
                    if (argumentIndex>-1) {
                        methodName = targetDefinition.name.substring(0, argumentIndex);
                        argument = targetDefinition.name.substring(argumentIndex+1);
                        try {
                            argument = Integer.valueOf((String) argument);
                        } catch (NumberFormatException dontCare) {}
                    }
                    boolean enterFound = false;
                    boolean exitFound = false;
                    boolean exceptionFound = false;
                    // getMethods covers public methods, inherited ones included. A non-static
                    // match is emitted even when the flags leave that handler unused, and its
                    // parameters are still validated.
                    for (Method m : probe.getClass().getMethods()) {
                        if (!Modifier.isStatic(m.getModifiers())) {
                            if (m.getName().equals(methodName+ENTER)) {
                                enterFound = true;
                                emitProbeMethod(cw, m, internalClassName, probeDesc, methodName, argument, ENTER, targetDefinition);
                            } else if (m.getName().equals(methodName+EXIT)) {
                                exitFound = true;
                                emitProbeMethod(cw, m, internalClassName, probeDesc, methodName, argument, EXIT, targetDefinition);
                            } else if (m.getName().equals(methodName+EXCEPTION)) {
                                exceptionFound = true;
                                emitProbeMethod(cw, m, internalClassName, probeDesc, methodName, argument, EXCEPTION, targetDefinition);
                            }
                        }
                    }
                    // A handler the flags require must exist; the message is then extended with
                    // the target name and the probe class.
                    if (targetDefinition.enterUsed && !enterFound) {
                        throw new ProbeException("enter not found");
                    }
                    if (targetDefinition.exitUsed && !exitFound) {
                        throw new ProbeException("exit not found");
                    }
                    if (targetDefinition.exceptionUsed && !exceptionFound) {
                        throw new ProbeException("exception not found");
                    }
                } catch (ProbeException ex) {
                    ex.setMethodName(targetDefinition.name);
                    throw ex;
                }

            }
            cw.visitEnd();
            byte[] bytes = cw.toByteArray();
            File probeClassFile = new File(base, internalClassName+".class");
            // RandomAccessFile in "rw" mode keeps old bytes beyond the new length, so the file is
            // truncated before writing.
            probeClassFile.getParentFile().mkdirs();
            RandomAccessFile out = new RandomAccessFile(probeClassFile, "rw");
            out.setLength(0);
            out.write(bytes);
            out.close();
        }
    }

    /**
     * Any suffix other than ENTER or EXIT gives the exception prefix.
     */
    public static String probeMethodName(String suffix) {
        if (suffix.equals(ENTER)) {
            return "__ejt_i_enter_";
        }
        if (suffix.equals(EXIT)) {
            return "__ejt_i_exit_";
        }
        return "__ejt_i_exception_";
    }

    public static void emitProbeMethod(ClassWriter cw, Method m, String internalClassName, String probeDesc,
                                          String methodName, Object argument, String suffix, TargetDefinition targetDefinition) throws IOException {
        try {
            List<Type> argumentTypes = Arrays.asList(Type.getArgumentTypes(m));
            // With a name constant, the handler's first parameter receives it, so the bridge takes
            // only the remaining parameters.
            ArgSpec[] argSpecs = buildArgSpecs(argument==null ? argumentTypes : argumentTypes.subList(1, argumentTypes.size()), suffix);
            validateArgs(suffix, targetDefinition, argSpecs);
            // Example: target read_2 with suffix ENTER gives the bridge name __ejt_i_enter_read_2
            // and a void descriptor built from the widened parameter types.
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC,
                    probeMethodName(suffix)+methodName+(argument==null ? "" : "_"+argument), buildDescriptor(argSpecs),
                    null, null);
            mv.visitCode();
            // The field is duplicated so that one copy stays on the stack as the receiver; while
            // the field is unset the bridge returns without calling the probe.
            mv.visitFieldInsn(Opcodes.GETSTATIC, internalClassName, "probe", probeDesc);
            Label start = new Label();
            Label end = new Label();
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNONNULL, start);
            mv.visitInsn(Opcodes.RETURN);
            mv.visitLabel(start);
            // The constant is pushed right after the receiver, so it lands in the handler's first
            // parameter.
            if (argument!=null) {
                mv.visitLdcInsn(argument);
            }
            // Slots advance by type size, so a long or double takes two. CHECKCAST restores the
            // handler's declared type wherever the bridge declares Object.
            int arg = 0;
            for (ArgSpec argSpec : argSpecs) {
                mv.visitVarInsn(argSpec.asmType.getOpcode(Opcodes.ILOAD), arg);
                if (!argSpec.asmType.equals(argSpec.declaredType)) {
                    mv.visitTypeInsn(Opcodes.CHECKCAST, argSpec.declaredType.getInternalName());
                }
                arg += argSpec.asmType.getSize();
            }
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, m.getDeclaringClass().getName().replace('.', '/'), m.getName(), Type.getType(m).getDescriptor());
            mv.visitInsn(Opcodes.RETURN);
            mv.visitLabel(end);
            // A null type catches every throwable raised between start and end, the handler's own
            // included. The handler code finds the throwable on the stack, and SWAP puts the probe
            // beneath it as the receiver of handleThrowable.
            mv.visitTryCatchBlock(start, end, end, null);
            mv.visitFieldInsn(Opcodes.GETSTATIC, internalClassName, "probe", probeDesc);
            mv.visitInsn(Opcodes.SWAP);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, m.getDeclaringClass().getName().replace('.', '/'),
                    "handleThrowable", "(Ljava/lang/Throwable;)V");
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 0);
        } catch (ProbeException ex) {
            ex.setSuffix(suffix);
            throw ex;
        }
    }

    /**
     * The first offset parameters are fixed ones that the caller checks; the rest must match
     * targetTypes one to one by descriptor. Example: offset 2 with three kinds needs five
     * parameters, and the index in the message counts from the first non-fixed parameter.
     */
    private static void checkArgTypes(ValueKind[] targetTypes, int offset, ArgSpec[] argSpecs) {
        if (argSpecs.length!=offset+targetTypes.length) {
            throw new ProbeException("wrong argument count ("+argSpecs.length+", "+(targetTypes.length+offset)+")");
        }
        for (int i=0; i<targetTypes.length; i++) {
            if (!argSpecs[offset+i].asmType.getDescriptor().equals(targetTypes[i].getDescriptor())) {
                throw new ProbeException("wrong argument at "+i+" ("+argSpecs[offset+i].asmType.getDescriptor()+", "+targetTypes[i].getDescriptor()+")");
            }
        }
    }

    /**
     * Expected layouts: enter is Class, Object, then the enter kinds; exception is Throwable,
     * Class, an optional Object, then the exit kinds; exit is an optional return value, Class, an
     * optional Object, then the exit kinds. The optional Object is present when passThisForExit is
     * set.
     */
    private static void validateArgs(String suffix, TargetDefinition targetDefinition, ArgSpec[] argSpecs) {
        if (suffix.equals(ENTER)) {
            checkArgTypes(targetDefinition.enterTypes, 2, argSpecs);
            if (!argSpecs[0].asmType.getDescriptor().equals(CLASS_DESC)) {
                throw new ProbeException("first enter argument must be a class");
            }
            if (!argSpecs[1].asmType.getDescriptor().equals(OBJECT_DESC)) {
                throw new ProbeException("second enter argument must be an object");
            }
        } else if (suffix.equals(EXCEPTION)) {
            checkArgTypes(targetDefinition.exitTypes, targetDefinition.passThisForExit ? 3 : 2, argSpecs);
            if (!argSpecs[0].asmType.getDescriptor().equals(THROWABLE_DESC)) {
                throw new ProbeException("first exception argument must be a throwable");
            }
            if (!argSpecs[1].asmType.getDescriptor().equals(CLASS_DESC)) {
                throw new ProbeException("second exception argument must be a class");
            }
            if (targetDefinition.passThisForExit && !argSpecs[2].asmType.getDescriptor().equals(OBJECT_DESC)) {
                throw new ProbeException("third exception argument must be an object");
            }
        } else {
            // Example: with a return type and passThisForExit, the offset is 3 and the Class and
            // Object sit at indexes 1 and 2.
            int returnCount = targetDefinition.returnType!=null ? 1 : 0;
            checkArgTypes(targetDefinition.exitTypes, returnCount+(targetDefinition.passThisForExit ? 2 : 1), argSpecs);
            if (returnCount>0 && !argSpecs[0].asmType.getDescriptor().equals(targetDefinition.returnType.getDescriptor())) {
                throw new ProbeException("first exit argument must be an "+targetDefinition.returnType);
            }
            if (!argSpecs[returnCount].asmType.getDescriptor().equals(CLASS_DESC)) {
                throw new ProbeException("exit argument "+returnCount+" must be a class");
            }
            if (targetDefinition.passThisForExit && !argSpecs[returnCount+1].asmType.getDescriptor().equals(OBJECT_DESC)) {
                throw new ProbeException("exit argument "+(returnCount+1)+" must be an object");
            }
        }
    }

    private static String buildDescriptor(ArgSpec[] argSpecs) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (ArgSpec argSpec : argSpecs) {
            sb.append(argSpec.asmType.getDescriptor());
        }
        sb.append(")V");
        return sb.toString();
    }

    /**
     * Decides for each parameter whether the bridge widens a reference type to Object. Enter keeps
     * only the first parameter's type and exception keeps the first two. Exit keeps the first
     * Class parameter, widens index 0 when it is not that Class, and widens every parameter after
     * the Class. Example: exit handler (String, Class, Object, int) yields (Object, Class, Object,
     * I).
     */
    private static ArgSpec[] buildArgSpecs(List<Type> arguments, String suffix) {
        ArgSpec[] takeObject = new ArgSpec[arguments.size()];
        boolean foundClass = false;
        for (int i=0; i<arguments.size(); i++) {
            if (suffix.equals(ENTER)) {
                takeObject[i] = new ArgSpec(arguments.get(i), i>0);
            } else if (suffix.equals(EXCEPTION)) {
                takeObject[i] = new ArgSpec(arguments.get(i), i>1);
            } else {
                boolean checkIfClass = !foundClass && arguments.get(i).getDescriptor().equals(CLASS_DESC);
                takeObject[i] = new ArgSpec(arguments.get(i), (!checkIfClass && i==0) || foundClass);
                if (!foundClass) {
                    foundClass = checkIfClass;
                }
            }
        }
        return takeObject;
    }

    /**
     * Pairs a handler parameter type with the type used in the bridge descriptor.
     */
    private static class ArgSpec {
        Type declaredType;
        Type asmType;

        public ArgSpec(Type declaredType, boolean stackMapFrames) {
            this.declaredType = declaredType;
            // Primitives and Object itself are never widened, so no cast is emitted for them.
            if (stackMapFrames && (declaredType.getSort()==Type.ARRAY || declaredType.getSort()==Type.OBJECT) &&
                    !declaredType.getDescriptor().equals("Ljava/lang/Object;")) {
                this.asmType = Type.getType(Object.class);
            } else {
                this.asmType = declaredType;
            }
        }
    }
}
