package com.torrenex.agent.base.servlet.split;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Rewrites a compiled class from the javax servlet API to the jakarta one.
 */
public class JakartaTransformer
{
    private static final String JAVAX = "javax/servlet/";
    private static final String JAKARTA = "jakarta/servlet/";

    public static byte[] transform(byte[] classData)
    {
        ClassReader reader = new ClassReader(classData);
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassRemapper(writer, new Remapper()
        {
            @Override
            public String map(String internalName)
            {
                return internalName.startsWith(JAVAX) ? JAKARTA + internalName.substring(JAVAX.length()) : internalName;
            }
        }), 0);
        return writer.toByteArray();
    }
}
