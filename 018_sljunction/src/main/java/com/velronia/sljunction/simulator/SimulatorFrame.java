/*
 * Swing window that replays a text file of syslog lines as UDP datagrams to a chosen host and
 * port. The Start button calls startStop, which sets the running flag and starts a background
 * thread that runs startNow. That loop waits the think time, reads the next line, rewinds at end
 * of file, shows the line through appendMessage and sends it through send. The datagram socket is
 * made on the first send and shared after that. Stopping, or a failed send, closes it and sets it
 * to null, so the next send connects again. Updates to the text area and status bar run on the
 * event dispatch thread.
 */
package com.velronia.sljunction.simulator;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SimulatorFrame extends JFrame {

  /**
   * Number of lines read since the last start. startNow resets and increments it, and the
   * appendMessage task shows it in the label.
   */
  private int messageCount = 0;
  /**
   * Lines now in the text area, kept so the area can be emptied once it grows past 1000.
   */
  private int messageLines = 0;
  /**
   * startStop writes this flag and the startNow loop reads it. Clearing it ends the loop only
   * after the current sleep and line.
   */
  private boolean running;

  public SimulatorFrame() {
    // Needed so processWindowEvent receives window events at all.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**Component initialization*/
  private void jbInit() throws Exception  {
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(449, 300));
    this.setTitle("Syslog Simulator");
    statusBar.setBorder(BorderFactory.createEtchedBorder());
    statusBar.setText(" ");
    jMenuFile.setText("File");
    jMenuFileExit.setText("Exit");
    jMenuFileExit.addActionListener(new SimulatorFrame_jMenuFileExit_ActionAdapter(this));
    jMenuHelp.setText("Help");
    jMenuHelpAbout.setText("About");
    jMenuHelpAbout.addActionListener(new SimulatorFrame_jMenuHelpAbout_ActionAdapter(this));
    jLabel1.setFont(new Font("Arial", 1, 14));
    jLabel1.setText("Syslog Simulator");
    jPanel2.setLayout(borderLayout2);
    jPanel3.setPreferredSize(new Dimension(10, 70));
    // With no layout manager, each child of jPanel3 is placed by the setBounds rectangle given to
    // it.
    jPanel3.setLayout(null);
    jLabel2.setText("Message File");
    jLabel2.setBounds(new Rectangle(4, 4, 151, 15));
    txtMessageFile.setText("logs/samples.log");
    txtMessageFile.setBounds(new Rectangle(3, 19, 150, 20));
    jPanel1.setBorder(BorderFactory.createEtchedBorder());
    jLabel3.setText("Think Time (ms)");
    jLabel3.setBounds(new Rectangle(156, 3, 121, 15));
    txtThinkTime.setText("500");
    txtThinkTime.setBounds(new Rectangle(158, 19, 62, 20));
    txtMessages.setText("");
    btnStart.setPreferredSize(new Dimension(120, 23));
    btnStart.setText("Start Simulation");
    btnStart.addActionListener(new SimulatorFrame_btnStart_actionAdapter(this));
    jLabel4.setText("Syslog Port");
    jLabel4.setBounds(new Rectangle(368, 4, 77, 15));
    txtPort.setText("514");
    txtPort.setBounds(new Rectangle(367, 19, 41, 20));
    jLabel5.setText("Total messages sent:");
    jLabel5.setBounds(new Rectangle(4, 53, 127, 15));
    jLabel6.setText("Server IP");
    jLabel6.setBounds(new Rectangle(249, 4, 108, 15));
    txtServerIP.setText("localhost");
    txtServerIP.setBounds(new Rectangle(250, 19, 104, 20));
    lblMessageCount.setFont(new Font("MS Sans Serif", 0, 11));
    lblMessageCount.setForeground(Color.red);
    lblMessageCount.setText("0");
    lblMessageCount.setBounds(new Rectangle(135, 53, 58, 15));
    jMenuFile.add(jMenuFileExit);
    jMenuHelp.add(jMenuHelpAbout);
    jMenuBar1.add(jMenuFile);
    jMenuBar1.add(jMenuHelp);
    this.setJMenuBar(jMenuBar1);
    contentPane.add(statusBar, BorderLayout.SOUTH);
    contentPane.add(jPanel1,  BorderLayout.NORTH);
    jPanel1.add(jLabel1, null);
    contentPane.add(jPanel2,  BorderLayout.CENTER);
    jPanel2.add(jPanel3, BorderLayout.NORTH);
    jPanel3.add(jLabel2, null);
    jPanel3.add(this.txtMessageFile, null);
    jPanel3.add(jLabel4, null);
    jPanel3.add(txtPort, null);
    jPanel2.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(txtMessages, null);
    jPanel2.add(jPanel4,  BorderLayout.SOUTH);
    jPanel4.add(btnStart, null);
    jPanel3.add(jLabel5, null);
    jPanel3.add(txtThinkTime, null);
    jPanel3.add(jLabel3, null);
    jPanel3.add(jLabel6, null);
    jPanel3.add(txtServerIP, null);
    jPanel3.add(lblMessageCount, null);
  }

  /**Overridden so we can exit when window is closed*/
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    // Closing the window goes to the exit handler, and its System.exit also ends any running
    // simulation thread.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      jMenuFileExit_actionPerformed(null);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // The following methods begin with the word jMenu and contain the code for       //
  // Menu items                                                                     //
  ////////////////////////////////////////////////////////////////////////////////////

  /** Opens the simulator window. */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> new SimulatorFrame().setVisible(true));
  }

  /**File | Exit action performed*/
  public void jMenuFileExit_actionPerformed(ActionEvent e) {
    System.exit(0);
  }

  /**Help | About action performed*/
  public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
    SimulatorFrame_AboutBox dlg = new SimulatorFrame_AboutBox(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    // Centres the dialog over the frame. For example, a frame 449 wide at x 100 and a dialog 200
    // wide give x = (449 - 200) / 2 + 100 = 224.
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    dlg.pack();
    dlg.show();
  }

  private void appendMessage( final String message ) {
	    Runnable task = new Runnable() {
	    	public void run() {
	    		// The check runs before the increment, so the area holds at most 1001 lines and is
	    		// emptied on the call after that.
	    		if (messageLines > 1000) {
	    			txtMessages.setText("");
	    			messageLines = 0;
	    		}
	    		messageLines++;
	    		txtMessages.append(message + TGlob.LINE_SEP);
	    		// Shows the count when the task runs, which can be ahead of this message if the
	    		// task was queued.
	    		lblMessageCount.setText( ""+SimulatorFrame.this.messageCount );
	    	}
	    };

	    // startNow calls this from its background thread, so that call is queued onto the event
	    // thread. A call made on the event thread runs at once.
	    if (SwingUtilities.isEventDispatchThread()) {
	      task.run();
	    }
	    else {
	      SwingUtilities.invokeLater(task);
	    }
  }

  BorderLayout borderLayout1 = new BorderLayout();
  JPanel contentPane;
  JLabel statusBar = new JLabel();
  JMenuBar jMenuBar1 = new JMenuBar();
  JMenu jMenuFile = new JMenu();
  JMenuItem jMenuFileExit = new JMenuItem();
  JMenu jMenuHelp = new JMenu();
  JMenuItem jMenuHelpAbout = new JMenuItem();
  JPanel jPanel1 = new JPanel();
  JLabel jLabel1 = new JLabel();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel4 = new JPanel();
  JScrollPane jScrollPane1 = new JScrollPane();
  JTextField txtMessageFile = new JTextField();
  JTextArea txtMessages = new JTextArea();
  JTextField txtPort = new JTextField();
  JTextField txtThinkTime = new JTextField();
  JLabel jLabel2 = new JLabel();
  JLabel jLabel3 = new JLabel();
  JButton btnStart = new JButton();
  JLabel jLabel4 = new JLabel();
  JLabel jLabel5 = new JLabel();
  JLabel jLabel6 = new JLabel();
  JTextField txtServerIP = new JTextField();
  JLabel lblMessageCount = new JLabel();

  /**
   * Null until the first send, and null again after a stop or a failed send.
   */
  private DatagramSocket socket;
  private static final String START_LABEL="Start Simulation";
  private static final String STOP_LABEL="Stop Simulation";


	private void send( String data ) {
		int port = Integer.parseInt(txtPort.getText());
		if (socket == null) {
			try {
		  	// Connecting sets the destination once, so the packets built below carry no address.
		  	// On failure the line is dropped, and the next call tries again.
		  	socket = new DatagramSocket();
				socket.connect( InetAddress.getByName( txtServerIP.getText() ) , port );
		  }
			catch ( SocketException e) {
	    	LoggingFW.log(40000,this,e.getMessage());
				setStatusMsg(e.getMessage());
				return;
	    }
			catch ( UnknownHostException e) {
	    	LoggingFW.log(40000,this,e.getMessage());
				setStatusMsg(e.getMessage());
				return;
	    }
		}

		try {
			// The bytes come from the platform default charset.
			DatagramPacket pkt = new DatagramPacket( data.getBytes() ,data.length() );
			socket.send( pkt );
		}
		catch (IOException e ) {
	    LoggingFW.log(40000,this,"Error sending packet. Will assume server is dead. "+e.getMessage());
	    // Setting socket to null makes the next send open a new connection, so sending picks up
	    // again if the server comes back.
	    socket.close();
	    socket=null;
		}
	}

	private void setStatusMsg( final String message  ) {
		    Runnable task = new Runnable() {
		    	public void run() {
		    		SimulatorFrame.this.statusBar.setText(message);
		    	}
		    };

		    if (SwingUtilities.isEventDispatchThread()) {
		      task.run();
		    }
		    else {
		      SwingUtilities.invokeLater(task);
		    }
	}

	/**
	 * Runs on the thread started by startNowMT. If the file is missing, it clears running,
	 * restores the button label on the event thread, and shows an error.
	 */
	private void startNow() {
		File msgFile = new File( txtMessageFile.getText() );
		if ( msgFile.exists()==false ) {
	  	this.running=false;
	  	SwingUtilities.invokeLater(() -> btnStart.setText(START_LABEL));
	  	TGlob.showErrorW(this, "Sample message file not found");
	  	return;
	  }

		this.messageCount = 0;

		try {
			LineNumberReader lineReader = new LineNumberReader( new BufferedReader(new FileReader( msgFile ) ) );
			setStatusMsg( "Simulation started at "+TGlob.formatDate(System.currentTimeMillis()) );
			while ( this.running ) {
				try {
			  	// The field is read again on every pass, so edits take effect while the simulation
			  	// runs. Text that is not a number falls back to 500 ms.
			  	long thinkTime=500;
			  	try {
			  		 thinkTime = Long.parseLong(this.txtThinkTime.getText());
			  	}
			  	catch (NumberFormatException nfe) {thinkTime=500;}

					Thread.sleep(thinkTime);
				}
				catch ( InterruptedException ie  ) {
					// Do nothing.
				}

				String oneLine = lineReader.readLine();
				// Reopens the file at end of file. The continue skips the send, so the first line
				// is read again only after another think-time sleep. An empty file keeps reopening
				// and never sends.
				if (oneLine == null ) {
					// End of file reached: start over from the beginning
					lineReader.close();
					lineReader = new LineNumberReader( new BufferedReader(new FileReader( msgFile ) ) );
					continue;
				}
				this.messageCount++;
				appendMessage(oneLine);
				send(oneLine);
		  }
		}
		catch ( IOException e) {
			// An IOException ends the loop and its thread.
			LoggingFW.log(40000,this,e.getMessage(),e);
		}
 	}


	/**
	 * The sleep loop runs on its own thread so the event thread, and with it the UI, stays
	 * responsive.
	 */
	private void startNowMT() {
    Runnable task = new Runnable() {
    	public void run() {
    		startNow();
    	}
    };
    Thread t1 = new Thread( task );
    t1.start();
	}

	/**
	 * The button text serves as the state: the start label means idle. Stopping clears the flag
	 * and closes the shared socket.
	 */
	public void startStop() {
		if (btnStart.getText().equals( START_LABEL ) ) {
			this.running=true;
      btnStart.setText(STOP_LABEL);
      this.startNowMT();
		}
		else {
			this.running=false;
      btnStart.setText(START_LABEL);
      setStatusMsg( "Simulation stopped" );
      if ( socket !=null ) {
      	socket.close();
      	socket=null;
      }
		}

 	}
}
