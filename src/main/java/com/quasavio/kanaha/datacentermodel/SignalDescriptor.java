package com.quasavio.kanaha.datacentermodel;

import java.util.Date;

/**
 * The history of one signal of an application: its samples are kept by the model under this
 * descriptor's id, together with when the history was last used for training and the best period
 * found for training.
 */
public class SignalDescriptor {

  private final int id;

  final int applicationId;

  final String signalName;

  private Date lastTrained;

  private Date bestPeriodStart;

  private Date bestPeriodEnd;

  SignalDescriptor(int id, int applicationId, String signalName) {
    this.id = id;
    this.applicationId = applicationId;
    this.signalName = signalName;
  }

  /**
   * @return the id
   */
  public int getId() {
    return id;
  }

  /**
   * @return when the history was last used for training, or null
   */
  public Date getLastTrained() {
    return lastTrained;
  }

  /**
   * @param lastTrained when the history was last used for training, or null
   */
  public void setLastTrained(Date lastTrained) {
    this.lastTrained = lastTrained;
  }

  /**
   * @return the start of the best training period, or null
   */
  public Date getBestPeriodStart() {
    return bestPeriodStart;
  }

  /**
   * @param bestPeriodStart the start of the best training period, or null
   */
  public void setBestPeriodStart(Date bestPeriodStart) {
    this.bestPeriodStart = bestPeriodStart;
  }

  /**
   * @return the end of the best training period, or null
   */
  public Date getBestPeriodEnd() {
    return bestPeriodEnd;
  }

  /**
   * @param bestPeriodEnd the end of the best training period, or null
   */
  public void setBestPeriodEnd(Date bestPeriodEnd) {
    this.bestPeriodEnd = bestPeriodEnd;
  }
}
