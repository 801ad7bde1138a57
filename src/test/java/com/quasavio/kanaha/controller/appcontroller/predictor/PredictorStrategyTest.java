/*
 * Tests how PredictorFactory picks and switches prediction strategies for an application. history
 * stores synthetic arrival rates, one each STEP, from a number of hours back up to now, into a
 * fresh DataCenterModel. strategy asks the factory for WebShop's predictor, and strategy(type)
 * first puts a class from this package in the predictor-type.2.class property. The tests then
 * train predictors online and compare predictions and getPredictorTypeName with the rate shapes.
 * Several tests show that the active type changes after training, depending on history length or
 * prediction error.
 */
package com.quasavio.kanaha.controller.appcontroller.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.ArOnlyModel;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.DateHelper;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.XmlSetting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * Each predictor type chosen by the predictor-type properties of the shipped data center (Default
 * and LinearTrend) or of the type put second, over history stored in the DCM up to now.
 */
public class PredictorStrategyTest {

  /**
   * Sample spacing; the comments here take it as 2 minutes.
   */
  private static final long STEP = Predictor.TIME_BETWEEN_SAMPLES;
  private static final long HOUR = 3600000L;
  private static final int CONSTANT = 0, RAMP = 1, DAILY = 2, WEEKLY = 3;

  private final DataCenterModel dcm = new DataCenterModel(XmlSetting.getRootElement());
  private final Application shop = dcm.findApplication("WebShop");
  /**
   * Rounded down to a multiple of STEP so stored and trained samples fall on the sample grid; for
   * example, with STEP 120000, 1000050000 becomes 999960000.
   */
  private final long now = System.currentTimeMillis() / STEP * STEP;

  /**
   * daily swings between 50 and 150 over each epoch day: a quarter-day past the day boundary,
   * sin(π/2) = 1 gives 150. RAMP adds one per step from 500 at now (504 four steps later). Any
   * shape past DAILY takes the weekly branch: daily minus 40 on Saturday and Sunday by the local
   * calendar, plus a 0.5-high 5-hour wave.
   */
  private double rate(int shape, long t) {
    double daily = 100 + 50 * Math.sin(2 * Math.PI * (t % (24 * HOUR)) / (24 * HOUR));
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(t);
    int day = c.get(Calendar.DAY_OF_WEEK);
    switch (shape) {
      case CONSTANT: return 40;
      case RAMP: return 500 + (t - now) / STEP;
      case DAILY: return daily;
      // With a 5-hour wave, as a weekly fit of an exact pattern leaves no residue to regress.
      default: return (day == Calendar.SATURDAY || day == Calendar.SUNDAY ? daily - 40 : daily)
          + 0.5 * Math.sin(2 * Math.PI * t / (5 * HOUR));
    }
  }

  /** Stores a sample every 2 minutes from the given hours before now up to now. */
  private void history(Application app, int shape, double hours) throws Exception {
    ArrayList samples = new ArrayList();
    // Both ends are included: one hour at a 2-minute step gives 3600000 / 120000 + 1 = 31 samples.
    for (long t = now - (long) (hours * HOUR); t <= now; t += STEP) {
      samples.add(new TimeStampedValue(t, rate(shape, t)));
    }
    // The descriptor has to exist before findSignalDescriptor can return its id.
    dcm.createSignalDescriptor(app.getId(), SignalType.ARRIVAL_RATE.getName());
    dcm.storeSignalSamples(dcm.findSignalDescriptor(app.getId(),
        SignalType.ARRIVAL_RATE.getName()).getId(),
        (TimeStampedValue[]) samples.toArray(new TimeStampedValue[samples.size()]));
  }

  /** Makes the given type the second and most complex one, after DefaultPredictor. */
  private Predictor strategy(String type) throws Exception {
    // Uses the full class name in this test's package, which is also Predictor's package.
    dcm.setProperty(DcmObjectId.KANAHA, KanahaComponent.APPLICATION_CONTROLLER.getId(),
        "predictor-type.2.class", PredictorStrategyTest.class.getPackage().getName() + "." + type);
    return strategy();
  }

  private Predictor strategy() throws Exception {
    // The third argument, 900000, is the same one used for Payroll in
    // strategiesOfTwoApplicationsKeepTheirOwnPredictor.
    return PredictorFactory.getPredictor(dcm, shop, 900000);
  }

  private void assertType(String type, Predictor p) {
    // Compared with the full class name; the same Predictor object can report a different type
    // after training.
    assertEquals(Predictor.class.getPackage().getName() + "." + type, p.getPredictorTypeName());
  }

  private double predict(Predictor p, long t) throws Exception {
    // Only the first predicted rate is checked.
    return p.predictArrivalRates(new Date(t))[0].getValue();
  }

  private boolean train(Predictor p, long t, double value) throws Exception {
    // Returns whether the sample was taken; tests assert false for a repeated slot and for a stale
    // time.
    return p.trainOnline(new TimeStampedValue(t, value));
  }

  @Test
  public void defaultPredictorCarriesTheLastRateForward() throws Exception {
    Predictor p = strategy();
    assertType("DefaultPredictor", p);
    train(p, now, 40);
    // Five steps ahead, the single trained rate 40 is still predicted exactly.
    assertEquals(40, predict(p, now + 5 * STEP), 0.0);
  }

  @Test
  public void aSteadyFractionalRateHasNoErrorSpread() throws Exception {
    Predictor p = strategy();
    for (int i = 0; i < 3; i++) {
      train(p, now + i * STEP, 0.1);
    }
    // Three identical samples of 0.1 leave an error spread of 0 within 1e-6, with no rounding
    // spread.
    assertEquals(0, p.getErrorStdDeviation(now + 2 * STEP, now + 3 * STEP), 1e-6);
  }

  @Test
  public void anArOnlyModelCarriesTheLastSampleUntilTrainedAndLooksAheadPastMidnight()
      throws Exception {
    DateHelper days = new DateHelper(2);
    // A spacing that does not divide a day, with a sample in its last, shorter slot.
    ArOnlyModel model = new ArOnlyModel(7000000, 2);
    long late = days.getDayStart(now) + 85800000L;
    model.setCurrentValues(new TimeStampedValue[] {new TimeStampedValue(late, 40)});
    // Before any training, the model returns the value it was given.
    assertEquals(40, model.predict(new Date(late)), 0.0);

    model = new ArOnlyModel((int) STEP, 2);
    // 720 samples of 2 minutes make 24 hours of the weekly shape.
    double[] day = new double[720];
    for (int i = 0; i < day.length; i++) {
      day[i] = rate(WEEKLY, now + i * STEP);
    }
    model.train(day);
    // The day start of a time 25 hours after today's start is the next midnight; a window across
    // it must have the same spread as one at midday.
    long midnight = days.getDayStart(days.getDayStart(now) + 25 * HOUR);
    assertEquals(model.getErrorStdDeviation(midnight - 12 * HOUR, midnight - 12 * HOUR + 2 * STEP),
        model.getErrorStdDeviation(midnight - STEP, midnight + STEP), 0.0);
  }

  @Test
  public void linearTrendFollowsTheTrendOfTheLastHourBeforeAnyTraining() throws Exception {
    // One hour of ramp is enough for LinearTrendPredictor, and its prediction four steps ahead
    // must match the ramp (504) within 1e-6.
    history(shop, RAMP, 1);
    Predictor p = strategy();
    assertType("LinearTrendPredictor", p);
    assertEquals(rate(RAMP, now + 4 * STEP), predict(p, now + 4 * STEP), 1e-6);
  }

  @Test
  public void oneDayPredictorFollowsTheDailyPatternFromTheNewestSample() throws Exception {
    // 26 hours of daily pattern, more than one day.
    history(shop, DAILY, 26);
    Predictor p = strategy("OneDayPredictor");
    assertType("OneDayPredictor", p);
    train(p, now + STEP, rate(DAILY, now + STEP));
    assertEquals(rate(DAILY, now + 2 * STEP), predict(p, now + 2 * STEP), 0.05);
    // A level 30 above the pattern, from the newest sample on.
    train(p, now + 2 * STEP, rate(DAILY, now + 2 * STEP) + 30);
    train(p, now + 3 * STEP, rate(DAILY, now + 3 * STEP) + 30);
    assertEquals(rate(DAILY, now + 4 * STEP) + 30, predict(p, now + 4 * STEP), 0.5);
  }

  @Test
  public void arOnlyPredictorFollowsTheDailyPatternAndALaterStrategyKeepsItsTraining()
      throws Exception {
    // 50 hours of history; the prediction one step ahead must be within 1.0.
    history(shop, DAILY, 50);
    Predictor p = strategy("ArOnlyPredictor");
    assertType("ArOnlyPredictor", p);
    // Within one step of change, which is what the models give in the first hour of a day.
    assertEquals(rate(DAILY, now + STEP), predict(p, now + STEP), 1.0);
    Date trained = p.getLastPredictionTrainingTime();
    assertNotNull(trained);
    // A strategy built later returns the same training time, so the earlier training is kept.
    assertEquals(trained, strategy().getLastPredictionTrainingTime());
  }

  @Test
  public void oneWeekPredictorFollowsTheWeeklyPattern() throws Exception {
    // Two weeks of history, so both weekend days appear twice.
    history(shop, WEEKLY, 14 * 24);
    Predictor p = strategy("OneWeekPredictor");
    assertType("OneWeekPredictor", p);
    assertEquals(rate(WEEKLY, now + STEP), predict(p, now + STEP), 1.0);
    // Starts a day ahead and walks forward to the next Saturday; only the hour is set to 12, so
    // the minutes carry over from now.
    Calendar saturday = Calendar.getInstance();
    saturday.setTimeInMillis(now + 24 * HOUR);
    while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
      saturday.add(Calendar.DAY_OF_MONTH, 1);
    }
    saturday.set(Calendar.HOUR_OF_DAY, 12);
    long t = saturday.getTimeInMillis();
    assertEquals(rate(WEEKLY, t), predict(p, t), 1.0);
    // A second sample in the same 2-minute slot adds nothing.
    train(p, now + STEP, 100);
    // The first sample in that slot fills it, so a second one 30 s later returns false.
    assertFalse(train(p, now + STEP + 30000, 100));
  }

  @Test
  public void aLargePredictionErrorFallsBackAndTheHourlySearchClimbsBack() throws Exception {
    // A constant rate of 40 over one hour selects LinearTrendPredictor.
    history(shop, CONSTANT, 1);
    Predictor p = strategy();
    assertType("LinearTrendPredictor", p);
    // Off the 2-minute grid, as the application controller asks.
    assertEquals(40, predict(p, now + 4 * STEP + 30000), 1e-6);
    // Two samples of 4000 against a prediction of 40 give an error large enough to fall back to
    // DefaultPredictor.
    train(p, now + 4 * STEP, 4000);
    train(p, now + 5 * STEP, 4000);
    assertType("DefaultPredictor", p);
    // A sample an hour later starts the hourly search, which climbs back to LinearTrendPredictor.
    train(p, now + HOUR + STEP, 40);
    assertType("LinearTrendPredictor", p);
  }

  @Test
  public void aFailedModelUpdateFallsBack() throws Exception {
    history(shop, DAILY, 26);
    Predictor p = strategy("OneDayPredictor");
    // Two days back, outside the buffer OneDayPredictor updates.
    assertFalse(train(p, now - 48 * HOUR, 100));
    assertType("DefaultPredictor", p);
  }

  @Test
  public void samplesTrainedByOneStrategyAreTheHistoryOfTheNext() throws Exception {
    // 50 / 60.0 avoids integer division: 50 minutes gives 26 samples, less than the hour
    // LinearTrendPredictor needs, so DefaultPredictor is used.
    history(shop, CONSTANT, 50 / 60.0);
    Predictor p = strategy();
    assertType("DefaultPredictor", p);
    // Five more samples extend the history to 60 minutes, so the next strategy built is
    // LinearTrendPredictor.
    for (int i = 1; i <= 5; i++) {
      train(p, now + i * STEP, 40);
    }
    assertType("LinearTrendPredictor", strategy());
  }

  @Test
  public void strategiesOfTwoApplicationsKeepTheirOwnPredictor() throws Exception {
    Application payroll = dcm.findApplication("Payroll");
    // Each application gets its own history: a constant rate for WebShop, a ramp for Payroll.
    history(shop, CONSTANT, 2);
    Predictor p = strategy();
    history(payroll, RAMP, 2);
    Predictor other = PredictorFactory.getPredictor(dcm, payroll, 900000);
    // The hourly search of the first.
    train(p, now + HOUR + STEP, 40);
    assertEquals(40, predict(p, now + HOUR + 2 * STEP), 1e-6);
    // Payroll's predictor still follows its own ramp after WebShop's predictor was trained and
    // searched.
    assertEquals(rate(RAMP, now + STEP), predict(other, now + STEP), 1e-6);
  }
}
