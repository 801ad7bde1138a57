/*
 * Reports predictor failures as an application exception that carries an error code and optionally
 * a message parameter and a nested cause, all handed to the base class.
 */
package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
  * A Predictor-related exception.
  */
public class PredictorException extends KanahaApplicationException {
	/** This string appears in all ITDI source files */
	public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n"
			+ "5724-F75\n"
			+ "(C) Copyright IBM Corp.  2003\n"
			+ "All Rights Reserved\n"
			+ "US Government Users Restricted Rights -Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	
	/** Constructor */
	public PredictorException(ErrorCode errorCode) {
		// Only the error code is recorded; there is no message parameter or cause.
		super(errorCode);
	}


	/** Constructor */
	public PredictorException(ErrorCode errorCode, Throwable nestedException) {
		super(errorCode, nestedException);
	}


	/** Constructor */
	public PredictorException(ErrorCode errorCode, String messageParameter) {
		super(errorCode, messageParameter);
	}


	/** Constructor */
	public PredictorException(ErrorCode errorCode, String messageParameter, Throwable nestedException) {
		super(errorCode, messageParameter);
		// The cause is attached in a second step because this constructor first uses the
		// two-argument base form with the code and message.
		setNestedException(nestedException);
	}
}
