/*
 * Empty management interface that PredictorStrategy implements; it declares no operations, only
 * the same licence-notice string constant the other classes carry.
 */
package com.quasavio.kanaha.controller.appcontroller.predictor;

public interface PredictorStrategyMBean {

	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5724-F75\n" + "(C) Copyright IBM Corp.  2003\n"+ "All Rights Reserved\n" + "US Government Users Restricted Rights -" + "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

}
