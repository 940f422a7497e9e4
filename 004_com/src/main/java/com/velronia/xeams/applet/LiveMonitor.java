/*
 * Applet that shows live mail-classification counts and a scrolling log of status messages from a
 * rules engine. start launches two threads: one binds a server socket on a fixed port and hands
 * each accepted connection to a ClientMonitorHandler, which calls back updateStatus; the other
 * waits for the bind, then makes an HTTP request to the engine so it starts sending. stop clears
 * the running flag, closes the server socket and sends the opposite request. All UI changes go
 * through the event dispatch thread, because callbacks arrive on handler threads.
 */
package com.velronia.xeams.applet;

import com.velronia.xeams.controlpanel.EngineMonitorListener;
import com.velronia.xeams.gui.label.PieChartLabel;
import com.velronia.xeams.gui.label.UnderlinedLabel;
import com.velronia.xeams.rulesengine.EngineMonitor;
import com.velronia.xeams.util.BrandingSettings;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import unnamed.StringDecoder;

public class LiveMonitor extends Applet implements EngineMonitorListener {

	JPanel pnlSouth = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel pnlCenter = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	BorderLayout borderLayout2 = new BorderLayout();
	JTextArea txtServerLog = new JTextArea();
	private boolean isStandalone = false;
	private String serverHost;
	private int serverPort;
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel pnlData = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	UnderlinedLabel jLabel3 = new UnderlinedLabel();
	JLabel lblTotalSpamCount = new JLabel();
	UnderlinedLabel jLabel8 = new UnderlinedLabel();
	JLabel lblTotalPossibleSpamCount = new JLabel();
	UnderlinedLabel jLabel1 = new UnderlinedLabel();
	JLabel lblTotalMessageCount = new JLabel();
	UnderlinedLabel jLabel6 = new UnderlinedLabel();
	JLabel lblGoodMessages = new JLabel();
	JPanel pnlGraph = new JPanel();
	/**
	 * Created by the server thread in startMonitorServer and closed by stop from the applet
	 * thread.
	 */
	private ServerSocket monitorServerSocket;
	UnderlinedLabel jLabel2 = new UnderlinedLabel();
	JCheckBox chkShowReason = new JCheckBox();
	/**
	 * Set true only after the server socket is bound; start and stop clear it, the accept loop
	 * exits when it is false, and the advise thread polls it.
	 */
	boolean msRunning = false;
	BorderLayout borderLayout4 = new BorderLayout();
	PieChartLabel lblPieChart = new PieChartLabel();

	public LiveMonitor () {
	}

	/* (non-Javadoc)
	 * @see java.applet.Applet#start()
	 */
	public void start () {
		// Cleared first so the advise thread waits for this start's bind rather than seeing a
		// value left from an earlier run.
		msRunning = false;
		startMonitorServerMT();
	}

	/**
	 * true selects the action that asks the engine to begin sending status, false the one sent
	 * from stop; both return sendUrl's reply text.
	 */
	final String sendNotificationToRulesEngineToSendMessages ( boolean getStatus) {
		if ( getStatus ) {
			return sendUrl ( StringDecoder.decode("") );  //$NON-NLS-1$
		}else {
			return sendUrl ( StringDecoder.decode("") );  //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see java.applet.Applet#stop()
	 */
	public void stop() {
		
		txtServerLog.append ( StringDecoder.decode("") ); //$NON-NLS-1$
		try {
			// The flag is cleared before the socket is closed, so the accept loop, woken by the
			// failing accept, sees false and ends instead of looping.
			msRunning = false;
			if ( monitorServerSocket != null )
				monitorServerSocket.close();
			sendNotificationToRulesEngineToSendMessages(false);
			
		}catch ( IOException i ) {
		}
	}
	
	/**
	 * The bind and the notice to the engine run on separate threads so neither blocks the applet
	 * lifecycle call.
	 */
	private void startMonitorServerMT () { 
		Runnable serverTask = new Runnable () {
			public void run () {
				startMonitorServer ();
			}
		};
		new Thread(serverTask).start();	

		Runnable adviseServer = new Runnable () {
			public void run () {
				// Wait up to 100 seconds for the monitor server to come up
				try {
					// Polls once per second, up to 100 times. If the bind succeeds after 3
					// seconds, the request goes out after about 3 seconds; if the bind fails,
					// msRunning stays false and the request is sent after the full 100 seconds.
					for ( int i = 0; i < 100; i++ ) {
						Thread.sleep ( 1000 );
						if ( msRunning ) 
							break;
					}
				}catch ( InterruptedException ie ) {
				}
				String str = sendNotificationToRulesEngineToSendMessages( true );
				if ( str == null ) {
					showMessage ( StringDecoder.decode("")); //$NON-NLS-1$
				}else if ( str.equalsIgnoreCase( StringDecoder.decode("")) ) {
					showMessage ( StringDecoder.decode("")); //$NON-NLS-1$
				}else {
					showMessage ( str );
				}
			}
		};
		new Thread ( adviseServer ).start();
	}

	/* (non-Javadoc)
	 * @see java.applet.Applet#getAppletInfo()
	 */
	public String getAppletInfo() {
		return BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""); //$NON-NLS-1$
	}

	/**
	 * Called from a handler thread for every received status; the work is wrapped in a Runnable
	 * and run directly on the event dispatch thread or queued to it otherwise.
	 */
	public void updateStatus ( final EngineMonitor monitor ) {
		Runnable run = new Runnable () {
			public void run () {

				StringBuffer sb = new StringBuffer ( 512 );
				
				lblTotalSpamCount.setText( String.valueOf ( monitor.getTotalSpam()));
				// The total is the sum of the three categories, for example 5 good, 2 possible and
				// 3 spam show 10.
				lblTotalMessageCount.setText( String.valueOf ( monitor.getTotalGood() + monitor.getTotalPossibleSpam() + monitor.getTotalSpam()));
				lblTotalPossibleSpamCount.setText( String.valueOf ( monitor.getTotalPossibleSpam()));
				lblGoodMessages.setText( String.valueOf ( monitor.getTotalGood()));
				
				lblPieChart.setTotalGoodCount ( monitor.getTotalGood() );
				lblPieChart.setTotalPossibleCount ( monitor.getTotalPossibleSpam() );
				lblPieChart.setTotalSpamCount ( monitor.getTotalSpam() );
				// Called after all three counts are set, so the chart is refreshed with a
				// consistent set.
				lblPieChart.updateUI();
				
				if ( chkShowReason.isSelected() ) {
					sb.append( StringDecoder.decode(""))   //$NON-NLS-1$
					.append ( "\r\n" );
				}
				
				sb.append( formatDate ( System.currentTimeMillis() ));
				// Status 0 and 1 each get their own text; any other value falls to the last
				// branch.
				if (  monitor.getStatus() == 0 ) 
					sb.append ( StringDecoder.decode("") ); //$NON-NLS-1$
				else if (  monitor.getStatus() == 1 )
					sb.append ( StringDecoder.decode("") ); //$NON-NLS-1$
				else
					sb.append ( StringDecoder.decode("") ); //$NON-NLS-1$
				sb.append ( monitor.getSubject()).append ( "\r\n" );
				if ( chkShowReason.isSelected() ) {
					sb.append ( StringDecoder.decode("")) //$NON-NLS-1$
					.append ( monitor.getSpamReason()).append ( "\r\n" )
					.append ( StringDecoder.decode("")) //$NON-NLS-1$
					.append ( monitor.getScore()).append( "\r\n" );
				}
				// The check runs before appending, so the text can exceed 100000 characters by one
				// entry. A log of 100001 characters is cut to its last 30001 characters.
				if ( txtServerLog.getText().length() > 100000 ) {
					txtServerLog.setText ( txtServerLog.getText().substring(70000, txtServerLog.getText().length() ) );				
				}
				txtServerLog.append ( sb.toString() );
		    	// Moving the caret to the end keeps the newest entry in view.
		    	txtServerLog.setCaretPosition ( txtServerLog.getText().length() );
			}
		};
		
		if ( SwingUtilities.isEventDispatchThread() ) {
			run.run();
		}else {
			SwingUtilities.invokeLater ( run ); 
		}
	}

	/**
	 * Uses the default locale's short date and time style; on failure it prints the trace and
	 * returns an empty string so the log line still gets its status and subject.
	 */
	private String formatDate ( long time ) {
		try {
			Date date = new Date ( time );
			return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT ).format( date );
		}catch ( Exception e ) {
			e.printStackTrace();
		}
		return (""); //$NON-NLS-1$
	}
	
	//Component initialization
	private void jbInit() throws Exception  {
		
		// Called only from init, so the layout is built once per applet instance.
		this.setLayout(borderLayout1);
		pnlSouth.setBorder(BorderFactory.createEtchedBorder());
		pnlSouth.setPreferredSize(new Dimension(10, 140));
		pnlSouth.setLayout(borderLayout3);
		pnlCenter.setLayout(borderLayout2);
		txtServerLog.setFont(new java.awt.Font(StringDecoder.decode(""), 0, 11)); //$NON-NLS-1$
		pnlGraph.setPreferredSize(new Dimension(140, 10));
		pnlGraph.setLayout(borderLayout4);
		pnlData.setLayout(gridLayout1);
		// 7 rows by 2 columns; the five label and value pairs added below fill the first five
		// rows.
		gridLayout1.setColumns( 2 );
		gridLayout1.setRows( 7 );
		jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
		jLabel1.setText(StringDecoder.decode("")); //$NON-NLS-1$
		lblTotalMessageCount.setText(""); //$NON-NLS-1$
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText(StringDecoder.decode(""));                 //$NON-NLS-1$
		lblTotalSpamCount.setText(""); //$NON-NLS-1$
		lblTotalPossibleSpamCount.setText(""); //$NON-NLS-1$
		jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel6.setText(StringDecoder.decode("")); //$NON-NLS-1$
		lblGoodMessages.setText(""); //$NON-NLS-1$
		jLabel8.setToolTipText("");  //$NON-NLS-1$
		jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel8.setText(StringDecoder.decode("")); //$NON-NLS-1$
		jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel2.setText(StringDecoder.decode("")); //$NON-NLS-1$
		chkShowReason.setText(""); //$NON-NLS-1$
		this.add(pnlSouth, StringDecoder.decode(""));  //$NON-NLS-1$
		pnlSouth.add(pnlData, StringDecoder.decode(""));  //$NON-NLS-1$
		pnlSouth.add(pnlGraph, StringDecoder.decode(""));  //$NON-NLS-1$
		pnlGraph.add(lblPieChart,  StringDecoder.decode(""));  //$NON-NLS-1$
		this.add(pnlCenter, StringDecoder.decode(""));  //$NON-NLS-1$
		pnlCenter.add(jScrollPane1, StringDecoder.decode(""));  //$NON-NLS-1$
		jScrollPane1.getViewport().add(txtServerLog, null);
	    pnlData.add(jLabel1, null);
	    pnlData.add(lblTotalMessageCount, null);
	    pnlData.add(jLabel3, null);
	    pnlData.add(lblTotalSpamCount, null);
	    pnlData.add(jLabel8, null);
	    pnlData.add(lblTotalPossibleSpamCount, null);
	    pnlData.add(jLabel6, null);
	    pnlData.add(lblGoodMessages, null);
	    pnlData.add(jLabel2, null);
	    pnlData.add(chkShowReason, null);
	}

	/**
	 * Can be called from any thread; the append runs on the event dispatch thread.
	 */
	final void showMessage ( final String text ) {
		
		Runnable run = new Runnable () {
			public void run () {
				txtServerLog.append ( text  );
				txtServerLog.append ( "\r\n"  );
			}
		};
		
		if ( SwingUtilities.isEventDispatchThread() ) {
			run.run();
		}else {
			SwingUtilities.invokeLater ( run ); 
		}
	}
	
	//Get Parameter Info
	public String[][] getParameterInfo() {
		// Each row holds a parameter name, its type and a description, in the form
		// Applet.getParameterInfo expects.
		String pinfo[][] =
		{
			{"",StringDecoder.decode(""), StringDecoder.decode("") +  BrandingSettings.getInstance().getProductName() +  //$NON-NLS-1$ //$NON-NLS-2$
				StringDecoder.decode("")},  //$NON-NLS-1$
			{StringDecoder.decode(""), StringDecoder.decode(""),  StringDecoder.decode("")}  //$NON-NLS-1$ //$NON-NLS-2$
		};
		return pinfo;
	}

	private void startMonitorServer () {

		// The port is fixed; the port read in init is used only for the outgoing HTTP request.
		int port = 4948;
		
		try {
			// The second argument is the connection backlog. If binding fails, the error is logged
			// and msRunning stays false.
			monitorServerSocket = new ServerSocket ( port, 20000 );
		}catch ( IOException i ) {
			showMessage ( StringDecoder.decode("") + i.getMessage() );  //$NON-NLS-1$
			return;
		}
		msRunning = true;
		showMessage ( StringDecoder.decode("") ); //$NON-NLS-1$
		while ( msRunning ) {
			if ( monitorServerSocket == null )
				break;
			
			Socket client;
			try {
				client = monitorServerSocket.accept();
				// Every connection gets its own handler thread with this applet as listener, so
				// several updateStatus calls can arrive at once.
				Thread t = new Thread ( new ClientMonitorHandler( client, this ) );
				t.start();

			} catch (IOException e) {
			}
		}
	}

	//Init
	public void init() {
		try {
			serverHost = getParameter ( "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}catch( Exception e) {
			e.printStackTrace();
		}
		try {
			// If the parameter is missing or not a number, the exception is printed and serverPort
			// keeps its default of 0.
			serverPort = Integer.parseInt( getParameter ( StringDecoder.decode(""), StringDecoder.decode("")));				 //$NON-NLS-1$ //$NON-NLS-2$
		}catch( Exception e) {
			e.printStackTrace();
		}
		
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value for specified key. Command line values overrides all
	 *
	 * @params key
	 * @params defaultVal Default value
	 */
	public String getParameter ( String key, String defaultVal ) {
		// In standalone mode the value comes from a system property; otherwise it is an applet
		// parameter, with the default used when that is absent.
		if ( isStandalone ) 
			return System.getProperty( key, defaultVal );
		if ( getParameter( key ) != null )
			return getParameter ( key );
		else
			return defaultVal;
	}

	private String sendUrl ( String action ) {
		String urlString = ""; //$NON-NLS-1$
		// The host comes from the code base; if that is blank the init parameter is tried, then a
		// fixed default.
		String host = getCodeBase().getHost();
		if ( host == null || host.trim().length() == 0 )
			host = serverHost;
		if ( host == null || host.trim().length() == 0 )
			host = "";  //$NON-NLS-1$
		int port = serverPort;
		// Joins a prefix, the host, the port and the action into one URL.
		urlString = StringDecoder.decode("") + host +  "" + port +  action;  //$NON-NLS-1$ //$NON-NLS-2$
		java.io.BufferedReader in = null;
		java.io.InputStream is = null;
    	try {
    		java.net.URL url = new java.net.URL ( urlString );
    		is = url.openConnection().getInputStream();
    		in = new java.io.BufferedReader ( new java.io.InputStreamReader ( is ) );
    		String s = ""; //$NON-NLS-1$
    		StringBuffer sb = new StringBuffer ( 20 );
    		// readLine drops line breaks, so a reply of several lines becomes one string.
    		while ( ( s = in.readLine() ) != null ) 
    			sb.append( s );
    		in.close();
    		is.close();
    		return sb.toString();
			
		} catch (IOException e) {
			// On an I/O failure an error text with the exception message is returned in place of
			// the reply, which callers then show in the log.
			return StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + StringDecoder.decode("") + StringDecoder.decode("") +  e.getMessage();  //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
