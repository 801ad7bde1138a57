/*
 * Exception for simulator failures, built from an ErrorCode plus, optionally, one or more message
 * parameters and a nested cause. Each constructor hands the code and messages to
 * KanahaApplicationException. The variants that take both messages and a cause attach the cause
 * afterwards through setNestedException, while the ErrorCode-and-Throwable variant passes the
 * cause straight to the superclass.
 */
package com.quasavio.kanaha.simulator;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * Simulator exception class.
 */
public class SimulatorException extends KanahaApplicationException {

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode)
   */
  public SimulatorException(ErrorCode errorCode) {
    super(errorCode);
  }

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      String)
   */
  public SimulatorException(ErrorCode errorCode, String messageParam) {
    super(errorCode, messageParam);
  }

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      String)
   * @see #setNestedException(Throwable)
   */
  public SimulatorException(ErrorCode errorCode, String messageParam,
      Throwable nestedException) {
    super(errorCode, messageParam);
    // The superclass constructor used here takes no cause, so the nested exception is attached in
    // this second step, after construction.
    setNestedException(nestedException);
  }

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      String[])
   */
  public SimulatorException(ErrorCode errorCode,
      String[] messageParams) {
    super(errorCode, messageParams);
  }

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      String[])
   * @see #setNestedException(Throwable)
   */
  public SimulatorException(ErrorCode errorCode,
      String[] messageParams, Throwable nestedException) {
    super(errorCode, messageParams);
    // As with the single-message variant, the cause is attached only after the array-based
    // superclass constructor has run.
    setNestedException(nestedException);
  }

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      Throwable)
   */
  public SimulatorException(ErrorCode errorCode,
      Throwable nestedException) {
    // The cause goes directly to the superclass, so no separate setNestedException call is needed
    // here.
    super(errorCode, nestedException);
  }

  /**
   * A public constant; nothing in this class reads it.
   */
  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of Examplesoft\n"
          + "5724-F75\n"
          + "(C) Copyright Examplesoft  2003\n"
          + "All Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";
}
