/*
 * Runs a small Swing window that checks one mailbox over SMTP and shows the protocol exchange and
 * a colored result. Pressing Enter in the text field or clicking the button calls validateNow,
 * which resets the status and starts a worker thread that runs SmtpClient.checkMailbox on the
 * typed address. The frame is passed to that client as its ProtocolListener, and the callback
 * methods append whatever they receive to the log area. addToLog and setStatus can be called from
 * any thread, because they move their component updates onto the Swing event thread.
 */
package com.velronia.commons.util.net.app;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.ProtocolListener;
import com.velronia.commons.util.net.SmtpClient;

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

import unnamed.StringDecoder;

public class MainFrame extends JFrame implements ProtocolListener {

	JPanel contentPane;

	BorderLayout borderLayout1 = new BorderLayout();

	JLabel statusBar = new JLabel();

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


	/**Construct the frame*/
	public MainFrame() {
		// Turning on window events lets processWindowEvent see the close request even though no
		// WindowListener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// Any failure while building the components is only printed, so the constructor still
		// returns a frame that may be partly laid out.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**Component initialization*/
	private void jbInit() throws Exception  {
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(452, 367));
		this.setTitle(StringDecoder.decode(""));
		statusBar.setText(" ");
		jPanel1.setLayout(borderLayout2);
		jPanel4.setDebugGraphicsOptions(0);
		jPanel4.setLayout(borderLayout3);
		jPanel2.setLayout(flowLayout1);
		jLabel1.setText(StringDecoder.decode(""));
		txtEmail.setPreferredSize(new Dimension(250, 21));
		txtEmail.setText("");
		// Enter in the field and a click on the button go through the same validateNow path.
		txtEmail.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validateNow();
			}
		});
		flowLayout1.setAlignment(FlowLayout.LEFT);
		btnCheck.setPreferredSize(new Dimension(75, 25));
		btnCheck.setText(StringDecoder.decode(""));
		btnCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validateNow();
			}
		});
		txtLog.setFont(new java.awt.Font(StringDecoder.decode(""), 0, 11));
		txtLog.setText("");
		jLabel2.setFont(new java.awt.Font(StringDecoder.decode(""), 1, 12));
		jLabel2.setText(StringDecoder.decode(""));
		jPanel3.setLayout(flowLayout2);
		flowLayout2.setAlignment(FlowLayout.LEFT);
		lblStatus.setFont(new java.awt.Font(StringDecoder.decode(""), 1, 12));
		lblStatus.setText(StringDecoder.decode(""));
		contentPane.add(statusBar, StringDecoder.decode(""));
		contentPane.add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(jPanel2, StringDecoder.decode(""));
		jPanel1.add(jPanel3, StringDecoder.decode(""));
		jPanel1.add(jPanel4, StringDecoder.decode(""));
		jPanel4.add(jScrollPane1,  StringDecoder.decode(""));
		// The log area sits in the scroll pane's viewport so that long transcripts can scroll.
		jScrollPane1.getViewport().add(txtLog, null);
		jPanel2.add(jLabel1, null);
		jPanel2.add(txtEmail, null);
		jPanel2.add(btnCheck, null);
		jPanel3.add(jLabel2, null);
		jPanel3.add(lblStatus, null);
	}

	void validateNow() {
		// Both listeners call this on the event thread, so the status is reset at once, before the
		// background check starts.
		setStatus(StringDecoder.decode(""), Color.BLACK);

		Runnable run = new Runnable () {
			public void run() {
				addToLog(StringDecoder.decode("") + TGlob.LINE_SEP);
				addToLog(StringDecoder.decode("") + txtEmail.getText() + TGlob.LINE_SEP + TGlob.LINE_SEP);

				// This frame is handed to the client as its ProtocolListener, and the sentToServer
				// and receivedFromServer methods below write what they get into the log.
				SmtpClient check = new SmtpClient(MainFrame.this);
				int exitCode = 0;
				// The exit code picks the status text and color: 0 and 3 show red, 2 magenta, 1
				// blue and 4 dark green (RGB 0,99,0). Any other value leaves the status set at the
				// start of validateNow.
				if ((exitCode = check.checkMailbox(txtEmail.getText()))
						==
						0) {
					setStatus(StringDecoder.decode(""), Color.RED);
				} else if (exitCode == 3) {
					setStatus(StringDecoder.decode(""), Color.RED);

				} else if (exitCode == 2) {
					setStatus(StringDecoder.decode(""), Color.MAGENTA);

				} else if (exitCode == 1) {
					setStatus(StringDecoder.decode(""), Color.BLUE);

				} else if (exitCode == 4) {
					setStatus(StringDecoder.decode(""), new Color(0, 99, 0));

				}

			}
		};

		// The network check runs on its own thread so the event thread stays responsive, and each
		// call to validateNow starts a separate thread.
		Thread t = new Thread(run);
		t.start();

	}

	public void sentToServer(String input) {
		addToLog(input);
	}

	/**
	 * A received line gets "\r\n" added so that each reply ends its own line in the log. Sent text
	 * is logged unchanged.
	 */
	public void receivedFromServer(String input) {
		addToLog(input + "\r\n");
	}

	/**
	 * Swing components should only be changed on the event dispatch thread. Calls from the worker
	 * thread are therefore queued with invokeLater, which keeps appends in the order they were
	 * made, while calls already on the event thread append at once.
	 */
	public void addToLog(final String input) {

		Runnable append = new Runnable() {
			public void run() {
				txtLog.append(input);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			append.run();
		} else {
			SwingUtilities.invokeLater(append);
		}

	}

	/**
	 * The color and the text are applied together in one task, so the label never shows new text
	 * in the old color. Like addToLog, it runs at once on the event thread and is queued from any
	 * other thread.
	 */
	public void setStatus(final String text, final Color c) {
		Runnable s = new Runnable() {
			public void run() {
				lblStatus.setForeground(c);
				lblStatus.setText(text);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			s.run();
		} else {
			SwingUtilities.invokeLater(s);
		}
	}

	/** Overridden so we can exit when window is closed */
 	protected void processWindowEvent(WindowEvent e) {
		// The superclass runs first so that default close handling still happens. A closing event
		// then ends the whole JVM with status 0, which also stops any check thread that is still
		// running.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			System.exit(0);
		}
	}
}
