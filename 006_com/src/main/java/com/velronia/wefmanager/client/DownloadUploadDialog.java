/*
 * A modal Swing dialog that shows the progress of one file transfer, in download or upload mode
 * chosen at construction. The constructor creates the value labels and sizes the window, then
 * createControls places everything at fixed pixel positions inside a titled panel. One action
 * button either starts the transfer through the agent or aborts it, depending on its current text.
 * In upload mode doModal also starts a five-second countdown thread that starts the transfer by
 * itself unless the user acts first. TransferProgress snapshots reach the labels through
 * updateTransferParameters, which hands the work to the Swing event thread, and enableUpdateTime
 * polls a snapshot every half second while the dialog is visible.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class DownloadUploadDialog extends JDialog {

	/**
	 * Inner padding of the titled border built by createHorizontalPanel.
	 */
	private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
	/**
	 * Border used when createHorizontalPanel is asked for THREED_BORDER.
	 */
	private Border loweredBorder = new CompoundBorder(
			new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5,
					5));

	// Since this dialog is used for both upload and download, so it is rather
	// monstrous and messy
	private static final int THREED_BORDER = 1;
	private static final int TITLED_BORDER = 2;
	/**
	 * Preferred size of the main panel, fixed before pack(), so the dialog size does not depend on
	 * the controls added later; the value labels are PANEL_WIDTH - 40 = 410 pixels wide.
	 */
	private static final int PANEL_WIDTH = 450;
	private static final int PANEL_HEIGHT = 360;
 
	/**
	 * beginDownload chooses between start and abort by comparing the button text with these
	 * labels, so the button text is the dialog's record of whether a transfer is running.
	 */
	private static final String LBL_DOWNLOAD = "";
	private static final String LBL_UPLOAD = "";
	private static final String LBL_ABORT = "";
	private static final String LBL_ABORTING = "";

	private JPanel mainPanel;
	private JProgressBar pgbMain;
	private JLabel txtFileSize;
	private JLabel txtTimeElapsed, txtTimeRemaining, txtTotalFiles,
			txtTransferred, txtTransferSpeed;
	private JCheckBox chkPartial;
	private JLabel txtStatus;
	private JButton btnDownload = new JButton("");

	private boolean isDownload;
	/**
	 * Holds the component the dialog is centred on, not the owner window; it is also the parent of
	 * the folder chooser.
	 */
	private Component papa;
	/**
	 * Receives the start and abort calls made by beginDownload.
	 */
	private SmtpListener agent;

	private JButton btnClose = new JButton(StringDecoder
			.decode(""));
	/**
	 * Editable only in download mode, where its text is passed to the agent as the target folder.
	 */
	private JTextField txtDownloadPath;

	private JLabel acceleratedImg;
	/**
	 * Read by the polling thread started in enableUpdateTime; stopUpdate sets it and
	 * enableUpdateTime clears it.
	 */
	boolean stopUpdating;

	/**
	 * Cleared by beginDownload and set again by the Close button; the countdown thread reads it
	 * after five seconds to decide whether to start the upload itself.
	 */
	private boolean allowAutoStartUpload;

	// ================================================================
	public void enableUpdateTime(final TransferProgress transfer) {
		// Cleared first, so an earlier stopUpdate does not end the new loop on its first pass.
		stopUpdating = false;

		Runnable realWork = new Runnable() {
			public void run() {
				// The loop ends when the dialog is hidden or stopUpdate is called, whichever it
				// sees first.
				while (isVisible()) {
					if (stopUpdating)
						return;

					// Runs off the event thread; updateTransferParameters moves the label work
					// onto it.
					updateTransferParameters(transfer);

					try {
						// Refreshes about twice a second; an interrupt is ignored and the loop
						// goes on.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		// Each call starts another polling thread, and each one runs until the dialog is hidden or
		// the flag is set.
		Thread neohtyp = new Thread(realWork);
		neohtyp.start();

	}

	// ================================================================
	private void assignIcon(AbstractButton component, String iconName) {
		// A missing icon or an exception is only logged, so the button stays without an icon and
		// building the dialog goes on.
		try {
			ImageIcon oif = IconCache.getInstance().getCachedIcon(iconName);
			if (oif == null) {
				LoggingFW
						.log(
								30000,
								this,
								StringDecoder.decode("")
										+ iconName
										+ StringDecoder
												.decode(""));
				return;
			}
			component.setIcon(oif);
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder
					.decode("")
					+ iconName
					+ StringDecoder.decode("")
					+ e.getMessage());
		}
	}

	// ================================================================================
	private void createControls() {
		// Controles en la ventana
		final int FILE_FIELD_HEIGHT = 23;
		// Rows sit at y = TOP_MARGIN + FILE_FIELD_HEIGHT * row; for example, row 3 gives 10 + 69 =
		// 79. Row 2 is left empty between the path field and the six label rows.
		final int TOP_MARGIN = 10;

		JPanel centralPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		centralPanel.setLayout(null); // Sin layout, posiciones absolutas

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		statusPanel.add(txtStatus, StringDecoder
				.decode(""));
		statusPanel.add(buttonPanel, StringDecoder
				.decode(""));

		mainPanel.add(centralPanel, StringDecoder
				.decode(""));
		mainPanel.add(statusPanel, StringDecoder
				.decode(""));

		JPanel panel = createHorizontalPanel(TITLED_BORDER, "");
		panel.setBounds(10, 10, 430, 290);
		// Set after createHorizontalPanel so that the BoxLayout it installs is replaced and the
		// setBounds calls below take effect, while the border is kept.
		panel.setLayout(null); // Sin layout, posiciones absolutas
		centralPanel.add(panel);

		JLabel lblDownloadPath = new JLabel(isDownload ? StringDecoder
				.decode("")
				: StringDecoder.decode(""));
		lblDownloadPath.setBounds(10, TOP_MARGIN
				+ (FILE_FIELD_HEIGHT * 0), 340, 25);

		// Starts at the stored data directory in both modes; setUploadPath can replace the text
		// later.
		txtDownloadPath = new JTextField(AppSettings.getInstance()
				.getDataDirectory().getAbsolutePath());
		txtDownloadPath.setBounds(10, TOP_MARGIN
				+ (FILE_FIELD_HEIGHT * 1), 340, 25);
		// Together with hiding the browse button below, this makes the path read-only in upload
		// mode.
		txtDownloadPath.setEditable(isDownload);

		// Icono de Browse for folder
		JButton btnBrowseForFolder = new JButton();
		assignIcon(btnBrowseForFolder, StringDecoder.decode(""));
		btnBrowseForFolder.setBounds(355, TOP_MARGIN
				+ (FILE_FIELD_HEIGHT * 1), 25, 25);
		btnBrowseForFolder.setToolTipText(StringDecoder
				.decode(""));
		btnBrowseForFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseForDownloadPath();
			}
		});

		// Icono de servidor acelerado
		URL url = getClass().getResource(
			StringDecoder.decode(""));
		// If the image resource is not found, a text label takes the icon's place at the same
		// position.
		if (url != null)
			acceleratedImg = new JLabel(new ImageIcon(url));
		else
			acceleratedImg = new JLabel(StringDecoder.decode(""));
		acceleratedImg.setBounds(385, TOP_MARGIN
				+ (FILE_FIELD_HEIGHT * 1), 25, 25);

		// Crea el resto de los labels
		JLabel lblTotalFiles = new JLabel(StringDecoder
				.decode(""));
		JLabel lblFileSize = new JLabel(StringDecoder
				.decode(""));
		JLabel lblTransferred = new JLabel(StringDecoder
				.decode(""));
		JLabel lblTimeElapsed = new JLabel(StringDecoder
				.decode(""));
		JLabel lblTimeRemaining = new JLabel(StringDecoder
				.decode(""));
		JLabel lblTransferSpeed = new JLabel(StringDecoder
				.decode(""));

		lblTotalFiles.setBounds(10, TOP_MARGIN
				+ (FILE_FIELD_HEIGHT * 3), 140, 25);
		lblFileSize.setBounds(10, TOP_MARGIN
				+ (FILE_FIELD_HEIGHT * 4), 140, 25);
		lblTransferred
				.setBounds(10, TOP_MARGIN + (FILE_FIELD_HEIGHT * 5), 140, 25);
		lblTimeElapsed
				.setBounds(10, TOP_MARGIN + (FILE_FIELD_HEIGHT * 6), 140, 25);
		lblTimeRemaining
				.setBounds(10, TOP_MARGIN + (FILE_FIELD_HEIGHT * 7), 140, 25);
		lblTransferSpeed
				.setBounds(10, TOP_MARGIN + (FILE_FIELD_HEIGHT * 8), 140, 25);

		// Ahora los valores

		txtTotalFiles.setBounds(155, TOP_MARGIN
				+ (FILE_FIELD_HEIGHT * 3), 140, 25);
		txtFileSize.setBounds(155, TOP_MARGIN
				+ (FILE_FIELD_HEIGHT * 4), PANEL_WIDTH - 40, 25);
		txtTransferred
				.setBounds(155, TOP_MARGIN + (FILE_FIELD_HEIGHT * 5), PANEL_WIDTH - 40, 25);
		txtTimeElapsed
				.setBounds(155, TOP_MARGIN + (FILE_FIELD_HEIGHT * 6), PANEL_WIDTH - 40, 25);
		txtTimeRemaining
				.setBounds(155, TOP_MARGIN + (FILE_FIELD_HEIGHT * 7), PANEL_WIDTH - 40, 25);
		txtTransferSpeed
				.setBounds(155, TOP_MARGIN + (FILE_FIELD_HEIGHT * 8), PANEL_WIDTH - 40, 25);

		chkPartial.setBounds(155, TOP_MARGIN
				+ (FILE_FIELD_HEIGHT * 9), 270, 25);

		// Placed at row 10 plus 10 extra pixels: y = 10 + 230 + 10 = 250, so it ends at 275,
		// inside the 290-pixel panel.
		pgbMain
				.setBounds(10, TOP_MARGIN + (FILE_FIELD_HEIGHT * 10) + 10,
						PANEL_WIDTH - 40, 25);
		// Matches the 0 to 100 range that updateTransferParametersMT accepts from getPercent.
		pgbMain.setMaximum(100); //  porciento

		panel.add(lblDownloadPath);
		panel.add(txtDownloadPath);
		panel.add(btnBrowseForFolder);
		panel.add(acceleratedImg);
		panel.add(lblTotalFiles);
		panel.add(lblFileSize);
		panel.add(lblTransferred);
		panel.add(lblTimeElapsed);
		panel.add(lblTimeRemaining);
		panel.add(lblTransferSpeed);
		panel.add(txtTotalFiles);
		panel.add(txtFileSize);
		panel.add(txtTransferred);
		panel.add(txtTimeElapsed);
		panel.add(txtTimeRemaining);
		panel.add(txtTransferSpeed);
		panel.add(chkPartial);
		panel.add(pgbMain);

		btnBrowseForFolder.setVisible(isDownload);
		// declara acciones de los objetos en esta pantalla

		btnDownload.setText(getButtonText());
		btnDownload.setPreferredSize(new Dimension(100, 25));
		btnClose.setPreferredSize(new Dimension(100, 25));

		assignIcon(btnDownload, StringDecoder.decode(""));
		assignIcon(btnClose, StringDecoder.decode(""));

		// Hiding the dialog rather than disposing of it ends the polling loop and the countdown's
		// auto-start. It also returns control from the blocking setVisible(true) in doModal.
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				allowAutoStartUpload = true;
				setVisible(false);
			}
		});

		// The same handler starts the transfer or aborts a running one; see beginDownload.
		btnDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				beginDownload();
			}
		});

		// Agrega los botones

		buttonPanel.add(btnDownload);
		buttonPanel.add(btnClose);
	}

	// ================================================================
	private void updateStatus(final String message) {
		// Can be called from the countdown thread: the text is set right away on the event thread,
		// or queued to it from any other thread.
		Runnable realWork = new Runnable() {
			public void run() {
				txtStatus.setText(message);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			realWork.run();
		else
			SwingUtilities.invokeLater(realWork);
	}

	// ================================================================

	public void doModal(int numFiles, boolean enableResume) {
		// Everything must be set up before setVisible(true), because that call blocks until the
		// dialog is hidden.
		txtTotalFiles.setText("" + numFiles);
		// The resume option is offered, ticked and enabled, only when enableResume is true;
		// otherwise it is shown unticked and disabled.
		chkPartial.setSelected(enableResume);
		chkPartial.setEnabled(enableResume);

		// Overrides the setModal(true) from the constructor, so only windows in the same document
		// hierarchy are blocked.
		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		// Started before the blocking setVisible call so the countdown runs while the dialog is
		// open.
		startUploadAfter5Seconds();
		setVisible(true);

	}

	// ================================================================
	public void stopUpdate() {
		// The polling thread notices this on its next half-second pass.
		stopUpdating = true;
	}

	// ================================================================
	private void browseForDownloadPath() {

		File initFolder = AppSettings.getInstance().getDataDirectory();
		// Returns null on cancel, which leaves both the setting and the field unchanged.
		File selectedFolder = FileUtils.showFileChooser(papa, initFolder
				.getAbsolutePath(), "", true, 2);
		if (selectedFolder != null) {
			// The choice is saved to AppSettings as well as shown, so the next browse starts from
			// it.
			AppSettings.getInstance().setDataDirectory(selectedFolder);
			txtDownloadPath.setText(selectedFolder.getAbsolutePath());
		}

	}

	// ================================================================
	public DownloadUploadDialog(Window papa, Component center,
			SmtpListener dla, boolean isDownload, String suggestedFileName) {
		// The owner is the window argument, while the center argument is kept in the papa field.
		super(papa);

		// The value labels must exist before createControls, which positions them and adds them to
		// the panel.
		mainPanel = new JPanel();
		pgbMain = new JProgressBar();
		txtFileSize = new JLabel(StringDecoder.decode("")); 
		txtTimeElapsed = new JLabel(StringDecoder.decode("")); 
		txtTimeRemaining = new JLabel(StringDecoder.decode("")); 
		txtTotalFiles = new JLabel(""); 
		txtTransferred = new JLabel(StringDecoder.decode("")); 
		txtTransferSpeed = new JLabel(StringDecoder.decode("")); 

		chkPartial = new JCheckBox(StringDecoder
				.decode(""));
		txtStatus = new JLabel(StringDecoder.decode("")); 

		stopUpdating = false;
		allowAutoStartUpload = true;

		this.setModal(true);
		this.papa = center;
		this.isDownload = isDownload;
		this.agent = dla;

		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));

		if (isDownload)
			setTitle(StringDecoder.decode(""));
		else
			setTitle(StringDecoder.decode(""));

		// Packed before the controls are added; the size still comes out right because mainPanel's
		// preferred size is fixed at 450 x 360.
		pack();
		setLocationRelativeTo(this.papa);
		// The window's close box disposes of the dialog, while the Close button only hides it.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		createControls();
	}

	// ================================================================
	public void setUploadPath(String path) {
		// In upload mode the path field cannot be edited, so this is how its text gets set.
		txtDownloadPath.setText(path);
	}

	// ================================================================
	private void startUploadAfter5Seconds() {
		// Downloads never start on their own; only uploads get the countdown.
		if (isDownload)
			return;

		Runnable car = new Runnable() {

			public void run() {
				// Shows 5, 4, 3, 2, 1 (as 5 - i), one per second; the last pass, i == 4, builds
				// its message from different strings.
				for (int i = 0; i < 5; i++) {
					if (i == 4)
						updateStatus(StringDecoder
							.decode("")
								+ (5 - i)
								+ StringDecoder
									.decode(""));
					else
						updateStatus(StringDecoder
							.decode("")
								+ (5 - i)
								+ StringDecoder
									.decode(""));

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}

				// Starts only if the dialog is still open and neither the action button nor Close
				// was pressed; each of the other two outcomes writes its own log entry.
				if (isVisible() && allowAutoStartUpload) {
					updateStatus(StringDecoder
						.decode(""));
					beginDownload();
					updateStatus(StringDecoder
						.decode(""));

				} else if (allowAutoStartUpload)
					LoggingFW.log(10000, this, StringDecoder
							.decode(""));

				else
					LoggingFW.log(10000, this, StringDecoder
							.decode(""));

			}
		};

		Thread carciofo = new Thread(car);
		carciofo.start();

	}

	// ================================================================
	/**
	 * Updates the labels and the progress bar from the given transfer.
	 */
	public void updateTransferParametersMT(TransferProgress transfer) {
		// Must run on the event thread; updateTransferParameters arranges that. It shows the
		// transfer's index followed by its kind.
		txtTotalFiles.setText(transfer.getIndex() + StringDecoder
				.decode("")
				+ transfer.getKind());
		// Kind 1 shows single figures. Any other kind shows paired figures for file and total
		// size, elapsed time for the file and since the object was created, and session and total
		// bytes.
		if (transfer.getKind() == 1) {
			// File size
			txtFileSize.setText(FileUtils.formatNumber(transfer
					.getFileSize())
					+ StringDecoder.decode(""));

			txtTimeElapsed.setText(FileUtils.formatDuration(transfer.getElapsedTime()));
			txtTimeRemaining.setText(FileUtils.formatDuration(transfer
					.estimateRemainingTime()));

			txtTransferred.setText(FileUtils
					.formatNumber(transfer.getSessionBytes())
					+ StringDecoder.decode(""));
			txtTransferSpeed.setText(transfer.getSpeedText());
		} else {

			// File size
			txtFileSize.setText(FileUtils.formatNumber(transfer
					.getFileSize())
					+ ""
					+ FileUtils.formatNumber(transfer.getTotalSize())
					+ StringDecoder.decode(""));

			txtTimeElapsed.setText(FileUtils
					.formatDuration(transfer.getElapsedTime())
					+ ""
					+ FileUtils.formatDuration(transfer.getElapsedMillis()));
			txtTimeRemaining.setText(FileUtils.formatDuration(transfer
					.estimateRemainingTime()));

			txtTransferred.setText(FileUtils
					.formatNumber(transfer.getSessionBytes())
					+ ""
					+ (FileUtils.formatNumber(transfer.getBytesDone()) + StringDecoder
							.decode("")));
			txtTransferSpeed.setText(transfer.getSpeedText());

		}

		// A percentage outside 0 to 100 is logged with the size and byte counts, and the bar keeps
		// its last value; for example, 50 of 200 bytes gives 25.
		if (transfer.getPercent() < 0 || transfer.getPercent() > 100)
			LoggingFW.log(40000, this, StringDecoder
					.decode("")
					+ transfer.getPercent()
					+ StringDecoder
							.decode("")
					+ transfer.getTotalSize()
					+ StringDecoder
							.decode("")
					+ transfer.getBytesDone());
		else
			pgbMain.setValue(transfer.getPercent());

	}

	// ================================================================
	private JPanel createHorizontalPanel(int borderStyle, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Any style other than the two constants leaves the panel without a border.
		if (borderStyle == THREED_BORDER) {
			panel.setBorder(loweredBorder);
		} else if (borderStyle == TITLED_BORDER) {
			panel.setBorder(new CompoundBorder(new TitledBorder(null, title,
					TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		}

		return panel;

	}

	// ================================================================
	public void setProtocol(int protocol) {
		// Any positive protocol shows the icon; zero or a negative value hides it.
		acceleratedImg.setVisible(protocol > 0);
	}

	// ================================================================
	private void beginDownload() {
		// Cleared before anything else so the countdown thread cannot start a second transfer
		// after a manual start.
		allowAutoStartUpload = false;
		// If the text is a start label the transfer starts; any other text, such as the abort
		// label, leads to an abort.
		if (btnDownload.getText().equals(LBL_DOWNLOAD)
				|| btnDownload.getText().equals(LBL_UPLOAD)) {// Inicia descarga
			// Downloads pass the chosen folder and the resume flag; uploads pass only the resume
			// flag.
			if (isDownload)
				agent.beginDownload(txtDownloadPath.getText(), chkPartial
						.isSelected());
			else
				agent.beginUpload(chkPartial.isSelected());
			// No permitas cerrar la ventana hasta que la descarga haya
			// terminado o que
			// haya sido abortada
			btnClose.setEnabled(false);
			btnDownload.setText(LBL_ABORT);
		} else {// Aborta la descarga
			// The agent is told to stop, and the button then shows the aborting label.
			agent.abortTransfer();
			btnDownload.setText(LBL_ABORTING);
		}
	}

	// ================================================================
	private String getButtonText() {
		if (isDownload)
			return LBL_DOWNLOAD;
		return LBL_UPLOAD;
	}

	// ================================================================
	public void updateTransferParameters(final TransferProgress transfer) {
		// The same event-thread hand-off as updateStatus, so pollers and other threads can call
		// this directly.
		Runnable realWork = new Runnable() {
			public void run() {
				updateTransferParametersMT(transfer);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			realWork.run();
		else
			SwingUtilities.invokeLater(realWork);

	}

}
