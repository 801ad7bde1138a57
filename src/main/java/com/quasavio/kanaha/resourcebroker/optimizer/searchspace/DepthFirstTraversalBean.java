/*
 * Explores a tree of configuration nodes depth first, one step per call to traverseNextNode. A
 * step builds the children of the current node by applying every candidate InfrastructureChange
 * and drops the visited ones. The HeuristicSearch then prunes the rest, moves that match the
 * cluster needs go to the front, the FitnessEvaluator scores them, and the traversal descends into
 * the first; the ordered sibling list goes on nodesStack. When a node has no children,
 * nextNodeListFromStack backtracks to the next unvisited sibling. currentPath, nodesStack and
 * visitSet are shared by these methods, and bestSoFarNode is checked after every step.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.searchspace;

import com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction.FitnessEvaluator;
import com.quasavio.kanaha.resourcebroker.optimizer.prune.SysLimitKey;
import com.quasavio.kanaha.resourcebroker.optimizer.search.heuristic.HeuristicSearch;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import org.apache.log4j.Logger;

public final class DepthFirstTraversalBean implements Traversal {

	private static Logger log = Logger.getLogger(DepthFirstTraversalBean.class.getName());
	
	// Needs a stack to store the nodes as they are traversed
	private Stack nodesStack;
	
	// The starting point for the depth first traversal
	private TreeNode startNode;
	
	// Current node in the traversal
	private TreeNode currentNode;
	

	
	// Represents the path in the tree for the current tree traversal
	private ArrayList currentPath;
	
	/**
	 * Candidate changes applied to every node to build its children; the caller's list is kept by
	 * reference, not copied.
	 */
	private ArrayList changeList;
	
	private HeuristicSearch searchAlgo;
	
	private FitnessEvaluator fitnessEvaluator;
	
	// Best node seen so far by the traversal
	private TreeNode bestSoFarNode;
	
	/**
	 * Maps a SysLimitKey of cluster id and server type to a Double need; null turns off the
	 * reordering in prioritizeGoodMoves.
	 */
	private HashMap hmClusterNeeds;
	
	private static final double DEFAULT_ADD_THRESHOLD = 0.5;
	/**
	 * Fraction at or above which a positive need is rounded up, so with 0.5 a need of 2.6 becomes
	 * 3 while 2.3 stays 2.3.
	 */
	private double addThreshold = DEFAULT_ADD_THRESHOLD;
	
	private static final double DEFAULT_REMOVE_THRESHOLD = -0.5;
	/**
	 * Mirror of addThreshold for negative needs: with -0.5 a need of -2.7 becomes -3 while -2.3
	 * stays -2.3.
	 */
	private double removeThreshold = DEFAULT_REMOVE_THRESHOLD;

	/**
	 * Set by nextNodeListFromStack when backtracking reaches the start node, which tells
	 * traverseNextNode the tree is exhausted; cleared before each backtrack.
	 */
	private boolean bNoMoreNodes = false;
	
	public DepthFirstTraversalBean(TreeNode newStartNode, ArrayList newInfrastructureChanges,
																	HeuristicSearch hsearch,
																	FitnessEvaluator newFitnessEval,
																	HashMap newClusterNeeds) {
		if(newStartNode == null) {
			throw new IllegalArgumentException("DepthFirstSearch cannot be initialized without a starting node");
		}
		
		// currentPath holds the current node at index 0 and the start node last, and it always has
		// one entry more than nodesStack.
		this.currentPath = new ArrayList();
		this.bestSoFarNode = newStartNode;
		this.currentNode = newStartNode;
		this.startNode = newStartNode;
		this.currentPath.add(this.startNode);		
		this.changeList = newInfrastructureChanges;
	    this.nodesStack = new Stack();
	    this.searchAlgo = hsearch;
	    this.fitnessEvaluator = newFitnessEval;
	    this.visitSet = new HashSet();
	    this.hmClusterNeeds = newClusterNeeds;
	}
	
	/**
	 * Only the visited set is cleared; the stack, path, current and best nodes stay, so earlier
	 * nodes can be returned again.
	 */
	public void init() {
		this.visitSet = new HashSet();
	}
	
	/**
	 * Nodes already returned; whether a regenerated child counts as visited depends on the nodes'
	 * equals and hashCode.
	 */
	private HashSet visitSet;
	
	private boolean hasBeenVisited(HashSet visitedNodes, TreeNode checkNode) {
		if(visitedNodes.contains(checkNode)){
			return true;
		}
		return false;
	}

	public TreeNode traverseNextNode() {		
		
		ArrayList nextNodes = getPossibleNextNodes();
		boolean bEmptyNodes = true;
		
		// Runs at most twice: a child list emptied by pruning goes around once more into the
		// backtracking branch.
		while(bEmptyNodes == true) {
			bEmptyNodes = false;
			if(nextNodes == null || nextNodes.size() == 0) {
			
				// No children and an empty stack means the traversal is still at the start node
				// with nothing to explore.
				if(nodesStack.size() == 0) {
					return null;
				}
	
				// There are no path from the current position:
				// Try the current path
				bNoMoreNodes = false;
				// A sibling returned here is not expanded yet; its children are built on the next
				// call.
				boolean bFoundSibling = nextNodeListFromStack();
				
				if(bNoMoreNodes) {
					return null;
				}
				
				if(bFoundSibling == true) {
					visitSet.add(currentNode);
					
					if(this.fitnessEvaluator.compareFitness(currentNode, this.bestSoFarNode) > 0) {
						bestSoFarNode = currentNode;
					}
		
					return this.currentNode;
				}
				continue;				
			}
			
			ArrayList postPrune = pruneNodeList(nextNodes);
			
			if(postPrune.size() == 0) {
				nextNodes = postPrune;
				bEmptyNodes = true;
				continue;
			}
			
			// Order matters: index 0 of this list becomes the next node, and the rest wait on the
			// stack as siblings for backtracking.
			ArrayList postPrior = prioritizeGoodMoves(postPrune, this.currentNode);		
			evaluateFitness(postPrior);
		
			TreeNode destNode = (TreeNode)postPrior.get(0);
			nodesStack.push(postPrior);		
			
			currentPath.add(0, destNode);
			currentNode = destNode;

			visitSet.add(currentNode);
			
			// Only a positive comparison replaces the best node, so ties keep the earlier one.
			if(this.fitnessEvaluator.compareFitness(currentNode, this.bestSoFarNode) > 0) {
				bestSoFarNode = currentNode;
			}

			return currentNode;
		}
		return null;
	}
	
	// Backtracks through the stack to the next unvisited sibling;
	// sets bNoMoreNodes when the whole tree has been explored
	private boolean nextNodeListFromStack() {
		boolean bFoundSibling = false;
		
		while(bNoMoreNodes == false) {
			ArrayList nodesList = (ArrayList)nodesStack.peek();
			// The head of the top list is always the current node, so one entry left means this
			// level is used up: pop it and step back to the parent. For path [C,A,S] and stack
			// [[A,B],[C]], C is popped, A is dropped from its list, and B becomes current with
			// path [B,S].
			if(nodesList.size() <= 1) {
				nodesStack.pop();
				currentPath.remove(0);
				// Only the start node remains, so every branch has been tried.
				if(currentPath.size() == 1) {
					bNoMoreNodes = true;
					return false;
				} else {
					currentNode = (TreeNode)currentPath.get(0);
				}
				continue;
			}
			
			nodesList.remove(0);
			TreeNode destNode = (TreeNode)nodesList.get(0);
			currentPath.remove(0);
			currentPath.add(0, destNode);					
			currentNode = destNode;
			
			// Visited siblings are skipped, and the loop keeps walking the list or climbing
			// levels.
			if(hasBeenVisited(visitSet, currentNode) == true){
				continue;
			} else {
				bFoundSibling = true;
				break;
			}					
		}
		return bFoundSibling;
	}
	
	private ArrayList pruneNodeList(Collection nodeList) {
		ArrayList unvisitedNodes = new ArrayList();
		Iterator iter = nodeList.iterator();
		while(iter.hasNext()) {
			TreeNode treeNode = (TreeNode)iter.next();
			if(hasBeenVisited(visitSet, treeNode) == false){
				unvisitedNodes.add(treeNode);
			}
		}
		
		// Visited nodes go first; the heuristic then drops branches judged against the current
		// node.
		return searchAlgo.pruneUnnecessaryBranches(unvisitedNodes, this.currentNode);
	}

	private void evaluateFitness(Collection nodeList) {
		Iterator iter = nodeList.iterator();
		while(iter.hasNext()) {
			TreeNode tn = (TreeNode)iter.next();			
		    // Overwrites the parent's fitness that each child was created with.
		    double actualCost = this.fitnessEvaluator.calculateFitness(tn);
		    tn.setFitnessValue(actualCost);
		}
	}

	private ArrayList getPossibleNextNodes() {
		// For configuration optimizer, this method returns the paths from one node.
		// Each path could have multiple changes, with multiple cluster changes 
		ArrayList nextnodes = new ArrayList();
		for(int iIdx = 0; iIdx < changeList.size(); iIdx++) {
			InfrastructureChange change = (InfrastructureChange)changeList.get(iIdx);
			// A ConfigNode parent passes its cumulative change on to the child; any other current
			// node gives children built from the single change alone.
			if(currentNode instanceof ConfigNode) {
				ConfigNode cn = (ConfigNode)currentNode;
				ConfigNode childNode = new ConfigNode(cn.getNetInfrastructureChange(), change, currentNode.getFitnessValue());
				Collection clusterChanges = childNode.getNetInfrastructureChange().getClusterList();
				// Children whose cumulative change lists no cluster are not offered.
				if(clusterChanges == null || clusterChanges.size() == 0) {
					continue;					
				}				
				nextnodes.add(childNode);
				continue;				
			}						
			nextnodes.add(new ConfigNode(null, change, currentNode.getFitnessValue()));
		}
		return nextnodes;
	}
	
	public TreeNode getCurrentNode() {
		return currentNode;
	}
	
	private ArrayList prioritizeGoodMoves(ArrayList moveList, TreeNode parentNode) {
		if(hmClusterNeeds == null){
			return moveList;
		}

		ArrayList priorityList = new ArrayList();

		for(int iMove = 0; iMove < moveList.size(); iMove++) {
			TreeNode tn = (TreeNode)moveList.get(iMove);
			InfrastructureChange lastChng = tn.getLastChange();
			// The cast relies on every candidate being a ConfigNode, as getPossibleNextNodes
			// builds them.
			ConfigNode cn = (ConfigNode)tn;

			NetInfrastructureChange nets = cn.getNetInfrastructureChange();
			// Servers already changed for this cluster and type across the child's cumulative
			// change; 0 when the cluster has no entry.
			NetInfrastructureChangeItem cc = nets.getNetInfrastructureChangeItem(lastChng.getClusterid());

			int iSvrChng = 0;
			if(cc != null) {
				iSvrChng = cc.getServersChanged(lastChng.getServerType());
			}

			Double dblNeed = (Double)hmClusterNeeds.get(new SysLimitKey(lastChng.getClusterid(),lastChng.getServerType()));
			double pureNeed = dblNeed.doubleValue();
			
			double dblThresNeed = 0.0;
			if(pureNeed > 0.0) {
				if((pureNeed - Math.floor(pureNeed)) >= addThreshold) {
					dblThresNeed = Math.ceil(pureNeed);
				} else {
					dblThresNeed = pureNeed;
				}
			} else if(pureNeed < 0.0) {
				if((pureNeed - Math.ceil(pureNeed)) <= removeThreshold) {
					dblThresNeed = Math.floor(pureNeed);
				} else {
					dblThresNeed = pureNeed;
				}
			}
			
			// A move goes to the front when its delta has the same sign as the need truncated
			// toward zero (so a need of 0.8 never qualifies) and the cumulative change has not
			// passed the rounded need. Example: need 2.6, delta +1, cumulative 3 gives 2*1 > 0 and
			// 3 <= 3, so the move is prioritized.
			if((dblNeed.intValue() * lastChng.getDeltaServer() > 0)
					&& (Math.abs(iSvrChng) <= Math.abs(dblThresNeed))) {
				// Front insertion reverses the order among prioritized moves; the others keep
				// their pruned order.
				priorityList.add(0, tn);
			} else {
				priorityList.add(tn);
			}
		}
		return priorityList;
	}
	
	public TreeNode getBestSoFarNode() {
		return this.bestSoFarNode;
	}

	public ConfigNode findNode(NetInfrastructureChange newNetd) {
		ConfigNode cn = null;
		// Linear scan of visited nodes for an equal cumulative change; null when none matches.
		Iterator iter = visitSet.iterator();
		while(iter.hasNext()) {
			cn = (ConfigNode)iter.next();
			NetInfrastructureChange oldNetd = cn.getNetInfrastructureChange();
			if(oldNetd.equals(newNetd)) {
				return cn;
			}
		}
		return null;
	}
	
	public void setAddThreshold(double newAddThreshold) {
		try {
			// Out-of-range values are logged and ignored, so the previous threshold stays and the
			// caller gets no exception.
			if(newAddThreshold >= 1 || newAddThreshold < 0.0) {
				throw new KanahaApplicationException(ErrorCode.unknownOptimizer,
						new IllegalArgumentException("addThreshold value has to be >= 0 and < 1"));
			}
			addThreshold = newAddThreshold;	
		} catch (KanahaApplicationException err) {
			log.error(err.getLogString());
		}
	}

	public double getAddThreshold() {
		return addThreshold;
	}


	public void setRemoveThreshold(double newRemoveThreshold) {
		try {
			// The accepted range is (-1, 0]; anything else is logged and the old value kept.
			if(newRemoveThreshold <= -1 || newRemoveThreshold > 0.0) {
				throw new KanahaApplicationException(ErrorCode.unknownOptimizer,
						new IllegalArgumentException("removeThreshold value has to be <= 0 and > -1"));
			}

			removeThreshold = newRemoveThreshold;	
		} catch (KanahaApplicationException err) {
			log.error(err.getLogString());
		}
	}

	public double getRemoveThreshold() {
		return removeThreshold;
	}
}
