package com.quasavio.kanaha.util.exception;

/**
 * An object is not in the data center model.
 */
public class ObjectNotFoundException extends KanahaApplicationException {

  /**
   * @param errorCode error code, normally ErrorCode.objectNotFound
   * @param messageParam the object, parameter {0} of the code's text
   */
  public ObjectNotFoundException(ErrorCode errorCode, String messageParam) {
    super(errorCode, messageParam);
  }
}
