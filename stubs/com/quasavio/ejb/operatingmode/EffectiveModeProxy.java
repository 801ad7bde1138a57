// Stand-in for the application-server tier (not available): its operating-mode service. It
// answers from the maintenance flags of the shared data center model.
package com.quasavio.ejb.operatingmode;

import com.quasavio.ejb.resource.ObjectStateException;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.datacentermodel.DcmObject;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.ObjectNotFoundException;

/**
 * Tells the operating mode of data center objects.
 */
public class EffectiveModeProxy {

  /**
   * @param objectId id of an application, cluster, server, load balancer or spare pool
   * @return true if the object is in maintenance mode
   * @throws ObjectStateException never here; the service throws it when the state is unknown
   * @throws ObjectNotFoundException if the data center model has no such object
   */
  public boolean isInMaintenanceMode(int objectId)
      throws ObjectStateException, ObjectNotFoundException {
    DcmObject object = ((DataCenterModel) UCFactory.newApplicationUC()).findObject(objectId);
    if (object == null) {
      throw new ObjectNotFoundException(ErrorCode.objectNotFound, String.valueOf(objectId));
    }
    return object.isInMaintenance();
  }
}
