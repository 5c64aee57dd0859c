package com.torrenex.agent.instrument.advice;

import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.config.transactions.WildcardTransactionDef;
import com.torrenex.agent.integration.TransactionMatcher;
import com.torrenex.agent.interception.ClassInterception;
import com.torrenex.agent.interception.MethodInterception;
import com.torrenex.agent.interception.NamingInterception;
import com.torrenex.agent.transaction.definition.TransactionAnnotations;
import com.torrenex.agent.transaction.definition.TransactionInfo;
import com.torrenex.agent.transaction.owner.type.ClassOwnerType;
import com.torrenex.annotation.ClassTransaction;
import com.torrenex.annotation.Inheritance;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.PackageMode;
import com.torrenex.annotation.Part;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Transaction definitions from the annotations in a class file, read as the Java instrumentation reads them: the
 * transaction names built from the naming parts, the inheritance filter, and names matched against wildcard definitions.
 */
class TransactionAnnotationsTest {

    @ClassTransaction(group = "shop", inheritance = @Inheritance(value = Inheritance.Mode.WITH_SUPERCLASS_NAME, filter = "com.shop.*"),
            naming = { @Part(value = Part.Type.CLASS, packageMode = PackageMode.ABBREVIATED, text = "#"), @Part(Part.Type.METHOD) })
    static class Checkout {
        @MethodTransaction(naming = { @Part(text = "order "), @Part(value = Part.Type.PARAMETER, parameterIndex = 1, getterChain = "getCustomer.getId"),
                @Part(value = Part.Type.INSTANCE_CLASS, packageMode = PackageMode.NONE) })
        void order(String shop, Object order) {
        }
    }

    private static TransactionAnnotations read(Class<?> cls) throws Exception {
        TransactionAnnotations annotations = new TransactionAnnotations();
        try (InputStream in = cls.getResourceAsStream("/" + cls.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (descriptor.equals(Type.getDescriptor(ClassTransaction.class))) {
                        return new AnnotationProxyVisitor(ClassTransaction.class, annotations::setClassTransaction);
                    }
                    return null;
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                            if (annotation.equals(Type.getDescriptor(MethodTransaction.class))) {
                                return new AnnotationProxyVisitor(MethodTransaction.class,
                                        (MethodTransaction t) -> annotations.putMethodTransaction(new DefinitionDependency(name, descriptor), t));
                            }
                            return null;
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return annotations;
    }

    @Test
    void namesFromTheAnnotationsOfAClassFile() throws Exception {
        TransactionAnnotations annotations = read(Checkout.class);
        String className = Checkout.class.getName().replace('.', '/');

        TransactionInfo classInfo = TransactionInfo.fromClassAnnotation(annotations.getClassTransaction(), className);
        assertEquals(ClassOwnerType.CLASS_GROUP_PREFIX + "shop", classInfo.getTransactionPrefix());
        assertTrue(classInfo.matchesName("com.shop.Cart"));
        assertTrue(classInfo.matchesName(Checkout.class.getName()));
        assertFalse(classInfo.matchesName("org.other.Cart"));
        // a subclass is named by the annotated class
        ClassInterception classInterception = new ClassInterception(new ClassOwnerType(), null, null, className, classInfo, null);
        NamingInterception.Advice advice = classInterception.buildAdvice("com.shop.Cart", "pay", true, new Type[0]);
        assertEquals("c.t.a.i.a.TransactionAnnotationsTest$Checkout#pay", advice.getText());
        assertNull(advice.getValuePath());
        assertEquals(NamingInterception.NO_PARAMETER_INDEX, advice.getIndex());

        Map.Entry<DefinitionDependency, MethodTransaction> method = annotations.getMethodTransactions().entrySet().iterator().next();
        assertEquals("order", method.getKey().getMethodName());
        MethodInterception methodInterception = new MethodInterception(new ClassOwnerType(), null, method.getValue(), className);
        advice = methodInterception.buildAdvice(Checkout.class.getName(), "order", true,
                Type.getArgumentTypes(method.getKey().getSignature()));
        // the runtime values: parameter 1's getter chain at offset 6, then the instance's class without package
        assertEquals("order ", advice.getText());
        assertEquals("1/6/2_getCustomer.getId/-1/6/1_" + PackageMode.NONE.ordinal() + "/", advice.getValuePath());
        assertEquals(1, advice.getIndex());
    }

    @Test
    void firstMatchingDefinitionsNameAndSetThePolicy() {
        WildcardTransactionDef admin = new WildcardTransactionDef(TransactionType.POJO, null, null, "com.shop.admin.*", true, false, false);
        WildcardTransactionDef shop = new WildcardTransactionDef(TransactionType.POJO, null, null, "com.shop.*", false, true, false);
        WildcardTransactionDef policy = new WildcardTransactionDef(TransactionType.POJO, null, null, "*", false, false, true);
        TransactionMatcher<WildcardTransactionDef> matcher = TransactionMatcher.of(Arrays.asList(admin, shop, policy));
        TransactionMatcher.MatchResult<WildcardTransactionDef> result = matcher.resolve("com.shop.Cart");
        assertSame(shop, result.namingDef);
        assertSame(policy, result.policyDef);
        // discarded before any naming definition
        assertNull(matcher.resolve("com.shop.admin.Users").namingDef);
        assertNull(matcher.resolve("org.Other").namingDef);
        // match-all definitions alone settle every name at once
        WildcardTransactionDef all = new WildcardTransactionDef(TransactionType.POJO, null, null, "*", false, true, false);
        assertSame(all, TransactionMatcher.of(Arrays.asList(policy, all, shop)).resolve("org.Other").namingDef);
    }
}
