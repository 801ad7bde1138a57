/*
 * Application-level exception with the fixed code cannotUpdatePredictorModel, wrapping whatever
 * made a model update fail. PredictorStrategy.trainOnline catches it and falls back to the
 * previous predictor type.
 */
package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

public class PredictorUpdateModelException extends KanahaApplicationException {
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5724-F75\n" + "(C) Copyright IBM Corp.  2003\n"+ "All Rights Reserved\n" + "US Government Users Restricted Rights -" + "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	public PredictorUpdateModelException(Throwable nestedException) {
		super(ErrorCode.cannotUpdatePredictorModel, nestedException);
	}
}
