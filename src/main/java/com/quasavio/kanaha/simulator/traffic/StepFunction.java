/*
 * Supplies a constant arrival rate held for a fixed duration. Both values come from the XML
 * element's amplitude and duration attributes, and the caller supplies the start time.
 */
package com.quasavio.kanaha.simulator.traffic;

import com.quasavio.kanaha.util.XmlSetting;

import org.jdom.Element;

public class StepFunction implements LoadFunction {
	public  static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -"
		+ "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
	private double amplitude;
	private double startTime;
	private double duration;

	/**
	 * Both attributes must parse as numbers, otherwise Double.parseDouble throws.
	 */
	public StepFunction(Element function, double startTime) {
		this.startTime = startTime;
		this.amplitude = Double.parseDouble(XmlSetting
				.getAttrStringValue(function, "amplitude"));
		this.duration = Double.parseDouble(XmlSetting
				.getAttrStringValue(function, "duration"));
	}

	/**
	 * The offset is ignored, and the same amplitude is returned for any time. Only AppLoadFunction
	 * checks whether the time falls inside the window.
	 */
	public double getArrivalRate(double desiredTime) {
		return this.amplitude;
	}

	public void setStartTime(double newStartTime) {
		startTime = newStartTime;
	}

	public double getStartTime() {
		return startTime;
	}

	public void setAmplitude(double newAmplitude) {
		amplitude = newAmplitude;
	}

	public double getAmplitude() {
		return amplitude;
	}

	public void setDuration(double newDuration) {
		duration = newDuration;
	}

	public double getDuration() {
		return duration;
	}

}
