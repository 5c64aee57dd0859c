/*
 * Stand-in for the installer runtime (a host program that is not rebuilt here): only the members that the
 * project calls.
 */
package com.install4j.api.screens;

/**
 * A screen of the installer; scripts only receive it.
 */
public interface InstallerScreen {
}
