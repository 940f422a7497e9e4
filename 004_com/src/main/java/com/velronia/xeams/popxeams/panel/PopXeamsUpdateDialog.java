/*
 * Dialog that hosts an UpdatePanel and acts as its UpdateListener, relaying auto-update and proxy
 * choices to the PopXeamsFrame singleton and saving that frame's settings through
 * SettingsXmlStore2. Its close button calls UpdateManager.applyPendingUpdate before hiding the
 * dialog.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.contract.UpdateListener;
import com.velronia.xeams.gui.label.GradientLabel;
import com.velronia.xeams.gui.panel.UpdatePanel;
import com.velronia.xeams.util.SettingsXmlStore2;
import com.velronia.xeams.util.UpdateManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import unnamed.StringResolver;

public class PopXeamsUpdateDialog extends JDialog implements UpdateListener {

	BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Null until jbInit builds it with this dialog as its listener; autoUpdateStateChanged reads
	 * the proxy values from it.
	 */
	UpdatePanel pnlUpdate = null;

	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JButton btnClose = new JButton();
	GradientLabel lblHeader = new GradientLabel();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel panel1 = new JPanel();
	
	public boolean isItOkToCheck() {
		return true;
	}
	
	public boolean isAutoUpdate() {
		return PopXeamsFrame.getInstance().isAutoUpdate();
	}

	public PopXeamsUpdateDialog() {

		this(null, "", false);
	}
	
	/**
	 * Creates the panel first because the later border, size and add calls all use it.
	 */
	private void jbInit() throws Exception {

		pnlUpdate = new UpdatePanel(this);
		panel1.setLayout(borderLayout1);
		btnClose.setText(StringResolver.resolve(""));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs on each press of the close button, whether or not anything was changed in
				// the panel, and before the dialog hides.
				UpdateManager.applyPendingUpdate(true);
				setVisible(false);
			}
		});
		jPanel2.setLayout(borderLayout2);
		lblHeader.setFont(new Font(StringResolver.resolve(""), 1, 14));
		lblHeader.setText(StringResolver.resolve(""));
		pnlUpdate.setBorder(BorderFactory.createEtchedBorder());
		pnlUpdate.setPreferredSize(new Dimension(400, 300));
		getContentPane().add(panel1);
		panel1.add(pnlUpdate, StringResolver.resolve(""));
		panel1.add(jPanel1, StringResolver.resolve(""));
		jPanel1.add(btnClose, null);
		panel1.add(jPanel2, StringResolver.resolve(""));
		jPanel2.add(lblHeader, StringResolver.resolve(""));
	}

	public void autoUpdateStateChanged(boolean isAutoUpdate) {

		// The auto-update flag is stored first, so it is kept even when a bad proxy port makes
		// this method return early below.
		PopXeamsFrame.getInstance().setAutoUpdate(isAutoUpdate);

		if (isAutoUpdate) {
			try {

				// The port is parsed only when auto-update is on: "8080" gives 8080, while
				// unparseable text gives 0 if the proxy is disabled, or shows an error and returns
				// before any proxy field is saved if it is enabled.
				PopXeamsFrame.getInstance().setProxyPort(Integer.parseInt(pnlUpdate.getProxyPort()));
				
			} catch (NumberFormatException ex) {

				if (pnlUpdate.isProxyEnabled()) {

					TGlob.showErrorW(this, StringResolver.resolve(""));
					return;
				}

				PopXeamsFrame.getInstance().setProxyPort(0);
			}
		}

		// These copies run whether auto-update is on or off, so turning it off still records the
		// current proxy fields.
		PopXeamsFrame.getInstance().setWebProxyEnabled(pnlUpdate.isProxyEnabled());
		PopXeamsFrame.getInstance().setProxyHost(pnlUpdate.getProxyHost());
		PopXeamsFrame.getInstance().setProxyUser(pnlUpdate.getProxyUser());
		PopXeamsFrame.getInstance().setProxyPwd(pnlUpdate.getProxyPwd());

		SettingsXmlStore2 settingsStore = new SettingsXmlStore2();

		// Persists the whole frame's settings, not just the proxy values; a false result is
		// reported with an error message.
		if (!settingsStore.saveSettings(PopXeamsFrame.getInstance())) {

			TGlob.showErrorW(this, StringResolver.resolve(""));
			return;
		}
	}
	
	public void liveUpdateCompleted(boolean hasUpdate) {
	}

	public PopXeamsUpdateDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		try {
			
			jbInit();
			pack();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
