package com.torrenex.data.config.triggers.actions;

/**
 * The kind of a trigger action, which its description starts with. No action kind is configured on the server
 * in this repository: the agents read the actions of their triggers themselves.
 */
public enum ActionType {
}
