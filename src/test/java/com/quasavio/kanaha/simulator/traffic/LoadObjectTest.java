/*
 * Tests the traffic load model that is built from an XML element holding a list of timed
 * functions. The first test writes a two-sample file and builds a step, a ramp, a capped sine and
 * a sample-file function. It then starts the live LoadObject and records each distinct arrival
 * rate it sees within three seconds, and expects the list to start over after the last function.
 * The second test builds an AppLoadFunction directly and reads its rate at fixed times.
 */
package com.quasavio.kanaha.simulator.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/**
 * An application's traffic functions over time.
 */
public class LoadObjectTest {

  /**
   * Builds a function element from its type and from name/value pairs given in alternating array
   * slots; an odd-length array makes attributes[i + 1] throw ArrayIndexOutOfBoundsException.
   */
  private static Element function(String type, String[] attributes) {
    Element function = new Element("function").setAttribute("function_type", type);
    for (int i = 0; i < attributes.length; i += 2) {
      function.setAttribute(attributes[i], attributes[i + 1]);
    }
    return function;
  }

  @Test
  public void functionsPlayInTurnCappedAndRepeat() throws Exception {
    File file = File.createTempFile("samples", ".txt");
    file.deleteOnExit();
    FileWriter out = new FileWriter(file);
    out.write("0 40\n1 50\n");
    out.close();
    Element appFunction = new Element("app_function").setAttribute("max_amplitude", "100");
    appFunction.addContent(function("StepFunction", new String[] {"amplitude", "10",
        "duration", "150"}));
    appFunction.addContent(function("RampFunction", new String[] {"slope", "100",
        "init_value", "20", "duration", "150"}));
    // The sine's first quarter, 500 rising to 1000, is capped at 100 throughout.
    appFunction.addContent(function("SinFunction", new String[] {"amplitude", "500",
        "period", "600", "duration", "150"}));
    appFunction.addContent(function("SampleFileFunction", new String[] {"file_name",
        file.getPath(), "sample_duration", "100"}));
    LoadObject load = new LoadObject(appFunction, 0, 1);
    load.start();
    // The phases seen in turn; -1 stands for the ramp, from 20 rising by 100 per second.
    List phases = new ArrayList();
    long end = System.currentTimeMillis() + 3000;
    // Polls until seven phases are seen or three seconds pass, whichever comes first, so a stalled
    // load fails the assertion instead of hanging.
    while (phases.size() < 7 && System.currentTimeMillis() < end) {
      double rate = load.getArrivalRate();
      // Any rate in [20, 35) collapses to -1, so the whole rising ramp counts as one phase, while
      // exact values such as the step's 10 and the capped 100 are kept.
      Double phase = new Double(rate >= 20 && rate < 35 ? -1 : rate);
      // Only a change from the last recorded value is added, so the many polls within one phase
      // count once.
      if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(phase)) {
        phases.add(phase);
      }
      Thread.sleep(2);
    }
    // Expected order: step 10, ramp, sine capped at 100, samples 40 then 50, and then the step and
    // ramp again, which shows the list repeats.
    assertEquals(Arrays.asList(new Double[] {new Double(10), new Double(-1), new Double(100),
        new Double(40), new Double(50), new Double(10), new Double(-1)}), phases);
    // After an explicit rate is set, the test expects the object to report not running and to
    // return exactly that rate.
    load.setArrivalRate(300);
    assertTrue(!load.isRunning() && load.getArrivalRate() == 300);
  }

  @Test
  public void sineRisesAndFallsOverItsPeriodFromItsOwnStart() {
    ArrayList functions = new ArrayList();
    functions.add(new StepFunction(function("StepFunction", new String[] {"amplitude", "10",
        "duration", "1000"}), 0));
    functions.add(new SinFunction(function("SinFunction", new String[] {"amplitude", "100",
        "period", "2000", "duration", "2000"}), 1000));
    // Rates expected from the sine that starts at 1000 with amplitude 100 and period 2000: 100 at
    // its own start, 100 + 100·sin(π/2) = 200 at 1500, 100 at 2000 and 0 at 2500.
    AppLoadFunction load = new AppLoadFunction(functions, 1000, 1);
    assertEquals(100, load.getArrivalRate(1000), 1e-9);
    assertEquals(200, load.getArrivalRate(1500), 1e-9);
    assertEquals(100, load.getArrivalRate(2000), 1e-9);
    assertEquals(0, load.getArrivalRate(2500), 1e-9);
  }
}
