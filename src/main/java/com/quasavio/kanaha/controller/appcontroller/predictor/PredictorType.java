/*
 * Keeps one static, ordered registry of predictor classes that PredictorStrategy walks when
 * choosing a model. refresh rebuilds it from the controller's "predictor-type" properties, and
 * each entry holds its class name, its list position and one probe instance. The probe only
 * answers sufficientHistoryForModel, while getPredictor builds a fresh instance by reflection.
 * Navigation clamps at both ends, and first and last return null while the list is empty.
 */
package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.datacentermodel.CommonUC;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

public class PredictorType {

	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5724-F75\n" + "(C) Copyright IBM Corp.  2003\n"+ "All Rights Reserved\n" + "US Government Users Restricted Rights -" + "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static Logger log = Logger.getLogger(PredictorType.class.getName());

	private final static String DEFAULT_PREDICTOR = "com.quasavio.kanaha.controller.appcontroller.predictor.DefaultPredictor";
	
	public static final String PROPERTY_PREFIX = "predictor-type";
	
	/**
	 * Static, so every application's strategy sees the same list, and each refresh replaces it for
	 * all of them.
	 */
	private static ArrayList predictorList = new ArrayList();

	private String predictorClassName;
	
	/**
	 * Equals the entry's position in predictorList. next, previous, hasNext and hasPrevious
	 * depend on this.
	 */
	private int predictorListIndex;

	/**
	 * Probe used only by sufficientHistoryForModel; it is never handed out.
	 */
	private BasePredictor predictor;

	public String getName() {
		return predictorClassName;
	}

	/**
	 * A new instance on every call, so the strategies of two applications never share one.
	 */
	public BasePredictor getPredictor() throws PredictorException {
		try {
			return createPredictor(predictorClassName);
		} catch (Exception e) {
			throw new PredictorException(ErrorCode.cannotInitializePredictor, predictorClassName, e);
		}
	}

	private PredictorType(String name, int index, BasePredictor predictorInstance) {
		predictorClassName = name;
		predictorListIndex = index;
		predictor = predictorInstance;
	}

	/**
	 * Reads "predictor-type.N.class" and "predictor-type.N.enable" for N = 1, 2, … in order, and
	 * list order follows N.
	 */
	public static void refresh(CommonUC dcm) {
		predictorList.clear();
		Map props = dcm.getProperties(DcmObjectId.KANAHA, KanahaComponent.APPLICATION_CONTROLLER.getId(), PROPERTY_PREFIX);
		int propertyIndex = 1;
		// Unlike propertyIndex, this advances only when a predictor is actually created, so the
		// stored indices stay contiguous from 0 even when entries are disabled or fail to load.
		int i=0;
		while(true) {
		    String className = (String)props.get(PROPERTY_PREFIX + "." + propertyIndex + ".class");
		    // The scan stops at the first missing number: with only entries 1 and 3 defined, entry
		    // 3 is never read.
		    if ( className == null)
		    	break;
		    
		    boolean enabled = false;
		    // An entry counts as enabled only with an explicit "true", in any case; a missing flag
		    // disables it.
		    if (props.containsKey(PROPERTY_PREFIX + "." + propertyIndex + ".enable")) {
			    String enableString = (String)props.get(PROPERTY_PREFIX + "." + propertyIndex + ".enable");
				if (enableString.equalsIgnoreCase("true"))
					enabled = true;
		    }
		    
		    if (enabled) {
		    	try {
					BasePredictor newPredictor = 
						createPredictor(className);
					predictorList.add(i, new PredictorType(className, i, newPredictor));
					i++;
				}
				catch (Exception e) {
					log.warn("cannot create Predictor of type " + className);
				}
		    }
		   propertyIndex++;
		}
		
		// If no predictor has been added, insert the default one
		if (predictorList.size() == 0) {
			try {
				BasePredictor newPredictor = createPredictor(DEFAULT_PREDICTOR);
				predictorList.add(0, new PredictorType(DEFAULT_PREDICTOR, 0, newPredictor));
			}
			catch(Exception ee){
				log.warn("cannot create Predictor of type " + DEFAULT_PREDICTOR);
			}
		}
	}

	public boolean sufficientHistoryForModel(HistoryStream history) {
		return predictor.sufficientHistoryForModel(history);
	}

	/**
	 * Uses the no-argument constructor; a class that is not a BasePredictor fails at the cast,
	 * which both callers catch as a general Exception.
	 */
	private static BasePredictor createPredictor(String className)
	throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class predictorClass = Class.forName(className);
		return (BasePredictor)predictorClass.newInstance();
		// TODO: test for correct class instance type
	}

	/**
	 * At the last entry this returns the entry itself.
	 */
	public PredictorType next() {
		int index = predictorListIndex + 1;
		if (index >= predictorList.size())
			index = predictorList.size() - 1;
		return (PredictorType)predictorList.get(index);
	}

	/**
	 * At index 0 this returns the first entry again instead of failing.
	 */
	public PredictorType previous() {
		// NOTE: it is safe to call previous() past start of list
		int index = predictorListIndex - 1;
		if (index < 0)
			index = 0;
		return (PredictorType)predictorList.get(index);
	}

	public boolean hasNext() {
		return predictorListIndex < predictorList.size() - 1;
	}

	public boolean hasPrevious() {
		// NOTE: it is safe to call previous() past start of list
		return predictorListIndex > 0;
	}

	/**
	 * get(0) on an empty list throws, and that is turned into null.
	 */
	public static PredictorType first() {
		try {
			return (PredictorType)predictorList.get(0);
		} catch(RuntimeException e) {
			return null;
		}
	}

	/**
	 * With an empty list the index is -1, so the lookup throws and null is returned.
	 */
	public static PredictorType last() {
		try {
			return (PredictorType)predictorList.get(predictorList.size() - 1);
		} catch(RuntimeException e) {
			return null;
		}
	}

}
