// Stand-in for the application-server tier (not available): the listener interface for
// effective operating mode changes, with the member the project calls.
package com.quasavio.ejb.operatingmode;

/**
 * Receives effective operating mode changes of data center objects.
 */
public interface EffectiveModeChangeListener {

  /**
   * Called when the effective operating mode of an object changes.
   *
   * @param typeId DcmObjectType id of the object
   * @param objectId id of the object
   * @param previousOpmode the previous mode name
   * @param newOpmode the new mode name
   */
  void effectiveModeChanged(int typeId, int objectId, String previousOpmode, String newOpmode);
}
