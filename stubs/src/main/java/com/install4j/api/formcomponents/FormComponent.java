/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.formcomponents;

/**
 * A component of a form screen.
 */
public interface FormComponent {

    void setVisible(boolean visible);
}
