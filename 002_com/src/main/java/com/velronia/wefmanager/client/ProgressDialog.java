/*
 * Shows a modal dialog of transfer figures and passes the user's start request to a
 * ProgressListener. The constructor builds a fixed-position layout. showCountdown fills in a count
 * and, outside save mode, starts a five-second background countdown before the blocking
 * setVisible; that countdown calls startTransfer itself if the dialog is still shown and no
 * transfer was started yet. startRefreshing polls one TransferStats every 500 ms on its own thread
 * and posts each reading to the event dispatch thread until the dialog is hidden or requestStop is
 * called. Save mode makes the path editable, shows a browse button and routes the start to
 * onStatus instead of onChange.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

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

public class ProgressDialog extends JDialog {

	private EmptyBorder paddingBorder = new EmptyBorder(5, 5, 5, 5);
	private JLabel totalLabel;

	private JProgressBar progressBar;
	private boolean saveMode;
	
	/**
	 * Plain border 
	 */
	private static final int BORDER_PLAIN = 1;
	
	private JButton cancelButton = new JButton(StringDecoder.decode(""));
	
	private JLabel countLabel;

	private static final String LABEL_PREFIX = "";
	private Component parentComponent;
	private JLabel sizeLabel;

	private JLabel statusLabel;
	/**
	 * WIDTH and HEIGHT give the preferred size of the content panel, and the titled inner panel is
	 * sized from them as 430 by 290 (WIDTH - 20, HEIGHT - 70).
	 */
	private static final int WIDTH = 450;
	private static final int HEIGHT = 360;
	private static final int BORDER_TITLED = 2;

	/**
	 * Status 1 shows one figure per label; any other status appends a second figure (total size,
	 * total time or transferred bytes) to three of the labels.
	 */
	public void updateStatus(TransferStats   stats) {
		sizeCountLabel.setText(stats.getKind() + StringDecoder.decode("") + stats.getStatus());
		if(stats.getStatus() == 1) {
			totalLabel.setText(FileUtils.formatSize(stats.getMaxSize()) + StringDecoder.decode(""));
			bytesLabel.setText(FileUtils.formatTime(stats.getIntervalTime()));
			sizeLabel.setText(FileUtils.formatTime(stats.getEstimatedRemaining()));
			countLabel.setText(FileUtils.formatSize(stats.getWindowBytes()) + StringDecoder.decode(""));
			messageLabel.setText(stats.getSpeedText());
		} else {
			totalLabel.setText(FileUtils.formatSize(stats.getMaxSize())  + "" + FileUtils.formatSize(stats.getTotalSize()) + StringDecoder.decode(""));
			bytesLabel.setText(FileUtils.formatTime(stats.getIntervalTime()) + "" + FileUtils.formatTime(stats.getTotalTime()));
			sizeLabel.setText(FileUtils.formatTime(stats.getEstimatedRemaining()));
			countLabel.setText(FileUtils.formatSize(stats.getWindowBytes()) + "" + FileUtils.formatSize(stats.getTransferredBytes()) + StringDecoder.decode(""));
			messageLabel.setText(stats.getSpeedText());
		}
		// A percentage outside 0..100 is logged and the bar keeps its last value; for example, 150
		// leaves the bar unchanged.
		if(stats.getPercent() >= 0 && stats.getPercent() <= 100) {
			progressBar.setValue(stats.getPercent());
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + stats.getPercent());
		}
	}
	private JLabel messageLabel;
	private JLabel sizeCountLabel;
	private static final String LABEL_SUFFIX = "";
	private JPanel contentPanel;
	private Border outerBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	private static final String SEPARATOR = "";
	private ProgressListener handler;
	private JTextField pathField;
	private JCheckBox overwriteCheckBox;
	/**
	 * Its text is set by getActionLabel and changed by startTransfer, and startTransfer reads it
	 * back to choose between calling onComplete and starting a transfer.
	 */
	private JButton actionButton = new JButton("");
	private JLabel bytesLabel;
	/**
	 * Set by requestStop and cleared by startRefreshing; once it is set, the refresh thread
	 * returns at its next check.
	 */
	boolean stopped;
	private static final String DEFAULT_TEXT = "";
	/**
	 * True from construction and after cancel, false once startTransfer runs; the countdown starts
	 * a transfer only while it is true, so a transfer already started with the button is not
	 * started again.
	 */
	private boolean confirmed;

	public void setPath(String path) {
		pathField.setText(path);
	}
	/**
	 * A missing icon, or a failure while loading one, is only logged and leaves the button's icon
	 * unchanged, so the dialog still builds.
	 */
	private void loadIcon(AbstractButton button, String fileName) {
		try {
			ImageIcon icon = IconCache.getInstance().getIcon(fileName);
			if(icon != null) {
				button.setIcon(icon);
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + fileName + StringDecoder.decode(""));
			}
		} catch(Exception ex) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + fileName + StringDecoder.decode("") + ex.getMessage());
		}
	}

	/**
	 * Clearing confirmed first stops a countdown that is still running from starting the transfer
	 * a second time.
	 */
	private void startTransfer() {
		confirmed = false;
		// onComplete is called when the button shows either of these two labels; any other label
		// starts the transfer and changes the label.
		if(actionButton.getText().equals("") || actionButton.getText().equals("") ) {
			handler.onComplete();
			actionButton.setText("");
		} else {
			if(saveMode) {
				handler.onStatus(pathField.getText(), overwriteCheckBox.isSelected());
			} else {
				handler.onChange(overwriteCheckBox.isSelected());
			}
			cancelButton.setEnabled(false);
			actionButton.setText("");
		}
	}
	/**
	 * @param type either BORDER_PLAIN or BORDER_TITLED
	 * @param title text shown in a titled border
	 * @return JPanel is the inner box panel
	 */
	private JPanel createPanel(int type, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		// Any type other than the two constants leaves the panel without a border.
		if (type == BORDER_PLAIN) {
			panel.setBorder(outerBorder);
		} else {
			if (type == BORDER_TITLED) {
				
				panel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), paddingBorder));
			}
		}
		return panel;
	}
	/**
	 * Runs the label update at once on the event dispatch thread and queues it there otherwise, so
	 * the countdown thread can call this method.
	 */
	private void setStatus(final String status) {
		Runnable r = new Runnable(){public void run(){
			statusLabel.setText(status);
		}};
		if(SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else {
			SwingUtilities.invokeLater(r);
		}
	}
	private void chooseFile() {
		boolean newLocalDir = true;
		int selectionMode = 2;
		
		// The chooser opens in the current data directory, and a chosen file also becomes the new
		// data directory, so later dialogs open there.
		File selection = FileUtils.chooseFile(parentComponent, AppDataFolder.getInstance().getDataDir().getAbsolutePath(), "", newLocalDir, selectionMode);
		if(selection != null) { //Only if the end user made a selection, we'll update
			AppDataFolder.getInstance().setDataDir(selection);
			pathField.setText(selection.getAbsolutePath());
		}
	}
	public ProgressDialog(
			Window owner, 
			Component parent, 
			ProgressListener handler, 
			boolean saveMode,
			String title) 
	{
		super(owner);
		contentPanel = new JPanel();
		progressBar = new JProgressBar();
		totalLabel = new JLabel(StringDecoder.decode(""));
		bytesLabel = new JLabel(StringDecoder.decode(""));
		sizeLabel = new JLabel(StringDecoder.decode(""));
		sizeCountLabel = new JLabel("");
		countLabel = new JLabel(StringDecoder.decode(""));
		messageLabel = new JLabel(StringDecoder.decode(""));
		overwriteCheckBox = new JCheckBox(StringDecoder.decode(""));
		statusLabel = new JLabel(StringDecoder.decode(""));
		stopped = false;
		confirmed = true;
		// Because the dialog is modal, setVisible(true) blocks its caller until the dialog is
		// hidden or disposed.
		setModal(true);
		this.parentComponent = parent;
		this.saveMode  = saveMode;
		this.handler = handler;
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		if(saveMode) {
			setTitle(StringDecoder.decode("")); 
		} else {
			setTitle(StringDecoder.decode("")); 
		}
		pack();
		setLocationRelativeTo(parentComponent);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		buildLayout();
	}
	public void showCountdown(int count, boolean overwrite) {
		sizeCountLabel.setText("" + count);
		// When overwrite is false the box is both cleared and disabled, so the user cannot turn it
		// on.
		overwriteCheckBox.setSelected(overwrite);
		overwriteCheckBox.setEnabled(overwrite);
		// The countdown thread has to start before setVisible, because the modal setVisible blocks
		// this call until the dialog is hidden.
		startCountdown();
		setVisible(true);
	}
	/**
	 * Counts down five seconds, then starts the transfer unless the dialog
	 * was closed or the transfer was already started.
	 */
	private void startCountdown() {
		// Save mode has no countdown; the transfer waits for the action button.
		if(saveMode) return;
		Runnable r = new Runnable() {
			public void run() {
				int count = 0;
				for (int i = 0; i < 5; i++) {
					// Steps show 5, 4, 3 and 2 seconds left, and the last step (count 4, 1 second
					// left) uses its own message.
					if(count == 4) {
						setStatus(StringDecoder.decode("") +(5 - count) +StringDecoder.decode(""));
					} else {
						setStatus(StringDecoder.decode("") +(5 - count) +StringDecoder.decode(""));
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
					count++;
				}
				// If the dialog is hidden, or the button already started a transfer, the countdown
				// only writes a log entry, whose message depends on confirmed.
				if(isVisible() && confirmed) {
					setStatus(StringDecoder.decode(""));
					startTransfer();
					setStatus(StringDecoder.decode(""));
				} else {
					if(confirmed) {
						LoggingFW.log(10000, this, StringDecoder.decode(""));
					} else {
						LoggingFW.log(10000, this, StringDecoder.decode(""));
					}
				}
			}
		};
		new Thread(r).start();
	}
	/**
	 * Add headers
	 * Add buttons
	 * In case of file selection, add a button
	 * 
	 */
	private void buildLayout() {

		JPanel top = new JPanel();
		JPanel buttons = new JPanel();

		// This panel, and the inner panel once its layout is set to null below, use no layout
		// manager, so each child is placed only by its setBounds call.
		top.setLayout(null);
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		statusPanel.add(statusLabel, StringDecoder.decode(""));
		statusPanel.add(buttons, StringDecoder.decode(""));
		contentPanel.add(top, StringDecoder.decode(""));
		contentPanel.add(statusPanel, StringDecoder.decode(""));
		int left = 10;
		int top2 = 10;
		// Rows are height pixels apart, so row n sits at y = 10 + 23n: row 3 is at 79, and the
		// progress bar, with 10 extra, is at 250 and ends at 275 inside the 290-high panel.
		int height = 23;
		JPanel panel = createPanel(BORDER_TITLED, "");
		panel.setBounds(10,  top2,  WIDTH - 20,  HEIGHT - 70);
		panel.setLayout(null);
		top.add(panel);
		JLabel pathLabel = new JLabel(saveMode ? StringDecoder.decode("") : StringDecoder.decode("")); 
		pathLabel.setBounds(left,  top2 + (height * 0),   340,  25);
		pathField = new JTextField(AppDataFolder.getInstance().getDataDir().getAbsolutePath());
		pathField.setBounds(left,  top2 + (height * 1),   340,  25);
		pathField.setEditable(saveMode);
		JButton browseButton;
		loadIcon(browseButton = new JButton(), StringDecoder.decode("")); 
		browseButton.setBounds(355, top2 + (height * 1),   25,  25);
		browseButton.setToolTipText(StringDecoder.decode("")); 
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFile();
			}

		});
		JLabel sizeTitleLabel = new JLabel(StringDecoder.decode("")); 
		JLabel totalTitleLabel = new JLabel(StringDecoder.decode("")); 
		JLabel filesTitleLabel = new JLabel(StringDecoder.decode("")); 
		JLabel bytesTitleLabel = new JLabel(StringDecoder.decode("")); 
		JLabel remainingTitleLabel = new JLabel(StringDecoder.decode("")); 
		JLabel statusTitleLabel = new JLabel(StringDecoder.decode("")); 
		
		sizeTitleLabel.setBounds(left,  top2 + (height * 3),   140,  25);
		totalTitleLabel.setBounds(left,  top2 + (height * 4),   140,  25);
		filesTitleLabel.setBounds(left,  top2 + (height * 5),   140,  25);
		bytesTitleLabel.setBounds(left,  top2 + (height * 6),   140,  25);
		remainingTitleLabel.setBounds(left,  top2 + (height * 7),   140,  25);
		statusTitleLabel.setBounds(left,  top2 + (height * 8),   140,  25);
		
		sizeCountLabel.setBounds(155,  top2 + (height * 3),   140,  25);
		totalLabel.setBounds(155,  top2 + (height * 4),   410,  25);
		countLabel.setBounds(155,  top2 + (height * 5),   410,  25);
		bytesLabel.setBounds(155,  top2 + (height * 6),   410,  25);
		sizeLabel.setBounds(155,  top2 + (height * 7),   410,  25);
		messageLabel.setBounds(155,  top2 + (height * 8),   410,  25);
		overwriteCheckBox.setBounds(155,  top2 + (height * 9),   270,  25);
		progressBar.setBounds(10,  top2 + (height * 10) + 10,   410,  25);
		progressBar.setMaximum(100);
		panel.add(pathLabel);
		panel.add(pathField);
		panel.add(browseButton);

		panel.add(sizeTitleLabel);
		panel.add(totalTitleLabel);
		panel.add(filesTitleLabel);
		panel.add(bytesTitleLabel);
		panel.add(remainingTitleLabel);
		panel.add(statusTitleLabel);

		
		panel.add(sizeCountLabel);
		panel.add(totalLabel);
		panel.add(countLabel);
		panel.add(bytesLabel);
		panel.add(sizeLabel);
		panel.add(messageLabel);
		panel.add(overwriteCheckBox);
		panel.add(progressBar);
		browseButton.setVisible(saveMode);
		actionButton.setText(getActionLabel());
		actionButton.setPreferredSize(new Dimension(100, 25));
		cancelButton.setPreferredSize(new Dimension(100, 25));
		loadIcon(actionButton, StringDecoder.decode("")); 
		loadIcon(cancelButton, StringDecoder.decode("")); 
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Cancel sets confirmed and hides the dialog, so a running countdown sees the
				// dialog hidden and does not start the transfer, and the blocking setVisible call
				// returns.
				confirmed = true;
				setVisible(false);
			}
		});
		actionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				startTransfer();
			}
		});
		buttons.add(actionButton);
		buttons.add(cancelButton);
	}
	public void requestStop() {
		stopped = true;
	}
	private String getActionLabel() {
		return saveMode ? "" : "";  
	}
	public void startRefreshing(final TransferStats stats) {
		// Clearing the flag first keeps an earlier requestStop from ending this new loop; if the
		// dialog is not visible, the loop exits at once.
		stopped = false;
		Runnable r = new Runnable() { 
			public void run() {
				while(isVisible()) {
					if(stopped) {
						return;
					}
					// The same stats object is posted on every pass, so the labels show whatever
					// it holds at that moment.
					postStatus(stats);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Runs updateStatus at once on the event dispatch thread and otherwise queues it there, so the
	 * refresh thread never touches the labels directly.
	 */
	public void postStatus(final TransferStats stats) {
		Runnable run = new Runnable(){ public void run() {
			updateStatus(stats);
		}};
		if(SwingUtilities.isEventDispatchThread()) {
			run.run();
		}else {
			SwingUtilities.invokeLater(run);
		}
	}
}
