/*
 * Checked exception for resource broker failures that carries an ErrorCode. Each constructor
 * passes straight to KanahaApplicationException, so the message is the code's text with any
 * parameter filled in, and a nested cause shows in getCause and getLogString.
 */
package com.quasavio.kanaha.resourcebroker;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * Resource broker exception class.
 */
public class ResourceBrokerException extends KanahaApplicationException {

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode)
   */
  public ResourceBrokerException(ErrorCode errorCode) {
    super(errorCode);
  }

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      String)
   */
  public ResourceBrokerException(ErrorCode errorCode, String messageParam) {
    // The one parameter fills {0}: unexpectedResourceBrokerError with "timeout" gives "Unexpected
    // resource broker error. timeout".
    super(errorCode, messageParam);
  }

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      Throwable)
   */
  public ResourceBrokerException(ErrorCode errorCode, Throwable nestedException) {
    // No parameters are kept, so {0} is dropped and trimmed, giving "Unexpected resource broker
    // error."
    super(errorCode, nestedException);
  }
}
