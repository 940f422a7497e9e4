/*
 * Lets the user check for and download program updates, optionally through a proxy whose host,
 * port, user and password come from text fields switched on by a checkbox. The check button starts
 * a background thread that reads the proxy fields and builds an UpdateManager. If updates are
 * found and the check is silent or the user agrees, it starts an asynchronous download with this
 * panel as its DownloadListener. Download callbacks may come on any thread, and each hands its UI
 * work to the event dispatch thread or runs it there directly. A downloadingInProgress flag, set
 * before a download starts and cleared in downloadEnded, makes further checks return at once.
 */
package com.velronia.xeams.gui.panel;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.contract.DownloadListener;
import com.velronia.xeams.contract.UpdateListener;
import com.velronia.xeams.util.UpdateManager;
import com.velronia.xeams.util.BrandingSettings;
import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class UpdatePanel extends JPanel implements DownloadListener {

	JCheckBox chkAutoUpdate;
	BorderLayout borderLayout11;
	JLabel jLabel13;
	JLabel lblLiveUpdStatus;
	/**
	 * Optional owner that can be null. Every use is null-checked: it supplies the initial
	 * auto-update state, can decline a check, gets the hourglass, and hears about toggles and
	 * completion.
	 */
	UpdateListener view;
	/**
	 * True from just before downloadAllAsync is called until downloadEnded runs. While it is set,
	 * the public checkForUpdate returns without doing anything.
	 */
	private boolean downloadingInProgress = false;
	BorderLayout borderLayout12;
	GridLayout gridLayout2;
	JPanel jPanel19;
	JPanel jPanel12;
	JTextField txtProxyHost;
	JLabel lblProxyHost;
	JPanel pnlLiveUpdate;
	JPanel jPanel22;
	JPanel jPanel15;
	JProgressBar pgbOverAll;
	TitledBorder titledBorder2;
	JTextField txtProxyPort;
	BorderLayout borderLayout9;
	JLabel lblProxyPort;
	JTextField txtProxyUser;
	TitledBorder titledBorder1;
	JPanel jPanel10;
	JPanel jPanel20;
	JPanel jPanel17;
	JPanel jPanel13;
	JLabel jLabel14;
	JPanel jPanel11;
	JPanel jPanel14;
	JPanel jPanel23;
	BorderLayout borderLayout10;
	JLabel lblProxyPwd;
	JPanel jPanel16;
	JLabel lblProxyUser;
	JTextField txtProxyPwd;
	FlowLayout flowLayout3;
	JLabel jLabel12;
	JCheckBox chkEnableProxy;
	JProgressBar pgbCurrent;
	BorderLayout borderLayout1 = new BorderLayout();
	JButton btnCheckForUpdate;

	public void setProxyPwd(String proxyPwd) {
		this.txtProxyPwd.setText(proxyPwd);
	}

	public void setAutoCheck(boolean autoCheck) {
		this.chkAutoUpdate.setSelected(autoCheck);
	}

	/**
	 * Proxy values are read only when the proxy checkbox is ticked; otherwise host, user and
	 * password stay null and the port stays 0. A port text that is not an integer, such as "80a"
	 * or an empty field, is logged and aborts the check. Unless silent, an error is also shown.
	 */
	private void checkForUpdate(boolean silent) {

		String userID = null, password = null, host = null;
		int port = 0;

		if (chkEnableProxy.isSelected()) {
			host = txtProxyHost.getText();
			String strPort = txtProxyPort.getText();
			try {
				port = Integer.parseInt(strPort);
			} catch (NumberFormatException nfe) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				if (silent == false)
					TGlob.showErrorW(this, StringDecoder.decode(""));
				return;
			}

			userID = txtProxyUser.getText();
			password = txtProxyPwd.getText();
		}

		checkForUpdate(silent, userID, password, host, port);
	}

	/**
	 * Runs the error dialog inline when already on the event dispatch thread, otherwise queues it
	 * with invokeLater and returns without waiting.
	 */
	public void downloadError(final String errorMsg) {
		Runnable runnable = new Runnable() {
			public void run() {
				TGlob.showErrorW(UpdatePanel.this, errorMsg);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}

		SwingUtilities.invokeLater(runnable);
	}

	public String getProxyHost() {
		return (txtProxyHost.getText());
	}

	/**
	 * Must run after the constructor has created every component and stored view, since it
	 * configures all fields and reads view.
	 */
	void jbInit() throws Exception {
		titledBorder1 = new TitledBorder("");
		titledBorder2 = new TitledBorder("");
		jPanel10.setLayout(flowLayout3);
		jLabel13.setText(StringDecoder.decode(""));

		if (view != null)
			this.chkAutoUpdate.setSelected(view.isAutoUpdate());

		// With a configured current program of 4, auto update is forced off and the checkbox is
		// disabled, overriding the value just taken from the view.
		if (AppConfig.getInstance().CURRENT_PROG == 4) {
			this.chkAutoUpdate.setSelected(false);
			this.chkAutoUpdate.setEnabled(false);
		}

		// The view is told about each toggle before toggleAutoUpdate runs.
		chkAutoUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (view != null)
					view.autoUpdateStateChanged(chkAutoUpdate.isSelected());
				toggleAutoUpdate();
			}
		});
		this.chkAutoUpdate.setText(StringDecoder.decode(""));
		jLabel12.setBounds(new Rectangle(0, 4, 74, 15));
		jLabel12.setText(StringDecoder.decode(""));
		this.setLayout(borderLayout1);

		borderLayout10.setHgap(10);
		borderLayout10.setVgap(0);
		jLabel14.setText(StringDecoder.decode(""));

		lblLiveUpdStatus.setText("");
		lblLiveUpdStatus.setBounds(new Rectangle(81, 4, 370, 15));
		// Four rows in one column hold, in the add order below, the current label and bar, then
		// the overall label and bar.
		gridLayout2.setColumns(1);
		gridLayout2.setRows(4);
		jPanel11.setPreferredSize(new Dimension(10, 100));
		jPanel11.setLayout(borderLayout11);
		pnlLiveUpdate.setLayout(borderLayout9);
		jPanel12.setBorder(null);
		jPanel12.setLayout(borderLayout10);
		// jPanel22 has no layout manager, so jLabel12 and lblLiveUpdStatus are placed only by
		// their setBounds rectangles. The preferred height of 30 leaves room for their 15-pixel
		// rows at y 4.
		jPanel22.setLayout(null);
		jPanel22.setPreferredSize(new Dimension(1, 30));
		borderLayout11.setHgap(10);
		borderLayout11.setVgap(10);
		jPanel17.setLayout(borderLayout12);
		flowLayout3.setAlignment(FlowLayout.LEFT);
		this.btnCheckForUpdate.setText(StringDecoder.decode(""));
		// The button calls the no-argument checkForUpdate, which moves the check off the event
		// dispatch thread.
		btnCheckForUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkForUpdate();
			}
		});
		jPanel23.setLayout(gridLayout2);
		// Each proxy label and field starts with the checkbox's current selection as its enabled
		// state. After that, enableProxyControls keeps them in step whenever the checkbox fires an
		// action.
		lblProxyPort.setEnabled(chkEnableProxy.isSelected());
		lblProxyPort.setHorizontalAlignment(SwingConstants.RIGHT);
		lblProxyPort.setText(StringDecoder.decode(""));
		lblProxyPort.setBounds(new Rectangle(239, 52, 36, 22));
		lblProxyHost.setEnabled(chkEnableProxy.isSelected());
		lblProxyHost.setHorizontalAlignment(SwingConstants.RIGHT);
		lblProxyHost.setText(StringDecoder.decode(""));
		lblProxyHost.setBounds(new Rectangle(13, 49, 79, 23));
		lblProxyUser.setEnabled(chkEnableProxy.isSelected());
		lblProxyUser.setHorizontalAlignment(SwingConstants.RIGHT);
		lblProxyUser.setText(StringDecoder.decode(""));
		lblProxyUser.setBounds(new Rectangle(17, 81, 74, 21));
		txtProxyHost.setEnabled(chkEnableProxy.isSelected());
		txtProxyHost.setBounds(new Rectangle(96, 51, 142, 21));
		chkEnableProxy.setText(StringDecoder.decode(""));
		chkEnableProxy.setBounds(new Rectangle(13, 22, 159, 23));
		chkEnableProxy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableProxyControls();
			}
		});

		txtProxyPort.setEnabled(chkEnableProxy.isSelected());
		txtProxyPort.setBounds(new Rectangle(284, 51, 53, 21));
		txtProxyUser.setEnabled(chkEnableProxy.isSelected());
		txtProxyUser.setBounds(new Rectangle(96, 82, 113, 21));
		txtProxyPwd.setEnabled(chkEnableProxy.isSelected());
		txtProxyPwd.setBounds(new Rectangle(96, 110, 113, 21));
		// jPanel14 also has no layout manager, so every proxy control relies on the bounds given
		// to it here.
		jPanel14.setLayout(null);
		lblProxyPwd.setEnabled(chkEnableProxy.isSelected());
		lblProxyPwd.setHorizontalAlignment(SwingConstants.RIGHT);
		lblProxyPwd.setText(StringDecoder.decode(""));
		lblProxyPwd.setBounds(new Rectangle(-2, 109, 93, 22));
		jPanel14.setBorder(titledBorder2);
		jPanel10.add(chkAutoUpdate, null);
		jPanel10.add(btnCheckForUpdate, null);
		pnlLiveUpdate.add(jPanel11, StringDecoder.decode(""));
		pnlLiveUpdate.add(jPanel10, StringDecoder.decode(""));
		jPanel22.add(jLabel12, null);
		jPanel22.add(lblLiveUpdStatus, null);
		jPanel17.add(jPanel23, StringDecoder.decode(""));
		jPanel17.add(jPanel22, StringDecoder.decode(""));
		jPanel23.add(jLabel13, null);
		jPanel23.add(pgbCurrent, null);
		jPanel23.add(jLabel14, null);
		jPanel23.add(pgbOverAll, null);
		jPanel11.add(jPanel19, StringDecoder.decode(""));
		jPanel11.add(jPanel20, StringDecoder.decode(""));
		pnlLiveUpdate.add(jPanel12, StringDecoder.decode(""));
		jPanel11.add(jPanel17, StringDecoder.decode(""));
		jPanel12.add(jPanel13, StringDecoder.decode(""));
		jPanel12.add(jPanel15, StringDecoder.decode(""));
		jPanel12.add(jPanel16, StringDecoder.decode(""));
		jPanel12.add(jPanel14, StringDecoder.decode(""));
		jPanel14.add(chkEnableProxy, null);
		jPanel14.add(lblProxyHost, null);
		jPanel14.add(txtProxyHost, null);
		jPanel14.add(txtProxyUser, null);
		jPanel14.add(txtProxyPwd, null);
		jPanel14.add(lblProxyUser, null);
		jPanel14.add(lblProxyPwd, null);
		jPanel14.add(txtProxyPort, null);
		jPanel14.add(lblProxyPort, null);
		this.add(pnlLiveUpdate, StringDecoder.decode(""));

		assignIcon(btnCheckForUpdate, StringDecoder.decode(""));
	}

	/**
	 * Returns at once while a download is running or when the view declines the check. Otherwise
	 * the view, which must then also be a Component for the cast, shows the hourglass. A new
	 * UpdateManager with the given proxy values then checks for updates. If some exist, a silent
	 * check starts downloading straight away and a non-silent one only after the user confirms. If
	 * none exist, the result is logged and, when not silent, a message is shown. The hourglass is
	 * switched off again on both paths.
	 */
	public void checkForUpdate(boolean silent, String userID, String password, String host, int port) {
		if (downloadingInProgress == false) {

			if (view == null || view.isItOkToCheck()) {

				if (view != null)
					TGlob.hourGlass((Component) view, true);

				UpdateManager um = new UpdateManager(host, port, userID, password);
				if (um.checkForUpdates(this)) {
					if (silent) {
						// The flag is set before the asynchronous download begins, so a check made
						// while it runs is ignored.
						downloadingInProgress = true;
						um.downloadAllAsync(this);
					} else {
						if (TGlob
								.ask(this,
										StringDecoder.decode("")
												+ BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""))) {
							downloadingInProgress = true;
							um.downloadAllAsync(this);
						}
					}
				} else {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					if (silent == false)
						TGlob.showMsgW(this, StringDecoder.decode(""));
				}
				if (view != null)
					TGlob.hourGlass((Component) view, false);
			}
		}

	}

	public void setProxyUser(String proxyUser) {
		this.txtProxyUser.setText(proxyUser);
	}

	/**
	 * Creates every component before jbInit configures and arranges them; view may be null.
	 * Exceptions from jbInit are printed, not thrown.
	 */
	public UpdatePanel(UpdateListener view) {
		jPanel16 = new JPanel();
		jLabel12 = new JLabel();
		chkAutoUpdate = new JCheckBox();

		jPanel19 = new JPanel();
		jLabel13 = new JLabel();
		jPanel13 = new JPanel();
		jPanel10 = new JPanel();
		borderLayout10 = new BorderLayout();
		jLabel14 = new JLabel();
		pgbOverAll = new JProgressBar();
		lblLiveUpdStatus = new JLabel();
		gridLayout2 = new GridLayout();
		jPanel11 = new JPanel();
		pnlLiveUpdate = new JPanel();
		jPanel12 = new JPanel();
		jPanel22 = new JPanel();
		borderLayout11 = new BorderLayout();
		jPanel17 = new JPanel();
		flowLayout3 = new FlowLayout();
		borderLayout12 = new BorderLayout();
		borderLayout9 = new BorderLayout();
		btnCheckForUpdate = new JButton();
		jPanel20 = new JPanel();
		jPanel15 = new JPanel();
		pgbCurrent = new JProgressBar();
		jPanel23 = new JPanel();
		lblProxyPort = new JLabel();
		lblProxyHost = new JLabel();
		lblProxyUser = new JLabel();
		txtProxyHost = new JTextField();
		chkEnableProxy = new JCheckBox();
		txtProxyPort = new JTextField();
		txtProxyUser = new JTextField();
		txtProxyPwd = new JTextField();
		jPanel14 = new JPanel();
		lblProxyPwd = new JLabel();
		this.view = view;

		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setProxyHost(String proxyHost) {
		this.txtProxyHost.setText(proxyHost);
	}

	/**
	 * Looks the image up through the system class loader. Any exception while loading or setting
	 * it is caught and logged with the file name, leaving the button without this icon.
	 */
	private void assignIcon(AbstractButton button, String fileName) {
		try {
			ImageIcon icon = new ImageIcon(ClassLoader.getSystemResource(fileName));
			button.setIcon(icon);
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + fileName + StringDecoder.decode(""));
		}
	}

	/**
	 * Only resets the status label, on the event dispatch thread: inline when already there,
	 * otherwise through invokeLater.
	 */
	public void downloadStarted(final String propertyName, final int count) {
		Runnable runnable = new Runnable() {
			public void run() {
				lblLiveUpdStatus.setText(StringDecoder.decode(""));
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}

		SwingUtilities.invokeLater(runnable);
	}

	private void toggleAutoUpdate() {
		if (this.chkAutoUpdate.isSelected())
			;
	}

	/**
	 * The UI part empties the status label and zeroes both progress bars. Only when auto update is
	 * unticked does it tell the view the live update completed.
	 */
	public void downloadEnded() {
		Runnable runnable = new Runnable() {
			public void run() {
				lblLiveUpdStatus.setText(StringDecoder.decode(""));
				pgbCurrent.setValue(0);
				pgbOverAll.setValue(0);

				if (view != null) {
					if (chkAutoUpdate.isSelected() == false)
						view.liveUpdateCompleted(true);
				}
			}
		};
		// The flag is cleared at once on the calling thread, before any queued UI reset runs, so a
		// new check is allowed right after the download ends.
		downloadingInProgress = false;
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}

		SwingUtilities.invokeLater(runnable);
	}

	private void enableProxyControls() {
		lblProxyHost.setEnabled(chkEnableProxy.isSelected());
		lblProxyPort.setEnabled(chkEnableProxy.isSelected());
		lblProxyUser.setEnabled(chkEnableProxy.isSelected());
		lblProxyPwd.setEnabled(chkEnableProxy.isSelected());
		txtProxyHost.setEnabled(chkEnableProxy.isSelected());
		txtProxyPort.setEnabled(chkEnableProxy.isSelected());
		txtProxyUser.setEnabled(chkEnableProxy.isSelected());
		txtProxyPwd.setEnabled(chkEnableProxy.isSelected());
	}

	public boolean isProxyEnabled() {
		return (this.chkEnableProxy.isSelected());
	}

	public String getProxyUser() {
		return (this.txtProxyUser.getText());
	}

	/**
	 * percentCompleted drives the current bar and overAllPercentage the overall bar, and status is
	 * appended to the label text. For example, status 3, overall 40 and current 75 set the current
	 * bar to 75, the overall bar to 40, and end the label with 3.
	 */
	public void downloadStatus(final int status, final int overAllPercentage, final int percentCompleted) {
		Runnable run = new Runnable() {
			public void run() {
				lblLiveUpdStatus.setText(StringDecoder.decode("") + status);
				pgbCurrent.setValue(percentCompleted);
				pgbOverAll.setValue(overAllPercentage);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			run.run();
			return;
		}

		SwingUtilities.invokeLater(run);

	}

	/**
	 * msgType 1 shows an information message and any other value shows an error. Off the event
	 * dispatch thread, this callback, unlike the others, blocks in invokeAndWait until the
	 * runnable has finished. An interruption or an exception thrown inside the runnable is
	 * swallowed.
	 */
	public void downloadStatusMessage(final String msg, final int msgType) {

		Runnable run = new Runnable() {
			public void run() {
				if (msgType == 1) {
					TGlob.showMsgW(UpdatePanel.this, msg);
				} else {
					TGlob.showErrorW(UpdatePanel.this, msg);
				}

			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			run.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(run);
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
		}
	}

	public String getProxyPwd() {
		return (this.txtProxyPwd.getText());
	}

	public void downloadCount(final int cnt) {

	}

	public String getProxyPort() {
		return (this.txtProxyPort.getText());
	}

	public void setProxyPort(String proxyPort) {
		this.txtProxyPort.setText(proxyPort);
	}

	public void setEnableProxy(boolean enableProxy) {
		this.chkEnableProxy.setSelected(enableProxy);
	}

	public boolean isAutoUpdateEnabled() {
		return (this.chkAutoUpdate.isSelected());
	}

	/**
	 * Runs the user-initiated, non-silent check on a new thread so the check itself does not block
	 * the event dispatch thread.
	 */
	private void checkForUpdate() {
		final UpdatePanel thisPanel = this;
		Runnable runnable = new Runnable() {
			public void run() {
				thisPanel.checkForUpdate(false); // User initiated check for update
			}
		};

		Thread th = new Thread(runnable);
		th.start();
	}
}
