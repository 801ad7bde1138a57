/*
 * Supplies a sinusoidal arrival rate with amplitude, period and duration read from XML attributes.
 * With a non-negative amplitude the rate swings between 0 and twice amplitude. The duration does
 * not depend on the period, so a piece can end mid-cycle, and AppLoadFunction then moves on to the
 * next piece.
 */
package com.quasavio.kanaha.simulator.traffic;

import com.quasavio.kanaha.util.XmlSetting;

import org.jdom.Element;

/**
 * Sine rate around amplitude, repeating every period milliseconds and never below 0.
 */
public class SinFunction implements LoadFunction {
	
	public  static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -"
		+ "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
	private double amplitude;
	private double startTime;
	private double period;
	private double duration;

	/**
	 * All three attributes are required numbers. Double.parseDouble throws on a missing or
	 * non-numeric value.
	 */
	public SinFunction(Element function, double startTime){
		
		this.startTime = startTime;
		this.amplitude = Double.parseDouble(XmlSetting.getAttrStringValue(function, "amplitude"));
		this.duration = Double.parseDouble(XmlSetting.getAttrStringValue(function, "duration"));
		this.period = Double.parseDouble(XmlSetting.getAttrStringValue(function, "period"));
	}

	/**
	 * amplitude * (1 + sin(2 pi desiredTime / period)), desiredTime in milliseconds since the
	 * function's start.
	 */
	public double getArrivalRate(double desiredTime){
		// Example: period 4000 and amplitude 10. At 1000 ms, sin(pi/2)=1 and the rate is 20; at
		// 3000 ms it is 0; at 0 and 2000 ms it is 10.
		return this.amplitude * (1 + Math.sin(2 * Math.PI * desiredTime / this.period));
	}
	
	public void setStartTime(double newStartTime) {startTime = newStartTime;}
	public double getStartTime(){return startTime;}
	
	public void setAmplitude(double newAmplitude) {amplitude = newAmplitude;}
	public double getAmplitude(){return amplitude;}
	
	public void setPeriod(double newPeriod) {period = newPeriod;}
	public double getPeriod(){return period;}
	
	public void setDuration(double newDuration) {duration = newDuration;}
	public double getDuration(){return duration;}

}
