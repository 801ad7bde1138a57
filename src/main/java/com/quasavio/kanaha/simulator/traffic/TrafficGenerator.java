/*
 * A single shared factory that builds a LoadObject for the application named in an XML element. It
 * first checks that the application exists in the given ApplicationUC model and passes that
 * application's id on.
 */
package com.quasavio.kanaha.simulator.traffic;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.util.XmlSetting;

import org.jdom.Element;


public class TrafficGenerator {

	public  static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -"
				+ "Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.";


	private static TrafficGenerator gen = null;
	
	private TrafficGenerator() {
	}		
		
	public static TrafficGenerator getInstance(){
		// Created on the first call and reused afterwards.
		if (gen == null) {
			gen = new TrafficGenerator();
		}
		return gen;
	}
	
	public LoadObject createLoadObject(ApplicationUC dcm, Element appFnc, double initTime){
		
		String appName = XmlSetting.getAttrStringValue(appFnc, "app_name");

		Application app = dcm.findApplication(appName);
		// An unknown app_name gives null rather than an exception, so callers must check the
		// result.
		if (app == null) return null;

		return new LoadObject(appFnc, initTime, app.getId());
		
	}
}
