/*
 * A wizard step that takes a key and optional HTTP proxy details. When the user moves forward, it
 * stores the proxy details in AppConfig and has ConfigDownloader fetch and save settings for that
 * key. The constructor creates every component and stores the listener before jbInit lays them
 * out. The wizard callbacks then rely on view being set. leaving rejects a blank key, then runs
 * register. Each failure is shown through view.showError and returns false.
 */
package com.velronia.xeams.popxeams.panel.panel;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.contract.MessageListener;
import com.velronia.xeams.util.ConfigDownloader;
import com.velronia.xeams.util.BrandingSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import unnamed.StringDecoder;

public class ActivationPanel extends WizardPanel {
	
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel6;
	JLabel jLabel8;
	JTextField txtProxyHost;
	JTextField txtProxyPort;
	JTextField txtLKey;
	JLabel jLabel6;
	JLabel jLabel7;
	JLabel jLabel5;
	JTextField txtProxyUser;
	JLabel jLabel2;
	JLabel jLabel3;
	JLabel jLabel4;
	JTextField txtProxyPwd;
	JTextArea jTextArea1 = new JTextArea();
	private MessageListener view;

	/**
	 * jPanel6 uses a null layout, so each setBounds rectangle below is that component's absolute
	 * position and size in pixels. The text area and jPanel6 go into this panel's BorderLayout
	 * under the given constraint strings.
	 */
	void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		jTextArea1.setBackground(Color.white);
		jTextArea1.setFont(new Font(StringDecoder.k(""), Font.PLAIN, 12));
		jTextArea1.setAlignmentX((float) 0.5);
		jTextArea1.setBorder(BorderFactory.createEtchedBorder());
		jTextArea1.setOpaque(false);
		jTextArea1.setPreferredSize(new Dimension(70, 80));
		jTextArea1.setSelectedTextColor(Color.white);
		// The explanatory text wraps the company web address from BrandingSettings between two
		// fixed pieces.
		jTextArea1.setText(new StringBuilder(StringDecoder.k(""))
			.append(BrandingSettings.getInstance().getCompanyWebAddress())
			.append(StringDecoder.k("")).toString());
		jTextArea1.setLineWrap(true);
		jTextArea1.setWrapStyleWord(true);
		jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel8.setText(StringDecoder.k(""));
		jLabel8.setBounds(new Rectangle(198, 140, 78, 15));
		jLabel4.setFont(new Font(StringDecoder.k(""), Font.BOLD, 11));
		jLabel4.setText(StringDecoder.k(""));
		jLabel4.setBounds(new Rectangle(12, 73, 320, 15));
		jLabel2.setText(StringDecoder.k(""));
		jLabel2.setBounds(new Rectangle(13, 11, 99, 15));
		txtProxyPort.setText("");
		txtProxyPort.setBounds(new Rectangle(325, 102, 40, 21));
		// With no layout manager, a component that never gets bounds keeps a zero size and is not
		// visible.
		jPanel6.setLayout(null);
		jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel6.setText(StringDecoder.k(""));
		jLabel6.setBounds(new Rectangle(240, 108, 75, 15));
		txtProxyHost.setText("");
		txtProxyHost.setBounds(new Rectangle(80, 102, 163, 21));
		jLabel3.setFont(new Font(StringDecoder.k(""), Font.PLAIN, 11));
		jLabel3.setText(StringDecoder.k(""));
		jLabel3.setBounds(new Rectangle(12, 55, 381, 15));
		txtProxyUser.setText("");
		txtProxyUser.setBounds(new Rectangle(79, 134, 85, 21));
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel7.setText(StringDecoder.k(""));
		jLabel7.setBounds(new Rectangle(6, 140, 70, 15));
		txtLKey.setText("");
		txtLKey.setBounds(new Rectangle(114, 8, 107, 21));
		txtProxyPwd.setText("");
		txtProxyPwd.setBounds(new Rectangle(280, 134, 85, 21));
		jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel5.setText(StringDecoder.k(""));
		jLabel5.setBounds(new Rectangle(4, 108, 72, 15));
		this.add(jTextArea1, StringDecoder.k(""));
		this.add(jPanel6, StringDecoder.k(""));
		jPanel6.add(jLabel2, null);
		jPanel6.add(txtLKey, null);
		jPanel6.add(jLabel3, null);
		jPanel6.add(jLabel4, null);
		jPanel6.add(jLabel5, null);
		jPanel6.add(jLabel7, null);
		jPanel6.add(txtProxyUser, null);
		jPanel6.add(txtProxyHost, null);
		jPanel6.add(jLabel6, null);
		jPanel6.add(txtProxyPort, null);
		jPanel6.add(txtProxyPwd, null);
		jPanel6.add(jLabel8, null);
	}

	/**
	 * Returns true if the settings were fetched and saved. Else false
	 */
	private boolean register(){
		ConfigDownloader downloader = new ConfigDownloader();
		String lKey = txtLKey.getText();
		
		String proxyHost = txtProxyHost.getText();
		String proxyPort = txtProxyPort.getText();
		String proxyUid = txtProxyUser.getText();
		String proxyPwd = txtProxyPwd.getText();
		
		// Proxy values are written only when the host is not blank. A blank host leaves any proxy
		// values already in AppConfig as they were. It does not turn the proxy off.
		if(proxyHost != null && proxyHost.trim().length() > 0){
			// There are some proxy settings. Save them
			try{
				AppConfig.getInstance().setHttpProxyEnabled(true);
				AppConfig.getInstance().setHttpProxyHost(proxyHost);
				// A blank or non-numeric port throws here. At that point the proxy is already
				// enabled and the host saved, but the port, password and user are not updated. For
				// example, host "proxy" with port "80a" stores only the first two values.
				AppConfig.getInstance().setHttpProxyPort(Integer.parseInt(proxyPort));
				AppConfig.getInstance().setHttpProxyPwd(proxyPwd);
				AppConfig.getInstance().setHttpProxyUid(proxyUid);
			}catch(NumberFormatException e){
				// A bad port is only logged at level 40000, and the settings download below still
				// runs.
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.k(""))
						.append(e.getMessage()).toString());
			}
		}
		
		// ConfigDownloader writes its failure text into this buffer. The buffer is shown to the
		// user only when the fetch returns false.
		StringBuffer errEval = new StringBuffer(512);
		if(downloader.fetchAndSaveSettings(lKey, errEval) == true){
			return true;
		}
		
		view.showError(errEval.toString());
		return false;
	}

	/**
	 * @see WizardPanel#entering(boolean)
	 */
	@Override
	public boolean entering(boolean isNext) {
		// Entering always succeeds. It only updates the help message through the listener.
		view.helpMessage(StringDecoder.k(""));
		return true;
	}

	/**
	 * @see WizardPanel#enableBack()
	 */
	@Override
	public boolean enableBack() {
		// Back is always allowed from this step.
		return true;
	}
	public ActivationPanel(MessageListener listener) {
		// Every component must exist before jbInit runs, because jbInit uses them all without null
		// checks.
		jLabel8 = new JLabel();
		jLabel4 = new JLabel();
		jLabel2 = new JLabel();
		txtProxyPort = new JTextField();
		jPanel6 = new JPanel();
		jLabel6 = new JLabel();
		txtProxyHost = new JTextField();
		jLabel3 = new JLabel();
		txtProxyUser = new JTextField();
		jLabel7 = new JLabel();
		txtLKey = new JTextField();
		txtProxyPwd = new JTextField();
		jLabel5 = new JLabel();
		// If jbInit throws, the stack trace is printed and the panel stays partly laid out. The
		// constructor still completes.
		try {
			view = listener;
			jbInit();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see WizardPanel#leaving(boolean)
	 */
	@Override
	public boolean leaving(boolean isNext) {
		// Moving back skips both the key check and the download, so nothing is saved.
		if (isNext == false){
			return true;
		}

		String lKey = txtLKey.getText();
		// A key made only of spaces counts as blank and is rejected before any proxy value is
		// stored or any download is attempted.
		if(lKey.trim().length() == 0){
			view.showError(StringDecoder.k(""));
			return false;
		}
		// The result of register decides whether leaving succeeds. A failed download returns false
		// after its error has been shown.
		return register();
	}
}
