package com.quasavio.kanaha.util.exception;

/**
 * Checked exception with an error code. Its message is the code's text with the message
 * parameters filled in.
 */
public class KanahaApplicationException extends Exception {

  private final ErrorCode errorCode;

  private final String[] messageParams;

  private Throwable nestedException;

  /**
   * @param errorCode error code
   */
  public KanahaApplicationException(ErrorCode errorCode) {
    this(errorCode, (String[]) null);
  }

  /**
   * @param errorCode error code
   * @param nestedException cause
   */
  public KanahaApplicationException(ErrorCode errorCode, Throwable nestedException) {
    this(errorCode, (String[]) null);
    this.nestedException = nestedException;
  }

  /**
   * @param errorCode error code
   * @param messageParam the parameter {0} of the code's text
   */
  public KanahaApplicationException(ErrorCode errorCode, String messageParam) {
    this(errorCode, new String[] { messageParam });
  }

  /**
   * @param errorCode error code
   * @param messageParams the parameters {0}, {1}, ... of the code's text
   */
  public KanahaApplicationException(ErrorCode errorCode, String[] messageParams) {
    this.errorCode = errorCode;
    this.messageParams = messageParams;
  }

  /**
   * @return the error code
   */
  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * @return the code's text with the message parameters filled in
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
