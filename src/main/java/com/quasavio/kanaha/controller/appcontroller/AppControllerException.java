/*
 * Carries application-controller failures as the project's application exception, holding an
 * ErrorCode, optional message parameters and an optional nested cause.
 */
package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * Exception for AppController
 */

public class AppControllerException extends KanahaApplicationException {

	/**
	 * Copyright notice
	 */
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) "
			+ "Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government "
			+ "Users Restricted Rights -Use, duplication or \ndisclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Vendor.";

	public AppControllerException(ErrorCode errorCode, Throwable nested) {
		super(errorCode, nested);
	}

	public AppControllerException(ErrorCode errorCode) {
		super(errorCode);
	}

	public AppControllerException(ErrorCode errorCode, String messageParameter) {
		super(errorCode, messageParameter);
	}

	/**
	 * The parent constructor gets only the code and message parameter, so the cause is attached
	 * afterwards through setNestedException; the array form below does the same.
	 */
	public AppControllerException(ErrorCode errorCode,
			String messageParameter, Throwable nested) {
		super(errorCode, messageParameter);
		setNestedException(nested);
	}

	public AppControllerException(ErrorCode errorCode, String [] messageParameters, 
			Throwable nested) {
		super(errorCode, messageParameters);
		setNestedException(nested);
	}
}
