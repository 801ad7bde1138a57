/*
 * Exercises a data center model built from the shipped XML settings. It covers the finders over
 * applications, clusters, servers and spare pools, and component properties read with a default or
 * by key prefix. It also stores signal samples in several batches and reads them back for a time
 * window.
 */
package com.quasavio.kanaha.datacentermodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.XmlSetting;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class DataCenterModelTest {

  /**
   * JUnit makes a new instance for each test method, so each test gets its own model and samples
   * stored in one test are not seen by another.
   */
  private final DataCenterModel dcm = new DataCenterModel(XmlSetting.getRootElement());

  @Test
  public void shippedDataCenterAnswersTheFindersUsedAtStart() {
    assertEquals(2, dcm.findAllApplications().size());
    Application shop = dcm.findApplication("WebShop");
    // WebShop's clusters come back in a fixed order: the web tier first, then the app tier, and
    // nothing after.
    Iterator tiers = dcm.findClustersByApplicationId(shop.getId()).iterator();
    Cluster web = (Cluster) tiers.next();
    assertEquals("webshop-web", web.getName());
    assertEquals("webshop-app", ((Cluster) tiers.next()).getName());
    assertFalse(tiers.hasNext());
    assertEquals(2, dcm.findServersByClusterId(web.getId()).size());
    // The web tier's pool id is an Integer and is unboxed for the spare pool finder; the shipped
    // pool has 3 idle servers.
    assertEquals(3, dcm.findNumberOfIdleServersBySparePoolId(web.getPoolId().intValue()));

    int rb = KanahaComponent.RESOURCE_BROKER.getId();
    assertEquals("PoolOptimizerBean",
        dcm.getProperty(DcmObjectId.KANAHA, rb, "pool-optimizer", "<none>"));
    assertEquals("<none>", dcm.getProperty(DcmObjectId.KANAHA, rb, "no-such-key", "<none>"));
    // Looking up by the prefix "predictor-type" returns four entries, keyed by their full names
    // such as predictor-type.1.enable.
    Map predictors = dcm.getProperties(DcmObjectId.KANAHA,
        KanahaComponent.APPLICATION_CONTROLLER.getId(), "predictor-type");
    assertEquals(4, predictors.size());
    assertEquals("true", predictors.get("predictor-type.1.enable"));
  }

  @Test
  public void findsTheStoredSamplesOfAPeriodInTimeOrder() throws DataCenterException {
    int appId = dcm.findApplication("WebShop").getId();
    dcm.createSignalDescriptor(appId, "ARRIVAL_RATE");
    int id = dcm.findSignalDescriptor(appId, "ARRIVAL_RATE").getId();
    // The samples are given out of time order (3000, 1000, 4000) and spread over two calls, so the
    // read must sort across batches.
    dcm.storeSignalSamples(id, new TimeStampedValue[] {new TimeStampedValue(3000, 3.0),
        new TimeStampedValue(1000, 1.0), new TimeStampedValue(4000, 4.0)});
    dcm.storeSignalSamples(id, new TimeStampedValue[] {new TimeStampedValue(2000, 2.0)});

    // The window from 2000 to 3000 ms includes both ends: the samples at 2000 and 3000 come back
    // in time order, and those at 1000 and 4000 are left out.
    TimeStampedValue[] found = dcm.findSignalSamples(id, new Date(2000), new Date(3000));
    assertEquals(2, found.length);
    assertEquals(2.0, found[0].getValue(), 0.0);
    assertEquals(3.0, found[1].getValue(), 0.0);
  }
}
