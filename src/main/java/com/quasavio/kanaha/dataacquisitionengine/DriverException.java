package com.quasavio.kanaha.dataacquisitionengine;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * A driver could not be set up or polled. The engine makes the signals that read the driver
 * unavailable in that round.
 */
public class DriverException extends KanahaApplicationException {

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      String)
   */
  public DriverException(ErrorCode errorCode, String messageParam) {
    super(errorCode, messageParam);
  }
}
