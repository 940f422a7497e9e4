/*
 * Holds one schedule that watches for an expected mail: a recipient, optional sender and subject
 * criteria, a window of start and end times in epoch millis, a weekly or monthly frequency
 * bitmask, and a MeaState. advanceState runs the lifecycle on a node that is not a cluster slave.
 * Waiting becomes Active once the current time is inside the window. An Active schedule whose
 * window has ended sends an alert mail through executeAlert and is rescheduled. A Received
 * schedule is rescheduled with no alert. markReceived sets Received, or on a cluster slave
 * forwards the creation time to the master instead. recalculateNextRun uses nextWeekdayOffset or
 * nextMonthOffset to move the window to the next selected day or month, keeping its length.
 */
package com.velronia.xeams.mea;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.bean.MeaHolderBean;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.AdminMailer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import unnamed.StringDecoder;

public class MeaSchedule implements MeaHolderBean{
	
	/**
	 * Set by isValid just before it returns false and read back through getValidationError; it
	 * keeps its last value after a later successful check.
	 */
	String validationError;
	/**
	 * Mode 1 means weekly and mode 2 means monthly in recalculateNextRun; flags is a bitmask of
	 * selected days (Sunday = 1 up to Saturday = 64) or months (January = 1 up to December =
	 * 2048).
	 */
	MeaFlags frequency = new MeaFlags();
	
	static final String KEY_S = "";
	static final String KEY_G = "";
	static final String KEY_D = "";
	static final String KEY_J = "";
	static final String KEY_Y = "";
	static final String KEY_A = "";
	static final String KEY_B = "";
	static final String KEY_C = "";
	static final String KEY_F = "";
	static final String KEY_M = "";
	static final String KEY_L = "";
	static final String KEY_H2 = "";
	static final String KEY_W = "";
	static final String KEY_N = "";

	/**
	 * One of msWaiting, msActive or msReceived here; only advanceState and markReceived change it
	 * after construction.
	 */
	MeaState state;
	
	String description; // A description of the schedule
	String friendlyName; // User defined name for a schedule
	String sender;;  // Sender to match
	
	/** Subject match types */
	static final byte MATCH_STARTS_WITH = 1;
	static final byte MATCH_ENDS_WITH   = 2;
	static final byte MATCH_CONTAINS	= 3;
	static final byte MATCH_EQUALS	    = 4;
	static final byte MATCH_REGEX		= 5;
	
	/**
	 * Chooses which MATCH_ constant isDuplicateOf applies to the subject; any other value makes a
	 * non-empty subject match nothing.
	 */
	byte matchType;
	
	String subject; // A string to be matched in the subject line
	String recipient; // The recipient that we are looking for
	
	/**
	 * Window bounds in epoch millis; recalculateNextRun moves both together so that endTime -
	 * startTime stays the same.
	 */
	long startTime;
	long endTime;
	/**
	 * Set only by the no-argument constructor and used as the primary key and as the cluster
	 * request value in markReceived.
	 */
	long creationTime;

	
	// whom to notify about this event
	String alertRecipient;
	
	/**
	 * Align the window to whole days. A start date after the 28th is moved back to the 28th.
	 */
	public void normalizeWindow(){
		
		// The default calendar uses the local time zone, so the midnight and 23:59 boundaries
		// below are local times.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(startTime);
		
		// Start dates after the 28th do not exist in every month
		boolean startDateOverflow = false;
		
		// Capping the day at 28 means that when recalculateNextRun later changes or adds months,
		// the day-of-month exists in every month and the lenient calendar never rolls it into the
		// following month.
		if (gc.get(GregorianCalendar.DATE) > 28){
			
			gc.set(GregorianCalendar.DATE, 28);			
			startDateOverflow = true;
			
		}
		gc.set(GregorianCalendar.HOUR_OF_DAY, 0); // Min hour
		gc.set(GregorianCalendar.MINUTE, 0);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		
		startTime = gc.getTimeInMillis();
		
		gc = new GregorianCalendar();
		gc.setTimeInMillis(endTime);
		
		// Seconds and millis are zeroed, so the window closes at 23:59:00.000 rather than at the
		// very end of the day.
		gc.set(GregorianCalendar.HOUR_OF_DAY, 23); // Max hour
		gc.set(GregorianCalendar.MINUTE, 59);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		
		endTime = gc.getTimeInMillis();
		
		// At least 4 days long
		if (((endTime - startTime) < (1000 * 60 * 60 * 24 * 4)) && startDateOverflow){
			
			// Example: a start on the 30th at 10:15 becomes the 28th at 00:00, and an end on the
			// 31st becomes the 31st at 23:59. The gap is under four days, so the end moves four
			// days later. The constant 345,600,000 still fits in an int.
			endTime += (1000 * 60 * 60 * 24 * 4); // extend by 4 days
			
		}

	}
	
	/**
	 * Negative when endTime precedes startTime; isValid rejects that case but this getter does
	 * not.
	 */
	public long getDurationMillis() {
		return endTime - startTime;
	}
	
	/**
	 * Searches the months after the given 0-based month in calendar order, wrapping past December,
	 * and returns the distance to the first flagged month. The given month itself is tested last
	 * and gives 12. Example: index 10 (November) with only the February flag 2 tests 2048 and then
	 * 1, then matches 2 and returns 3.
	 */
	int nextMonthOffset(int thisMonthIndex){
		
		// Number of months (1-12) from the given month (0-based) to the next selected month, or 0 if no month is selected.
		// Month flags: January = 1, February = 2, March = 4, ... December = 2048
		if (thisMonthIndex == 0){
			
			// The flag tested for month k is 1 << k, so from January the first month tested is
			// February (2) at distance 1.
			if (hasFrequencyFlag(2)){
				
				return 1;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 2;
				
			}			
			else if (hasFrequencyFlag(8)){
				
				return 3;
				
			}			
			else if (hasFrequencyFlag(16)){
				
				return 4;
				
			}			
			else if (hasFrequencyFlag(32)){
				
				return 5;
				
			}			
			else if (hasFrequencyFlag(64)){
				
				return 6;
				
			}			
			else if (hasFrequencyFlag(128)){
				
				return 7;
				
			}			
			else if (hasFrequencyFlag(256)){
				
				return 8;
				
			}			
			else if (hasFrequencyFlag(512)){
				
				return 9;
				
			}		
			else if (hasFrequencyFlag(1024)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(1)){
				
				// Only the current month is selected, so the next run is a full year later.
				return 12;
				
			}
			else{
				
				// No month bit is set, so recalculateNextRun adds zero months.
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 1){
						
			if (hasFrequencyFlag(4)){
				
				return 1;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 2;
				
			}			
			else if (hasFrequencyFlag(16)){
				
				return 3;
				
			}			
			else if (hasFrequencyFlag(32)){
				
				return 4;
				
			}			
			else if (hasFrequencyFlag(64)){
				
				return 5;
				
			}			
			else if (hasFrequencyFlag(128)){
				
				return 6;
				
			}			
			else if (hasFrequencyFlag(256)){
				
				return 7;
				
			}			
			else if (hasFrequencyFlag(512)){
				
				return 8;
				
			}		
			else if (hasFrequencyFlag(1024)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 2){
						
			if (hasFrequencyFlag(8)){
				
				return 1;
				
			}			
			else if (hasFrequencyFlag(16)){
				
				return 2;
				
			}			
			else if (hasFrequencyFlag(32)){
				
				return 3;
				
			}			
			else if (hasFrequencyFlag(64)){
				
				return 4;
				
			}			
			else if (hasFrequencyFlag(128)){
				
				return 5;
				
			}			
			else if (hasFrequencyFlag(256)){
				
				return 6;
				
			}			
			else if (hasFrequencyFlag(512)){
				
				return 7;
				
			}		
			else if (hasFrequencyFlag(1024)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 3){
						
			if (hasFrequencyFlag(16)){
				
				return 1;
				
			}			
			else if (hasFrequencyFlag(32)){
				
				return 2;
				
			}			
			else if (hasFrequencyFlag(64)){
				
				return 3;
				
			}			
			else if (hasFrequencyFlag(128)){
				
				return 4;
				
			}			
			else if (hasFrequencyFlag(256)){
				
				return 5;
				
			}			
			else if (hasFrequencyFlag(512)){
				
				return 6;
				
			}		
			else if (hasFrequencyFlag(1024)){
				
				return 7;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 4){
						
			if (hasFrequencyFlag(32)){
				
				return 1;
				
			}			
			else if (hasFrequencyFlag(64)){
				
				return 2;
				
			}			
			else if (hasFrequencyFlag(128)){
				
				return 3;
				
			}			
			else if (hasFrequencyFlag(256)){
				
				return 4;
				
			}			
			else if (hasFrequencyFlag(512)){
				
				return 5;
				
			}		
			else if (hasFrequencyFlag(1024)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 7;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 5){
						
			if (hasFrequencyFlag(64)){
				
				return 1;
				
			}			
			else if (hasFrequencyFlag(128)){
				
				return 2;
				
			}			
			else if (hasFrequencyFlag(256)){
				
				return 3;
				
			}			
			else if (hasFrequencyFlag(512)){
				
				return 4;
				
			}		
			else if (hasFrequencyFlag(1024)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 7;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 6){
						
			if (hasFrequencyFlag(128)){
				
				return 1;
				
			}			
			else if (hasFrequencyFlag(256)){
				
				return 2;
				
			}			
			else if (hasFrequencyFlag(512)){
				
				return 3;
				
			}		
			else if (hasFrequencyFlag(1024)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 7;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 7){
						
			if (hasFrequencyFlag(256)){
				
				return 1;
				
			}			
			else if (hasFrequencyFlag(512)){
				
				return 2;
				
			}		
			else if (hasFrequencyFlag(1024)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 7;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(128)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 8){
						
			if (hasFrequencyFlag(512)){
				
				return 1;
				
			}		
			else if (hasFrequencyFlag(1024)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 7;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(128)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(256)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 9){
						
			if (hasFrequencyFlag(1024)){
				
				return 1;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 7;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(128)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(256)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(512)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 10){
						
			if (hasFrequencyFlag(2048)){
				
				return 1;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 7;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(128)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(256)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(512)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(1024)){
				
				return 12;
				
			}
			else{
				
				return 0;
				
			}
			
		}
		else if (thisMonthIndex == 11){
			// From December the search wraps straight to January (flag 1) at distance 1.
			if (hasFrequencyFlag(1)){
				
				return 1;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 7;
				
			}
			else if (hasFrequencyFlag(128)){
				
				return 8;
				
			}
			else if (hasFrequencyFlag(256)){
				
				return 9;
				
			}
			else if (hasFrequencyFlag(512)){
				
				return 10;
				
			}
			else if (hasFrequencyFlag(1024)){
				
				return 11;
				
			}
			else if (hasFrequencyFlag(2048)){
				
				return 12;
				
			}
			else{
				return 0;
				
			}
			
		}
		else{
			// Any index outside 0 to 11 gives 0, the same as no month being selected.
			return 0;
		}
	}

	@Override
	public String getPk(){
		// The key is the decimal text of creationTime, so it stays stable for the life of the
		// object.
		return "" + creationTime;
	}

	public MeaSchedule(){
		// The creation time is taken before any window is set, and isValid requires it to be no
		// earlier than its fixed cutoff.
		creationTime = System.currentTimeMillis();
		this.state = MeaState.msWaiting;
	}

	public boolean execute() {
		// Delegates directly to executeAlert; its true or false reports whether the alert mail was
		// accepted.
		return executeAlert();
	}

	/**
	 * Case-insensitive substring test. When criteria contains the decoded separator after its
	 * first character, criteria is split on it and every piece must be found in original, so the
	 * pieces are combined with AND. An empty criteria string always matches, because indexOf of an
	 * empty string returns 0.
	 */
	private boolean matchesPattern(String original, String criteria) {

		// Check if current criteria contains a sub criterion. If so, recurse
		if (criteria.indexOf(StringDecoder.decode(""))>0){
			// Starts as true and is combined with &=, so a single missing piece makes the whole
			// result false. Every piece is still checked.
			boolean ret = true;
			for (String s : criteria.split(StringDecoder.decode(""))){
				ret &= matchesPattern(original, s);
			}
			return ret;
		}
		
		int pos = original.toLowerCase().indexOf(criteria.toLowerCase());

		if (pos >= 0) {
			return true;
		}
		return false;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public String getRecipient() {
		return recipient;
	}

	@Override
	public String getSender() {
		return sender;
	}

	@Override
	public String getFriendlyName() {
		return friendlyName;
	}

	@Override
	public String getFrequencyStr() {
		// The text comes from MeaFlags.describeFlags for the current mode and flags.
		return frequency.describeFlags();
	}

	/**
	 * Start date and end time of this schedule as text
	 */
	@Override
	public String getStartEndTime() {
		// Combines the start as a date and the end as an AM/PM time around a decoded separator;
		// executeAlert places this text in the alert body.
		return TGlob.formatDate(startTime) + StringDecoder.decode("") + TGlob.formatTimeAmPm(endTime);
	}

	@Override
	public String getAlertRecipient() {
		return this.alertRecipient;
	}

	@Override
	public String getCreationDate() {
		return TGlob.formatDate(this.creationTime);
	}

	@Override
	public int getState() {
		// Exposes the numeric value of the MeaState rather than the enum itself.
		return state.getValue();
	}

	
	@Override
	public String logStr() {
		// Joins creationTime, recipient, sender and subject with decoded separators; every log
		// call in this class appends this text.
		return StringDecoder.decode("") + creationTime + StringDecoder.decode("") + recipient + StringDecoder.decode("") + sender + StringDecoder.decode("") + subject;
	}

	/**
	 * Moves the window forward to the next selected day (mode 1) or month (mode 2). It does
	 * nothing while the window has not started yet, when no flag bit is set, or for any other
	 * mode. Both branches set endTime from the length captured before any change.
	 */
	public void recalculateNextRun(){
		
		// Nothing to do while the start is still in the future
		if (startTime > System.currentTimeMillis()){
			
			return;
			
		}
		
		if (frequency.flags == 0){
			
			// No flags set
			return;
			
		}
		
		// Captured once so that both branches can rebuild endTime as startTime plus the same
		// length.
		long durationMillis = this.getDurationMillis();
		
		if (frequency.mode == 1){

			// figure out the next day that can be selected
			GregorianCalendar currentDate = new GregorianCalendar();
			GregorianCalendar startTimeDate = new GregorianCalendar();
			
			// GregorianCalendar numbers days of the week from Sunday = 1 to Saturday = 7, which is
			// the input nextWeekdayOffset expects.
			int dayOfWeek = new GregorianCalendar().get(GregorianCalendar.DAY_OF_WEEK);

			// We'll be working off today's date
			startTimeDate.setTimeInMillis(startTime);
			// This set call replaces only year, month and day, so the hour, minute and second of
			// the old start are kept on today's date.
			startTimeDate.set(currentDate.get(GregorianCalendar.YEAR), currentDate.get(GregorianCalendar.MONTH), currentDate.get(GregorianCalendar.DAY_OF_MONTH));
			
			// Today is reused only if the start time of day has not passed yet and today's day is
			// selected; otherwise the search goes to a later day.
			if (startTimeDate.getTimeInMillis() > System.currentTimeMillis() && frequency.isBaseFlagSet(dayOfWeek)){
				
				startTime = startTimeDate.getTimeInMillis();
				endTime = startTime + durationMillis;

				return;
				
			}
			else{
				
				// Today is not in the list. Look for next day
				int offset = nextWeekdayOffset(dayOfWeek);
				
				// Reset startTimeDate so that we can copy the HH:MM from startTime
				startTimeDate.setTimeInMillis(startTime);
				
				// A fresh calendar holds today's date, and the hour and minute are copied from the
				// old start, so adding whole days below lands on the chosen weekday at the same
				// clock time.
				GregorianCalendar tmpStartTime = new GregorianCalendar();
				tmpStartTime.set(GregorianCalendar.HOUR_OF_DAY, startTimeDate.get(GregorianCalendar.HOUR_OF_DAY));
				tmpStartTime.set(GregorianCalendar.MINUTE, startTimeDate.get(GregorianCalendar.MINUTE));
				tmpStartTime.set(GregorianCalendar.SECOND, 0);
				tmpStartTime.set(GregorianCalendar.MILLISECOND, 0);
				
				// Example: today is Friday, and the flags are Monday 2 and Wednesday 8.
				// nextWeekdayOffset returns 3, so the start becomes Monday at the stored HH:MM.
				// The most this int product can reach, 7 days, is 604,800,000 and fits.
				startTime = tmpStartTime.getTimeInMillis() + (1000 * 60 * 60 * 24 * offset);
				endTime = startTime + durationMillis;
				
				return;
				
			}

		}
		else if (frequency.mode == 2){
			
			// Aligns the start to local midnight with the day capped at 28 before the year and
			// month are replaced below.
			normalizeWindow();
			
			int nextMonth = 0;
			// MONTH is 0-based (January = 0), which matches the index nextMonthOffset expects.
			int currentMonth = new GregorianCalendar().get(GregorianCalendar.MONTH);
			
			GregorianCalendar currentDate = new GregorianCalendar();
			
			GregorianCalendar startTimeDate = new GregorianCalendar();
			startTimeDate.setTimeInMillis(startTime);
			startTimeDate.set(GregorianCalendar.YEAR, currentDate.get(GregorianCalendar.YEAR));
			startTimeDate.set(GregorianCalendar.MONTH, currentDate.get(GregorianCalendar.MONTH));
			
			// All three must hold to keep the current month: the moved start must be later than
			// the old start, still in the future, and in a month that frequency reports as
			// selected.
			if ((startTimeDate.getTimeInMillis() > startTime) && (startTimeDate.getTimeInMillis() > System.currentTimeMillis()) && frequency.isFlagSet(startTimeDate.get(GregorianCalendar.MONTH))){
				
				startTime = startTimeDate.getTimeInMillis();
				endTime = startTime + durationMillis;

				return;
				
			}
			else{
				
				// Example: the month index is 5 (June) and the flags are January 1 and September
				// 256. Testing 64 and 128 fails, and 256 gives 3, so the start moves three months
				// ahead to September on the same capped day.
				nextMonth = nextMonthOffset(currentMonth);				
				startTimeDate.add(GregorianCalendar.MONTH, nextMonth);
				
				startTime = startTimeDate.getTimeInMillis();
				endTime = startTime + durationMillis;

				return;
				
			}
							
		}
		
	}
	
	public byte getMatchType() {
		return matchType;
	}

	public int getFrequencyType(){
		// Returns the raw frequency mode: 1 for weekly and 2 for monthly windows as set by
		// setWindow and setMonthlyWindow.
		return frequency.mode;
	}
	
	/**
	 * Find if the given flag is set
	 * 
	 * @returns true if the flag is set false otherwise
	 */
	public boolean isFlagSet(int flagName){

		// Tests frequency.flags with BitUtils.hasBits; the result depends only on the flags field,
		// not on the mode.
		return BitUtils.hasBits(frequency.flags, flagName);

	}
	
	/**
	 * Return true if the current time is inside this schedule's window
	 */
	public boolean isActiveNow(){

		long currentServerTime = System.currentTimeMillis();
		
		// Both bounds are exclusive, so exactly at startTime or exactly at endTime the schedule is
		// not active.
		if (currentServerTime > startTime && endTime > currentServerTime){
			return true;
		}
		return false; 
	}

	/**
	 * Check that all required fields are set. On failure the reason is kept in validationError.
	 */
	public boolean isValid(){
		
		// A fixed cutoff in local time; end, start and creation times earlier than it are all
		// rejected below.
		long earliestAllowedTimestamp = (new GregorianCalendar(2023, 0, 1)).getTimeInMillis();
		boolean reply = true;
		
		// The checks run in a fixed order and the first failure wins, so validationError reflects
		// only that one problem. The alert address must also pass EmailAddressUtil.isValidAddress.
		if (this.alertRecipient == null || this.alertRecipient.isEmpty() || !EmailAddressUtil.isValidAddress(alertRecipient)){
			
			validationError = "";
			return false;

		}
		
		if (this.friendlyName == null || this.friendlyName.isEmpty() ){
			
			validationError = "";
			return false;
			
		}
		if (this.recipient == null || this.recipient.isEmpty()){
			
			validationError = "";
			return false;
			
		}
		if (this.description == null || this.description.isEmpty()){
			
			validationError = "";
			return false;
			
		}
		if (this.sender == null || this.sender.isEmpty()){
			
			validationError = "";
			return false;
			
		}
		// MeaFlags.isValidMode decides which modes are accepted; the flag bits themselves are not
		// checked here.
		if (!this.frequency.isValidMode()){
			
			validationError = "";
			return false;

		}
		if (this.endTime < earliestAllowedTimestamp || this.startTime < earliestAllowedTimestamp || this.creationTime < earliestAllowedTimestamp){
			
			validationError = "";
			return false;
			
		}
		// An end equal to the start passes, giving a zero-length window that isActiveNow never
		// reports as active.
		if (this.endTime < this.startTime){
			
			validationError = "";
			return false;
			
		}
		
		// reply is never changed, so reaching this point means every check passed. subject and
		// matchType are not checked at all.
		return reply;
		
	}
	
	/**
	 * Start of the current watch window
	 */
	@Override
	public long getWatchStartTime(){
		return this.startTime;
	}


	/**
	 * Return true if this holder matches some MEA. First check the recipient and then the sender, if available
	 */
	public boolean isDuplicateOf(MeaSchedule anotherHolder){

		// Matches another schedule's headers against this one's criteria. Recipients must be equal
		// ignoring case, and this.recipient must be non-null or the call throws a
		// NullPointerException.
		if (!recipient.equalsIgnoreCase(anotherHolder.recipient)){
			return false;
		}
		// A null sender on the other object skips the sender test, while a non-null one must equal
		// this sender ignoring case.
		if (
				(anotherHolder.sender != null) && 
				(!sender.equalsIgnoreCase(anotherHolder.sender))
				){
			return false;
		}
		// The subject applies only when this schedule has a non-empty subject and the other one
		// has any subject. Example: MATCH_STARTS_WITH with "Report" accepts "report daily".
		if (
				(subject != null && !subject.isEmpty()) &&
				(anotherHolder.subject != null)
				){
			if (matchType == MATCH_STARTS_WITH && anotherHolder.subject.toLowerCase().startsWith(subject.toLowerCase())){
				return true;
			}
			if (matchType == MATCH_ENDS_WITH && anotherHolder.subject.toLowerCase().endsWith(subject.toLowerCase())){
				return true;
			}
			if (matchType == MATCH_EQUALS && anotherHolder.subject.equalsIgnoreCase(subject)){
				return true;
			}
			// MATCH_CONTAINS goes through matchesPattern, so a criteria string containing the
			// decoded separator requires every piece to appear in the other subject.
			if (matchType == MATCH_CONTAINS && matchesPattern(anotherHolder.subject, subject)){
				return true;
			}
			if (matchType == MATCH_REGEX && RegexUtil.containsPattern(anotherHolder.subject, subject)){
				return true;
			}
			// A subject that does not match, or a matchType outside the five constants, rejects
			// the pair.
			return false;
		}
		return true; // We have no subject to match and the remaining headers have matched
	}

	public void markReceived() {
		
		LoggingFW.log(20000, "", StringDecoder.decode("") + logStr());
		// A slave node does not change its own state; it asks the master, keyed by creationTime,
		// to mark the schedule.
		if (ClusterManager.getInstance().getClusterRole() == ClusterManager.ClusterRole.CR_SLAVE){
			Map<String, String> criteria = new HashMap<>();
			criteria.put(StringDecoder.decode(""), StringDecoder.decode(""));
			criteria.put("", "" + creationTime);
			int rc = ClusterManager.getInstance().sendRequestToMaster(criteria, true);

			// A negative return code is logged and the local state stays as it was.
			if (rc < 0){
				LoggingFW.log(40000, this, StringDecoder.decode("") + rc);
				return;
			}
		}else{
			// On the master or a standalone node the state changes locally, and the next
			// advanceState call reschedules the window and sets msWaiting.
			state = MeaState.msReceived;
		}
		
	}
	
	// True if all bits of the given flag are set in the frequency flags
	boolean hasFrequencyFlag(int bflag){

		// All bits of bflag must be present; the callers pass single-bit values, so this tests one
		// day or month.
		if ( ( frequency.flags & bflag ) == bflag ){
			
			return true;
					
		}
		return false;		
		
	}
	
	@Override
	public String toString(){
		// Shows the start and end dates only, with decoded prefix and separator text.
		return StringDecoder.decode("") + TGlob.formatDate(this.startTime) + StringDecoder.decode("") + TGlob.formatDate(endTime);
	}
	
	public void setAlertRecipient(String alertRecipient) {
		this.alertRecipient = alertRecipient;
	}		

	
   /**
    * Number of days (1-7) from the given day of the week to the next selected day, or 0 if no day is selected.
    * Day flags: Sunday = 1, Monday = 2, Tuesday = 4, ... Saturday = 64
    * @param day day of the week as in GregorianCalendar.DAY_OF_WEEK
    * @return offset in days
    */	
	int nextWeekdayOffset(int day){
		
		// Tests the following days in week order, wrapping after Saturday, and tests the given day
		// last as 7. Example: for FRIDAY with only Monday 2 and Wednesday 8 set, it tests 64 and
		// then 1, and 2 matches, returning 3.
		if (day == GregorianCalendar.SUNDAY){
			
			if (hasFrequencyFlag(2)){
				
				return 1; // Next day
				
			}		
			else if (hasFrequencyFlag(4)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(1)){
				
				// Only Sunday itself is selected, so the next run is a week later.
				return 7; // same day next week
				
			}
								
		}
		
		else if (day == GregorianCalendar.MONDAY){
			if (hasFrequencyFlag(4)){
				
				return 1; // Next day
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 7; // same day next week
					
			}
						
		}
		
		else if (day == GregorianCalendar.TUESDAY){
			
			if (hasFrequencyFlag(8)){
				
				return 1; // Next day
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 7; // same day next week
				
			}		
			
		}
		
		else if (day == GregorianCalendar.WEDNESDAY){
					
			if (hasFrequencyFlag(16)){
				
				return 1; // Next day
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 7; // same day next week
				
			}			
						
		}	
		
		else if (day == GregorianCalendar.THURSDAY){
			
			if (hasFrequencyFlag(32)){
				
				return 1; // Next day
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 7; // same day next week
				
			}		
			
		}
		
		else if (day == GregorianCalendar.FRIDAY){
			
			if (hasFrequencyFlag(64)){
				
				return 1; // Next day
				
			}
			else if (hasFrequencyFlag(1)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 7; // same day next week
				
			}			
						
		}
		
		else if (day == GregorianCalendar.SATURDAY){
			
			// From Saturday the search wraps straight to Sunday (flag 1) at distance 1.
			if (hasFrequencyFlag(1)){
				
				return 1; // Next day
				
			}
			else if (hasFrequencyFlag(2)){
				
				return 2;
				
			}
			else if (hasFrequencyFlag(4)){
				
				return 3;
				
			}
			else if (hasFrequencyFlag(8)){
				
				return 4;
				
			}
			else if (hasFrequencyFlag(16)){
				
				return 5;
				
			}
			else if (hasFrequencyFlag(32)){
				
				return 6;
				
			}
			else if (hasFrequencyFlag(64)){
				
				return 7; // same day next week
				
			}			
						
		}
		
		// No day selected
		return 0;		
		
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Takes Base64 text, decodes it with Base64FileUtils and reads the bytes as UTF-8 into
	 * subject. Null or empty input clears subject to null.
	 */
	void setSubjectEncoded(String subjectDecoded){
		if(subjectDecoded == null || subjectDecoded.isEmpty()){
			subject = null;
			return;
		}
		subject = new String(Base64FileUtils.decode(subjectDecoded.toCharArray()), StandardCharsets.UTF_8);
	}
	
	/**
	 * The reverse of setSubjectEncoded: returns the Base64 form of subject's UTF-8 bytes, or an
	 * empty string when no subject is set.
	 */
	String getDecodedSubject(){
		if(subject == null || subject.isEmpty()){
			return "";
		}
		return new String(Base64FileUtils.encode(subject.getBytes(StandardCharsets.UTF_8)));
	}
	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public String getValidationError(){
		return validationError;
	}
	
	public void setMatchType(byte matchType) {
		this.matchType = matchType;
	}
	
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	
   /**
    * Set a weekly window.
    * 
    * @param startTime start of the window in millis
    * @param endTime end of the window in millis
    * @param flags selected days of the week
    */
	public void setWindow(long startTime, long endTime, int flags){

	    // Example: a start tomorrow at 09:00 becomes today at 09:00, and the end moves the same
	    // amount. If that time has passed, recalculateNextRun searches the weekdays; otherwise it
	    // returns early and the window stays today.
	    if (startTime > System.currentTimeMillis()){

	    	// A start in the future is moved back by one day
	    	startTime -= (1000 * 60 * 60 * 24);
	    	endTime -= (1000 * 60 * 60 * 24);
	    	
	   	}
	    
		// Mode and flags must be set before recalculateNextRun runs, because it reads both.
		frequency.mode = 1;
		frequency.flags = flags;
				
		this.startTime = startTime;
		this.endTime = endTime;

		// Move the window to the next selected day if needed
		recalculateNextRun();
		
	}

	public void setMonthlyWindow(int startingDate, int durationDays, int flags){
					
		frequency.mode = 2;
		frequency.flags = flags;

		// Start by setting the date and time in the current month
		GregorianCalendar gc = new GregorianCalendar();
		// The time of day stays at the current clock time. The lenient calendar rolls a day that
		// does not exist, such as 31 in a 30-day month, into the next month.
		gc.set(GregorianCalendar.DATE, startingDate);
		
		startTime = gc.getTimeInMillis();
		
		gc = new GregorianCalendar();
		// The end is the same starting day plus durationDays, still at the current clock time.
		gc.set(GregorianCalendar.DATE, startingDate);
		gc.add(GregorianCalendar.DATE, durationDays);
		
		endTime = gc.getTimeInMillis();
		
		// A start later in this month leaves recalculateNextRun with nothing to do. Otherwise it
		// normalizes the window and moves it to the current or next selected month.
		recalculateNextRun(); // on the next month if needed

	}

	/**
	 * creationTime is not assigned here and keeps its default value of 0.
	 */
	public MeaSchedule(String recipient, String sender, String subject) {
		
		this.state = MeaState.msWaiting;
		this.recipient = recipient;
		this.sender = sender;
		this.subject = subject;
		
	}
	
	private boolean executeAlert(){
		
		LoggingFW.log(20000, this, StringDecoder.decode("") + logStr());

		// The local subject is the mail subject, taken from a system property with a decoded
		// default; the field this.subject is used below as a token value.
		String subject = System.getProperty("", StringDecoder.decode(""));
		// The body template is fetched from a URL into a local file under the configuration path,
		// and the returned text becomes the message.
		String msg = TGlob.fetchUrlToLocalFile(StringDecoder.decode(""), new File(AppConfig.getConfigPath(), StringDecoder.decode("")));
		
		Hashtable<String, String> tokens = new Hashtable<String, String>();
		
		// Hashtable rejects null values, so subject, recipient and sender must be non-null before
		// an alert is sent.
		tokens.put("", this.subject);
		tokens.put(StringDecoder.decode(""), getStartEndTime());
		tokens.put(StringDecoder.decode(""), this.recipient);
		tokens.put(StringDecoder.decode(""), this.sender);
		msg = TGlob.replaceToken(msg, tokens, StringDecoder.decode(""));
		
		try {
			// Success is judged only by the absence of a VelroniaException; a failure is logged
			// with the alert address and primary key, and false is returned.
			AdminMailer.getInstance().sendMailFromReporter(alertRecipient, null, null, subject, msg, true);
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + alertRecipient + StringDecoder.decode("") + this.getPk() + StringDecoder.decode("") + e.getMessage());
			return false;
		}
		
	}
	
	/**
	 * Return true if the window ended more than 30 minutes ago
	 */
	public boolean isExpired(){
		// Example: with now at T, a window that ended at T - 1,800,001 ms is expired, and one that
		// ended exactly at T - 1,800,000 ms is not.
		if (endTime < System.currentTimeMillis() - 1800000L){
			return true;
		}
		return false;
	}
	
	/**
	 * Move this schedule to its next state. Returns true if the state changed.
	 */
	public boolean advanceState(){

		// Only the master or a standalone node moves states, so on a slave this call never changes
		// anything and returns false.
		if (ClusterManager.getInstance().getClusterRole() == ClusterManager.ClusterRole.CR_SLAVE){
			return false;
		}
		
		// Checked first, so an Active schedule whose window has ended always alerts and
		// reschedules before the other cases are considered.
		if (state == MeaState.msActive && endTime < System.currentTimeMillis()){

			executeAlert();

			// Recalculate the next start time for this schedule then
			recalculateNextRun();
			
			this.state = MeaState.msWaiting;
			return true;

		}
		
		// Waiting becomes Active only while the current time lies strictly inside the window.
		if (isActiveNow() && state == MeaState.msWaiting){
			
			LoggingFW.log(20000, this, StringDecoder.decode("") + logStr());
			state = MeaState.msActive;				
			return true;
			
		}
		// A Received schedule is rescheduled with no alert.
		if (state == MeaState.msReceived){
				
			LoggingFW.log(20000, this, StringDecoder.decode("") + logStr());
				
			recalculateNextRun();				
			this.state = MeaState.msWaiting;
			return true;
			
		}
		
		// At most one transition happens per call; false means nothing applied this time.
		return false;
	}

	public String getStartDay() {
		
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(startTime);
		// The day of month of the start in local time, as plain decimal text with no padding.
		return "" + gc.get(GregorianCalendar.DAY_OF_MONTH);
		
	}

	public String getStartTimeHhmm() {
		
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(startTime);
		// The hour (0 to 23) and the minute are each passed through padStringR with width 2 and
		// '0', then joined with no separator.
		return TGlob.padStringR("" + gc.get(GregorianCalendar.HOUR_OF_DAY), 2, '0') + TGlob.padStringR("" + gc.get(GregorianCalendar.MINUTE), 2, '0');
		
	}

	public int getDurationMinutes() {
		
		// The division truncates; a window from 00:00 to 23:59 three days later gives 5759
		// minutes.
		return (int)((endTime - startTime) / (1000 * 60) );
		
	}

	public int getDurationDays() {
		
		// The division truncates; a window from 00:00 to 23:59 three days later gives 3 days, not
		// 4.
		return (int)((endTime - startTime) / (1000 * 60 * 60 * 24) );
		
	}
		
}
