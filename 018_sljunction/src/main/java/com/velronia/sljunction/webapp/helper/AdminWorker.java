package com.velronia.sljunction.webapp.helper;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sljunction.report.IPManager;
import com.velronia.sljunction.report.IPSummaryHolder;
import com.velronia.sljunction.syslog.SysLogServer;
import com.velronia.sljunction.util.SLJunctionConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;

public class AdminWorker extends Worker {
	public static final int AL_NOT_LOGGED_IN =-1;
	public static final int AL_REGULAR_USER = 10;
	public static final int AL_ADMIN_USER = 20;
	public static final int AL_SUPER_USER = 50;
	

	private int authorizationLevel; 
	private String profileName;
	private int profileId;
	private String myid = "admin";
	private String mypwd = "PASSWORD_PLACEHOLDER";
	
	/** Specifies the number of rows displayed per page **/
	private static final int RECORDS_PER_PAGE=20;
	
	public AdminWorker(HttpServlet servlet) {
		super(servlet);
		authorizationLevel = AL_NOT_LOGGED_IN;
	}

	/**
	 * Verifies a user credentials 
	 *
	 */
	private void authenticateUser() {
		SLJunctionConfig sljc = SLJunctionConfig.getInstance();

		if (  request.getParameter("txtUid").equals("admin") && 
			  request.getParameter("txtPwd").equals( sljc.getAdminPassword() ) 
			) {
			authorizationLevel = AL_SUPER_USER;  // The administrator
			displayMainMenu();
		}
		else {
			dispatchToJSP ( "/Login.jsp");
		}
	}
	
	/**
	 * This method verifies the parameters passed, matches the old password with what is stored
	 * in the configuration object and if the passwords match, it updates the object, stores it
	 * in the file and redirects the user to the login page. The user will have to login again.
	 * It returns true in all cases. 
	 * @return always <code>true</code>
	 */
	private boolean changeAdminPassword() {
		if ( request.getParameter("oldPass") != null &&request.getParameter("newPass") != null && request.getParameter("conPass") != null ) {
			String oldPass = request.getParameter("oldPass");
			String newPass = request.getParameter("newPass");
			String conPass = request.getParameter("conPass");
			if ( oldPass.equals( SLJunctionConfig.getInstance().getAdminPassword() ) ) {
				if ( newPass.equals(conPass) ) {
					SLJunctionConfig.getInstance().setAdminPassword(newPass);
					SLJunctionConfig.getInstance().saveConfig();
					dispatchToJSP("/Login.jsp");					
				}
				else {
					displayMessage("Failure", "Old and new password does not match", null );
				}
			}
			else {
				displayMessage("Failure", "Old password is incorrect", null );
			}
		}
		else {
			displayMessage("Failure", "All textboxes must be filled", null );
		}
		return true;
		
	}
		
	/**
	 * Currently it always return true.
	 * 
	 * @return boolean
	 */
	private boolean checkLicense() {
		return true;
	}

	/** 
	 * First load the IPSummaryRecord that the user clicked upon and displays it. 
	 **/
	private void displayIPDetail() {
		
		String ip = request.getParameter("ip");
		IPSummaryHolder oneHolder = IPManager.getInstance().getIPSummaryHolder(ip);
		ArrayList outbound = oneHolder.getPortData(false);
		ArrayList inbound = oneHolder.getPortData(true);
		Collections.sort(outbound);
		Collections.sort(inbound);
		request.setAttribute ("Outbound", outbound);
		request.setAttribute ("Inbound", inbound);
		request.setAttribute ("IP", ip);
		dispatchToJSP ( "/IPDetail.jsp");
	}
	
	/** 
	 * Load all the IPSummaryRecord in an array, loop over the array to find graph data and displays it. 
	 **/
	private void displayMainMenu() {
		ArrayList outbound = new ArrayList(255);
		ArrayList inbound = new ArrayList(255);
		Enumeration allIP = IPManager.getInstance().getAllIPSummaryRecords(); 
		long totalInboundBytes = 0, totalOutboundBytes = 0;
		while ( allIP.hasMoreElements() ) {
			
			IPSummaryHolder oneHolder = (IPSummaryHolder)allIP.nextElement();
			outbound.add ( oneHolder);
			inbound.add ( oneHolder);
			totalInboundBytes += oneHolder.getInboundBytes();
			totalOutboundBytes += oneHolder.getOutboundBytes();
		}
		
		// Sort the storage
		// All inbound records needs to be compared for inbound sorting
		for ( int i = 0; i < inbound.size(); i++) {
			IPSummaryHolder oneHolder = (IPSummaryHolder)inbound.get(i);
			oneHolder.setCompareOutbound(false);
		}
		Collections.sort( inbound); 
		
		// All outbound records needs to be compared for outbound sorting
		for ( int i = 0; i < inbound.size(); i++) {
			IPSummaryHolder oneHolder = (IPSummaryHolder)inbound.get(i);
			oneHolder.setCompareOutbound(true);
		}
		Collections.sort( outbound); 
		
		StringBuffer inboundGraph = new StringBuffer(255);
		StringBuffer outboundGraph = new StringBuffer(255);

		int totalOutboundPercent = 0;
		int totalInboundPercent = 0;

		inboundGraph.append("operation=1");   // Appended for the Chart's servlet
		outboundGraph.append("operation=1");
		for ( int i =0; i < inbound.size() && i <= 9; i++ ) {
			IPSummaryHolder inHolder = (IPSummaryHolder)inbound.get(i);
			IPSummaryHolder outHolder = (IPSummaryHolder)outbound.get(i);
			int percent = 0;
			if ( i < 9 ) {
				if ( inHolder.getInboundBytes() > 0) {
					percent = (int)((inHolder.getInboundBytes() * 100)/totalInboundBytes);
					if ( inHolder.getInboundBytes() > 0 && percent == 0) percent = 1; // so that the user knows we have data 
					totalInboundPercent += percent;
					if ( percent > 0)
						inboundGraph.append("&i").append(i+1).append("=").append(inHolder.getLanIP()).append("&v").append(i + 1).append("=").append(percent);
				}
				if ( outHolder.getOutboundBytes() > 0 ) {
					percent = (int)((outHolder.getOutboundBytes() * 100)/totalOutboundBytes);
					if ( outHolder.getOutboundBytes() > 0 && percent == 0) percent = 1; // so that the user knows we have data 
					totalOutboundPercent += percent;
					if ( percent > 0)
						outboundGraph.append("&i").append(i+1).append("=").append(outHolder.getLanIP()).append("&v").append(i +1).append("=").append(percent);
				}
			}
			else {
				percent = 100 - totalInboundPercent;
				if ( percent > 0)
					inboundGraph.append("&i10").append("=").append("Others").append("&v").append(i+1).append("=").append(percent);
				percent = 100 - totalOutboundPercent;
				if ( percent > 0)
					outboundGraph.append("&i10").append("=").append("Others").append("&v").append(i+1).append("=").append(percent);
			}
		}

		request.setAttribute ("OutboundGraph", outboundGraph.toString() );
		request.setAttribute ("InboundGraph", inboundGraph.toString() );
		request.setAttribute ("Inbound", inbound);
		request.setAttribute ("Outbound", outbound);
		request.setAttribute ("DataSince", TGlob.formatDate(IPManager.getInstance().getCollectionStartTime()));
		dispatchToJSP ( "/MainMenu.jsp");
	}
	
	/**
	 * This method displays a message in a formatted message box. 
	 * 
	 * <p><b>Example</b></p>
	 * displayMessage( "Error", "Some error message", "http://somewhere here");
	 * 
	 * @param title			<code>String</code> denoting the title of the message box.
	 * @param message		<code>String</code> denoting the message to be displayed. 
	 * @param nextLink		<code>String</code> denoting a link, where the link is displayed.
	 * 
	 */
	private void displayMessage(String title, String message, String nextLink){
		request.setAttribute ("Title", title);
		request.setAttribute ("Message", message);
		request.setAttribute ("NextLink", nextLink);
		dispatchToJSP("/MessageBox.jsp"); 
	}


	/**
	 * Display the live monitor page
	 *
	 */
	private void liveMonitor() {
		String hostIP = request.getHeader("host");   // e.g. host:port
		if ( hostIP == null ) {
			LoggingFW.log(30000, this, "Host header is null, will use the local IP address.");
			hostIP = HostInfo.getFirstLocalIP();
		}
		else {
			int pos = hostIP.indexOf(":");
			if ( pos != -1 )
				hostIP = hostIP.substring(0, pos);	
		}
		request.setAttribute("HostIP", hostIP);
		dispatchToJSP( "/LiveMonitor.jsp");
	}

	/**
	 * Load data from a file into the IPTable
	 *
	 */
	private void loadDataFromFile() {
		// Make sure the file name is valid
		String logFileName = request.getParameter("txtFileName"); 
		File logFile = new File(logFileName);
		if ( ! logFile.exists() ) {
			displayError( (new StringBuffer()).append(logFileName).append(" does not exist on the server.").toString());
			return;
		}		
		
		// Load the data
		IPManager.getInstance().loadFromFile(logFile);
		
		// Display the main menu
		displayMainMenu();
	}

	/**
	 * @see com.velronia.sljunction.webapp.helper.Worker#processRequest()
	 */
	public void processRequest() {
		super.processRequest();
		if ( operation.equals("terminate") ) {   // at any time. 
			terminateServer();
			return;
		}
		else if ( operation.equals("restart") ) { // at any time
			restartEngine();
			return;
		}
		else if ( operation.equals("gc") ) { // at any time
			System.gc();
			return;
		}

		if ( ! checkLicense() ) return;

		if (operation.equals("0") ) {  // Default operation
			dispatchToJSP ( "/Login.jsp");
		}		
		else if ( operation.equals("1")) {
			authenticateUser();
		}
		else if ( authorizationLevel == -1) {  // User is not logged in. 
			dispatchToJSP ( "/Login.jsp");
		}		
		else {
			if (operation.equals("3") ) {
				displayMainMenu();
			}
			else if ( operation.equals("4")) {
				displayIPDetail();
			}
			else if ( operation.equals("5")) {
				IPManager.getInstance().clearCache();
				displayMainMenu();
			}
			else if ( operation.equals("6")) {
				restartSysLog();
			}
			else if ( operation.equals("7")) {
				loadDataFromFile();
			}
			else if ( operation.equals("8")) {
				showChangePassword();
			}
			else if ( operation.equals("9")) {
				changeAdminPassword();
			}
			else if ( operation.equals("10")) {
				liveMonitor();
			}

			else {
				displayMessage ( "Failure", "Invalid Operation", null);
			}
		}
	}
	
	/**
	 * Restarts the engine. Currently does nothing.
	 *
	 */
	private void restartEngine(){
	}


	/**
	 * Restart the SysLog server.  
	 *
	 */
	private void restartSysLog() {
		try {
			SysLogServer.getInstance().stopServer();
			try {
				Thread.sleep( 2000);
			}
			catch (InterruptedException ex) {};
			SysLogServer.getInstance().startServer();
			displayMainMenu();
		}
		catch (VelroniaException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			displayMessage("Error", ex.getMessage(), null);
		}
	}
	
	/**
	 * This method displays the ChangeAdminPassword.jsp
	 *
	 */
	private void showChangePassword(){
		dispatchToJSP("/ChangeAdminPassword.jsp");
	}
	
	/**
	 * This method terminates the server.  
	 *
	 */
	private void terminateServer(){
		System.exit(0);  // force terminate
	}

	
}
