/*
 * Builds and runs a modal dialog that collects the options for a public link. The constructor
 * makes the dialog modal, sizes and places it, and then builds a header, a form and an OK/Cancel
 * row through createControls. doModal shows the dialog and blocks until a button hides it. If OK
 * was pressed, it copies every form control into a new PublicLinkSettings; otherwise it returns
 * null. The upload flag only chooses which header label appears.
 */
package com.velronia.wefmanager.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

/**
 * Modal dialog that collects the settings for a public link.
 */
public class PublicLinkDialog extends JDialog {
	private JPasswordField txtPassword;
	private JTextArea txtComments;
	/**
	 * Used only by createTopLevelPanel to pick the header label. It does not change the link-type
	 * choice or the returned settings.
	 */
	private boolean isUpload;
	/**
	 * PANEL_WIDTH and PANEL_HEIGHT fix the main panel's preferred size and set the form box's
	 * size, 480 by 330.
	 */
	private static final int PANEL_WIDTH = 500;
	private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
	/**
	 * Only the OK listener sets this. Cancel or closing the window leaves it false, so doModal
	 * returns null.
	 */
	protected boolean okayPressed = false;
	private JComboBox<LinkExpiration> cmbExpiration;
	private JButton btnOkay;
	private JPanel mainPanel = new JPanel();
	private JTextField txtSubject;
	/**
	 * TITLED_BORDER and THREED_BORDER are the border codes that createHorizontalPanel understands,
	 * and any other value gives a panel with no border.
	 */
	private static final int TITLED_BORDER = 2;
	private JTextField txtCCEmail;
	private JComboBox<String> cmbLinkType;
	private JTextField txtEndUserEmail;
	private JCheckBox chkNotify;
	private static final int THREED_BORDER = 1;
	private JTextField txtEndUserName;
	private static final int PANEL_HEIGHT = 400;
	private Border loweredBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5,
			5, 5, 5));
	/**
	 * The dialog is centred relative to this component.
	 */
	private Component papa;

	/**
	 * Because the dialog is modal, setVisible(true) does not return until a button listener hides
	 * it. The expiration days come from the selected LinkExpiration, where the last option stores
	 * -1. The link counts as a download link only when the first link type is selected.
	 */
	public PublicLinkSettings doModal() {
		setVisible(true);
		if (okayPressed) {
			PublicLinkSettings ls = new PublicLinkSettings();
			ls.setCcEmail(txtCCEmail.getText());
			ls.setComments(txtComments.getText());
			ls.setEndUserEmail(txtEndUserEmail.getText());
			ls.setEndUserName(txtEndUserName.getText());
			ls.setExpirationDays(((LinkExpiration) cmbExpiration.getSelectedItem()).days);
			ls.setDownloadLink(cmbLinkType.getSelectedIndex() == 0);
			ls.setSubject(txtSubject.getText());
			ls.setNotify(chkNotify.isSelected());
			ls.setPassword(new String(txtPassword.getPassword()));
			return ls;
		}
		return null;
	}

	/**
	 * The three panels go into the BorderLayout main panel under decoded constraint strings.
	 */
	private void createControls() {
		JPanel linkTypePanel = createTopLevelPanel();
		JPanel controlsPanel = createCenterPanel();
		JPanel bottomPanel = createBottomPanel();

		mainPanel.add(linkTypePanel, StringDecoder.decode(""));
		mainPanel.add(controlsPanel, StringDecoder.decode(""));
		mainPanel.add(bottomPanel, StringDecoder.decode(""));
	}

	/**
	 * Places every control by absolute bounds. Row n sits at y = 10 + 25n, labels start at x = 10
	 * with width 130, and fields start at x = 150. A field is 150 wide, or 280 (150 * 2 - 20) for
	 * the wide ones. For example, the comments row is row 8, so its scroll pane starts at y = 210
	 * and with height 75 ends at 285, inside the 330-pixel box.
	 */
	private JPanel createCenterPanel() {
		JPanel fileSelectionPanel = createHorizontalPanel(TITLED_BORDER, "");

		// A null layout replaces the BoxLayout set by createHorizontalPanel, which is what makes
		// the setBounds calls below take effect. The titled border is kept.
		fileSelectionPanel.setLayout(null);
		JLabel lblLinkType = new JLabel(StringDecoder.decode(""));
		JLabel lblExpiry = new JLabel(StringDecoder.decode(""));
		JLabel lblEndUserName = new JLabel(StringDecoder.decode(""));
		JLabel lblEndUserEmail = new JLabel(StringDecoder.decode(""));
		JLabel lblCCEmail = new JLabel(StringDecoder.decode(""));
		JLabel lblPassword = new JLabel(StringDecoder.decode(""));
		JLabel lblSubject = new JLabel(StringDecoder.decode(""));
		JLabel lblInclude = new JLabel(StringDecoder.decode(""));
		JLabel lblNotify = new JLabel(StringDecoder.decode(""));

		String[] linkTypes = new String[] { StringDecoder.decode(""), StringDecoder.decode("") };
		cmbLinkType = new JComboBox<String>(linkTypes);
		cmbExpiration = new JComboBox<LinkExpiration>();
		txtEndUserName = new JTextField();
		txtEndUserEmail = new JTextField();
		txtCCEmail = new JTextField();
		txtPassword = new JPasswordField();
		txtSubject = new JTextField();
		txtComments = new JTextArea();
		chkNotify = new JCheckBox(StringDecoder.decode(""));
		int vGap = 10;
		int interVal = 25;
		int leftMargin = 10;
		int labelWidth = 130;
		int hGap = 10;
		int componentWidth = 150;
		int componentHeight = 23;
		// Thirteen options in all, each keeping its day count in the LinkExpiration.
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 1));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 2));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 3));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 4));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 5));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 6));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 7));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 14));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 30));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 60));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 180));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), 365));
		cmbExpiration.addItem(new LinkExpiration(this, StringDecoder.decode(""), -1));
		// Index 6 is the seventh option, the 7-day entry, which is selected by default.
		cmbExpiration.setSelectedIndex(6);
		lblLinkType.setBounds(leftMargin, vGap, labelWidth, componentHeight);
		cmbLinkType.setBounds(leftMargin + labelWidth + hGap, vGap, componentWidth, componentHeight);

		lblExpiry.setBounds(leftMargin, vGap + interVal * 1, labelWidth, componentHeight);
		cmbExpiration.setBounds(leftMargin + labelWidth + hGap, vGap + interVal * 1, componentWidth, componentHeight);

		lblNotify.setBounds(leftMargin, vGap + interVal * 2, labelWidth, componentHeight);
		chkNotify.setBounds(leftMargin + labelWidth + hGap, vGap + interVal * 2, componentWidth, componentHeight);

		lblEndUserName.setBounds(leftMargin, vGap + interVal * 3, labelWidth, componentHeight);
		txtEndUserName.setBounds(leftMargin + labelWidth + hGap, vGap + interVal * 3, componentWidth, componentHeight);

		lblEndUserEmail.setBounds(leftMargin, vGap + interVal * 4, labelWidth, componentHeight);
		txtEndUserEmail.setBounds(leftMargin + labelWidth + hGap, vGap + interVal * 4, componentWidth * 2 - 20,
				componentHeight);

		lblCCEmail.setBounds(leftMargin, vGap + interVal * 5, labelWidth, componentHeight);
		txtCCEmail.setBounds(leftMargin + labelWidth + hGap, vGap + interVal * 5, componentWidth * 2 - 20,
				componentHeight);

		lblPassword.setBounds(leftMargin, vGap + interVal * 6, labelWidth, componentHeight);
		txtPassword.setBounds(leftMargin + labelWidth + hGap, vGap + interVal * 6, componentWidth, componentHeight);

		lblSubject.setBounds(leftMargin, vGap + interVal * 7, labelWidth, componentHeight);
		txtSubject.setBounds(leftMargin + labelWidth + hGap, vGap + interVal * 7, componentWidth * 2 - 20,
				componentHeight);

		lblInclude.setBounds(leftMargin, vGap + interVal * 8, labelWidth, componentHeight);
		// Gives the text area the same font as the labels instead of its own default.
		txtComments.setFont(lblInclude.getFont());
		JScrollPane jsp = new JScrollPane(txtComments);
		jsp.setBounds(leftMargin + labelWidth + hGap, vGap + interVal * 8, componentWidth * 2 - 20, 75);
		fileSelectionPanel.add(lblLinkType);
		fileSelectionPanel.add(cmbLinkType);
		fileSelectionPanel.add(lblExpiry);
		fileSelectionPanel.add(cmbExpiration);
		fileSelectionPanel.add(lblNotify);
		fileSelectionPanel.add(chkNotify);
		
		fileSelectionPanel.add(lblEndUserName);
		fileSelectionPanel.add(txtEndUserName);
		fileSelectionPanel.add(lblEndUserEmail);
		fileSelectionPanel.add(txtEndUserEmail);
		fileSelectionPanel.add(lblCCEmail);
		fileSelectionPanel.add(txtCCEmail);
		fileSelectionPanel.add(lblPassword);
		fileSelectionPanel.add(txtPassword);
		fileSelectionPanel.add(lblSubject);
		fileSelectionPanel.add(txtSubject);
		fileSelectionPanel.add(lblInclude);
		fileSelectionPanel.add(jsp);
		
		// Notification starts checked, so an untouched dialog returns notify as true.
		chkNotify.setSelected(true);
		// The box is placed at (10,10) and is 20 pixels narrower and 70 pixels shorter than the
		// main panel.
		int boxWidth = PANEL_WIDTH - 20;
		int boxHeight = PANEL_HEIGHT - 70;
		fileSelectionPanel.setBounds(10, 10, boxWidth, boxHeight);
		return fileSelectionPanel;
	}

	/**
	 * pack() runs before any controls exist, but the main panel's fixed preferred size of 500 by
	 * 400 decides the packed size. Centring on papa after packing uses that final size.
	 * DISPOSE_ON_CLOSE hides the dialog when its window is closed, so doModal returns null in that
	 * case.
	 */
	public PublicLinkDialog(Window owner, Component papa, boolean isUploadLink) {
		super(owner);
		isUpload = isUploadLink;
		setModal(true);
		this.papa = papa;
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		setTitle(StringDecoder.decode(""));
		pack();

		setLocationRelativeTo(papa);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		createControls();
	}

	/**
	 * OK sets okayPressed before hiding, and hiding the dialog is what lets doModal continue.
	 * Cancel only hides. Both buttons get the same preferred size, 85 by 27.
	 */
	private JPanel createBottomPanel() {
		JPanel retVal = new JPanel();
		btnOkay = new JButton(StringDecoder.decode(""));
		btnOkay.setIcon(IconCache.getInstance().getIcon(StringDecoder.decode("")));
		btnOkay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okayPressed = true;
				setVisible(false);
			}
		});
		JButton btnCancel = new JButton(StringDecoder.decode(""));
		btnCancel.setIcon(IconCache.getInstance().getIcon(StringDecoder.decode("")));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				setVisible(false);
			}
		});
		btnCancel.setPreferredSize(new Dimension(85, 27));
		btnOkay.setPreferredSize(new Dimension(85, 27));
		retVal.add(btnOkay);
		retVal.add(btnCancel);
		return retVal;
	}

	/**
	 * The panel lays its children out left to right and aligns to the top left. The border code
	 * chooses a lowered bevel, a titled border with padding, or no border.
	 */
	private JPanel createHorizontalPanel(int borderType, String title) {
		JPanel pnl = new JPanel();
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
		pnl.setAlignmentY(Component.TOP_ALIGNMENT);
		pnl.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (borderType == THREED_BORDER) {
			pnl.setBorder(loweredBorder);
		} else if (borderType == TITLED_BORDER) {
			pnl.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP),
					emptyBorder));
		}
		return pnl;
	}

	/**
	 * Holds a single icon label, and isUpload decides which text and icon it shows.
	 */
	private JPanel createTopLevelPanel() {
		JPanel pnl = new JPanel();
		if (isUpload) {
			JLabel lblUpload = new JLabel(StringDecoder.decode(""));
			lblUpload.setIcon(IconCache.getInstance().getIcon(StringDecoder.decode("")));
			pnl.add(lblUpload);
		} else {
			JLabel lblDownloadLink = new JLabel(StringDecoder.decode(""));
			lblDownloadLink.setIcon(IconCache.getInstance().getIcon(StringDecoder.decode("")));
			pnl.add(lblDownloadLink);
		}
		return pnl;
	}

	/**
	 * txtSubject is created by createControls in the constructor, so call this after construction
	 * and before doModal to prefill the subject.
	 */
	public void setSubject(String string) {
		txtSubject.setText(string);
	}

}
