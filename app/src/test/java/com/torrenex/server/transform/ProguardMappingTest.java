package com.torrenex.server.transform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProguardMappingTest {

	@TempDir
	Path folder;

	/**
	 * Classes map back by their obfuscated name and methods by owner, name and descriptor, with obfuscated and
	 * array types in the signature; a field line, an unknown name and a method of the next class don't match.
	 */
	@Test
	void mapsClassAndMethodNamesBack() throws Exception {
		Path mapping = folder.resolve("mapping.txt");
		Files.writeString(mapping, String.join("\r\n",
				"com.example.Store -> a:",
				"    int count -> a",
				"    12:30:void run(int) -> a",
				"    31:40:int[] values(com.example.Store[],java.lang.String) -> a",
				"    41:42:com.example.Store copy() -> b",
				"com.example.Item -> b:",
				"    5:6:void close() -> c"));
		ProguardMapping.load(mapping.toFile());

		assertEquals("com.example.Store", ProguardMapping.mapClass("a"));
		assertEquals("com.example.Item", ProguardMapping.mapClass("b"));
		assertEquals("x", ProguardMapping.mapClass("x"));
		assertEquals("run", ProguardMapping.mapMethod("a", "a", "(I)V"));
		assertEquals("values", ProguardMapping.mapMethod("a", "a", "([La;Ljava/lang/String;)[I"));
		assertEquals("copy", ProguardMapping.mapMethod("a", "b", "()La;"));
		assertEquals("c", ProguardMapping.mapMethod("a", "c", "()V"));
		assertEquals("close", ProguardMapping.mapMethod("b", "c", "()V"));
	}
}
