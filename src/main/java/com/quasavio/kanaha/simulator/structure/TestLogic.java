package com.quasavio.kanaha.simulator.structure;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.LoadBalancer;
import com.quasavio.kanaha.datacentermodel.Server;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.simulator.structure.model.SimApp;
import com.quasavio.kanaha.simulator.structure.model.SimCluster;
import com.quasavio.kanaha.simulator.structure.model.SimPeer;
import com.quasavio.kanaha.simulator.structure.model.SimulatorModel;
import com.quasavio.kanaha.simulator.traffic.LoadObject;
import com.quasavio.kanaha.util.XmlSetting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Test logic for the simulator.
 */
public class TestLogic implements SimulatorLogic {
	
	/**
	 * Copyright information.
	 */
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n"
		+ "5724-F75\n"
		+ "(C) Copyright IBM Corp.  2003\n"
		+ "All Rights Reserved\n"
		+ "US Government Users Restricted Rights -"
		+ "Use, duplication or \n"
		+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Logger for this class
	 */
	private static Logger log = Logger.getLogger(TestLogic.class.getName());

	/** default parameter */
    private static final double DEFAULT_cpuUtililizationScale = 0.0129;
    /** default parameter */
    private static final double DEFAULT_cpuUtililizationConstant = 0.0037;
    /** default parameter */
    private static final double DEFAULT_cpuUtililizationMax = 1.0;

    /** default parameter */
    private static final double DEFAULT_responseTimeScale = 1.0;
    /** default parameter */
    private static final double DEFAULT_responseTimeConstant = 77.0;
    /** default parameter */
	private static final double DEFAULT_responseTimeMax = 100.0;

	/** default parameter */
    private static final double DEFAULT_arrivalRateNoiseScale = 0.0;
    /** default parameter */
    private static final double DEFAULT_arrivalRateOutputRatio = 1.0;

	private ApplicationUC dcm = null;

	/** Simulator parameters keyed by cluster type name. */
	private HashMap hmSimParams = new HashMap();

    private SimulatorModel simulatorModel = null;
    
    public TestLogic(SimulatorModel simulatorModel) {
        this.simulatorModel = simulatorModel;
        
        // Load the parameters for the different types of clusters.
        Element doc = XmlSetting.getSimulatorElement();
        if (doc == null) {
        	// With no simulator element the map stays empty, so every cluster uses the built-in
        	// defaults.
        	return;
        }
        List clusterTypesList = doc.getChildren("cluster-type");
        Iterator iter = clusterTypesList.iterator();
        while (iter.hasNext()) {
        	Element clusterTypeElement = (Element) iter.next();
        	String name = clusterTypeElement.getAttributeValue("name");
        	SimulatorParameters sp = new SimulatorParameters();
        	loadClusterTypeParameters(clusterTypeElement, sp);
        	// If two cluster-type elements share a name, the later one replaces the earlier one.
        	hmSimParams.put(name, sp);
        }
    }

    /**
     * Load the cluster parameters.
     * @param clusterTypeElement
     */
    private void loadClusterTypeParameters(Element clusterTypeElement, SimulatorParameters sp) {
        List parametersList = clusterTypeElement.getChildren("simulation-parameters");
        if (parametersList == null) {
        	return;
        }

        // One try covers the whole loop. A missing name or attribute, or a value that is not a
        // number, stops the remaining parameter elements from being read. Setters already called
        // keep their new values, so a signal can end up partly configured.
        try {
	        Iterator iter = parametersList.iterator();
	        while (iter.hasNext()) {
	        	Element parameterElement = (Element) iter.next();
	        	String name = parameterElement.getAttributeValue("name");

	        	if (name.equals(SignalType.CPU_UTILIZATION.getName())) {
	        		sp.setCpuUtililizationScale(parameterElement.getAttribute("scale").getDoubleValue());
	        		sp.setCpuUtililizationConstant(parameterElement.getAttribute("constant").getDoubleValue());
			        sp.setCpuUtililizationMax(parameterElement.getAttribute("max").getDoubleValue());
	        	} else if (name.equals(SignalType.RESPONSE_TIME.getName())) {
	        		sp.setResponseTimeScale(parameterElement.getAttribute("scale").getDoubleValue());
	        		sp.setResponseTimeConstant(parameterElement.getAttribute("constant").getDoubleValue());
			        sp.setResponseTimeMax(parameterElement.getAttribute("max").getDoubleValue());
	        	} else if (name.equals(SignalType.ARRIVAL_RATE.getName())) {
	        		sp.setArrivalRateNoiseScale(parameterElement.getAttribute("noise-scale").getDoubleValue());
	        		sp.setArrivalRateOutputRatio(parameterElement.getAttribute("output-ratio").getDoubleValue());
	        	}
	        }
        } catch (Exception e) {
        	log.warn("invalid format in 'simulation-parameters' section of XML file.");
        	log.warn(e.toString());
        }
    }

    /** Updates the performance data of the given application, or of every application
     * not in maintenance when no application is given. */
    public void updatePerformanceData(ApplicationUC initDcm, Application application) {
		// Use the DCM object from the input parameter to get the
        // cluster/server/app data
    	dcm = initDcm;
    	
		// DCM api - get all required clusters
    	if (application == null) {
		    Collection appset = dcm.findAllApplications();
		    
		    // Process each application to update the performance data.
		    Iterator iter = appset.iterator();
		    while (iter.hasNext()) {
		    	Application app = (Application) iter.next();
		    	// Maintenance applications are skipped only in this all-applications pass. An
		    	// application passed in directly is updated even when it is in maintenance.
		    	if (app.isInMaintenance()) {
		    		continue;
		    	}
		    	
		    	updateDataForApp(app);
		    }
    	} else {
    		updateDataForApp(application);
    	}
    }

	/** Update performance data caused by the Application objects */
    private void updateDataForApp(Application application) {
    	Collection clusters = dcm.findClustersByApplicationId(application.getId());
        SimApp simApp = simulatorModel.getApplicationPeer(application.getId());
        // Without a simulator peer for the application, none of its clusters are updated.
        if (simApp == null) {
        	log.warn("No Simulator configuration for application ID=" + application.getId() + " name=" + application.getName());
        	return;
        }
        
		// Get the arrival rate object for this application. Note that a cluster
    	// (or 'tier') might not need to have an arrival rate object (e.g. it's an
    	// app-server or database so it receives all of its traffic from another app).
    	LoadObject loadObject = simApp.getLoadObject();
    	// An application without a load object feeds 0 into its first cluster. Later tiers then
    	// only receive what the chain of output ratios passes on.
    	double arrivalRate = 0.0;
    	if (loadObject != null) {
    		arrivalRate = loadObject.getArrivalRate();
    	}
    	
    	// Update the clusters attached to this application. We assume the clusters
    	// are returned in the correct order.
		Iterator iterCluster = clusters.iterator();
		while (iterCluster.hasNext()) {
			Cluster cluster = (Cluster) iterCluster.next();
			
			// Calculate the appropriate response time, utilization, etc. for the cluster.
			updateDataForCluster(arrivalRate, cluster);
			
			// Propagate the arrival rate to our output ports.
			SimulatorParameters sp = getSimulatorParameters(cluster);
			// The next cluster gets the noise-free rate times the output ratio, so noise does not
			// build up from tier to tier. Example: 100 with ratio 0.5 gives 50 to the next
			// cluster. The result depends on the order the clusters come back in.
			arrivalRate = sp.calcNextTierArrivalRate(arrivalRate);
		}
	}

	/** 
	 * Update the performance parameters of the cluster peers.
	 * @param cluster
	 */
	private void updateDataForCluster(double arrivalRate, Cluster cluster) {
		SimCluster simCluster = simulatorModel.getClusterPeer(cluster.getId());
		// Without a simulator peer for the cluster, it is skipped and the other clusters still
		// get updated.
		if (simCluster == null) {
			log.warn("No Simulator configuration for cluster ID=" + cluster.getId() + " name=" + cluster.getName());
			return;
		}
		SimulatorParameters sp = getSimulatorParameters(cluster);
		
		// As a test, we add some Gaussian noise to the arrival rate of the cluster.
		double clusterArrivalRate = sp.calcArrivalRateWithNoise(arrivalRate);
		simCluster.setPerformanceData(SignalType.ARRIVAL_RATE, clusterArrivalRate);
		
		// We assume that the arrival rate is distributed between operational servers
		// so divide the incoming rate by the number of such servers.
		double arrivalRatePerServer = 0;
		double responseTime = 0;
		double cpuUtilization = 0;
		// Only servers that have not failed share the load. The server list is fetched again below
		// so that every server, failed or not, gets a value.
		int serverCount = getNumberOfOperationalServers(cluster.getId());
		// With no working servers, no response time is written, so the peer keeps its previous
		// value. Every server then gets a CPU utilization of 0.
		if (serverCount > 0) {
			arrivalRatePerServer = clusterArrivalRate / serverCount;

			// Set the response time and cpu utilization
			responseTime = sp.calcResponseTime(arrivalRatePerServer);
			simCluster.setPerformanceData(SignalType.RESPONSE_TIME, responseTime);
            
			cpuUtilization = sp.calcCpuUtilization(arrivalRatePerServer);
			
			log.debug("clusterId=" + cluster.getId()
					+ " numServers=" + serverCount
					+ " AR=" + clusterArrivalRate
					+ " CPU=" + cpuUtilization
					+ " RT=" + responseTime);
		}
		
		// Update every server we know about (even things in maintenance ideally).
		Collection servers = dcm.findServersByClusterId(cluster.getId());
		Iterator iterServer = servers.iterator();
		while (iterServer.hasNext()) {
			Server server = (Server) iterServer.next();
			// Each peer lookup and update is done while holding the lock on the shared model.
			synchronized (simulatorModel) {
				SimPeer simServer = simulatorModel.getServerPeer(server.getId());
				if (simServer != null) {
					// If a server has failed, its utilization becomes zero.
					simServer.setPerformanceData(SignalType.CPU_UTILIZATION,
							server.isFailed() ? 0.0 : cpuUtilization);
				} else {
					log.debug("serverID " + server.getId() + " does not have a simServer entry!");
				}
			}
		}
		
		// If we have a load-balancer on this cluster, split the arrival rate between
		// the load balancers that are available.
		int lbalancerCount = 0;
		Collection lbalancers = dcm.findLoadBalancersByClusterId(cluster.getId());
		Iterator lbalancerIter = lbalancers.iterator();
		while (lbalancerIter.hasNext()) {
			LoadBalancer lbalancer = (LoadBalancer) lbalancerIter.next();
			if (!lbalancer.isFailed()) {
				lbalancerCount++;
			}
		}
		
		double arrivalRatePerLbalancer = 0;
		// If every balancer has failed, the share stays 0 and all of them get 0.
		if (lbalancerCount > 0) {
			// Split the requests evenly between the available load-balancers.
			arrivalRatePerLbalancer = clusterArrivalRate / lbalancerCount;
		}
		
		// A second pass is needed because the per-balancer share depends on the count of working
		// balancers, which the first pass computes.
		lbalancerIter = lbalancers.iterator();
		while (lbalancerIter.hasNext()) {
			LoadBalancer lbalancer = (LoadBalancer) lbalancerIter.next();
			synchronized (simulatorModel) {
				SimPeer simLbalancer = simulatorModel.getClusterPeer(cluster.getId(), lbalancer.getId());
				// The lookup can return the cluster's own peer. Writing to it here would overwrite
				// the cluster-wide arrival rate set above with the per-balancer share.
				if (simLbalancer != null && simLbalancer != simCluster) {
					// If a load-balancer fails, its arrival rate becomes zero.
					simLbalancer.setPerformanceData(SignalType.ARRIVAL_RATE,
							lbalancer.isFailed() ? 0.0 : arrivalRatePerLbalancer);
					// The engine reads the cluster's response time through its balancers.
					simLbalancer.setPerformanceData(SignalType.RESPONSE_TIME,
							simCluster.getPerformanceData(SignalType.RESPONSE_TIME));
				}
			}
		}
	}

	/** Method to get the number of servers that are operational - in other words,
	 * the ones that have not failed. */
	private int getNumberOfOperationalServers(int clusterId) {
		int count = 0;

		Collection servers = dcm.findServersByClusterId(clusterId);
		Iterator iterServer = servers.iterator();
		while (iterServer.hasNext()) {
			Server server = (Server) iterServer.next();
			if (!server.isFailed()) {
				count++;
			}
		}

		return count;
	}


	/**
	 * Method to return the configuration parameters of the simulated cluster;
	 * currently always those of the "UNKNOWN" cluster type, or the defaults.
	 * @param cluster is the cluster being simulated
	 * @return the simulator parameters to use
	 */
	private SimulatorParameters getSimulatorParameters(Cluster cluster) {
		// The cluster argument is not used. Every cluster shares the parameters of the "UNKNOWN"
		// type, including its random generator. If that type is not configured, each call returns
		// fresh defaults.
		SimulatorParameters sp = (SimulatorParameters) hmSimParams.get("UNKNOWN");
		
		if (sp == null) {
			sp = new SimulatorParameters();
		}
		
		return sp;
	}

	/**
	 * Class to encapsulate the simulator parameters.
	 */
	class SimulatorParameters {
	    /**
	     * Used only for the arrival-rate noise. It is seeded by the default Random constructor, so
	     * runs are not repeatable.
	     */
	    private Random rnd = new Random();

	    private double cpuUtililizationScale = DEFAULT_cpuUtililizationScale;
	    private double cpuUtililizationConstant = DEFAULT_cpuUtililizationConstant;
	    private double cpuUtililizationMax = DEFAULT_cpuUtililizationMax;

	    private double responseTimeScale = DEFAULT_responseTimeScale;
	    private double responseTimeConstant = DEFAULT_responseTimeConstant;
	    /** response time used when the arrival rate reaches the response time constant, and its cap below it */
	    private double responseTimeMax = DEFAULT_responseTimeMax;

	    private double arrivalRateNoiseScale = DEFAULT_arrivalRateNoiseScale;
	    private double arrivalRateOutputRatio = DEFAULT_arrivalRateOutputRatio;
	    
	    public SimulatorParameters() {
	    }
	    
	    public double getCpuUtililizationScale() {
	        return cpuUtililizationScale;
	    }
	    
	    public double getCpuUtililizationConstant() {
	        return cpuUtililizationConstant;
	    }
	    
	    public double getCpuUtililizationMax() {
	        return cpuUtililizationMax;
	    }
	    
	    public double getResponseTimeScale() {
			return responseTimeScale;
		}
	    
	    public double getResponseTimeConstant() {
	        return responseTimeConstant;
	    }
	    
	    public double getResponseTimeMax() {
	        return responseTimeMax;
	    }

	    public double getArrivalRateNoiseScale() {
			return arrivalRateNoiseScale;
		}
	    
	    public double getArrivalRateOutputRatio() {
			return arrivalRateOutputRatio;
		}
	    
	    public void setCpuUtililizationScale(double value) {
	        cpuUtililizationScale = value;
	    }
	    
	    public void setCpuUtililizationConstant(double value) {
	        cpuUtililizationConstant = value;
	    }
	    
	    public void setCpuUtililizationMax(double value) {
	        cpuUtililizationMax = value;
	    }
	    
	    public void setResponseTimeScale(double value) {
	    	responseTimeScale = value;
	    }

	    public void setResponseTimeConstant(double value) {
	        responseTimeConstant = value;
	    }

	    public void setResponseTimeMax(double value) {
	        responseTimeMax = value;
	    }

	    public void setArrivalRateNoiseScale(double value) {
			arrivalRateNoiseScale = value;
		}
	    
	    public void setArrivalRateOutputRatio(double value) {
			arrivalRateOutputRatio = value;
		}
	    
	    /**
	     * The arrivalRate is a parameter that represents how many requests are being sent to
	     * the cluster of servers.  It is not broken down per server.  To introduce some randomness,
	     * Gaussian noise scaled by the noise scale is added to it.
	     * @param arrivalRate is the arrivalRate for the cluster
	     * @return the arrivalRate with noise added, never negative
	     */
	    public double calcArrivalRateWithNoise(double arrivalRate) {
			// nextGaussian has mean 0 and standard deviation 1, so the noise scale is the standard
			// deviation. With the default scale of 0.0 the rate passes through unchanged. A large
			// negative draw is clamped to 0.
			arrivalRate += rnd.nextGaussian() * getArrivalRateNoiseScale();
			if (arrivalRate < 0) {
				// a negative arrival rate makes no sense
				arrivalRate = 0;
			}

			return arrivalRate;
		}

	    /**
	     * Calculate the response time for a request is assigned to a server.
	     * @param arrivalRate is the number of requests per second
	     * @return the response time for those requests
	     */
	    public double calcResponseTime(double arrivalRate) {
			double responseTime = getResponseTimeMax();
			if (arrivalRate < getResponseTimeConstant()) {
				// Queue-style curve: scale / (constant - rate). With the defaults (scale 1.0,
				// constant 77.0), a per-server rate of 67 gives 1 / (77 - 67) = 0.1. At or above
				// the constant the divisor would be zero or negative, so the max (100 by default)
				// is used instead. Just below the constant the curve is capped at the max too.
				responseTime = Math.min(responseTime, getResponseTimeScale() / (getResponseTimeConstant() - arrivalRate));
			}

			return responseTime;
		}

	    /**
	     * Calculate the CPU utilization for a request is assigned to a server.
	     * @param arrivalRate is the number of requests per second
	     * @return the cpu utilization, at most the configured maximum
	     */
	    public double calcCpuUtilization(double arrivalRate) {
			// Linear model, capped at the max. With the defaults, 10 requests per second give
			// 0.0037 + 0.0129 * 10 = 0.1327. The 1.0 cap is reached at about (1 - 0.0037) / 0.0129
			// = 77.2 requests per second.
			double cpuUtilization = getCpuUtililizationConstant() + getCpuUtililizationScale() * arrivalRate;
			if (cpuUtilization > getCpuUtililizationMax()) {
				cpuUtilization = getCpuUtililizationMax();
			}

			return cpuUtilization;
		}

	    /**
	     * Calculate the arrivalRate for a request when it is output to another tier.
	     * @param arrivalRate is the input arrivalRate
	     * @return the output arrivalRate
	     */
	    public double calcNextTierArrivalRate(double arrivalRate) {
			return arrivalRate * getArrivalRateOutputRatio();
		}
	}	
}
