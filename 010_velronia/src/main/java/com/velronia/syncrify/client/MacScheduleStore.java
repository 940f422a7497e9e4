/*
 * Serves profile schedules through the FileStore interface by building a fresh MacSchedule for
 * each call, so nothing is cached between calls. canRead and read depend on whether the profile's
 * schedule file exists. create opens a dialog and hands it this store, and delete passes the work
 * to MacSchedule.delete. mkdirs does nothing, isConnected and exists4 always return true, and
 * lastModified always returns -1.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import unnamed.StringDecoder;

/**
 * Keeps the scheduling information of profiles in local schedule files.
 * 
 */
public class MacScheduleStore implements FileStore
{

	@Override
	public boolean canRead( String friendlyName) {
		MacSchedule schedule = new MacSchedule( friendlyName);
		return schedule.exists3();
	}

	/** 
	 * Opens the dialog for creating the scheduling information of the given profile.
	 */
	@Override
	public void create( String friendlyName) {
		
			// The dialog gets this store along with the profile name.
			MacSchedulerDialog synSched = new MacSchedulerDialog( SyncrifyClientSwing.getInstance(), friendlyName, this);
	        synSched.setLocationRelativeTo( SyncrifyClientSwing.getInstance());
	        synSched.setVisible( true);
	}

	/**
	 * Deletes the scheduling of the given profile.
	 */
	@Override
	public void delete( String friendlyName) {
		MacSchedule schedule = new MacSchedule( friendlyName);
		schedule.delete();
	}

	@Override
	public void mkdirs( String friendlyName) {

	}

	@Override
	public boolean isConnected() {
		return true;
	}


	@Override
	public long lastModified( String friendlyName){
		return -1;
	}

	@Override
	public boolean exists4( String friendlyName){
		return true;
	}
	
	/**
	 * Reads the setting for the given scheduling profile and returns them as multi line text.
 	 * 
	 */
	@Override
	public String read( String friendlyName) {
		
		MacSchedule schedule = new MacSchedule( friendlyName);
		
		// Loads the stored settings into the object before the getters below are read; if there is
		// no file, every field stays 0.
		schedule.execute();
		if( schedule.exists3())
		{
			StringBuffer buff = new StringBuffer();
			String crlf = "\r\n";
		    // Labels are padded to 10 characters so the values line up, and each line ends in
		    // CRLF.
		    buff.append( FileUtil.padRight( Localizer.getInstance().getMessage( StringDecoder.L( "")), 10, ' ') + System.getProperty( StringDecoder.L( "")) + crlf);
		    buff.append( FileUtil.padRight( Localizer.getInstance().getMessage( StringDecoder.L( "")), 10, ' ') + StringDecoder.L( "") + crlf);
		    if( schedule.getScheduleType() == MacSchedule.TYPE_INTERVAL){
		    	// The interval's minute count is formatted through the localizer's message
		    	// pattern.
		    	buff.append( FileUtil.padRight( Localizer.getInstance().getMessage( StringDecoder.L( "")), 10, ' ')   + Localizer.getInstance().format( StringDecoder.L( ""), schedule.getMinute()) +
		    		     crlf);
		    }else if( schedule.getScheduleType() == MacSchedule.TYPE_WEEKLY){
		    	buff.append( FileUtil.padRight( Localizer.getInstance().getMessage( StringDecoder.L( "")), 10, ' ')   + schedule.describeSchedule() +
   		    	         crlf);
		    }else{
	 	    	buff.append( StringDecoder.L( ""));
		    }		
	        
	        return buff.toString();
		}else{
			// Returned when no schedule file exists for the profile.
			return NO_SCHEDULE;
		}
	}
}
