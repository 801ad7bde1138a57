/*
 * Plays back a recorded arrival-rate series as one piece of a load pattern. The series is read
 * from a Reader or from the file named in XML. loadSamples keeps the second whitespace-separated
 * token of every line as a Double, in file order. Each sample holds for sampleDuration, so the
 * piece lasts the sample count times sampleDuration. Either constructor wraps any read or parse
 * failure in a KanahaSystemException.
 */
package com.quasavio.kanaha.simulator.traffic;

import com.quasavio.kanaha.util.XmlSetting;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaSystemException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class SampleFileFunction implements LoadFunction {

	public  static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -"
		+ "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
	private static Logger log = Logger.getLogger(SampleFileFunction.class.getName());
	
	private String sampleFileName = null;
	private double startTime;
	private double sampleDuration;
	/**
	 * Derived from the sample count in loadSamples and returned as the duration.
	 */
	private double totalDuration;
	private ArrayList samples;
	

	
	/**
	 * A load failure is thrown as a KanahaSystemException.
	 */
	public SampleFileFunction(double startTime, double sampleDuration, Reader reader){
		this.startTime = startTime;
		this.sampleDuration = sampleDuration;
		try {
			loadSamples(reader);
		}catch(Throwable ex){
			throw new KanahaSystemException(ErrorCode.unexpectedKanahaException, ex);
		}
	}

	/**
	 * Reads the file_name and sample_duration attributes. Any failure while opening or parsing is
	 * logged, then thrown with the cannotOpenFile code and the file name.
	 */
	public SampleFileFunction(Element function, double startTime) {
		this.startTime = startTime;
		this.sampleFileName = XmlSetting.getAttrStringValue(function, "file_name");
		this.sampleDuration = Double.parseDouble(XmlSetting.getAttrStringValue(function, "sample_duration"));
		try {
			loadSamples(new FileReader(sampleFileName));
		}catch(Throwable ex){
			KanahaSystemException simEx
				= new KanahaSystemException(ErrorCode.cannotOpenFile, sampleFileName, ex);
			log.error(simEx.getLogString());
			throw (simEx);
		}

	}

	// each line holds at least two tokens; the second one is the arrival rate
	private void loadSamples(Reader reader) throws IOException, NoSuchElementException {
		

		BufferedReader in = new BufferedReader(reader);
		samples = new ArrayList();
		String s;
		try {
			while ((s = in.readLine()) != null) {
				StringTokenizer tok = new StringTokenizer(s);
				// The first token is skipped. A blank or one-token line makes nextToken throw
				// NoSuchElementException, and a non-numeric second token throws
				// NumberFormatException; either one ends the load.
				tok.nextToken();
				String arrivalRateStr = tok.nextToken();
				Double arrivalRate = new Double(arrivalRateStr);
				samples.add(arrivalRate);
			}
		} finally {
			// Closes the reader passed in, also when a line fails to parse.
			reader.close();
		}
			// This is reached only when every line parsed. Empty input gives a duration of 0, and
			// then every lookup throws.
			totalDuration = samples.size() * sampleDuration;
	}

	public double getArrivalRate(double desiredTime){
		// Example: sampleDuration 1000 with 3 samples. A time of 2500 gives index 2, while 3000 or
		// more throws NoSuchElementException.
		int index = (int) (desiredTime / sampleDuration);
		if (index < samples.size()) {
			Double arrivalRate = (Double)samples.get(index);
			return arrivalRate.doubleValue();
		}
		else throw new NoSuchElementException();
	}

	public void setStartTime(double newStartTime) {startTime = newStartTime;}
	public double getStartTime(){return startTime;}

	/**
	 * The duration comes only from the sample count, so this setter leaves it unchanged.
	 */
	public void setDuration(double newDuration) { }
	public double getDuration(){return totalDuration;}

}
