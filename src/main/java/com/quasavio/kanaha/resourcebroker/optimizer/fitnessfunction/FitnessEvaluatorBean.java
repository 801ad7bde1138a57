package com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction;

import com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction;
import com.quasavio.kanaha.resourcebroker.optimizer.OptimalCluster;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChange;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChangeItem;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Holds per-cluster parameters and the shared pool parameters. setPoolParameters must be called
 * before scoring. Otherwise calculateClusterFitness throws MissingFitnessPoolParameter, and the
 * scoring methods log it and return a partial result.
 */
public class FitnessEvaluatorBean implements FitnessEvaluator {
	public static final String IBM_COPYRIGHT =
	    "Licensed Materials - Property of IBM\n" +
	    "5724-F75\n" +
	    "(C) Copyright IBM Corp.  2003\n" +
	    "All Rights Reserved\n" +
	    "US Government Users Restricted Rights -Use, duplication or \n" +
	    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static Logger log = Logger.getLogger(FitnessEvaluatorBean.class.getName());

	private HashMap hmClusterParameters = null;
	private FitnessPoolParameters poolParameters = null;

	public static final double MINIMUM_CPU_UTILIZATION = 0.10;


	public FitnessEvaluatorBean()
	{
		hmClusterParameters = new HashMap();
	}


	/**
	 * Stores the parameters of a cluster, keyed by its cluster id.
	 *
	 * @param clusterParameters
	 */
	public void setClusterParameters(OptimalCluster clusterParameters)
	{
		int clusterId = clusterParameters.getClusterId();
		// A second call with the same cluster id replaces the earlier parameters, so each cluster
		// is scored once.
		hmClusterParameters.put(new Integer(clusterId), clusterParameters);
	}

	/**
	 * Returns the parameters stored for the given cluster id, or null if none are stored.
	 *
	 * @param clusterId
	 */
	public OptimalCluster getClusterParameters(int clusterId)
	{
		return (OptimalCluster)hmClusterParameters.get(new Integer(clusterId));
	}


	/**
	 *
	 * @param poolParameters
	 */
	public void setPoolParameters(FitnessPoolParameters poolParameters)
	{
		this.poolParameters = poolParameters;
	}


	/**
	 * Sums the fitness of every cluster with no servers added or removed.  If any cluster has fewer
	 * servers than its minimum, WORST_POSSIBLE_FITNESS is returned instead.
	 */
	public double getStartingNodeFitness()
	{
		double totalFitnessValue = 0;
		Iterator iter = hmClusterParameters.values().iterator();

		try{
			while (iter.hasNext())
			{
				OptimalCluster clusterParameters = (OptimalCluster)iter.next();

				// ensure that the cluster is sane before we analyze its performance (cluster size constraints)
				int currentNumberOfServers = clusterParameters.getNumberOfServers();
				if (currentNumberOfServers < clusterParameters.getMinServers())
				{
					totalFitnessValue = FitnessFunctions.WORST_POSSIBLE_FITNESS;

					log.debug("Assigning WORST_POSSIBLE_FITNESS to StartNode of cluster " + clusterParameters.getClusterId());

					// Returns at the first undersized cluster and discards the sum from clusters
					// already visited.
					return totalFitnessValue;
				}
				// Zero servers added and zero net idle change score the cluster as it stands.
				totalFitnessValue += calculateClusterFitness(0, 0, clusterParameters);
			}
		}
		catch(KanahaApplicationException e){
            // On failure the error is logged and the sum accumulated so far is returned.
            log.error(ErrorCode.unexpectedResourceBrokerError,e);
        }

		return totalFitnessValue;
	}


	/**
	 * Sums the fitness of every cluster for the node's infrastructure changes and subtracts
	 * the configuration change threshold.
	 *
	 * @param node
	 * @return
	 */
	public double calculateFitness(TreeNode node)
	{
		NetInfrastructureChange netChange = node.getNetInfrastructureChange();

		// figure out how many changes there were to each cluster and in total:
		int netServersAddedToIdlePool = 0;
		int totalServersChanged = 0;
		
		for (Iterator netChangeItemIterator = netChange.getClusterList().iterator(); netChangeItemIterator.hasNext(); )
		{
			NetInfrastructureChangeItem item = (NetInfrastructureChangeItem)netChangeItemIterator.next();
			// Servers added to clusters come out of the idle pool, so the pool's net change is the
			// negated sum. For example, +2 to one cluster and -1 to another gives -1 here and 3
			// changed servers.
			netServersAddedToIdlePool -= item.getServersChanged(0);
			totalServersChanged += Math.abs(item.getServersChanged(0));
		}

		double totalFitnessValue = 0;
		double threshold = 0;

		try{
			// now OptimalCluster calculates a reward for itself:
			Iterator iter = hmClusterParameters.values().iterator();

			while (iter.hasNext())
			{
				OptimalCluster clusterParameters = (OptimalCluster)iter.next();
				int clusterId = clusterParameters.getClusterId();

				// Clusters absent from the change list keep their size, but they still see the
				// pool-wide idle change.
				NetInfrastructureChangeItem item = netChange.getNetInfrastructureChangeItem(clusterId);

				// item could be null if we had no network changes
				int serversAddedToCluster = 0;
				if (item != null)
					serversAddedToCluster = item.getServersChanged(0);

				totalFitnessValue += calculateClusterFitness(serversAddedToCluster, netServersAddedToIdlePool, clusterParameters);
			}

			// calculate configuration change threshold:
			threshold = FitnessFunctions.infrastructureChangeThreshold(totalServersChanged, poolParameters);
		}
		catch(KanahaApplicationException e){
            // If this fires, the threshold stays 0 and only clusters scored before the failure
            // count.
            log.error(ErrorCode.unexpectedResourceBrokerError,e);
        }

		// Subtracting the threshold means a changed node must beat an unchanged one by at least
		// the change cost.
		return totalFitnessValue - threshold;
	}


	/**
	 *
	 * @param serversAddedToCluster
	 * @param netServersAddedToIdlePool
	 * @param oc
	 * @return
	 * @throws MissingFitnessPoolParameter 
	 */
	public double calculateClusterFitness(int serversAddedToCluster, int netServersAddedToIdlePool, OptimalCluster oc) throws MissingFitnessPoolParameter 
	{
		double currentCPU = oc.getUtilization(); // current CPU utilization
		double currentServers = oc.getNumberOfServers(); // cluster's current number of servers
		double f0 = oc.getFitnessF0(); // fitness at CPU util = 0%
		double f1 = oc.getFitnessF1(); // fitness at CPU util = 100%

		// make sure our FitnessPoolParameters object has been set by caller:
		if (poolParameters == null)
			throw new MissingFitnessPoolParameter();

		double fMax = poolParameters.getFitnessCurveMax();

		double currentIdleServers = poolParameters.getIdlePoolSize();

		// calculate what we think the servers will be once we add/remove
		double proposedServers = currentServers + (serversAddedToCluster);

		// keep a floor under the utilization used for the estimate
		if (currentCPU < MINIMUM_CPU_UTILIZATION)
			currentCPU = MINIMUM_CPU_UTILIZATION;

		// The floor keeps a near-idle cluster's estimate sensitive to size. 0.02 on 4 servers
		// becomes 0.10, so shrinking to 2 servers estimates 0.20 rather than 0.04.
		double estimated = FitnessFunctions.estimateCPUUtilization(currentCPU, currentServers, proposedServers);
		// The bias uses the idle pool after the change. For example, 5 idle servers with 2 taken
		// by clusters gives 3.
		double bias = FitnessFunctions.idleServerBias(currentIdleServers + netServersAddedToIdlePool, poolParameters);	
		
		double fitness = FitnessFunctions.CPUFitness(estimated, bias, f0, fMax, f1, poolParameters);
			
		// figure breach probability and subtract it from the fitness reward:
		double breachProbability = 0;
		BreachProbabilityFunction bpf = oc.getBreachProbFunction();
		// Without a breach probability function, no penalty is subtracted.
		if (bpf != null)
			breachProbability = bpf.classifyBreachProbability((int)proposedServers);
			
		return fitness - breachProbability;
	}


	/**
	 * Return -1 if 'node1' has the lower fitness value, +1 if the higher, and 0 if they're the same
	 * @param node1
	 * @param node2
	 * @return
	 */
	public int compareFitness(TreeNode node1, TreeNode node2)
	{
		// Compares the values already stored on the nodes; nothing is recomputed here.
		double value1 = node1.getFitnessValue();
		double value2 = node2.getFitnessValue();

		if (value1 < value2)
			return FitnessFunctions.FIRST_WORSE_THAN_SECOND;
		else if (value1 > value2)
			return FitnessFunctions.FIRST_BETTER_THAN_SECOND;

		return FitnessFunctions.EQUIVALENT;
	}

}
