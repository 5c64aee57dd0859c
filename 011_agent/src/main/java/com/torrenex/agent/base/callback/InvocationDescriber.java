package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

/**
 * Interface for providing custom invocation descriptions.
 * <p>
 * @see ArgsDescriber
 * @see ObjectDescriber
 */
public interface InvocationDescriber {
  /**
   * This variant passes up to three arguments separately. describeInvocationArgs passes all of
   * them as an array.
   */
  String describeInvocation(ContextStore contextStore, Class klass, Object startTimeOrThrowable, Object description, Object obj,
      Object firstArg, Object secondArg, Object thirdArg) throws Exception;
  
  String describeInvocationArgs(ContextStore contextStore, Class klass, Object startTimeOrThrowable, Object[] args) throws Exception;
}
