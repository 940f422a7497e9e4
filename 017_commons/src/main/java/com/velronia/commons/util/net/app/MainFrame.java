/*
 * Builds a Swing window where the user types an email address, runs an EmailValidator check on a
 * background thread, and shows the exchange with the mail server in a log area plus a colored
 * one-line result. The frame passes itself to the validator as its EmailValidationViewer, so
 * receivedFromServer and sentToServer feed the log. Those callbacks and the status updates arrive
 * from the worker thread, so addToLog and setStatus move their Swing work onto the event dispatch
 * thread. Closing the window ends the whole process.
 */
package com.velronia.commons.util.net.app;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.EmailValidationViewer;
import com.velronia.commons.util.net.EmailValidator;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MainFrame extends JFrame implements EmailValidationViewer
{
	JPanel contentPane;
	JLabel statusBar = new JLabel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel3 = new JPanel();
	JPanel jPanel4 = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	BorderLayout borderLayout3 = new BorderLayout();
	JTextArea txtLog = new JTextArea();
	FlowLayout flowLayout1 = new FlowLayout();
	JLabel jLabel1 = new JLabel();
	JTextField txtEmail = new JTextField();
	JButton btnCheck = new JButton();
	JLabel jLabel2 = new JLabel();
	FlowLayout flowLayout2 = new FlowLayout();
	JLabel lblStatus = new JLabel();

	//Construct the frame
	public MainFrame() {
		// Turns on window events so processWindowEvent is called even though no WindowListener is
		// registered; without it the close handler would never run.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// If building the components throws, the trace is printed and the frame is still
		// constructed, possibly only partly laid out.
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Can be called from any thread: on the event dispatch thread the text is appended at once,
	 * elsewhere it is queued with invokeLater, which runs queued tasks in call order so log lines
	 * keep their sequence.
	 */
	public void addToLog(String msg) {
	    Runnable task = new Runnable()
	    {
			public void run()
			{
			    txtLog.append(msg);
			}
	    };
	    if (SwingUtilities.isEventDispatchThread()) {
	        // If we're in the AWT thread, just do the
	        // work right now.
	        task.run();
	    }
	    else {
	        SwingUtilities.invokeLater(task);
	    }
	}	

	//Component initialization
	private void jbInit() throws Exception 	{
		// Relies on the JFrame's default content pane being a JPanel.
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(452, 367));
		this.setTitle("Email Validator");
		statusBar.setText(" ");
		jPanel1.setLayout(borderLayout2);
		jPanel4.setDebugGraphicsOptions(0);
		jPanel4.setLayout(borderLayout3);
		jPanel2.setLayout(flowLayout1);
		jLabel1.setText("Email Address:");
		txtEmail.setPreferredSize(new Dimension(250, 21));
		txtEmail.setText("");
		// Pressing Enter in the address field and clicking Check both start the same validation.
		txtEmail.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validateNow();
			}
		});
		flowLayout1.setAlignment(FlowLayout.LEFT);
		btnCheck.setPreferredSize(new Dimension(75, 25));
		btnCheck.setText("Check");
		btnCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validateNow();
			}
		});
		// Style 0 is plain and style 1 (used for the result labels) is bold.
		txtLog.setFont(new java.awt.Font("Dialog", 0, 11));
		txtLog.setText("");
		jLabel2.setFont(new java.awt.Font("Dialog", 1, 12));
		jLabel2.setText("Result:   ");
		jPanel3.setLayout(flowLayout2);
		flowLayout2.setAlignment(FlowLayout.LEFT);
		lblStatus.setFont(new java.awt.Font("Dialog", 1, 12));
		lblStatus.setText("Type an email address to verify");
		// Status bar at the bottom; jPanel1 fills the rest with the input row on top, the result
		// row at the bottom and the scrolling log between them.
		contentPane.add(statusBar, BorderLayout.SOUTH);
		contentPane.add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jPanel2, BorderLayout.NORTH);
		jPanel1.add(jPanel3, BorderLayout.SOUTH);  
		jPanel1.add(jPanel4, BorderLayout.CENTER);
		jPanel4.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(txtLog, null);
		jPanel2.add(jLabel1, null);
		jPanel2.add(txtEmail, null);
		jPanel2.add(btnCheck, null);
		jPanel3.add(jLabel2, null);
		jPanel3.add(lblStatus, null);
	}
	//Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e) {
		// The default handling runs first; WINDOW_CLOSING then exits the JVM rather than just
		// hiding the frame.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			System.exit(0);
		}
	}

	/**
	 * The status is set on the calling thread, then each call starts a new thread so the network
	 * check does not hold up the event dispatch thread.
	 */
	void validateNow() {
		setStatus("Validating email. Please wait...", Color.BLACK);
		// Inside the anonymous Runnable, this would mean the Runnable, so the frame is captured
		// here to hand to the validator.
		final EmailValidationViewer me = this;
	    Runnable task = new Runnable()
	    {
			public void run()
			{
				addToLog("------------------------------------"+TGlob.LINE_SEP);
				addToLog("Verifying " + txtEmail.getText() + TGlob.LINE_SEP + TGlob.LINE_SEP);
				EmailValidator ev = new EmailValidator(me);
				// Return codes map to messages: 0 error, 1 valid, 2 domain fine but user rejected,
				// 3 bad domain, 4 server accepts the user anyway; any other value leaves the
				// "Validating..." text in place.
				int retVal = ev.checkEmail(txtEmail.getText());
				if (retVal == 0) {
					setStatus("An error occurred", Color.RED);
				}
				else if (retVal == 3) {
					setStatus("Domain name is invalid", Color.RED);
				}
				else if (retVal == 2) {
					setStatus("Domain is okay but user is invalid", Color.MAGENTA);
				}
				else if (retVal == 1) {
					setStatus("This is a valid address", Color.BLUE);
				}
				else if (retVal == 4) {
					setStatus("Server will accept this user, which may be invalid", new Color(0, 99, 0));
				}
			}
	    };
	    new Thread(task).start();		
	}
	
	
	/**
	 * A CR LF is appended after each received message; sent messages go to the log unchanged.
	 */
	public void receivedFromServer(String msg)
	{
		addToLog(msg+"\r\n");
	}

	public void sentToServer(String msg)
	{
		addToLog(msg);
	}

	/**
	 * bgColor is applied as the label's text color, not its background; the same thread hand-off
	 * as addToLog lets the worker thread call this.
	 */
	public void setStatus(final String msg, final Color bgColor) {
	    Runnable task = new Runnable()
	    {
			public void run()
			{
				lblStatus.setForeground(bgColor);
				lblStatus.setText(msg);
			}
	    };
	    if (SwingUtilities.isEventDispatchThread()) {
	        // If we're in the AWT thread, just do the
	        // work right now.
	        task.run();
	    }
	    else {
	        SwingUtilities.invokeLater(task);
	    }
	}	
}
