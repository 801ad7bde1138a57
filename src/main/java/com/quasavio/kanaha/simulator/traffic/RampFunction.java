/*
 * Produces a linear arrival rate. It starts at init_value and changes by slope per second over the
 * piece's duration. A missing or empty init_value means a start of 0.
 */
package com.quasavio.kanaha.simulator.traffic;

import com.quasavio.kanaha.util.XmlSetting;

import org.jdom.Element;

public class RampFunction implements LoadFunction {

	public  static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -"
		+ "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
	private static final double MILLISECONDS_PER_SECOND = 1000.0;
	private double slope;
	private double initValue = 0;
	private double startTime;
	private double duration;

	public RampFunction(Element function, double startTime){
		this.startTime = startTime;
		// slope and duration are required. Double.parseDouble throws on a missing or non-numeric
		// value.
		this.slope = Double.parseDouble(XmlSetting.getAttrStringValue(function, "slope"));
		this.duration = Double.parseDouble(XmlSetting.getAttrStringValue(function, "duration"));
		String initStr = XmlSetting.getAttrStringValue(function, "init_value" );
		// Only init_value is optional. A null or empty string leaves initValue at 0.
		if (initStr != null && !initStr.equalsIgnoreCase("")){
			this.initValue = Double.parseDouble(initStr);
		}
	}

	// slope is per second, desiredTime is in milliseconds
	public double getArrivalRate(double desiredTime){
		// Example: slope 2, init 10 and desiredTime 1500 ms give 2*1500/1000+10 = 13. A negative
		// slope gives a falling rate that goes below zero after init/|slope| seconds.
		return this.slope*desiredTime/RampFunction.MILLISECONDS_PER_SECOND + this.initValue;
	}

	public void setStartTime(double newStartTime) {startTime = newStartTime;}
	public double getStartTime(){return startTime;}

	public void setSlope(double newSlope) {slope = newSlope;}
	public double getSlope(){return slope;}

	public void setDuration(double newDuration) {duration = newDuration;}
	public double getDuration(){return duration;}

}
