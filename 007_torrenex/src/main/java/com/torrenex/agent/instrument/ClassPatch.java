package com.torrenex.agent.instrument;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * A rewrite of a library's classes, named by their internal names, so that they call a callee's hooks. The
 * agent's start applies the patches to those classes as they load.
 */
public interface ClassPatch {

	String[] getTargetClasses();

	/**
	 * The visitor that writes the patched class into cw, or null to leave the class as it is.
	 */
	ClassVisitor createVisitor(String className, ClassReader cr, ClassWriter cw, ClassResolver classInfo);
}
