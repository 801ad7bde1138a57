/*
 * Defines the exception type for classifier failures, carrying an error code and, optionally, a
 * nested cause and a message parameter, all handed to the application exception base class.
 */
package com.quasavio.kanaha.controller.appcontroller.appclassifier;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * Base class for all of the Classifier exceptions.
 */
public class ClassifierException extends KanahaApplicationException {

    public static final String IBM_COPYRIGHT =
        "Licensed Materials - Property of Example Co.\n" +
        "5724-F75\n" +
        "(C) Copyright Example Co.  2003\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights -Use, duplication or \n" +
        "disclosure restricted by GSA ADP Schedule Contract with Example Co.";

    /**
     * @param errorCode the error code describing the exceptional event.
     */
    public ClassifierException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ClassifierException(ErrorCode errorCode, Throwable nested) {
        super(errorCode, nested);
    }

    public ClassifierException(ErrorCode errorCode,
        Throwable nested, String messageParameter) {
        // The base constructor called here takes only the code and the message parameter, so the
        // nested cause is attached in the next step instead of being passed along.
        super(errorCode, messageParameter);
        this.setNestedException(nested);
    }
}
