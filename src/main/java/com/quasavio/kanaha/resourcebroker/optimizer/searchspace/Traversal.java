package com.quasavio.kanaha.resourcebroker.optimizer.searchspace;

public interface Traversal {
	/**
	 * Resets traversal state; DepthFirstTraversalBean clears only its visited set.
	 */
	void init();
	
	// Explore the next possible node from the possible candidates at this node
	// If there is no possible node, it traverses back a level up and finds an alternative node to traverse
	// if there is no possible node in the tree, the traversal fails and returns null
	// It just explores in one direction following the criteria given in the algorithm
	TreeNode traverseNextNode();
	
	// Returns best node seen in the traversal
	TreeNode getBestSoFarNode();
}
