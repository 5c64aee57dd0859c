/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.formcomponents;

/**
 * The form screen that a form component belongs to.
 */
public interface FormEnvironment {

    FormComponent getFormComponentById(String id);
}
