package com.velronia.xeams.db.reports;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.db.ExREPORTS;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * Maintains the count of samples marked as various report categories
 * for each profile id.
 */
public class ReportRecorder {
	
	/** Instance of this class */
	private static ReportRecorder instance = null;
	
	/**
	 * Private constructor that prevents anyone outside of this class
	 * from creating an instance of this class. 
	 */
	private ReportRecorder() {
	}
	
	/**
	 * Static method that returns the unique instance of this class
	 * 
	 * @return the ReportRecorder instance
	 */
	public static ReportRecorder getInstance() {	
		if (instance == null) {
			instance = new ReportRecorder(); 
		}
		return instance;
	}

	/**
	 * Records the sample for the specified profile id. 
	 * If profile id is not found, it inserts an entry for that profile id
	 * @param conn Database connection
	 * @param sampleType Sample type: 1 for good, 0 for junk, 2 for possible junk
	 * @param profileId Profile id as assigned to a recipient
	 * @throws SQLException If a database error occurs 
	 */
	public synchronized void recordReport(Connection conn, int sampleType, int profileId) throws SQLException {
		
		// ---- Build the update query ---- //
		String updateSQL; 
		
		if (sampleType == 1) {
		    updateSQL = StringDecoder.decode(""); //$NON-NLS-1$
		} else if (sampleType == 0){
		    updateSQL = StringDecoder.decode(""); //$NON-NLS-1$
		} else if (sampleType == 2){
		    updateSQL = StringDecoder.decode(""); //$NON-NLS-1$
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable()); //$NON-NLS-1$
			return;
		}

		updateSQL = updateSQL + StringDecoder.decode("") + profileId; //$NON-NLS-1$
		
	    Statement stat = conn.createStatement();
	    
		// ---- Execute the update query ---- // 
		int rowsAffected = stat.executeUpdate(updateSQL);
		
		stat.close();
		
		// ---- Account for a new profileid entry ---- //
		if (rowsAffected != 1) {
			ExREPORTS prof = new ExREPORTS(conn);
			prof.setDATEADDED(new Timestamp(System.currentTimeMillis()));
			prof.setGOOD(new Integer(sampleType == 1 ? 1 : 0));
			prof.setJUNK(new Integer(sampleType == 0 ? 1 : 0));
			prof.setPOSSJUNK(new Integer(sampleType == 2 ? 1 : 0));
			prof.setPROFILEID(new Integer(profileId));
			prof.setREPORTDATE(new Date(System.currentTimeMillis()));
			prof.insert();
		}
	}
	
}
