/*
 * Contract for replacing an object, given an HTTP method and URL.
 */
package com.torrenex.agent.base.hook.reactive;

public interface ObjectWrapper {
	Object wrap(Object original, String method, String url);
}
