// Stand-in for the application-server tier (not available): the exception for a failed
// operating state lookup.
package com.quasavio.ejb.resource;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * Thrown when the operating state of an object cannot be determined.
 */
public class ObjectStateException extends KanahaApplicationException {

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      String)
   */
  public ObjectStateException(ErrorCode errorCode, String messageParam) {
    super(errorCode, messageParam);
  }
}
