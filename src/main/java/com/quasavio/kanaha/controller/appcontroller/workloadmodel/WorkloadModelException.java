/*
 * Carries an ErrorCode for failures in the workload model, optionally with a message and a wrapped
 * cause; each constructor forwards to KanahaApplicationException.
 */
package com.quasavio.kanaha.controller.appcontroller.workloadmodel;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * WorkloadModelException -- a representation of exceptional conditions in the
 * workload model.
 */
public class WorkloadModelException extends KanahaApplicationException {
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of "
            + "Acme\n" + "5724-F75\n" + "(C) Copyright Acme Corp.  2003\n"
            + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -"
            + "Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

    public WorkloadModelException(ErrorCode errorCode) {
        super(errorCode);
    }

    public WorkloadModelException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Here the superclass receives only the code and message, so the cause is attached afterwards
     * through setNestedException.
     */
    public WorkloadModelException(
            ErrorCode errorCode,
            String message,
            Throwable nestedException) {
        super(errorCode, message);
        setNestedException(nestedException);
    }

    /**
     * The cause goes straight to the superclass constructor; WorkLoadCluster uses this form to
     * wrap failures when creating processor infos.
     */
    public WorkloadModelException(ErrorCode errorCode, Throwable nestedException) {
        super(errorCode, nestedException);
    }

}
