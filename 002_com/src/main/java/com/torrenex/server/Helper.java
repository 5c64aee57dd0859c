/*
 * Command-line tool that takes exactly one argument, encodes it with PasswordCodec and prints the
 * result; any other argument count prints the usage line and exits with status 1.
 */
package com.torrenex.server;

import com.torrenex.common.KeepMarker;
import com.torrenex.common.security.PasswordCodec;

@KeepMarker
public class Helper {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("usage: torrenex_obfuscate <password>");
			System.exit(1);
		}
		final String password = args[0];
		final String obfuscated = PasswordCodec.obfuscate(password);
		System.out.println(obfuscated);
	}
	
}
