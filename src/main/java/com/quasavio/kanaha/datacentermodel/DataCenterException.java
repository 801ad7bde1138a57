package com.quasavio.kanaha.datacentermodel;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * A data center model operation failed.
 */
public class DataCenterException extends KanahaApplicationException {

  /**
   * @param errorCode error code
   */
  public DataCenterException(ErrorCode errorCode) {
    super(errorCode);
  }

  /**
   * @param errorCode error code
   * @param messageParam the parameter {0} of the code's text
   */
  public DataCenterException(ErrorCode errorCode, String messageParam) {
    super(errorCode, messageParam);
  }

  /**
   * @param errorCode error code
   * @param nestedException cause
   */
  public DataCenterException(ErrorCode errorCode, Throwable nestedException) {
    super(errorCode, nestedException);
  }
}
