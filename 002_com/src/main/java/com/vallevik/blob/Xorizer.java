/*
 * Encodes a command-line string by XORing each char with a fixed key. It prints the plain, encoded
 * and decoded text, then copies to the system clipboard a C array declaration of the encoded
 * values, zero-terminated, with the plain text as a trailing comment.
 */
package com.vallevik.blob;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public class Xorizer {
	private static final int XOR_KEY = 0xBB;

	private static void printUsageAndExit() {
		System.out.println("Usage: Xorizer [license key]\n");
		System.exit(1);
	}
	
	public static void main(String[] args) {
		// printUsageAndExit ends the JVM with status 1, so args[0] is never read when it is
		// missing.
		if (args.length < 1) {
			printUsageAndExit();
		}
		
		char[] buf = args[0].toCharArray();
		
		xorAndCopy(buf);
	}

	private static void xorAndCopy(char[] buf) {
		System.out.println("plaintext: "+new String(buf));
		int[] out = new int[buf.length];
		char[] rebuf = new char[buf.length];
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < buf.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			// XOR with the same key is its own inverse, which the second loop shows by restoring
			// the input.
			out[i] = buf[i] ^ XOR_KEY;
			sb.append(out[i]);
		}
		sb.append(", 0}");
		String xored = sb.toString();
		System.out.println("xored: "+xored);
		
		for (int i = 0; i < buf.length; i++) {
			rebuf[i] = (char)(out[i] ^ XOR_KEY);
		}
		
		System.out.println("retransformed: "+new String(rebuf));
		
		StringSelection selection = new StringSelection("    const unsigned char blockedKey[] = "+xored+"; // "+new String(buf));
		// This needs a desktop environment; in headless mode AWT throws instead of copying.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
		System.out.println("The xored key has been copied to the clipboard");
	}
}
