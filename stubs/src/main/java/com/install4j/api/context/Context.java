/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.context;

/**
 * The installer variables, by name.
 */
public interface Context {

    Object getVariable(String name);

    void setVariable(String name, Object value);
}
