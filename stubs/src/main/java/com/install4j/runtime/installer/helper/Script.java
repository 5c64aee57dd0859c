/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

/**
 * Base of the generated scripts. The runtime calls evaluate with positional arguments: the context first, then
 * the action, screen or form component (and form environment and Swing component) the script belongs to.
 */
public abstract class Script implements Serializable {

    protected abstract Object evaluate(Object[] parameters) throws Exception;
}
