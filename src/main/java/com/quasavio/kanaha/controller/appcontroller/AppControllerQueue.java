/*
 * One shared first-in, first-out list of AppControllerServerResult objects, where producers
 * enqueue and consumers dequeue through methods synchronized on that single instance.
 */
package com.quasavio.kanaha.controller.appcontroller;

import java.util.ArrayList;

public class AppControllerQueue {

    /**
     * Copyright notice
     */
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) "
			+ "Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government "
			+ "Users Restricted Rights -Use, duplication or \ndisclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Vendor.";

    /**
     * Created eagerly, and the private constructor blocks other instances.
     */
    static final AppControllerQueue instance = new AppControllerQueue();

    public static AppControllerQueue getInstance() {
        return instance;
    }

    private ArrayList resultsQueue = new ArrayList();

    private AppControllerQueue() {
    }

    public synchronized void enQueue(AppControllerServerResult appContSvrResult) {
        resultsQueue.add(appContSvrResult);
    }

    /**
     * Returns null at once when empty rather than waiting.
     */
    public synchronized AppControllerServerResult deQueue() {
        if (resultsQueue.size() == 0) {
            return null;
        }
        return (AppControllerServerResult) resultsQueue.remove(0);
    }
}
