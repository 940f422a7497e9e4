/*
 * Runs a set of server diagnostics for one request and hands the results to a JSP page. The checks
 * are a version check, a database connection test, a remote port probe, a test mail, a firewall
 * port check and a disk read/write speed test. If the action parameter matches, the firewall ports
 * are opened first. Each check stores its results as request attributes, so the page reads values
 * from all of them. Most checks can be skipped by a request parameter; a skipped check still sets
 * its attributes with default values.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.split.TestFileWriter;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.IntegerListConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class Troubleshoot extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		// See if there is a request to open the ports at the firewall
		String actParam = request.getParameter( StringDecoder.xorDecode("") ) ;
		// The firewall ports are opened only when the parameter is present and equals the expected
		// value, and this runs before any of the checks below.
		if ( actParam != null && actParam.equals(StringDecoder.xorDecode("")) ) {
			com.velronia.syncrify.util.firewall.FirewallPortManager.getInstance().openSyncrifyPorts() ;
		}
		
		// The checks run in this fixed order, and none returns anything that is used here; all
		// their results travel through request attributes.
		checkForUpdates() ;
		testDatabaseConnection() ;
		checkNetworkPorts() ;
		testMailSettings() ;
		checkServerStatus() ;
		measureDiskSpeed() ;
		
		
		
		// Open the JSP page
		dispatchToJsp(StringDecoder.xorDecode("")) ;
	}
	

	private void measureDiskSpeed() {

		// The default test size is 100 MB, and a request parameter can override it with any value
		// Double.parseDouble accepts.
		double	sizeMb = 100 ; 
		if ( request.getParameter(StringDecoder.xorDecode("")) != null ) {
			sizeMb = Double.parseDouble(request.getParameter(StringDecoder.xorDecode(""))) ;
		}
		
		// repoDir stays null when no repository is listed, and the branch at the end sets an empty
		// result for it.
		IOSpeedDataHolder tmpDir, confDir, repoDir=null  ;

		// A temp file is passed here, and the holder measures its parent folder rather than the
		// file.
		tmpDir = new IOSpeedDataHolder(TempFileManager.getInstance().createDefaultTempFile()) ;
		confDir = new IOSpeedDataHolder(new File(StaticConfig.getInstance().getConfigFolder())) ;
		
		// Get list of repositories
		UserManager dbMgr = UserManagerFactory.getInstance().createUserManager() ;
		// A null repository list stops the whole disk test: it logs, sets one attribute and
		// returns before any of the three measurements.
		if ( dbMgr.getAllRepositories() == null ) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("")) ;
			request.setAttribute( StringDecoder.xorDecode(""), ""  ) ;
			return ;
		}
		Iterator iter = dbMgr.getAllRepositories().iterator() ;
		// Only the first repository path returned is measured.
		if ( iter.hasNext() ) {
			repoDir = new IOSpeedDataHolder(new File((String)iter.next())) ;
		}
		
		request.setAttribute(StringDecoder.xorDecode(""), sizeMb + StringDecoder.xorDecode("")) ;
		
		// Each measurement has its own try block, so an IOException in one sets an empty value for
		// that folder and the others still run.
		try {
			measureIOSpeed( tmpDir, sizeMb );
			request.setAttribute(StringDecoder.xorDecode(""), tmpDir.getSpeedDisk() ) ;
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + e.getMessage()) ;
			request.setAttribute(StringDecoder.xorDecode(""), "") ;
		}
		
		try {
			measureIOSpeed( confDir, sizeMb );
			request.setAttribute(StringDecoder.xorDecode(""), "" + confDir.getSpeedDisk() ) ;
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("")  + e.getMessage()) ;
			request.setAttribute(StringDecoder.xorDecode(""), "") ;
		}

		try {
			if ( repoDir != null ) {
				measureIOSpeed( repoDir, sizeMb );
				request.setAttribute(StringDecoder.xorDecode(""), "" + repoDir.getSpeedDisk() ) ;
			} else {
				request.setAttribute(StringDecoder.xorDecode(""), "") ;	// Ensure it is not null;
			}
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("")  + e.getMessage()) ;
			request.setAttribute(StringDecoder.xorDecode(""), "") ;
		}
	}
	
	
	/**
	 * Holds one folder to test plus the timings and speeds that measureIOSpeed writes into it;
	 * getSpeedDisk formats them for display.
	 */
	public class IOSpeedDataHolder {
		/**
		 * The size stored here is truncated to int, so 2.7 MB is kept as 2, while the speed maths
		 * uses the full double.
		 */
		int 	sizeMb ;
		File	directory ;
		/**
		 * Times are differences of System.currentTimeMillis, so they are in milliseconds; the
		 * speeds are bytes per second.
		 */
		long	writeTime=0;
		long	readTime=0;
		long 	writeSpeed=0;
		long	readSpeed=0;
		
		/**
		 * When given a file rather than a folder, the holder keeps the file's parent folder, so
		 * the test file is written beside it.
		 */
		public IOSpeedDataHolder( File d ) {
			
			// Make sure it is a directory
			if ( d.isDirectory() ) {
				directory = d ;
			} else {
				directory = d.getParentFile() ;
			}
		}
		
		/**
		 * Joins the formatted write duration and write speed, then the read duration and read
		 * speed, with fixed decoded text between them.
		 */
		public String getSpeedDisk() {
			
			StringBuilder b =  new StringBuilder(StringDecoder.xorDecode("")) ;
			b.append(CommonUtil.formatDuration(writeTime)).append(StringDecoder.xorDecode("")).append(CommonUtil.formatSize(writeSpeed)).append(StringDecoder.xorDecode("")) ;
			b.append(StringDecoder.xorDecode("")).append(CommonUtil.formatDuration(readTime)).append(StringDecoder.xorDecode("")).append(CommonUtil.formatSize(readSpeed)).append(StringDecoder.xorDecode("")) ;
			return b.toString() ;
	
		}
	}
	
	/**
	 * Writes a test file of the given size into the holder's directory, reads it back
	 * and records the times and speeds in the holder.
	 * 
	 * @param dataHolder
	 * @param sizeMb
	 * @throws IOException
	 */
	void measureIOSpeed( IOSpeedDataHolder dataHolder, double sizeMb ) throws IOException {
		
		// The name starts with the current millisecond count, so repeated runs in the same folder
		// get different file names.
		File f = new File(dataHolder.directory, System.currentTimeMillis() + StringDecoder.xorDecode("")) ;
		long start = System.currentTimeMillis() ;
		TestFileWriter.writeRandomFile(f, sizeMb) ;
		long end = System.currentTimeMillis() ;
		
		dataHolder.sizeMb = (int)sizeMb ;
		dataHolder.writeTime = end - start ;
		// A zero elapsed time would make the divisor zero, so the speed is set to
		// Integer.MAX_VALUE instead.
		if ( start ==end ) {
			dataHolder.writeSpeed = Integer.MAX_VALUE ;
		} else {
			// The rate is bytes per second; for example, 100 MB written in 2000 ms gives 1048576 ×
			// 100 / 2.0 = 52428800.
			dataHolder.writeSpeed  = (long) ( 1048576f * ((double)sizeMb) /( (end-start)/1000f )) ;
		}
		
		// Read the file now
		start = System.currentTimeMillis() ;
		FileInputStream fin = new FileInputStream(f);
		BufferedInputStream bin = new BufferedInputStream(fin) ;
		byte[] blob = new byte[4096] ;
		int readTmp=0;
		while ( (readTmp = bin.read(blob) ) >= 0  ) ;
		bin.close() ;
		fin.close() ;
		end=System.currentTimeMillis() ;
		dataHolder.readTime = end - start ;
		if ( start == end ) {
			dataHolder.readSpeed = Integer.MAX_VALUE ;
		} else {
			dataHolder.readSpeed  = (long) ( 1048576f * ((double)sizeMb) /( (end-start)/1000f )) ;
		}
		
		// The test file is removed once both timings are taken.
		f.delete() ;
	}

	/**
	 * Checks that the pool can hand out a connection; it sets one attribute to a decoded value on
	 * success and to an empty string on a null pool, a null connection or an SQLException.
	 */
	private void testDatabaseConnection() {
		
		// Skip the check when the parameter is present
		if ( request.getParameter( StringDecoder.xorDecode("") ) != null ) {
			request.setAttribute( StringDecoder.xorDecode(""), StringDecoder.xorDecode("") ) ;
			return ;
		}
		
		try {
			ConnectionPool pool = ConnectionPool.getInstance() ;
			if ( pool == null ) {
				LoggingFW.log( 30000, this, StringDecoder.xorDecode("")) ;
				request.setAttribute( StringDecoder.xorDecode(""), "") ;
				return ;
			}

			// The connection is released straight away, because it is only used to prove that a
			// connection can be obtained.
			Connection conn = pool.getConnection() ;
			if ( conn != null ) {
				ConnectionPool.getInstance().release(conn) ;
				request.setAttribute( StringDecoder.xorDecode(""), StringDecoder.xorDecode("") ) ;
			} else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("")) ;
				request.setAttribute( StringDecoder.xorDecode(""), "") ;
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage()) ;
			request.setAttribute( StringDecoder.xorDecode(""), "") ;
		}
	}
	
	/**
	 * Stores the firewall status and, when the status is 1, the per-port results; the shared
	 * message buffer collects a note from each checked port.
	 */
	private void checkServerStatus() {
		
		// Skip the check when the parameter is present
		if ( request.getParameter( StringDecoder.xorDecode("") ) != null ) {
			request.setAttribute( StringDecoder.xorDecode(""), StringDecoder.xorDecode("")) ;
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")) ;
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")) ;
			return ;
		}

		int	status = com.velronia.syncrify.util.firewall.FirewallPortManager.getInstance().getFirewallStatus() ;
		// Statuses 100, 1 and 200 share one decoded attribute value, and any other status gives an
		// empty string.
		if ( status == 100 || status == 1 || status == 200 ) {
			request.setAttribute( StringDecoder.xorDecode(""), StringDecoder.xorDecode("")) ;
		} else {
			request.setAttribute( StringDecoder.xorDecode(""), "" ) ;
		}
		
		// Check to see if the ports are opened at the firewall
		String result = StringDecoder.xorDecode("") ;
		StringBuffer message = new StringBuffer() ;

		
		// Per-port checks run only for status 1; any port that returns false overwrites result, so
		// the last failing port sets it.
		if ( status == 1 ) {
			if ( !checkUserLimit( message, AppConfig.getInstance().getIntValue("", -1) ) )
				result = StringDecoder.xorDecode("") ;
			if ( !checkUserLimit( message, AppConfig.getInstance().getIntValue("", -1) ) )
				result = StringDecoder.xorDecode("") ;
			if ( !checkUserLimit( message, AppConfig.getInstance().getIntValue("", -1) ) )
				result = StringDecoder.xorDecode("") ;
		}
		request.setAttribute ( StringDecoder.xorDecode(""), "" + result ) ;
		request.setAttribute( StringDecoder.xorDecode(""), message ) ;
		
	}

	/**
	 * Looks up the firewall state of a port and appends a note about it to the message.
	 * Ports that are not set (zero or less) are skipped.
	 * 
	 * @param message
	 * @param port
	 * @return false if the port is in state 2 or 4, true otherwise
	 */
	private boolean checkUserLimit( StringBuffer message, int port ) {
		
		if ( port <= 0 )
			return true ;
		
		int ok = com.velronia.syncrify.util.firewall.FirewallPortManager.getInstance().checkPort(port) ;
		
		
		
		// State 3 adds a note but still counts as passing, while states 4 and 2 add a note and
		// fail.
		if ( ok == 3 )
			message.append(StringDecoder.xorDecode("")).append(port).append(StringDecoder.xorDecode("")) ;
		else if ( ok == 4 ) {
			message.append(StringDecoder.xorDecode("")).append(port).append(StringDecoder.xorDecode("")) ;
			return false ;
		}
		else if ( ok == 2 ) { 
			message.append(StringDecoder.xorDecode("")).append(port).append(StringDecoder.xorDecode("")) ;
			return false ;
		}
		return true ;
	}
	
	/**
	 * Asks a remote URL which of the three configured ports it can reach, and stores a state per
	 * port plus the raw port numbers.
	 */
	private void checkNetworkPorts() {

		String myIP = AppConfig.getInstance().getStringValue("", StringDecoder.xorDecode("")) ;
		
		StringBuilder portsToCheck = new StringBuilder() ; 
		int p1 = AppConfig.getInstance().getIntValue("", -1) ;
		int p2 = AppConfig.getInstance().getIntValue("", -1) ;
		int p3 = AppConfig.getInstance().getIntValue("", -1) ;
		// Port states: 0 means skipped or no port set, 1 means listed as open, 2 means not listed,
		// and 3 means the probe threw.
		int port1=0, port2=0, port3=0 ;
		
		// Disable checking if we have to
		if ( request.getParameter( StringDecoder.xorDecode("") ) != null ) {
			request.setAttribute(StringDecoder.xorDecode(""), ""+port1) ;
			request.setAttribute(StringDecoder.xorDecode(""), ""+port2) ;
			request.setAttribute(StringDecoder.xorDecode(""), ""+port3) ;
			request.setAttribute("", p1) ;
			request.setAttribute("", p2) ;
			request.setAttribute("", p3) ;
			return ;
		}

		// Collect the configured ports
		if ( p1 > 0 ) 
			portsToCheck.append(p1) ;
		if ( p2 > 0 ) {
			if ( portsToCheck.length() > 0 )
				portsToCheck.append(StringDecoder.xorDecode("")) ;
			portsToCheck.append(p2) ;
		}
		if ( p3 > 0 ) {
			if ( portsToCheck.length() > 0 )
				portsToCheck.append(StringDecoder.xorDecode("")) ;
			portsToCheck.append(p3) ;
		}
		
		try {
			
			if ( portsToCheck.length() > 0 ) {
				
				// The configured address, a decoded fixed part and the port list are joined into
				// the URL.
				String fullStr = myIP + StringDecoder.xorDecode("") + portsToCheck.toString() ;
				
				
				String ports = CommonUtil.fetchUrl(fullStr, 30000)  ;

				// The response text is parsed into integers, and each configured port is looked up
				// in that list. A port that is not set but sits beside set ones still gets state
				// 2, because -1 never appears in the list.
				List openPorts = new IntegerListConfig(ports).getIntegerList() ;
				if ( openPorts.contains(p1) ) 
					port1 = 1 ;
				else 
					port1 = 2 ;

				if ( openPorts.contains(p2) )
					port2 = 1 ;
				else
					port2 = 2 ;

				if ( openPorts.contains(p3) )
					port3 = 1 ;
				else 
					port3 = 2 ;
			}
		} catch (Throwable t) {
			LoggingFW.log( 40000, this, t.getMessage()) ;
			port1 = port2=port3=3 ;
		}
		
		request.setAttribute(StringDecoder.xorDecode(""), "" + port1) ;
		request.setAttribute(StringDecoder.xorDecode(""), ""+port2) ;
		request.setAttribute(StringDecoder.xorDecode(""), ""+port3) ;
		request.setAttribute("", p1) ;
		request.setAttribute("", p2) ;
		request.setAttribute("", p3) ;
	}

	
	/**
	 * Checks to see if there is a new version available
	 * 
	 * @return false if the version check failed, true otherwise
	 */
	private boolean checkForUpdates() {
		
		// Skip the check when the parameter is present
		if ( request.getParameter( StringDecoder.xorDecode("") ) != null ) {
			// When skipped, one attribute is set empty and another gets a decoded value, and the
			// method reports success.
			request.setAttribute( StringDecoder.xorDecode(""), "" ) ;
			request.setAttribute( StringDecoder.xorDecode(""), StringDecoder.xorDecode("") ) ;
			return true ;
		}
		
		try {
			if ( VersionManager.getInstance().checkForNewVersion() ) {
				request.setAttribute( StringDecoder.xorDecode(""), "" ) ;
			} else {			
				request.setAttribute( StringDecoder.xorDecode(""), StringDecoder.xorDecode("") ) ;
			}
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("")+e.getMessage(), e ) ;
			request.setAttribute( StringDecoder.xorDecode(""), "") ;
			request.setAttribute( StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))  ;
			return false ;
		}
		// Runs after either branch of the version check, so it is set whenever no exception
		// occurs.
		request.setAttribute( StringDecoder.xorDecode(""), StringDecoder.xorDecode("") ) ;
		return true ;
	}
	
	/**
	 * Sends a test mail to the configured address and stores the outcome code, the error message
	 * and the last recipient tried.
	 */
	private void testMailSettings() {
		int tmp ;
		int status = 0 ;
		String message = "" ;
		String recipient = AppConfig.getInstance().getStringValue("") ;
		
		// Skip the test when the parameter is present
		if ( request.getParameter( StringDecoder.xorDecode("") ) != null ) {
			request.setAttribute( StringDecoder.xorDecode(""), "" + status ) ;
			request.setAttribute( StringDecoder.xorDecode(""), message ) ;
			request.setAttribute("", recipient);
			return ;
		}
		
		// Send a test mail to the first address; if that works, send one to the second
		JavaMailWrapper em = getMailer( StringDecoder.xorDecode(""));
		String subj = StringDecoder.xorDecode("") ;
		String body = StringDecoder.xorDecode("") ;
		
		try {
			em.sendMessage(recipient, "", "", subj, body);
			// tmp holds the status after the first send, so the second send runs only when the
			// first one succeeded.
			tmp = status ;
		} catch (VelroniaException e) {
			// An error code of 1 gives status 1, and any other code gives 2; for example, code 1
			// leaves the second send untried and recipient still holds the first address.
			if ( e.getErrorCode() == 1 )
				status = 1 ;
			else
				status = 2 ;
			message = e.getMessage() ;
			tmp = status ;
		}
		
		// The second address comes from config with a decoded default; sending to it gives status
		// 100 on success or 3 on failure.
		if ( tmp == 0 ) {
			recipient = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")) ;
			try {
				em.sendMessage(recipient, "", "", subj, body);
				status = 100 ;
			} catch (VelroniaException e) {
				message = e.getMessage() ;
				status = 3 ;
			}
		}
		request.setAttribute(StringDecoder.xorDecode(""), "" + status ) ;
		request.setAttribute(StringDecoder.xorDecode(""), message   ) ;
		// recipient now holds the second address if the first send succeeded, otherwise the first
		// address.
		request.setAttribute("", recipient);
	}

}
