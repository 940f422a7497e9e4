/*
 * Builds a Swing window for whois lookups: the user enters a domain or IP address, picks or types
 * a server in an editable combo box, and Go connects a WhoisClient and shows the reply. The preset
 * entries pair a host name with a suffix, separated by a run of spaces, and search cuts the entry
 * at the first five spaces so only the host is used. Closing the window ends the process.
 */
package com.velronia.commons.util.net.app;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.WhoisClient;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class WhoisFrame extends JFrame
{
	DefaultComboBoxModel serverModel = new DefaultComboBoxModel();
	JPanel contentPane;
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JLabel jLabel1 = new JLabel();
	JTextField txtDomain = new JTextField();
	JLabel jLabel2 = new JLabel();
	JComboBox cmbServer = new JComboBox(serverModel);
	JButton btnGo = new JButton();
	JScrollPane jScrollPane1 = new JScrollPane();
	BorderLayout borderLayout2 = new BorderLayout();
	JTextArea txtAnswer = new JTextArea();

	//Construct the frame
	public WhoisFrame()
	{
		// Needed so processWindowEvent sees the close event without a registered listener.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try
		{
			jbInit();
			// Fills the combo after the components are built; an exception from either step is
			// only printed.
			fillServer();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void fillServer() {
		// Each entry is host, then at least five spaces, then the suffix it serves; search depends
		// on that gap to find where the host ends.
		serverModel.addElement("whois.arin.net      .com");
		serverModel.addElement("whois.crsnic.net     .net");
		serverModel.addElement("whois.publicinterestregistry.net     .org");
		serverModel.addElement("whois.neulevel.biz     .biz");
		serverModel.addElement("whois.afilias.info     .info");
		serverModel.addElement("whois.nic.us     .us");
		serverModel.addElement("whois.nic.uk     .uk");
		serverModel.addElement("whois.cira.ca     .ca");
		serverModel.addElement("whois.nic.de     .de");
		serverModel.addElement("whois.nic.ws     .ws");
		serverModel.addElement("whois.aunic.net     .au");
		serverModel.addElement("whois.ncst.ernet.in     .in");
		serverModel.addElement("whois.nic.nu     .nu");
	}
	
	//Component initialization
	private void jbInit() throws Exception
	{
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(400, 300));
		this.setTitle("Whois Client");
		// The top panel uses absolute positions; its preferred height of 60 gives room for the two
		// rows at y 5 and 31, while BorderLayout NORTH stretches it to the full width, so the 10
		// is ignored.
		jPanel2.setPreferredSize(new Dimension(10, 60));
		jPanel2.setLayout(null);
		jLabel1.setText("Domain/IP Address:");
		jLabel1.setBounds(new Rectangle(8, 7, 107, 15));
		txtDomain.setText("");
		txtDomain.setBounds(new Rectangle(126, 5, 186, 21));
		jLabel2.setText("Whois Server:");
		jLabel2.setBounds(new Rectangle(8, 35, 90, 15));
		// Editable so a server not in the list can be typed; the typed text then becomes the
		// selected item.
		cmbServer.setEditable(true);
		cmbServer.setBounds(new Rectangle(126, 31, 186, 21));
		btnGo.setBounds(new Rectangle(318, 4, 53, 25));
		btnGo.setText("Go");
		btnGo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnGo_actionPerformed(e);
			}
		});
		jPanel1.setLayout(borderLayout2);
		// Monospaced so column-aligned whois output keeps its alignment.
		txtAnswer.setFont(new java.awt.Font("Monospaced", 0, 11));
		txtAnswer.setText("");
		contentPane.add(jPanel1, BorderLayout.CENTER);
		contentPane.add(jPanel2, BorderLayout.NORTH);
		jPanel2.add(jLabel1, null);
		jPanel2.add(txtDomain, null);
		jPanel2.add(jLabel2, null);
		jPanel2.add(cmbServer, null);
		jPanel2.add(btnGo, null);
		jPanel1.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(txtAnswer, null);
	}
	//Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			System.exit(0);
		}
	}

	void btnGo_actionPerformed(ActionEvent e)
	{
		search();
	}
	/**
	 * Connect and query run on the calling thread, which is the event dispatch thread when Go is
	 * clicked, so the window waits for the reply.
	 */
	private void search() {
		String server = (String) cmbServer.getSelectedItem();
		// Null when nothing is selected or typed; an error dialog is shown and no connection is
		// made.
		if (server == null) {
			TGlob.showErrorW(this, "Please select a server");
			return;
		}
		// For "whois.nic.uk     .uk" the gap starts at index 12, leaving "whois.nic.uk"; a typed
		// host with no five-space gap, or one starting with the gap (pos 0), is used as it is.
		int pos = server.indexOf("     ");
		if (pos > 0) server = server.substring(0, pos);
		WhoisClient wc = new WhoisClient();
		try
		{
			wc.connect(server);
			// The reply replaces the whole text area; if connect or query throws IOException, the
			// area keeps its previous text.
			txtAnswer.setText(wc.query(txtDomain.getText()));
		}
		catch (IOException e)
		{
		}
	}
}
