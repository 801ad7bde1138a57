/*
 * The exception PollingEngine's subscribe methods throw when a signal type is not accepted or its
 * cluster or server is not found.
 */
package com.quasavio.kanaha.dataacquisitionengine;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * A signal could not be subscribed.
 */
public class SubscriptionException extends KanahaApplicationException {

  /**
   * @see com.quasavio.kanaha.util.exception.KanahaApplicationException#KanahaApplicationException(ErrorCode,
   *      String)
   */
  public SubscriptionException(ErrorCode errorCode, String messageParam) {
    // PollingEngine passes the signal's text with cannotSubscribeSignal, or a description such as
    // "server 7 in cluster 3" with objectNotFound.
    super(errorCode, messageParam);
  }
}
