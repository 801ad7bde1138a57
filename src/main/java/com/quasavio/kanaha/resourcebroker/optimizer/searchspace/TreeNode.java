/*
 * Search-tree node contract: a settable fitness score, the last change applied, and the cumulative
 * change.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.searchspace;

public interface TreeNode {
	public double getFitnessValue();
	public void setFitnessValue(double fitnessValue);
	@Override
	public int hashCode();
	public InfrastructureChange getLastChange();
	public NetInfrastructureChange getNetInfrastructureChange();
}
