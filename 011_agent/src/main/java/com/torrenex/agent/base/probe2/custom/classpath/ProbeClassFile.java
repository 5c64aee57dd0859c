package com.torrenex.agent.base.probe2.custom.classpath;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The class file of a custom probe: a class with static methods without parameters that return a
 * number and carry {@code @com.torrenex.annotation.Telemetry}, one per telemetry of the probe
 * (the annotation's value names it). Read without loading the class.
 */
public class ProbeClassFile {

	private static final String TELEMETRY_ANNOTATION = "Lcom/torrenex/annotation/Telemetry;";

	private final String name;
	private final List<String[]> telemetries;

	private ProbeClassFile(String name, List<String[]> telemetries) {
		this.name = name;
		this.telemetries = telemetries;
	}

	/**
	 * The class name in slash form.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Per telemetry: the method name and the telemetry's name.
	 */
	public List<String[]> getTelemetries() {
		return telemetries;
	}

	/**
	 * Null for a class without telemetry methods, which is no probe.
	 */
	public static ProbeClassFile parse(InputStream in, String className) throws IOException {
		final List<String[]> telemetries = new ArrayList<>();
		ClassReader reader = new ClassReader(in);
		reader.accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, final String methodName, String descriptor, String signature, String[] exceptions) {
				if ((access & Opcodes.ACC_STATIC) == 0 || !descriptor.startsWith("()")) {
					return null;
				}
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
						if (!TELEMETRY_ANNOTATION.equals(annotation)) {
							return null;
						}
						final String[] telemetry = new String[] {methodName, methodName};
						telemetries.add(telemetry);
						return new AnnotationVisitor(Opcodes.ASM9) {
							@Override
							public void visit(String key, Object value) {
								if ("value".equals(key)) {
									telemetry[1] = String.valueOf(value);
								}
							}
						};
					}
				};
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		if (telemetries.isEmpty()) {
			return null;
		}
		return new ProbeClassFile(reader.getClassName(), telemetries);
	}
}
