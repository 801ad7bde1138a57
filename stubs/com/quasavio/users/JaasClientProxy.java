// Stand-in for the sign-in service (not available): runs the action it is given; it signs
// nobody in.
package com.quasavio.users;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.login.LoginException;

/**
 * Runs privileged actions, without a login.
 */
public class JaasClientProxy {

  /**
   * Runs the action synchronously in the caller's thread.
   *
   * @param action the action to run
   * @return the action's result
   * @throws LoginException never; kept because the callers handle a failed login
   * @throws PrivilegedActionException wrapping any exception thrown by the action
   */
  public Object run(PrivilegedExceptionAction action) throws LoginException, PrivilegedActionException {
    try {
      return action.run();
    } catch (Exception e) {
      throw new PrivilegedActionException(e);
    }
  }
}
