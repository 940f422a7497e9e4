/*
 * Swing panel for configuring and running an SMTP proxy. The user enters a listening port, the
 * target server's host and port, and an optional folder for saved mail. The start button switches
 * between starting and stopping by its label, and does the work on a background thread. Log lines
 * and button or status changes are moved onto the event dispatch thread. As a ProxyView, the panel
 * receives log text and message bytes from the proxy.
 */
package com.velronia.smtpproxy.gui;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.panel.EnhancedStatusBar;
import com.velronia.commons.util.TGlob;
import com.velronia.smtpproxy.net.SmtpProxy;
import com.velronia.smtpproxy.net.SmtpProxyWorker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ProxyPanel extends JPanel implements ProxyView {

	BorderLayout borderLayout1 = new BorderLayout();
	JPanel pnlTop = new JPanel();
	BorderLayout borderLayout2;
	JLabel jLabel1;
	JTextField txtProxyPort;
	JLabel jLabel2;
	JTextField txtActualPort;
	JLabel jLabel3;
	JTextField txtActualHost;
	JTextField txtMailPath;
	JLabel jLabel4;
	JButton btnStart;
	JPanel jPanel1;
	EnhancedStatusBar stbMain;

	/**
	 * The current listener. It is replaced on each start, after any previous one has been stopped.
	 */
	private SmtpProxy proxy;
	/**
	 * Decided once per start from whether the mail folder exists; receivedMessage drops messages
	 * while it is false.
	 */
	private boolean saveEmails = false;
	JScrollPane jScrollPane1;
	JTextArea txtLog;

	public ProxyPanel() {
		jLabel1 = new JLabel();
		txtProxyPort = new JTextField();
		jLabel2 = new JLabel();
		txtActualPort = new JTextField();
		jLabel3 = new JLabel();
		txtActualHost = new JTextField();
		txtMailPath = new JTextField();
		jLabel4 = new JLabel();
		btnStart = new JButton();
		jPanel1 = new JPanel();
		stbMain = new EnhancedStatusBar();
		saveEmails = false;
		jScrollPane1 = new JScrollPane();
		borderLayout2 = new BorderLayout();
		txtLog = new JTextArea();

		// Setup errors are only printed, so the constructor still returns a panel even if layout
		// fails partway.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void btnStart_actionPerformed(ActionEvent e) {
		// The button label is the only record of the running state: "Start Proxy" means start, and
		// any other label means stop.
		final boolean doit = btnStart.getText().equals( "Start Proxy" );
		Runnable task = new Runnable() {
			public void run() {
				if (doit) {
					startProxyServer();
				} else {
					stopProxyServer();
				}
			}
		};
		// A separate thread is needed because SmtpProxy.startProxy loops on accept until stopped;
		// running it on the event thread would freeze the UI.
		new Thread(task).start();
	}
	
	public void displayLog(String msg) {
		Runnable task = new LogWriter( this, msg );
		// The text area is touched only on the event dispatch thread. Calls already on it append
		// at once, and calls from other threads are queued in order.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	void jbInit() throws Exception {
		setLayout( borderLayout1 );
		pnlTop.setPreferredSize( new Dimension( 10, 100 ) );
		// With a null layout, each top-row control is placed by the absolute bounds set below.
		pnlTop.setLayout( null );
		jLabel1.setToolTipText( "" );
		jLabel1.setText( "ProxyPort" );
		jLabel1.setBounds( new Rectangle( 5, 9, 146, 14 ) );
		txtProxyPort.setToolTipText( "TCP/IP Port where the proxy server is going to listen to" );
		txtProxyPort.setText( "25" );
		txtProxyPort.setBounds( new Rectangle( 161, 5, 44, 20 ) );
		jLabel2.setText( "Actual Server Port:" );
		jLabel2.setBounds( new Rectangle( 4, 32, 155, 14 ) );
		txtActualPort.setToolTipText( "TCP/IP port that your actual SMTP server is listening on" );
		txtActualPort.setText( "25" );
		txtActualPort.setBounds( new Rectangle( 161, 28, 45, 20 ) );
		jLabel3.setText( "Actual Server Host:" );
		jLabel3.setBounds( new Rectangle( 3, 55, 154, 14 ) );
		txtActualHost.setToolTipText( "IP Address of your actual SMTP server" );
		txtActualHost.setText( "" );
		txtActualHost.setBounds( new Rectangle( 161, 51, 152, 20 ) );
		txtMailPath.setToolTipText( "Provide a path where emails will get saved" );
		txtMailPath.setText( "" );
		txtMailPath.setBounds( new Rectangle( 160, 74, 152, 20 ) );
		jLabel4.setText( "Save Emails to :" );
		jLabel4.setBounds( new Rectangle( 3, 78, 153, 14 ) );
		btnStart.setBounds( new Rectangle( 312, 9, 117, 24 ) );
		btnStart.setText( "Start Proxy" );
		btnStart.addActionListener( new ProxyPanel_btnStart_actionAdapter( this ) );
		jPanel1.setLayout( borderLayout2 );
		txtLog.setFont( new java.awt.Font( "Courier New", 0, 11 ) );
		txtLog.setText( "" );
		add( pnlTop, BorderLayout.NORTH );
		pnlTop.add( jLabel1, null );
		pnlTop.add( jLabel2, null );
		pnlTop.add( jLabel3, null );
		pnlTop.add( jLabel4, null );
		pnlTop.add( txtMailPath, null );
		pnlTop.add( txtProxyPort, null );
		pnlTop.add( txtActualPort, null );
		pnlTop.add( txtActualHost, null );
		pnlTop.add( btnStart, null );
		add( jPanel1, BorderLayout.CENTER );
		jPanel1.add( jScrollPane1, BorderLayout.CENTER );
		jScrollPane1.getViewport().add( txtLog, null );
		add( stbMain, BorderLayout.SOUTH );

		// Puts the button and status bar into the stopped state.
		setRunningState( false );
	}

	public void receivedMessage( int lcid, byte[] msg ) {
		if ( saveEmails == false ) {
			return;
		}
		// For example, connection id 7 at millisecond 123456 gives <folder>/7_123456.eml. The
		// timestamp separates messages from one connection that arrive in different milliseconds.
		String fileName = txtMailPath.getText() + "/" + lcid + "_" + System.currentTimeMillis() + ".eml";
		TGlob.saveBytesToFile(fileName, msg);

	}

	public void sinkLog(String msg) {
		// Clear the log once it grows beyond 5 MB
		if ( txtLog.getText().length() > 5 *1024 * 1024) {
			txtLog.setText( "" );
		}
		txtLog.append(TGlob.formatDate(System.currentTimeMillis()) + " - "
				+ msg + "\r\n");
		// Reads the shared static worker count on every log line, so the figure is only as current
		// as the latest message.
		stbMain.setMessage("Total parallel connections: " + SmtpProxyWorker.workerCount );
		
	}

	private boolean startProxyServer() {

		// Stopping the previous proxy closes its listening socket before a new one binds.
		if (proxy != null) {
			proxy.stopProxy();
		}
		String actualHost = null;
		try {
			actualHost = txtActualHost.getText();
			if ( actualHost == null || actualHost.trim().length() == 0 ) {
				TGlob.showErrorW( this, "Invalid host name specified for the actual server." );
				return false;			
			}
			// The address is resolved here only to validate it; startProxy resolves the host again
			// for each accepted connection.
			InetAddress.getByName( actualHost ) ;
		} catch ( Exception e) {
			TGlob.showErrorW( this, "Invalid host name provided for the actual SMTP server. " + e.getMessage() );
			return false;
		} 
		
		int targetPort = 0, proxyPort = 0;
		try {
			targetPort = Integer.parseInt(txtActualPort.getText());
			proxyPort = Integer.parseInt(txtProxyPort.getText());
			// A null address binds on all local addresses; a bind failure surfaces as
			// VelroniaException.
			proxy = new SmtpProxy(proxyPort, null);
		} catch (NumberFormatException ex) {
			TGlob.showErrorW( this, "Invalid value specified for TCP/IP port" );
			return false;
		} catch (VelroniaException ex) {
			TGlob.showErrorW( this, "Could not start proxy server. " + ex.getMessage() );
			return false;
		}
				
		// Reset on every start, so a folder removed since the last run turns saving off.
		saveEmails = false;
		if ( txtMailPath.getText() != null ) {
			File targetDir = new File( txtMailPath.getText() );
			if ( targetDir.exists() ) {
				saveEmails = true;
			}
		}
		
		try {
			// The state is set to running before startProxy because that call blocks in its accept
			// loop until stopProxy; true is returned only after the proxy has stopped.
			setRunningState(true);
			proxy.startProxy( txtActualHost.getText(), targetPort, this );
			return true;
		} catch (UnknownHostException ex1) {
			TGlob.showErrorW( this, "Host name for target server is invalid. " + ex1.getMessage() );
			return false;
		}
	}

	private void stopProxyServer() {
		if (proxy != null) {
			// Closing the server socket makes the blocked accept fail, which ends the loop on the
			// start thread.
			proxy.stopProxy();
		}
		setRunningState(false);
	}
	
	private void setRunningState( final boolean toRun ) {
		Runnable task = new Runnable() {
			public void run() {
				if (toRun) {
					btnStart.setText("Stop Proxy");
					stbMain.setMessage("Proxy server is running...");
				} else {
					btnStart.setText("Start Proxy");
					stbMain.setMessage("");
				}
			}
		};
		// Follows the same event-thread rule as displayLog, since it is called from the background
		// start/stop thread as well as from jbInit.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

}
