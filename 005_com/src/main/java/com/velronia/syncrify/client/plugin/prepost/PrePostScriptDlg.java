/*
 * Modal Swing dialog that edits a PrePostSettings: its friendly name, script path, log path and
 * direction. The constructor only sizes and centres an empty main panel. doModal builds the
 * controls, copies the model into them, and blocks in setVisible(true) until OK or Cancel hides
 * the dialog. OK is enabled only while validateEntries finds a non-blank friendly name and script
 * path, and only an OK result copies the fields back into the passed model, so a cancelled dialog
 * leaves it unchanged. Controls are placed with absolute bounds that grow with MAC_PADDING.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.Messages;
import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public class PrePostScriptDlg extends JDialog
{

    /**
     * Zero when PlatformDetector.isOsFamilyA() is true, otherwise 40. Widths below add it once,
     * twice or three times, so the main panel is 450 wide with zero padding and 570 with 40.
     */
    private static final int MAC_PADDING = PlatformDetector.isOsFamilyA() ? 0 : 40;

	/**
	 * Type codes for createHorizontalPanel; any other value gives a panel with no border.
	 */
	private static final int TITLED_BORDER = 2;
	private static final int HEIGHT_PADDING = 25;
	private static final int THREED_BORDER = 1;
	
	private JPanel mainPanel;
	private JTextField txtFriendlyName, txtScriptPath, txtLogPath;
	private Border loweredBorder, emptyBorder;
	private JComboBox<String> cmbDirection;
	private JButton btnOkay;
	/**
	 * Set to true only by the OK button and read by doModal after the dialog is hidden.
	 */
	private boolean modalResult;

	public PrePostScriptDlg(JFrame parent) {
		super(parent, true);
		
		loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
		emptyBorder = new EmptyBorder(5, 5, 5, 5);
		
		txtFriendlyName = new JTextField();
		txtScriptPath = new JTextField();
		txtLogPath = new JTextField();
		
		mainPanel = new JPanel();
		modalResult = false;

		getContentPane().add(mainPanel);
		// Preferred size is 450 plus three paddings wide and 195 high. pack relies on it because
		// the panel is still empty at this point.
		mainPanel.setPreferredSize(new Dimension(450 + MAC_PADDING*3, 170 + HEIGHT_PADDING));
		mainPanel.setLayout(new BorderLayout());

		// Sizes and centres the dialog before any controls exist. createControls later places
		// fixed bounds that stay inside this size: the titled panel ends at 440 plus three
		// paddings, within 450 plus three.
		pack();
		setLocationRelativeTo(parent);
	}

	private JPanel createHorizontalPanel(int type, String title) {
		
		JPanel result;
		
		result = new JPanel();
		result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
		result.setAlignmentY(JPanel.TOP_ALIGNMENT);
		result.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		
		// THREED_BORDER gives a lowered bevel with a 5 pixel inset, and type 2 gives a titled
		// frame with the same inset.
		if (type == THREED_BORDER) {
			result.setBorder(loweredBorder);
		} else if (type == 2) {
			result.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		}
		
		return result;
	
	
	}
	

	private void validateEntries() {
		
		// Log path and direction are optional. Whitespace-only text counts as empty.
		btnOkay.setEnabled(
				txtFriendlyName.getText().trim().length() > 0 &&
				txtScriptPath.getText().trim().length() > 0 );
			
		}

	/**
	 * Loads an image resource and assigns it to the AbstractButton.
	 * 
	 * @param button
	 * @param resPath
	 */
	private void assignIcon(AbstractButton button, String resPath) {
		
		try {
			// getResource returns null for a missing resource, and the ImageIcon constructor then
			// throws. The catch logs a warning and leaves the button without an icon.
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(resPath)));
		} catch (Throwable e) {
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("")	+ resPath + StringDecoder.xorDecode(""));
		}
	}
	
	private void browse2() {
		
		File f = null;
		// Shows the wait cursor while the chooser is open and restores it afterwards. A cancelled
		// choice leaves the log path field unchanged.
		CommonUtil.setWaitCursor(this, true);
		
		f = CommonUtil.chooseFile(this, "", "", true, 1);
		if (f != null) {
			txtLogPath.setText(f.getAbsolutePath());
			validateEntries();
		}
		CommonUtil.setWaitCursor(this, false);
	}

	protected void browse() {
		
		File f = null;
		CommonUtil.setWaitCursor(this, true);

		f = CommonUtil.chooseFile(this, "", "", true, 1);
		if (f != null) {
			// Fills the script path and re-runs validation, which can enable OK once a friendly
			// name is also present.
			txtScriptPath.setText(f.getAbsolutePath());
			validateEntries();
		}
		CommonUtil.setWaitCursor(this, false);
	}

	private void createControls() {

		JPanel pnlCommands, pnlOuter;
		
		pnlOuter = new JPanel();
		pnlCommands = new JPanel();
		
		pnlOuter.setSize(390 + MAC_PADDING*3, 110 + HEIGHT_PADDING);
		pnlCommands.setSize(390 + MAC_PADDING*3, 70);

		// With a null layout, children keep the exact bounds set below instead of being arranged;
		// pnlLeft2 is handled the same way.
		pnlOuter.setLayout(null);

		mainPanel.add(pnlOuter, StringDecoder.xorDecode("")); //$NON-NLS-1$
		mainPanel.add(pnlCommands, StringDecoder.xorDecode("")); //$NON-NLS-1$

		JPanel pnlLeft2;
		pnlLeft2 = createHorizontalPanel(TITLED_BORDER, Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$
		pnlLeft2.setBounds(10, 10, 430 + MAC_PADDING*3, 105 + HEIGHT_PADDING);
		pnlLeft2.setLayout(null);
		pnlOuter.add(pnlLeft2);

		//
		// Populate the combo box
		//
		Vector<String> v;
		// Holds three direction entries. The selected index is stored as the model's direction,
		// and index 1 is the value tearDown treats as matching every phase.
		v = new Vector<String>(3);
		v.add(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		v.add(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$ //$NON-NLS-2$
		v.add(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$ //$NON-NLS-2$
		cmbDirection = new JComboBox<String>(v);
		
		JLabel lbl1, lbl2, lbl3, lbl4;
		
		lbl4 = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("") + StringDecoder.xorDecode("")); //$NON-NLS-1$ 
		lbl1 = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("") + StringDecoder.xorDecode("")); //$NON-NLS-1$ 
		lbl2 = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
		lbl3 = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("") + StringDecoder.xorDecode("")); //$NON-NLS-1$ 

		final JButton btnShowLog, btnFind;
		
		assignIcon(btnShowLog = new JButton(""), StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$
		assignIcon(btnFind = new JButton(""), StringDecoder.xorDecode("")); //$NON-NLS-1$ //$NON-NLS-2$

		int n = 0, verticalSpace = 25;
		
		// Rows are 25 pixels apart starting at 25: friendly name in row 1, script path in row 2,
		// log path in row 3, direction in row 4. The labels are assigned to rows out of
		// declaration order to match.
		lbl2.setBounds(10,  n + verticalSpace*3, 140 + MAC_PADDING, 20);
		lbl1.setBounds(10,  n + verticalSpace*1, 140 + MAC_PADDING, 20);
		lbl4.setBounds(10,  n + verticalSpace*2, 140 + MAC_PADDING, 20);
		lbl3.setBounds(10,  n + verticalSpace*4, 140 + MAC_PADDING, 20);

		txtFriendlyName.setBounds(150 + MAC_PADDING, n + verticalSpace*1, 125 + MAC_PADDING, 20);
		txtScriptPath.setBounds(150 + MAC_PADDING, n + verticalSpace*2, 240 + MAC_PADDING, 20);
		// Buttons start 3 pixels above their 20 pixel field and are 25 tall, so they straddle it.
		// Their x of 390 plus two paddings is where the field ends; with padding 40 the field
		// starts at 190, is 280 wide and ends at 470.
		btnShowLog.setBounds(390 + MAC_PADDING*2, n + verticalSpace*2-3, 25, 25);

		txtLogPath.setBounds(150 + MAC_PADDING, n + verticalSpace*3, 240 + MAC_PADDING, 20);
		btnFind.setBounds(390 + MAC_PADDING*2, n + verticalSpace*3-3, 25, 25);

		cmbDirection.setBounds(150 + MAC_PADDING, n + verticalSpace*4, 150 + MAC_PADDING, 20);
		
		btnShowLog.setToolTipText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		// This button sits in the script path row and calls browse; btnFind in the log row calls
		// browse2.
		btnShowLog.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});
		btnFind.setToolTipText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		btnFind.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				browse2();
			}
		});

		pnlLeft2.add(lbl1);
		pnlLeft2.add(lbl4);
		pnlLeft2.add(btnShowLog);
		pnlLeft2.add(btnFind);
		pnlLeft2.add(lbl2);
		pnlLeft2.add(lbl3);
		pnlLeft2.add(txtFriendlyName);
		pnlLeft2.add(txtScriptPath);
		pnlLeft2.add(txtLogPath);
		pnlLeft2.add(cmbDirection);
		
		pnlCommands.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		btnOkay = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$
		JButton btnCancel;
		btnCancel = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$
		btnOkay.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));
		
		assignIcon(btnOkay, StringDecoder.xorDecode("")); //$NON-NLS-1$
		assignIcon(btnCancel, StringDecoder.xorDecode("")); //$NON-NLS-1$
		
		pnlCommands.add(btnOkay);
		pnlCommands.add(btnCancel);
		btnCancel.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Hiding the modal dialog returns control to doModal with modalResult still false;
				// closing the window has the same result.
				setVisible(false);
			}});

		btnOkay.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Must be set before setVisible(false), because hiding lets doModal continue and
				// read it.
				modalResult = true;
				setVisible(false);
			}});
		// Starts disabled; only validateEntries enables it.
		btnOkay.setEnabled(false);

		// validated after the key is released so the field already holds the new text
		KeyListener keyListener = new KeyListener() {

			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				validateEntries();
			}};
		txtFriendlyName.addKeyListener(keyListener);
		txtLogPath.addKeyListener(keyListener);
			
		txtScriptPath.addKeyListener(keyListener);
	}

	/**
	 * Directly changes passed in plugin model
	 * 
	 * @param model
	 */
	public boolean doModal(PrePostSettings model) {

		// The title depends on whether the model is a post script. That flag itself is never
		// edited in this dialog.
		this.setTitle(model.isPostScript()?Messages.getInstance().getString(StringDecoder.xorDecode("")):Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$ //$NON-NLS-2$
		createControls();
		
		modelToView(model);
		
		// Added after modelToView, so the initial setSelectedIndex does not trigger validation
		// through this listener.
		cmbDirection.addActionListener( new ActionListener() {
			
			public void actionPerformed(ActionEvent arg0) {
				validateEntries();
			}});
		
		// Blocks because the dialog is modal, until a button hides it.
		setVisible(true);

		if ( modalResult ) {
			viewToModel(model);
		}
		
		return modalResult;
	}

	private void viewToModel(PrePostSettings model) {
		model.setName(txtFriendlyName.getText());
		model.setLogPath(txtLogPath.getText());
		model.setScriptPath(txtScriptPath.getText());
		// Stores the combo index, 0 to 2, as the direction.
		model.setDirection(cmbDirection.getSelectedIndex());
	}
	
	private void modelToView(PrePostSettings model) {

		txtFriendlyName.setText(model.getName());
		txtScriptPath.setText(model.getScriptPath());
		txtLogPath.setText(model.getLogPath());
		// setSelectedIndex throws IllegalArgumentException for an index below -1 or of 3 or more,
		// so the model's direction must be within the combo's range here.
		cmbDirection.setSelectedIndex(model.getDirection());
	}
}
