package com.velronia.syncrify.util;

import com.velronia.commons.net2.ConsoleSession;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.watchdog.Watchdog;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.BootLoader;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.sradef.util.DefaultSessionListener;
import com.velronia.sradef.util.EndOfDayRunner;
import com.velronia.sradef.util.VersionManager;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.backup.FileTransferStatus;
import com.velronia.syncrify.backup.TaskStatus;
import com.velronia.syncrify.backup.TransferStats;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.server.ClientSession;
import com.velronia.syncrify.session.ClientSessionManager;
import com.velronia.syncrify.session.SessionRegistry;
import com.velronia.syncrify.ping.FileSnapshot;
import unnamed.StringDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This class handles administrative commands read from a console socket.
 * 
 */
public class AdminCommandHandler extends ConsoleSession {
	// When set, stop requests are answered with a message instead of being carried out
	private boolean shutdownPending = false;;

	/**
	 * Restarts the server through the boot loader and reports the outcome
	 */
	private void restartServer( OutputStream outStream ) throws IOException {
		outStream.write(StringDecoder.decode("").getBytes()); 
		outStream.flush();
		
		if (BootLoader.getInstance().restartTomcat( ) ){
			outStream.write(StringDecoder.decode("").getBytes());
			outStream.flush();
		} else {
			outStream.write(StringDecoder.decode("").getBytes());
			outStream.flush();
		}
	}
	
	
	/** 
	 * Handles stop server command
	 * @param outStream
	 * @throws IOException
	 */
	private void stopService(OutputStream outStream) throws IOException {
		if (shutdownPending){
			outStream.write(StringDecoder.decode("")
					.getBytes()); 
		} else {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			com.velronia.syncrify.backup.BackupScheduler.getInstance().startRegistrationAsync();
		}
	}
	
	/**
	 * Writes a list of currently active transfers
	 * @param outStream
	 * @throws IOException
	 */
	private void listSessions(OutputStream outStream) throws IOException {
		java.util.Iterator iter = com.velronia.syncrify.backup.DRMonitor.getInstance().iterateActiveTransfers();
		
		int c = 0;
		
		outStream.write(StringDecoder.decode("").getBytes()); 
		
		while (iter.hasNext()){
			c++;
			FileTransferStatus ftt = (FileTransferStatus) iter.next();
			outStream.write((c + " " + ftt.toString() + "\r\n").getBytes());
		}
		
		outStream.write((StringDecoder.decode("") + c + StringDecoder.decode("") + com.velronia.syncrify.backup.DRMonitor.getInstance().getIdCounter() + StringDecoder.decode("")).getBytes());
		
	}
	
	/** 
	 * Handles the quit command. 
	 * @param outStream
	 */
	@Override
	protected void quit(OutputStream outStream) {
		try {
			String remoteAddr = getRemoteAddress();
			if (remoteAddr == null) {
				outStream.write(StringDecoder.decode("")
						.getBytes());
				return;
			}
			// Refuse users that are not at localhost
			if (!NetworkUtils.isLocalAddress(remoteAddr.toString())) {
				outStream.write(StringDecoder.decode("")
						.getBytes());
				LoggingFW.log(30000, this, StringDecoder.decode("") + remoteAddr + StringDecoder.decode(""));
				return;
			}

			LoggingFW.log(20000, this, StringDecoder.decode("") + remoteAddr);
			
			System.exit(0);
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
	}
		
	/**
	 * Lists the entries of the backup scheduler.
	 * @param outStream
	 * @throws IOException
	 */
	private void listConnections(OutputStream outStream) throws IOException {
		java.util.Iterator it = com.velronia.syncrify.backup.BackupScheduler.getInstance().getEntryIterator();
		int c = 0;
		outStream.write(StringDecoder.decode("").getBytes());
		while (it.hasNext()){
			c++;
			TaskStatus je = (TaskStatus) it.next();
			outStream.write((c + StringDecoder.decode("") + je.toString() + "\r\n").getBytes());
		}
		outStream.flush();
	}
	
	/**
	 * Writes current report information to the console.
	 * @param outStream
	 */
	protected void writeStatusReport(OutputStream outStream) {
		StringBuffer sb = new StringBuffer(512);
		
		String endl = "\r\n";
		sb.append(StringDecoder.decode("")).append(endl);
		JobRegistry jr = JobRegistry.getInstance();
		Map map = jr.getJobs();
		Iterator it = map.keySet().iterator();
		Integer item;
		int counter = 0;		// Incremented when at least one status line is written
		while( it.hasNext() ){
			item = (Integer) it.next();
			SyncTaskStatus js = (SyncTaskStatus) map.get( item );
			if (js == null)
				continue;
			counter++;

			sb.append(StringDecoder.decode("")).append( item ).append(endl);
			sb.append(StringDecoder.decode("")).append( js.getName() ).append(endl);
			sb.append(StringDecoder.decode("")).append( FileUtil.formatTime( js.getSizeBytes() )).append(endl);
			sb.append(StringDecoder.decode("")).append( FileUtil.formatTime( js.getTimestamp() )).append(endl);
			sb.append(StringDecoder.decode("")).append( js.getProgressPercent() ).append(endl);
			sb.append(StringDecoder.decode("")).append( js.getPositionText() ).append(endl);
			sb.append(StringDecoder.decode("")).append( js.getCurrentTotal() ).append(endl);
			sb.append(StringDecoder.decode("")).append( js.getDone() ).append(endl);
			sb.append(StringDecoder.decode("")).append( js.getFolderPath() ).append(endl);
			sb.append(StringDecoder.decode("")).append( js.getPath() ).append(endl);
			sb.append(StringDecoder.decode("")).append( js.getMode() ).append(endl);
			sb.append(StringDecoder.decode("")).append( js.getDetails() ).append(endl);
			sb.append(StringDecoder.decode("")).append(endl);
			
		}		
		
		if (counter == 0)
			sb.append(StringDecoder.decode("")).append(endl);

		try {
			outStream.write(sb.toString().getBytes());
			outStream.flush();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	
	private void timeGarbageCollect( OutputStream outStream ) throws IOException {
		long start = System.currentTimeMillis();
		Watchdog.getInstance().forceRun();
		outStream.write((StringDecoder.decode("") + ( System.currentTimeMillis() - start ) + "\r\n").getBytes());
	} 
	
	/**
	 * Lists the active users and allows the administrator to view the details of a specific user's session.
	 * @param outStream
	 * @throws IOException
	 */
	private void selectActiveClient( BufferedReader inStream, OutputStream outStream ) throws IOException {		
		String str = null;
		int clientNumber;
		
		List ls = ClientSessionManager.getInstance().getActiveClients();
		int c =0;
		for (c=0; c<ls.size(); c++ ){
			String syncing = "";
			if (SessionRegistry.getInstance().touchSession(((ActiveClientBean)ls.get(c)).getClientPK(), false)){
				syncing = StringDecoder.decode("");
			}
			str = (c+1) + StringDecoder.decode("") + ((ActiveClientBean)ls.get(c)).getClientHostName() + StringDecoder.decode("") + ((ActiveClientBean)ls.get(c)).getUserId() + StringDecoder.decode("") + syncing + "\r\n";
			outStream.write( str.getBytes() );
		}
		str = StringDecoder.decode("");
		
		outStream.write(str.getBytes());
		outStream.flush();
		
		// Now wait for the user to enter the client number
		while( true ){
			str = inStream.readLine();
			if ( str == null ){
				return;
			}
			try {
				clientNumber = Integer.parseInt(str);
				if (clientNumber < 1){
					return;
				}
				if (clientNumber > ls.size()){
					return;
				}
			} catch( NumberFormatException nfe){
				return;
			}
			
			// Verify that the user is running minimum client build
			if (((ActiveClientBean)ls.get(clientNumber-1)).getClientBuildNumber() < 737){
				outStream.write(StringDecoder.decode("").getBytes());
				outStream.flush();
				continue;
			}
			
			handleClientSession( inStream, outStream, ((ActiveClientBean)ls.get(clientNumber-1)).getClientPK() );
		}
	}
	
	/**
	 * Clears the tracked requests and outputs how many were removed
	 * @param outStream
	 */
	private void writeSessionCount(OutputStream outStream){
		
		try {
			String remoteAddr = getRemoteAddress();
			if (remoteAddr == null) {
				outStream.write(StringDecoder.decode("")
						.getBytes());
				return;
			}
			// Refuse users that are not at localhost
			if (!NetworkUtils.isLocalAddress(remoteAddr.toString())) {
				outStream.write(StringDecoder.decode("")
						.getBytes());
				LoggingFW.log(30000, this, StringDecoder.decode("") + remoteAddr + StringDecoder.decode(""));
				return;
			}
			
			LoggingFW.log(20000, this, StringDecoder.decode("") + remoteAddr);
			
			int removed = RequestTracker.getInstance().clearAll();
			
			outStream.write((StringDecoder.decode("") + removed + StringDecoder.decode("")).getBytes());
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}	
	}
	

	/**
	 * Sends the start and current times and other relevant information.
	 * @param outStream
	 */
	@Override
	protected void sendTimes( OutputStream outStream ){
		StringBuffer sb = new StringBuffer(512);
		
		String endl = "\r\n";
		String lead = StringDecoder.decode("");
		sb.append(StringDecoder.decode("")).append(FileUtil.formatTime(startTime)).append(endl);
		sb.append(StringDecoder.decode("")).append(FileUtil.formatTime(System.currentTimeMillis())).append(endl);
		sb.append(StringDecoder.decode(""))
			.append(VersionManager.getInstance().getFullVersion()).append(endl);
		sb.append(StringDecoder.decode("")).append(JobRegistry.getInstance().getPeakJobCount()).append(endl);
		sb.append(StringDecoder.decode("")).append(DefaultSessionListener.getActiveSessions()).append(StringDecoder.decode("")).append(DefaultSessionListener.getTotalSessions()).append(endl);
		sb.append(StringDecoder.decode("")).append(FileUtil.getLoad()).append(endl);
		sb.append(StringDecoder.decode("")).append(FileUtil.getDiskInfo()).append(endl);
		sb.append(StringDecoder.decode("")).append(FileUtil.getThreadInfo()).append(endl);
		// See if connection pool is enabled
		if (ConnectionPool.getSharedInstance() == null){
			sb.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(endl);
		} else {
			sb.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(ConnectionPool.getSharedInstance().getPoolSize()).append(StringDecoder.decode(""))
				.append(ConnectionPool.getSharedInstance().countInUse()).append(StringDecoder.decode("")).append(ConnectionPool.getSharedInstance().getCheckedOutCount()).append(endl);
		}
		
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		
		// List the jobs that are currently in progress
		JobRegistry jr = JobRegistry.getInstance();
		Map map = jr.getJobs();
		Iterator it = map.keySet().iterator();
		Integer item;
		int counter =0;		// Incremented when at least one status line is written
		while( it.hasNext() ){
			item = (Integer)it.next();
			SyncTaskStatus js = (SyncTaskStatus) map.get( item );
			if (js == null)
				continue;
			counter++;
			
			sb.append(StringDecoder.decode("")).append( item ).append(StringDecoder.decode("")).append( js.getDetails() ).append(endl);
			
		}		
		if (counter == 0)
			sb.append(StringDecoder.decode("")).append(endl);
		
		sb.append(StringDecoder.decode("")).append(endl);

		sb.append(endl).append(StringDecoder.decode("")).append(buildLines(lead)).append(endl);
		
		try {
			outStream.write(sb.toString().getBytes()); 
			outStream.flush();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	/**
	 * This method handles the input from an administrator once he/she has selected a specific client.
	 *  
	 * @param inStream
	 * @param outStream
	 */
	private void handleClientSession( BufferedReader inStream, OutputStream outStream, String clientPk ) throws IOException {
		outStream.write(StringDecoder.decode("").getBytes()); 
		SessionRegistry.getInstance().updateSession( clientPk, StringDecoder.decode(""), false );

		String endl = "\r\n";
		
		// This is what we need to show
		String menu 	= 
						StringDecoder.decode("") + endl +
						StringDecoder.decode("") + endl + 
						StringDecoder.decode("") + endl + endl +
						StringDecoder.decode("");
		String str;
		while( true ){
			outStream.write(menu.getBytes());
			outStream.flush();
			
			str = inStream.readLine();
			if (str == null){
				return;
			}
			
			if (str.equals("")){
				
				try {
					outStream.write( ClientSessionManager.getInstance().requestVersion( clientPk ).getBytes() );
					outStream.flush();
				} catch (VelroniaException e){
					outStream.write((StringDecoder.decode("") + e.getMessage()).getBytes());
					outStream.flush();
				}				
			} else if (str.equals(StringDecoder.decode(""))){
				outStream.write(StringDecoder.decode("").getBytes());
				outStream.flush();

				String fileName = inStream.readLine();
				
				try {
					List ls = ClientSessionManager.getInstance().loadRecords( clientPk, fileName, 100003 );
					Iterator it = ls.iterator();
					while( it.hasNext() ){
						outStream.write(( ((FileSnapshot)it.next()).toString() + "\r\n").getBytes());
					}
					outStream.flush();
				} catch( VelroniaException e ){
					outStream.write(e.getMessage().getBytes());
					outStream.flush();
				}			
			} else if (str.equalsIgnoreCase( StringDecoder.decode(""))){
				// exit condition
				break;
			}
		}
	}

	/**
	 * Writes a fixed block of text lines to the client.
	 */
	@Override
	public void sendStatus(OutputStream outStream){
		StringBuffer sb = new StringBuffer(512);
		
		String endl = "\r\n";
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		sb.append(StringDecoder.decode("")).append(endl);
		
		try {
			outStream.write(sb.toString().getBytes());
			outStream.flush();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	/**
	 * This routine is continuously checks the socket for administrative commands and responds to them
	 * one at a time.
	 * 
	 * @param inStream BufferedReader instance to read input from
	 * @param outStream OutputStream instance to send response to
	 */
	@Override
	protected void handleInput( BufferedReader inStream, OutputStream outStream ){
		String str = null;
		String command = "";
		
		// Send the banner
		sendTimes( outStream );
		
		try {
			while (true){
				outStream.write(StringDecoder.decode("").getBytes());
				outStream.flush();
				// Block until the user enters a command
				str = inStream.readLine();
				
				if ( str == null ){
					break;
				}
				
				// Reset to the last command
				if (str.trim().length() == 0)
					str = command;
				
				command = str;
				
				if ( str.equals("")){
					sendTimes( outStream );
					
				} else if (str.equals(StringDecoder.decode(""))){
					break;
				} else if (str.equals( StringDecoder.decode(""))){
					sendConsoleInfo(outStream);
				} else if (str.equals(StringDecoder.decode(""))){
					quit( outStream );
				} else if (str.equals(StringDecoder.decode(""))){
					writeSessionCount(outStream);
				} else if (str.equals(StringDecoder.decode(""))){
					timeGarbageCollect(outStream);
				} else if (str.equals(StringDecoder.decode(""))){
					flushCaches(outStream);
				} else if ( str.equals(StringDecoder.decode(""))){
					writeVersionInfo(outStream);
				} else if ( str.equals(StringDecoder.decode("")) ){
					writeStatusReport(outStream);
				} else if (str.equals(StringDecoder.decode(""))){
					sendStatus(outStream);
				} else if ( str.equals(StringDecoder.decode(""))){
					writeSettings(outStream);
				} else if ( str.equals(StringDecoder.decode(""))){
					listSessions(outStream);
				} else if ( str.equals(StringDecoder.decode(""))){
					listRequests( outStream );
				} else if ( str.equals(StringDecoder.decode(""))){
					listConnections( outStream );
				} else if ( str.equals(StringDecoder.decode(""))){
					writeServerState( outStream );
				} else if (str.equals(StringDecoder.decode(""))) {
					stopService( outStream );
				} else if (str.equals(StringDecoder.decode(""))) {
					sendBanner( outStream );
				} else if ( str.equals( StringDecoder.decode(""))){
					sendTempFile( outStream );
				} else if (str.equals( StringDecoder.decode(""))){
					toggleFlag( outStream, str );
				} else if (str.equals( StringDecoder.decode(""))){
					selectActiveClient(inStream, outStream);
				} else if (str.equals( StringDecoder.decode(""))){
					refreshSession( outStream );
				} else if (str.equals( StringDecoder.decode(""))){
					restartServer( outStream );
				} else if (str.equals(StringDecoder.decode(""))){
					listCounters(outStream);
				} else if (str.equals(StringDecoder.decode(""))){
					resetCounters(outStream);
				} else if (str.equals(StringDecoder.decode(""))){
					writeMessage(outStream);
				} else {
					// Server does not understand this message
					outStream.write((str + StringDecoder.decode("")).getBytes());
					outStream.flush();
				}
			}
			
			closeConnection(inStream, outStream);
		} catch( IOException e ){
			closeConnection( inStream, outStream);
			
			LoggingFW.log( 20000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Outputs the instance counters of this server installation
	 * @param outStream
	 * @throws IOException
	 */
	private void writeVersionInfo(OutputStream outStream) throws IOException {
		String endl = "\r\n";
		outStream.write((StringDecoder.decode("") + ChecksumFileInfo.instanceCount + endl +
						StringDecoder.decode("") + SyncTaskStatus.instanceCount + endl +
						StringDecoder.decode("") + ClientSession.activeSessionCount + endl).getBytes());
	}
	
	/**
	 * Writes the text returned by the job registry
	 * @param outStream
	 * @throws IOException
	 */
	private void writeSettings( OutputStream outStream ) throws IOException {
		String bace = JobRegistry.getInstance().closeStaleJobs( ); 
		outStream.write(bace.getBytes());
	}
		
	/**
	 * Outputs the transfer statistics
	 * @param outStream
	 * @throws IOException
	 */
	private void writeServerState( OutputStream outStream ) throws IOException {
		outStream.write(TransferStats.getInstance().toString().getBytes());
	}
	
	/**
	 * Lists the queued entries of the backup scheduler
	 * @param outStream
	 * @throws IOException
	 */
	private void listRequests(OutputStream outStream) throws IOException {
		ListIterator lit = BackupScheduler.getInstance().getQueueIterator();
		outStream.write(StringDecoder.decode("").getBytes());
		int c = 0;
		try {
			while (lit.hasNext() ){
				c++;
				TaskStatus se = (TaskStatus) lit.next();
				outStream.write((c + StringDecoder.decode("") + se.toString() + "\r\n").getBytes());
			}
		} catch( Throwable th ){
			outStream.write((StringDecoder.decode("") + th.getClass().getName() + StringDecoder.decode("") + th.getMessage() + StringDecoder.decode("")
						+ BackupScheduler.getInstance().getQueueSize() + "\r\n").getBytes());
		}
		outStream.flush();
	}	
	
	/**
	 * Outputs the download counts
	 * @param outStream
	 * @throws IOException
	 */
	private void listCounters( OutputStream outStream ) throws IOException {
		Hashtable ht = DownloadCounter.getInstance().getCounts();
		Enumeration e = ht.keys();
		String key;
		Integer value;
		int counter = 0;
		while( e.hasMoreElements() ){
			key = (String) e.nextElement();
			value = (Integer) ht.get(key);
			counter++;
			outStream.write((key + StringDecoder.decode("") + value + "\r\n").getBytes());
		}
		
		outStream.write((StringDecoder.decode("") + counter	+ "\r\n").getBytes());
		
		outStream.flush();
	}	

	/**
	 * Clears the download counts and lists them again
	 * @param outStream
	 * @throws IOException
	 */
	private void resetCounters( OutputStream outStream ) throws IOException {
		DownloadCounter.getInstance().getCounts().clear();
		listCounters( outStream );
	}
		
	/**
	 * Writes the queued items, or a default text when there are none
	 * @param outStream
	 * @throws IOException
	 */
	private void writeMessage( OutputStream outStream ) throws IOException {
		String msg = SyncQueue.getInstance().dumpItems();
		if (msg == null || msg.isEmpty()){
			msg = StringDecoder.decode("");
		}
			
		outStream.write( msg.getBytes());
		outStream.flush();
	}
	
	/**
	 * Archives the scheduler queue and schedules a shutdown; only allowed from localhost
	 * @param outStream
	 * @throws IOException
	 */
	private void refreshSession( OutputStream outStream ) throws IOException {
		String remoteAddr = getRemoteAddress( );
		if (remoteAddr == null) {
			outStream.write(StringDecoder.decode("")
					.getBytes());
			return;
		}
		// Refuse users that are not at localhost
		if (!NetworkUtils.isLocalAddress(remoteAddr.toString())) {
			outStream.write(StringDecoder.decode("")
						.getBytes());
			LoggingFW.log(30000, this, StringDecoder.decode("") + remoteAddr + StringDecoder.decode(""));
			return;
		}

		LoggingFW.log(20000, this, StringDecoder.decode("") + remoteAddr);
		
		com.velronia.syncrify.backup.BackupScheduler.getInstance().archiveIfCrowded();
		ShutdownManager.getInstance().shutdownWithDelay(remoteAddr ); 
	}
	
	/**
	 * Toggles the paused flag and reports the new state
	 * @param outStream
	 * @param str
	 * @throws IOException
	 */
	private void toggleFlag(OutputStream outStream, String str) throws IOException {
		SyncriBoxRegistry.getInstance().togglePaused();
		if (SyncriBoxRegistry.getInstance().isPaused())
			str = StringDecoder.decode("");
		else
			str = StringDecoder.decode("");
		outStream.write( str.getBytes());
		outStream.flush();
	}

	/**
	 * Handles an additional administrative command.
	 * 
	 * @param aAction String representing the administrative command
	 * @param reader BufferedReader instance if the administrative function requires additional inputs from the user
	 * @param outStream OutputStream to write the response to
	 * @return boolean representing whether the command was handled.
	 * @throws IOException
	 */
	protected boolean handleCommand(String aAction, BufferedReader reader, OutputStream outStream ) throws IOException {
		if (aAction.equals( StringDecoder.decode(""))) {
			timeGarbageCollect(outStream);
			return true;
		}
		return false;
	}
	
	/**
	 * Runs the end-of-day tasks
	 * @param outStream
	 */
	private void flushCaches(OutputStream outStream){
		EndOfDayRunner.getInstance().runTasks();
	}
	
	AdminCommandHandler( Socket aSocket) {
		super( aSocket );
	}
	
	private String buildLines( String lead ){
		List ls = Watchdog.getInstance().getTaskNames();

		StringBuffer sb = new StringBuffer(255);
		sb.append(StringDecoder.decode(""))
		  .append(lead)
		  .append(StringDecoder.decode(""));
		
		for(int i=0; i < ls.size(); i++){
			sb.append(lead);
			sb.append( ((String) ls.get(i)).toString() ).append("\r\n");
		}
		return sb.toString();
	}

}
