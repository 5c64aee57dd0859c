package com.torrenex.config.agents;

import com.google.inject.Singleton;

/**
 * The configuration of the agents, as a session is made with it; the agents' files are read from the agent folder.
 */
@Singleton
public class AgentConfig {
}
