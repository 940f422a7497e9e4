package com.velronia.smtpproxy;

import com.velronia.smtpproxy.gui.ProxyPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Main window whose content pane holds one ProxyPanel filling the centre.
 */
public class MainFrame extends JFrame {
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel contentPane;
	ProxyPanel pnlProxy = new ProxyPanel();

	/**Construct the frame*/
	public MainFrame() {
		// Needed so processWindowEvent receives window events without a registered listener.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			initComponents();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**Component initialization*/
	private void initComponents() throws Exception {
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(500, 400));
		this.setTitle("SMTP Proxy");

		contentPane.add(pnlProxy, BorderLayout.CENTER);
	}

	/**Opens the window; the proxy is set up and started from its fields and button*/
	public static void main(String[] args) {
		new MainFrame().setVisible(true);
	}

	/**Overridden so we can exit when window is closed*/
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		// Closing the window ends the JVM with status 0, after the default handling has run.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			System.exit(0);
		}
	}


}
