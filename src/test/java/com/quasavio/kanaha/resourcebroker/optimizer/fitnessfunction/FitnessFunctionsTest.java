/*
 * Checks the fitness rules with spare pool 100's shipped settings, which are read through the
 * model into pool parameters. The rules covered are the CPU fitness curve, the bias by the number
 * of idle servers left in the pool, and the cost of changing servers.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction;

import static org.junit.Assert.assertEquals;

import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.resourcebroker.optimizer.PersistedPoolProperties;
import com.quasavio.kanaha.util.XmlSetting;

import org.junit.Test;

/**
 * The fitness rules with the settings of the shipped spare pool 100: target CPU 0.6, plateau
 * width 0.2, idle factor 0.1, target idle servers 1, change costs 0.05 then 0.02.
 */
public class FitnessFunctionsTest {

  /**
   * JUnit makes a new instance for each test, so setMaxPoolSize in one test does not carry into
   * another.
   */
  private final FitnessPoolParameters pool = new FitnessPoolParameters(
      new PersistedPoolProperties(new DataCenterModel(XmlSetting.getRootElement()), 100));

  /**
   * Declared so that the checked exception from the field initializer can propagate.
   */
  public FitnessFunctionsTest() throws Exception {
  }

  @Test
  public void cpuFitnessRisesToThePlateauAndFallsToF1() throws Exception {
    // Points on the curve: 0.25 gives 0.5, 0.65 lies on the plateau at 1, 0.85 gives 0, and full
    // utilization gives -1.
    assertEquals(0.5, FitnessFunctions.CPUFitness(0.25, 0, 0, 1, -1, pool), 1e-9);
    assertEquals(1, FitnessFunctions.CPUFitness(0.65, 0, 0, 1, -1, pool), 1e-9);
    assertEquals(0, FitnessFunctions.CPUFitness(0.85, 0, 0, 1, -1, pool), 1e-9);
    assertEquals(-1, FitnessFunctions.CPUFitness(1, 0, 0, 1, -1, pool), 1e-9);
    // A second argument of 0.2 moves the 0.85 point back onto the plateau at 1.
    assertEquals(1, FitnessFunctions.CPUFitness(0.85, 0.2, 0, 1, -1, pool), 1e-9);
  }

  @Test
  public void idleServerBiasFavoursBusierClustersWhenThePoolRunsShort() throws Exception {
    pool.setMaxPoolSize(3);
    // With a pool of 3 and a target of 1 idle server, 0 idle gives +0.1, 1 idle gives 0, and 3
    // idle gives -0.1, the idle factor at each end.
    assertEquals(0.1, FitnessFunctions.idleServerBias(0, pool), 1e-9);
    assertEquals(0, FitnessFunctions.idleServerBias(1, pool), 1e-9);
    assertEquals(-0.1, FitnessFunctions.idleServerBias(3, pool), 1e-9);
  }

  @Test
  public void everyChangedServerCosts() throws Exception {
    assertEquals(0, FitnessFunctions.infrastructureChangeThreshold(0, pool), 1e-9);
    // Three changed servers cost 0.09, not 3 * 0.05: 0.05 for the first and 0.02 for each of the
    // other two.
    assertEquals(0.09, FitnessFunctions.infrastructureChangeThreshold(3, pool), 1e-9);
  }
}
