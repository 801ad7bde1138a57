/*
 * Tests the data acquisition engine while the simulator drives it under fast settings. A listener
 * puts each sample on a blocking queue, and next waits up to 10 s for the following one. The tests
 * subscribe to cluster and server signals and compare sample values with the simulator's own data.
 * They also check that an unsubscribed signal, a run without a handler and a server from another
 * cluster come back unavailable or are rejected. tearDown stops polling before the simulator and
 * restores the settings.
 */
package com.quasavio.kanaha.dataacquisitionengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.simulator.Simulator;
import com.quasavio.kanaha.simulator.SimulatorTest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the engine over src/test/resources/tdnetwork-fast.xml: cluster 10 (WebShop's web tier,
 * load balancer 19) and its server 11.
 */
public class DataAcquisitionEngineTest {

  private DataAcquisitionEngine engine = DataAcquisitionEngineFactory.newDataAcquisitionEngine();

  /**
   * Unbounded queue that hands samples from the listener to the test.
   */
  private BlockingQueue samples = new LinkedBlockingQueue();

  private Simulator simulator = new Simulator();

  private String savedSettings;

  private void startPolling() {
    // The listener is added before polling starts, so no sample is lost.
    engine.addSampleListener(new SampleListener() {
      public void onSample(Sample sample) {
        samples.add(sample);
      }
    });
    engine.startPolling();
  }

  private Sample next() throws InterruptedException {
    Sample sample = (Sample) samples.poll(10, TimeUnit.SECONDS);
    assertNotNull("no sample", sample);
    return sample;
  }

  @Before
  public void setUp() throws Exception {
    savedSettings = SimulatorTest.useFastSettings();
  }

  @After
  public void tearDown() throws Exception {
    engine.stopPolling();
    simulator.stop();
    SimulatorTest.restoreSettings(savedSettings);
  }

  @Test
  public void samplesCarryTheSimulatorsValuesUntilUnsubscribed() throws Exception {
    // Simulator and engine both run every 50 ms.
    simulator.setDcm(UCFactory.newApplicationUC());
    // The simulator gets the model from UCFactory before it starts.
    simulator.start();
    Signal rate = engine.subscribe(10, SignalType.ARRIVAL_RATE);
    Signal cpu = engine.subscribe(10, 11, SignalType.CPU_UTILIZATION);
    startPolling();
    // Wait for a sample taken after a simulator update, read before the next one.
    boolean same = false;
    // Up to 50 samples, each 50 ms apart. simRate > 0 rules out a simulator that has not updated
    // yet, and both values must match within 1e-9.
    for (int i = 0; i < 50 && !same; i++) {
      Sample sample = next();
      assertTrue(rate.available(sample) && cpu.available(sample));
      double simRate = simulator.getPerformanceData(DcmObjectType.CLUSTER.getId(), 10, -1,
          SignalType.ARRIVAL_RATE.getId());
      double simCpu = simulator.getPerformanceData(DcmObjectType.SERVER.getId(), 11, -1,
          SignalType.CPU_UTILIZATION.getId());
      same = simRate > 0 && Math.abs(rate.value(sample) - simRate) < 1e-9
          && Math.abs(cpu.value(sample) - simCpu) < 1e-9;
    }
    assertTrue(same);
    engine.unsubscribe(cpu);
    // Samples already queued are dropped; the first sample after that is skipped too, as its round
    // may have begun before unsubscribe.
    samples.clear();
    next(); // may come from a round begun before unsubscribe
    Sample after = next();
    assertFalse(cpu.available(after));
    // An unavailable signal reads 0.0, while the rate subscription still delivers.
    assertEquals(0.0, cpu.value(after), 0.0);
    assertTrue(rate.available(after));
  }

  @Test
  public void withoutHandlerNoSignalIsAvailable() throws Exception {
    // With the factory's default config cleared, all four subscriptions must be unavailable in the
    // first sample.
    DataAcquisitionEngineFactory.setDefaultConfig(null);
    Signal[] signals = { engine.subscribe(10, SignalType.ARRIVAL_RATE),
        engine.subscribe(10, SignalType.CPU_UTILIZATION),
        engine.subscribe(10, SignalType.NUMBER_OF_SERVERS),
        engine.subscribe(10, 11, SignalType.CPU_UTILIZATION) };
    startPolling();
    Sample sample = next();
    for (int i = 0; i < signals.length; i++) {
      assertFalse(signals[i].toString(), signals[i].available(sample));
    }
  }

  @Test(expected = SubscriptionException.class)
  public void serverOfAnotherClusterIsRejected() throws Exception {
    // Server 11 belongs to cluster 10, so subscribing to it through cluster 20 must throw
    // SubscriptionException.
    engine.subscribe(20, 11, SignalType.CPU_UTILIZATION);
  }
}
