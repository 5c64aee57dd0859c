package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.callback.ArgsDescriber;

/**
 * Resolves method ids to script invokers.
 */
public interface ScriptResolver {
    
    /**
     * Resolves the methodId with provided {@code scriptName} to a method invoker.
     * 
     * @param scriptName script name
     * @param methodId method id
     * @return method invoker
     */
    ArgsDescriber resolve(String scriptName, int methodId);

}
