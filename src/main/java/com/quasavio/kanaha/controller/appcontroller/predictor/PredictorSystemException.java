/*
 * Unchecked-style system failure for the predictor package, a KanahaSystemException built from an
 * ErrorCode plus an optional message parameter and optional cause. Each constructor forwards
 * straight to the superclass.
 */
package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaSystemException;

public class PredictorSystemException extends KanahaSystemException {

	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5724-F75\n" + "(C) Copyright IBM Corp.  2003\n"+ "All Rights Reserved\n" + "US Government Users Restricted Rights -" + "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	public PredictorSystemException(ErrorCode errorCode) {
		super(errorCode);
	}

	public PredictorSystemException(ErrorCode errorCode, Throwable nestedException) {
		super(errorCode, nestedException);
	}

	public PredictorSystemException(ErrorCode errorCode, String messageParameter) {
		super(errorCode, messageParameter);
	}
	
	/**
	 * The superclass is given only the code and message here, so the cause is attached afterwards
	 * through setNestedException.
	 */
	public PredictorSystemException(ErrorCode errorCode, String messageParameter, Throwable nestedException) {
		super(errorCode, messageParameter);
		setNestedException(nestedException);
	}
}
