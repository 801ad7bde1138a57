package com.quasavio.kanaha.resourcebroker.optimizer;

import com.quasavio.kanaha.datacentermodel.CommonUC;
import com.quasavio.kanaha.datacentermodel.DataCenterException;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.resourcebroker.ResourceBrokerException;
import com.quasavio.kanaha.util.exception.ErrorCode;

/**
 * *****************
 * 
 * Class PersistedPoolProperties
 * 
 * This is a handler class which handles retrievals and persists for the pool related
 * 
 * properties. It attempts to retrieve the properties back from the database;
 * *****************
 */
public class PersistedPoolProperties {

public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of Example Vendor" + "\n" + 
          "5724-F75"+ "\n" + 
		"(C) Copyright Example Vendor  2003" + "\n" + 
          "All Rights Reserved" + "\n"+ 
          "US Government Users Restricted Rights -Use, duplication or " + "\n"+ 
          "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	private CommonUC dcm;    // this is the DCM object that will be used to persist the information
	private DcmObjectId poolObject;

	/**
	 * Rejects a null model at construction. Every read and write here is keyed to the SPARE_POOL
	 * object with this pool ID, under the resource broker component.
	 */
	public PersistedPoolProperties(CommonUC dcm, int poolId )
		throws ResourceBrokerException
	{
		if (dcm==null) throw new ResourceBrokerException(ErrorCode.nullDataCenterModel);
		this.dcm = dcm;
		poolObject =  new DcmObjectId(DcmObjectType.SPARE_POOL, poolId);
	}


	/**
	 * Looks up the value on the pool first and then on the root object. Any exception gives
	 * defaultValue: no value in either place, an unparsable value such as "abc", or a failed
	 * lookup.
	 */
	public double fetchDouble(String key, double defaultValue)  {
		// try getting from database first, if not found or not parsable, use the default value
		double value;
		try {
			String propertyStr = dcm.getProperty(poolObject, KanahaComponent.RESOURCE_BROKER.getId(), key, null);
			if (propertyStr==null) { // try looking in the DCM root properties
			  propertyStr = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.RESOURCE_BROKER.getId(),key,null);
			}
			// When both lookups return null, parseDouble(null) throws, and the catch below turns
			// that into defaultValue.
			value = Double.parseDouble(propertyStr);
		}
		catch(Exception ex) {
			value = defaultValue;
		}
		return value;
	}

	public long fetchLong(String key, long defaultValue)  {
		// try getting from database first, if not found or not parsable, use the default value
		long value;
		try {
			String propertyStr = dcm.getProperty(poolObject, KanahaComponent.RESOURCE_BROKER.getId(), key, null);
			if (propertyStr==null) { // try looking in the DCM root properties
			  propertyStr = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.RESOURCE_BROKER.getId(),key,null);
			}
			// A null or decimal value such as "1.5" makes parseLong throw, so defaultValue is
			// returned.
			value = Long.parseLong(propertyStr);
		}
		catch(Exception ex) {
			value = defaultValue;
		}
		return value;
	}

	public boolean fetchBoolean(String key, boolean defaultValue)  {
		// try getting from database first, if not found, use the default value
		boolean value;
		try {
			String propertyStr = dcm.getProperty(poolObject, KanahaComponent.RESOURCE_BROKER.getId(), key, null);
			if (propertyStr==null) { // try looking in the DCM root properties
			  propertyStr = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.RESOURCE_BROKER.getId(),key,null);
			}
			// A null value throws here and gives defaultValue. Any other non-null value that is
			// not "true" in some case, such as "yes", gives false rather than the default.
			if (propertyStr.equalsIgnoreCase("true"))
			  value = true;
			else
			  value = false;
		}
		catch(Exception ex) {
			value = defaultValue;
		}
		return value;
	}

   

	/**
	 * Persist a boolean value to the DCM
	 * @param key
	 * @param value
	 * @throws ResourceBrokerException
	 */
	public void persist(String key, boolean value) 
		throws ResourceBrokerException
	{
		try {
			// Writes go only to the pool object. A root value for the same key is left in place,
			// but the pool value is found first on the next fetch.
			dcm.setProperty( poolObject, KanahaComponent.RESOURCE_BROKER.getId(), key, String.valueOf(value) );
		}
		catch ( DataCenterException ex ) {
			// Keeps the model's error code and wraps the original exception as the cause.
			throw new ResourceBrokerException( ex.getErrorCode(), ex );
		}		
	}

	/**
	 * Persist a long value to the DCM
	 * @param key
	 * @param value
	 * @throws ResourceBrokerException
	 */
	public void persist(String key, long value) 
		throws ResourceBrokerException
	{
		try {
			dcm.setProperty( poolObject, KanahaComponent.RESOURCE_BROKER.getId(), key, String.valueOf(value) );
		}
		catch ( DataCenterException ex ) {
			throw new ResourceBrokerException( ex.getErrorCode(), ex );
		}		
	}

	/**
	 * Persist a double value to the DCM
	 * @param key
	 * @param value
	 * @throws ResourceBrokerException
	 */
	public void persist(String key, double value) 
		throws ResourceBrokerException
	{
		try {
			dcm.setProperty( poolObject, KanahaComponent.RESOURCE_BROKER.getId(), key, String.valueOf(value) );
		}
		catch ( DataCenterException ex ) {
			throw new ResourceBrokerException( ex.getErrorCode(), ex );
		}		
	}

		
}
