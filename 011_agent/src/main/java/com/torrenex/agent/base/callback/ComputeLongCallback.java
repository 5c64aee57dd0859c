/*
 * Produces a long from the context store, a class, one extra value and call arguments. The
 * arguments come either as five separate parameters or as one array, and implementations may throw
 * any exception.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.probe.ContextStore;

public interface ComputeLongCallback {
  long computeLong(ContextStore contextStore, Class klass, Object exceptionStartTimeOrThrownException,
      Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, Object fifthArg) throws Exception;
  
  long computeLongArgs(ContextStore contextStore, Class klass, Object exceptionStartTimeOrThrownException, Object[] args) throws Exception;
}
