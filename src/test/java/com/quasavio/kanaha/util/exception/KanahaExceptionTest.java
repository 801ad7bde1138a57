/*
 * Checks how the project's exceptions build their text. The error code's message is filled from
 * the given parameters, either an array or a single string. The log string is the code's name, a
 * colon and the message, then "Nested exception: " and the cause's toString once a cause is set.
 */
package com.quasavio.kanaha.util.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class KanahaExceptionTest {

  @Test
  public void messageFillsParametersAndLogStringAddsCodeAndCause() {
    KanahaApplicationException two = new KanahaApplicationException(ErrorCode.cannotTrainPrediction,
        new String[] { "WebShop", "Not enough data." });
    assertEquals("Cannot train the prediction of application WebShop: Not enough data.",
        two.getMessage());
    KanahaApplicationException none = new KanahaApplicationException(ErrorCode.notEnoughData);
    assertEquals("Not enough data.", none.getMessage());

    IllegalArgumentException cause = new IllegalArgumentException("bad");
    // Setting the nested exception makes it what getCause returns, and it also adds the cause part
    // to getLogString.
    none.setNestedException(cause);
    assertSame(cause, none.getCause());
    assertEquals("notEnoughData: Not enough data. Nested exception: "
        + "java.lang.IllegalArgumentException: bad", none.getLogString());
  }

  @Test
  public void systemExceptionTakesParameterAndCause() {
    Exception cause = new java.io.FileNotFoundException("x.txt");
    // The system exception takes a single message parameter and its cause in one constructor call,
    // so no separate setNestedException call is needed.
    KanahaSystemException e = new KanahaSystemException(ErrorCode.cannotOpenFile, "x.txt", cause);
    assertEquals("Cannot open file x.txt.", e.getMessage());
    assertEquals("cannotOpenFile: Cannot open file x.txt. Nested exception: "
        + "java.io.FileNotFoundException: x.txt", e.getLogString());
  }
}
