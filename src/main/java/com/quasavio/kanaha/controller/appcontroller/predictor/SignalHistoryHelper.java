package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DataCenterException;
import com.quasavio.kanaha.datacentermodel.SignalDescriptor;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.Period;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaSystemException;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Helper to interface Predictor with DataCenterModel SignalHistory
 */
class SignalHistoryHelper {

	private static Logger log = Logger.getLogger(SignalHistoryHelper.class.getName());

	private ApplicationUC dcm = null;
	private SignalDescriptor dcmSignalDescriptor = null;
	private int appId;
	private String appName;

	/**
	 * Looks up the ARRIVAL_RATE descriptor for this application and creates it if absent; on
	 * normal return dcmSignalDescriptor is non-null, which every other method relies on.
	 */
	public SignalHistoryHelper(ApplicationUC dcm, int appId, String appName) throws PredictorException {
		this.dcm = dcm;
		this.appId = appId;
		this.appName = appName;
		// find SignalDescriptor for this signal
		dcmSignalDescriptor = dcm.findSignalDescriptor( appId, SignalType.ARRIVAL_RATE.getName() );
		if (dcmSignalDescriptor == null) {
			log.warn("SignalDescriptor for Application " + appName + " (ID=" + appId + ") "
					+ " signal=" + SignalType.ARRIVAL_RATE.getName() + " was not found so let's create one");
			try {
				// create SignalDescriptor and find it again to be sure it's OK
				dcm.createSignalDescriptor( appId, SignalType.ARRIVAL_RATE.getName() );
			} catch (DataCenterException de) {
				throw new PredictorException(ErrorCode.cannotCreateSignalDescriptor, appName, de);
			}

			// Look the descriptor up again after creating it; a null here means creation had no
			// effect, and it is reported with the same error code but no cause.
			dcmSignalDescriptor = dcm.findSignalDescriptor( appId, SignalType.ARRIVAL_RATE.getName() );
			if (dcmSignalDescriptor == null) {
				throw new PredictorException(ErrorCode.cannotCreateSignalDescriptor, appName);
			}

		}
	}

	/**
	 * Get the period corresponding to the current History
	 * @return Period corresponding to the stored SignalHistory
	 */
	public Period fetchHistoryPeriod() {
		return dcm.findHistoryPeriod( dcmSignalDescriptor.getId() );
	}

	/**
	 * Store the given samples in the current History
	 * @param newValues Samples to be stored in the History
	 * @throws PredictorException
	 */
	public void storeSamples(TimeStampedValue[] newValues) throws PredictorException {
		try {
			dcm.storeSignalSamples( dcmSignalDescriptor.getId(), newValues );
		} catch (DataCenterException ex) {
			// output debugging information
			StringBuffer buf = new StringBuffer();
			buf.append("Error calling dcm.storeSignalSamples().");
			buf.append(" dcmSignalDescriptor.getId()=" + dcmSignalDescriptor.getId());
			// newValues and its entries are dereferenced while building the log message, so they
			// must be non-null when the store fails; only values are logged, not timestamps.
			for (int i=0; i<newValues.length; i++) {
				buf.append(" newValues["+i+"]=" + newValues[i].getValue());
			}
			log.error(buf.toString());
			throw new PredictorException(ErrorCode.cannotStoreSignalValues, appName, ex);
		}
	}

	/**
	 * Return all the History samples with timestamp inside the given Period.
	 * @param period Period to be considered
	 * @return samples inside the given period
	 */
	public TimeStampedValue[] fetchSamples(Period period) {
		// A null period yields null rather than an empty array, so callers must handle null.
		TimeStampedValue[] samples = null;
		if (period != null) {
			samples = dcm.findSignalSamples( dcmSignalDescriptor.getId(), period.getStart(), period.getEnd() );
		}
		return samples;
	}

	/**
	 * Store on persistence the date and time the History was last used to train/retrain a model
	 * @param trainingTime Date and time when the training occurred
	 * @throws PredictorException
	 */
	public void storeHistoryLastTrained(Date trainingTime) throws PredictorException {
		// update our local copy
		dcmSignalDescriptor.setLastTrained(trainingTime);
		// update persistence
		try {
			dcm.storeHistoryLastTrained(dcmSignalDescriptor.getId(), trainingTime );
		} catch (DataCenterException ex) {
			throw new PredictorException(ErrorCode.unexpectedPredictorError, ex);
		}
	}

	/**
	 * Store on persistence the best Period that was found for the model training
	 * @param bestPeriod Best Period found for model training
	 * @throws PredictorException
	 */
	public void storeHistoryBestPeriod(Period bestPeriod) throws PredictorException {
		// A null bestPeriod is stored as a period with both ends null; a period with only one end
		// set is rejected with an unchecked exception rather than a PredictorException.
		if (bestPeriod == null) {
			bestPeriod = new Period(null, null);
		}
		Date start = bestPeriod.getStart();
		Date end = bestPeriod.getEnd();
		if ((start == null && end != null) || (start != null && end == null)) {
			throw new KanahaSystemException(ErrorCode.unexpectedPredictorError,
					"SignalHistoryHelper.storeHistoryBestPeriod() invalid best period=" + bestPeriod);
		}
		// update our local copy
		dcmSignalDescriptor.setBestPeriodStart(bestPeriod.getStart());
		dcmSignalDescriptor.setBestPeriodEnd(bestPeriod.getEnd());
		// update persistence
		try {
			// The local copy has already been changed when this runs, so if this call fails the
			// in-memory descriptor no longer matches persistence.
			dcm.storeHistoryBestPeriod(dcmSignalDescriptor.getId(), bestPeriod);
		} catch (DataCenterException ex) {
			throw new PredictorException(ErrorCode.unexpectedPredictorError, ex);
		}
	}

	/**
	 * Get the best period found for model training
	 * @return Best Period found for model training
	 */
	public Period getBestPeriod() {
		// Returns null unless both ends are set, matching the both-or-neither rule enforced by
		// storeHistoryBestPeriod.
		Date start = dcmSignalDescriptor.getBestPeriodStart();
		if (start == null) {
			return null;
		}
		Date end = dcmSignalDescriptor.getBestPeriodEnd();
		if (end == null) {
			return null;
		}
		return new Period(start, end);
	}

	/**
	 * Get the last date and time that the History was used to train a model.
	 * @return last date and time that the History was used to train a model
	 */
	public Date getLastTrained() {
		// Reads the in-memory descriptor, so it reflects storeHistoryLastTrained even when the
		// persistence update then failed.
		return dcmSignalDescriptor.getLastTrained();
	}

	public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n"+
		"5724-F75\n"+
		"(C) Copyright IBM Corp.  2003\n"+
		"All Rights Reserved\n"+
		"US Government Users Restricted Rights -Use, duplication or \n"+
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
}
