package com.velronia.sljunction.syslog;

import com.velronia.commons.util.logging.LoggingFW;

import java.rmi.RemoteException;

/**
 * This class encapsulates LogMonitor objects. It delegates all method calls to
 * the LogMonitor classes but add some additional properties such as valid so that
 * they can be managed by the SysLogServer
 * 
 *
 */
public class LocalLogMonitorHolder {
	private boolean valid; // I add properties here so that they can be managed by the SysLogServer
	private int errorCount = 0;
	private LogMonitor remoteMonitor;
	private String monitorName;
	private String [] filterString;
	
	/**
	 * Initializes a LocalLogMonitorHolder with the specified LogMonitor
	 * @param inRemoteMonitor The remote LogMonitor to be encapsulated
	 */
	public LocalLogMonitorHolder(LogMonitor inRemoteMonitor) {
		try {
			remoteMonitor = inRemoteMonitor;
			filterString = inRemoteMonitor.getFilterString();
			monitorName = inRemoteMonitor.monitorName ();
			valid = true;
		} catch (RemoteException ex) {
			valid = false;
			LoggingFW.log (40000, this, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Compares the filter sent by the remote monitor against the log message and returns true of part of it matches
	 * @param inLog The log message to be compared with the acceptance criteria.
	 * @return True of the Log Message was meant for this LogMonitor. False otherwise
	 */
	public boolean accept (String inLog) {
		if ( filterString == null || filterString.length == 0) {
			return true;
		}
		for (int i=0; i < filterString.length; i++) {
			String oneLine = filterString [i];			
			if ( oneLine != null) {
				if ( smartSearch (inLog, oneLine, false)) {
					return true;
				}
			}
		}			
		return false;
	}
	public int getErrorCount () {
		return errorCount;
	}
	public String [] getFilterString() {
		return filterString;
	}
	public String getMonitorName () {
		return monitorName;
	}
	public LogMonitor getRemoteMonitor () {
		return remoteMonitor;
	}
	public void incErrorCount () {
		errorCount++;
	}
	public boolean isValid () {
		return valid;
	}
	public void resetErrorCount () {
		errorCount = 0;
	}
	
	private boolean smartSearch ( String inLineToSearchIn, String inExpressionToLookFor, boolean caseInSenstive) {

		// First check if it contains an AND..
		int pos = inExpressionToLookFor.indexOf(" AND ");
		if ( pos > 0 ) {
			boolean retVal = true;
			String [] splits = inExpressionToLookFor.split(" AND ");
			for (int i=0; i < splits.length; i++) {
				retVal = retVal & smartSearch ( inLineToSearchIn, splits[i], caseInSenstive);

			}
			return retVal;

		} else {
			// A simple search ...
			if (!caseInSenstive) {
				return inLineToSearchIn.toLowerCase().indexOf(inExpressionToLookFor.toLowerCase()) >=0;
			}else {
				return inLineToSearchIn.indexOf(inExpressionToLookFor) >=0;
			}
		}

	}
}
