/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.context;

/**
 * Thrown when the user cancels the installation while an action runs.
 */
public class UserCanceledException extends Exception {

    public UserCanceledException() {
    }
}
