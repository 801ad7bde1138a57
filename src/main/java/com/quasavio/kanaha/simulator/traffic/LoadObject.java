/*
 * Turns one application's XML load description into a repeating, time-varying arrival rate. The
 * constructor lays the "function" children end to end, each starting at the running total, and
 * hands them to an AppLoadFunction. After start(), getArrivalRate maps wall-clock time since start
 * onto that cycle and caps the result at the maximum amplitude. stop() and setArrivalRate() switch
 * back to a fixed rate.
 */
package com.quasavio.kanaha.simulator.traffic;

import com.quasavio.kanaha.util.XmlSetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;



public class LoadObject {

	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -"
			+ "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	private static Logger log = Logger.getLogger(LoadObject.class.getName());

	/**
	 * Holds the application id passed in. It is used in log messages and returned by getAppId.
	 */
	private int id = 0;

	private double initTime = 0;

	/**
	 * This is the rate returned while not running. stop() sets it to 0, and setArrivalRate sets it
	 * to any given value.
	 */
	private double arrivalRate = 0;

	/**
	 * Sum of all piece durations, which is the length of one cycle. It stays 0 when no piece type
	 * was recognised.
	 */
	private double totalTime = 0;

	private boolean isRunning = false;

	private AppLoadFunction appLoadFunction = null;


	private String appName = "no-app-name";

	/**
	 * Upper cap on the running rate.
	 */
	private double maxAmplitude = Double.MAX_VALUE;

	public LoadObject(Element appFnc, double initTime, int appid) {
		this.initTime = initTime;
		id = appid;
		
		try {
			// A non-numeric max_amplitude leaves maxAmplitude at Double.MAX_VALUE, so rates are then
			// not clamped.
			Double maxAmp = new Double(XmlSetting
					.getAttrStringValue(appFnc, "max_amplitude"));
			this.maxAmplitude = maxAmp.doubleValue();
		} catch (NumberFormatException nfe) {
			log.debug("Specified maximum amplitude is not a double.");
		}

		// functions are laid out one after another; each starts where the previous ends
		List myList = appFnc.getChildren("function");
		ArrayList functionList = new ArrayList();
		for (Iterator iter = myList.iterator(); iter.hasNext();) {
			Element functionElement = (Element) iter.next();

			String functionType = XmlSetting.getAttrStringValue(functionElement,
					"function_type");

			// function_type is compared ignoring case. An unrecognised type adds neither a piece
			// nor any time.
			if (functionType.equalsIgnoreCase("StepFunction")) {
				StepFunction function = new StepFunction(functionElement,
						this.totalTime);
				this.totalTime += function.getDuration();
				functionList.add(function);
			} else if (functionType.equalsIgnoreCase("RampFunction")) {
				RampFunction function = new RampFunction(functionElement,
						this.totalTime);
				this.totalTime += function.getDuration();
				functionList.add(function);
			} else if (functionType.equalsIgnoreCase("SinFunction")) {
				SinFunction function = new SinFunction(functionElement,
						this.totalTime);
				this.totalTime += function.getDuration();
				functionList.add(function);
			} else if (functionType.equalsIgnoreCase("SampleFileFunction")) {
				SampleFileFunction function = new SampleFileFunction(functionElement,
						this.totalTime);
				this.totalTime += function.getDuration();
				functionList.add(function);
			}
		}
		// AppLoadFunction gets the same maxAmplitude, but the cap itself is applied in
		// getArrivalRate below.
		appLoadFunction = new AppLoadFunction(functionList, maxAmplitude, appid);
	}

	public synchronized double getArrivalRate() {
		
		// Before start() or after stop/setArrivalRate, the fixed rate is returned and the pattern
		// is not consulted.
		if (!isRunning) {
			return arrivalRate;
		} else {
			
			long currentTime = System.currentTimeMillis();
				
			// the load pattern repeats every totalTime
			double desiredTime = (currentTime - initTime) % totalTime;
			double arrRate = appLoadFunction.getArrivalRate(desiredTime);
			
			// Only high values are capped. A negative rate from a piece passes through unchanged.
			if (arrRate > this.maxAmplitude) return maxAmplitude;
			else return arrRate;			
			
		}		
		
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setArrivalRate(double rate) {

		// Clearing isRunning makes getArrivalRate return this manual rate instead of the pattern.
		isRunning = false;

		arrivalRate = rate;

		log
				.info("Simulated load stopped for appID=" + id + ". ArrivalRate=" + arrivalRate);
	}

	public void start() {
		isRunning = true;
		// Resetting initTime restarts the cycle at the beginning of the first piece.
		initTime = System.currentTimeMillis();
		log.info("Simulated load started for appID=" + id);
	}

	public void stop() {
		isRunning = false;
		arrivalRate = 0;

		log
				.info("Simulated load stopped for appID=" + id + ". ArrivalRate=" + arrivalRate);
	}

	public void setAppName(String newAppName) {
		appName = newAppName;
	}

	public String getAppName() {
		return appName;
	}

	public int getAppId() {
		return id;
	}
}
