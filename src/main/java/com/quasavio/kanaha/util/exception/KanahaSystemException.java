package com.quasavio.kanaha.util.exception;

/**
 * Unchecked exception with an error code. Its message is the code's text with the message
 * parameter filled in.
 */
public class KanahaSystemException extends RuntimeException {

  private final ErrorCode errorCode;

  private final String[] messageParams;

  private Throwable nestedException;

  /**
   * @param errorCode error code
   */
  public KanahaSystemException(ErrorCode errorCode) {
    this(errorCode, null, null);
  }

  /**
   * @param errorCode error code
   * @param nestedException cause
   */
  public KanahaSystemException(ErrorCode errorCode, Throwable nestedException) {
    this(errorCode, null, nestedException);
  }

  /**
   * @param errorCode error code
   * @param messageParam the parameter {0} of the code's text
   */
  public KanahaSystemException(ErrorCode errorCode, String messageParam) {
    this(errorCode, messageParam, null);
  }

  /**
   * @param errorCode error code
   * @param messageParam the parameter {0} of the code's text, may be null
   * @param nestedException cause, may be null
   */
  public KanahaSystemException(ErrorCode errorCode, String messageParam, Throwable nestedException) {
    this.errorCode = errorCode;
    this.messageParams = new String[] { messageParam };
    this.nestedException = nestedException;
  }

  /**
   * @return the error code
   */
  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * @return the code's text with the message parameter filled in
   */
  public String getMessage() {
    return errorCode.format(messageParams);
  }

  /**
   * @return code name, message and the nested exception, for a log line
   */
  public String getLogString() {
    return errorCode.logString(messageParams, nestedException);
  }

  /**
   * Sets the cause.
   * @param nestedException cause
   */
  public void setNestedException(Throwable nestedException) {
    this.nestedException = nestedException;
  }

  /**
   * @return the nested exception
   */
  public Throwable getCause() {
    return nestedException;
  }
}
