package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.util.DateHelper;
import com.quasavio.kanaha.util.Period;

import java.text.DateFormat;
import java.util.Date;

/**
 * HistoryStream is a utility class which splits a period of time into a 
 * sequence of units according to a stepping policy.
 */
class HistoryStream {
    
    public static final String IBM_COPYRIGHT = 
				"Licensed Materials - Property of Example Vendor\n"
			+	"5724-F75\n"
			+	"(C) Copyright Example Vendor  2003\n"
			+	"All Rights Reserved\n"
			+	"US Government Users Restricted Rights -"
			+	"Use, duplication or \n"
			+	"disclosure restricted by GSA ADP Schedule "
			+	"Contract with Example Vendor.";

    //-----------------------------------------------------------------------------------------
    // Class attributes and fields
    //-----------------------------------------------------------------------------------------

    // epoch start time of the full stream
	private long startTime = 0;

	// epoch end time of the full stream
	private long endTime = 0;

	// epoch time of the current position in the stream
	private long currentPosition = 0;

	// time between signal samples
	private int samplingPeriod = 0;

	private DateHelper dateHelper = null;

	/**
	 * Holds NO_STEP, STEP_BY_WEEK or STEP_BY_DAY. Any other value makes nextPeriod return null and
	 * numberOfCompletePeriods return 0.
	 */
	private int stepBy = 0;

	// user friendly start time
	private Date startDate = null;
	// user friendly end time
	private Date endDate = null;

	// cache variables
	private int numDays = 0;
	private int numWeeks = 0;

    public static final int NO_STEP = 0;
    public static final int STEP_BY_WEEK = 1;
    public static final int STEP_BY_DAY  = 2;

    //-----------------------------------------------------------------------------------------
    // Constructors and class initializers
    //-----------------------------------------------------------------------------------------

    /**
     * Creates a stream covering a historical time period.
     * @param period         Historical time period; missing start or end are taken as 0
     * @param samplingPeriod Sampling period in milliseconds
     */
	public HistoryStream(Period period, int samplingPeriod) {

		
		if (period != null) {
			
			Date start = period.getStart();
			if (start != null) {
				this.startTime = start.getTime();
			}	
			Date end = period.getEnd();
			if (end != null) {
				this.endTime   = end.getTime();
			}	
			
		}
		
		// A null period, or a missing start, leaves startTime at 0. The count methods treat that
		// as "no data".
		currentPosition = startTime;

		dateHelper = new DateHelper(DateFormat.MEDIUM);

		this.samplingPeriod = samplingPeriod;

		this.startDate = new Date(startTime);
		this.endDate = new Date(endTime);

	}
    /**
     * Sets the increment to be applied due to a nextPeriod call.
     * @param stepBy  HistoryStreams: NO_STEP, STEP_BY_WEEK, or STEP_BY_DAY
     */
	public void setPeriodIncrement(int stepBy) {

		this.stepBy = stepBy;
		// Changing the stepping policy always rewinds the stream to its start.
		currentPosition = startTime;
    }

    /**
     * This is a copy constructor.
     * @param ref A history stream to obtain original seed values from.
     */
	public HistoryStream(HistoryStream ref) {

		// The cached day and week counts are not copied. They are recomputed when the count
		// methods are called.
		dateHelper = new DateHelper(DateFormat.MEDIUM);
		this.startTime = ref.startTime;
		this.endTime = ref.endTime;
		this.currentPosition = ref.currentPosition;
		this.samplingPeriod = ref.samplingPeriod;
		this.stepBy = ref.stepBy;
		
		this.startDate = new Date(startTime);
		this.endDate = new Date(endTime);
	}

	//-----------------------------------------------------------------------------------------
    // Class helper methods
    //-----------------------------------------------------------------------------------------

	public void setEndDate(Date newEndDate) {
		endDate = newEndDate;
		endTime = newEndDate.getTime();
		// A stream with no start is anchored at the new end, giving a zero-length span. newEndDate
		// must not be null.
		if (startTime == 0) {
			startTime = endTime;
			startDate = new Date(startTime);
		}
		
	}
	
	public void limitDuration(long duration) {
		// Keeps at most duration ms before the end and never moves the start earlier. Example:
		// with end at 10h and duration 4h, the start becomes the later of the old start and 6h.
		startTime = Math.max(startTime, endTime - duration);
		currentPosition = startTime;
	}
	
    public void reset (){

		currentPosition = startTime;
    }

    /**
     * @return the next period stepped through this history stream according to 
     *         the policies such as "stepping by weeks".
     *         Only complete periods are returned.
     */
    public Period nextPeriod(){

    	// NO_STEP and unknown policies yield no period.
    	if(stepBy == STEP_BY_DAY)
        	return nextCompleteDay();

        else if(stepBy == STEP_BY_WEEK)
        	return nextCompleteWeek();
        
        else 
        	return null;
    }

    /**
     * @return the next complete day of signals for this stream.
     */
    private Period nextCompleteDay(){

	 	// don't do anything if we are passed the end
	 	if (currentPosition >= endTime)
	 		return null;

		// compute the start and approximate end time of the next day
		long startOfDay = dateHelper.getDayStart(currentPosition);

		// When the position is not on a day boundary, the partial day is skipped so only whole
		// days are returned.
		if (startOfDay < currentPosition)
			startOfDay += 86400000L;

		// The end is the last sample time of the day, inclusive. Example: with 300000 ms sampling,
		// a day starting at midnight ends at 23:55.
		long endOfDay = startOfDay + 86400000L - (long) samplingPeriod;

		// advance marker to next day
		currentPosition = startOfDay + 86400000L;

		// The position has already moved past this day, so an incomplete trailing day is skipped,
		// not retried.
		if ((startOfDay <= endTime) && (endOfDay <= endTime)) {

			return new Period(new Date(startOfDay), new Date(endOfDay));

		} else {

			return null; // past end!, or incomplete
		}

    }

    /**
     * Returns the next complete week of signals for this stream.
     * @return the next complete period based on stepping by weeks for the stream.
     */
    private Period nextCompleteWeek(){

	  	// don't do anything if we are passed the end
	 	if (currentPosition >= endTime)
	 		return null;

		// compute the start and approximate end time of the next week
		long startOfWeek = dateHelper.getWeekStart(currentPosition);

		// As for days: a partial leading week is skipped.
		if (startOfWeek < currentPosition)
			startOfWeek += 604800000L;

		// The end is the last sample of the week, inclusive. Example: with 300000 ms sampling, the
		// end is 604500000 ms after the week start.
		long endOfWeek = startOfWeek + 604800000L - (long) samplingPeriod;

		// advance marker to next week
		currentPosition = startOfWeek + 604800000L;

		if ((startOfWeek <= endTime) && (endOfWeek <= endTime)) {

			return new Period(new Date(startOfWeek), new Date(endOfWeek));

		} else {
			
            return null; // past end!
		
        }
	   
    }

    /**
     * @return the number of period segments according to the chosen stepping policy
     */
    public int numberOfCompletePeriods(){
    	
        if (stepBy == STEP_BY_DAY)
        	return numberOfCompleteDays();

        else if (stepBy == STEP_BY_WEEK)
        	return numberOfCompleteWeeks();
        
        else return 0;
    }

    /**
     * @return the number of week signal segments in the stream
     */
	public int numberOfCompleteWeeks() {

		// don't do anything if there is no data
		if (startTime == 0)
			return 0;

		long startOfFirstWeek = dateHelper.getWeekStart(startTime);

		if (startOfFirstWeek < startTime)
			startOfFirstWeek += 604800000L;

		// Adding one sampling period makes the inclusive last sample count as a full slot. Integer
		// division drops a partial trailing week.
		numWeeks = (int) ((endTime + (long) samplingPeriod - startOfFirstWeek) / 604800000L);

		return numWeeks;

	}

    /**
     * @return the number of full daily signals in the stream
     */
	public int numberOfCompleteDays() {

		// don't do anything if there is no data
		if (startTime == 0)
			return 0;

		long startOfFirstDay = dateHelper.getDayStart(startTime);

		if (startOfFirstDay < startTime)
			startOfFirstDay += 86400000L;

		// Example: first day starts at D, endTime = D + 86100000 and sampling is 300000. Then
		// (86100000 + 300000) / 86400000 = 1 complete day.
		numDays = (int) ((endTime + (long) samplingPeriod - startOfFirstDay) / 86400000L);

		return numDays;

	}

    /**
     * @return the number of full hours in the stream
     */
	public int numberOfHours() {

		// don't do anything if there is no data
		if (startTime == 0)
			return 0;

		// Counted from startTime itself, not from an hour boundary. Example: a start of 10:00 and
		// an end of 11:55 with 5-minute sampling give 7200000 / 3600000 = 2.
		return (int) ((endTime + (long) samplingPeriod - startTime) / 3600000L);

	}
/**
 * @return Returns the endDate.
 */
public Date getEndDate() {
    return endDate;
}
/**
 * @return Returns the startDate.
 */
public Date getStartDate() {
    return startDate;
}
}
