package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import unnamed.StringDecoder;

/**
 * Dialog window that gets the restore path from user
 *
 */
public class RestorePathDialog extends JDialog {
	private JFrame father;
	private JRadioButton rdbOriginal;
	private JRadioButton rdbChangeDir;
	private JTextField txtDirectory;
	private JButton btnBrowse;

	private boolean modalResult;
	private File targetFolder;
	private EmptyBorder emptyBorder;  // for the panels with titled border
	private Border loweredBorder;     // for the panels with 3D border
	private String lastSelectedFolder;

	private JPanel mainPanel = new JPanel();

	// used for qualifying a border type when called to add a panel
	private final static int THREED_BORDER = 1;
	private final static int TITLED_BORDER = 2;

	// ............................................................................................
	/** shows this modal restore path dialog and waits for user to dismiss it.
	 * @return true if user selected OK, false otherwise
	 */
	public boolean doModal() {
		createControls();
		this.setVisible(true);
		return modalResult;
	}

	// ............................................................................................
	private void assignIcon(AbstractButton b, String iconResourceName) {
		// load the icon from the class path
		try {
			b.setIcon(new ImageIcon(getClass().getClassLoader().getResource	(iconResourceName)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("")
			                + iconResourceName + StringDecoder.xorDecode(""));
		}
	}

	// ............................................................................................
	private void createControls() {

		// Note: Create two panels and position them manually
		JPanel contPanel = new JPanel();
		JPanel butPanel = new JPanel();

		contPanel.setSize(390, 205);
		butPanel.setSize(390, 70);

		contPanel.setLayout(null);  // so that we could manually position widgets

		mainPanel.add(contPanel, StringDecoder.xorDecode(""));
		mainPanel.add(butPanel, StringDecoder.xorDecode(""));

		JPanel pnlSelection = createHorizontalPanel(TITLED_BORDER, Messages.getInstance().getString(StringDecoder.xorDecode("")));
		pnlSelection.setBounds(10, 10, 380, 160);
		pnlSelection.setLayout(null);
		contPanel.add(pnlSelection);

		int x = 0;
		int h = 25;
		int y = 0;

		JLabel lblMessage = new JLabel( StringDecoder.xorDecode("") + Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));  //$NON-NLS-1$  //$NON-NLS-2$
		lblMessage.setBounds(x + 10, y + h * 1, 360, 30);

		rdbOriginal.setBounds(x + 10, y + h * 3, 360, 20);
		rdbChangeDir.setBounds(x + 10, y + h * 4, 360, 20);
		txtDirectory.setBounds(x + 10 + 18, y + h * 5, 255, 20);
		btnBrowse.setBounds(x + 305 - 10, y + h * 5, 75, 22);
		rdbOriginal.setSelected(true);

		pnlSelection.add(lblMessage);
		pnlSelection.add(rdbOriginal);
		pnlSelection.add(rdbChangeDir);
		pnlSelection.add(txtDirectory);
		pnlSelection.add(btnBrowse);

		ButtonGroup handleGroup = new ButtonGroup();
		handleGroup.add(rdbOriginal);
		handleGroup.add(rdbChangeDir);

		// -----------------------------
		rdbOriginal.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				showHideControls();
			}
		});

		rdbChangeDir.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				showHideControls();
			}
		});

		btnBrowse.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				File newDir;
				if ((newDir = CommonUtil.chooseFile(father, lastSelectedFolder, "", true,
				                2)) != null) {
					txtDirectory.setText(newDir.getAbsolutePath());
				}
			}
		});

		butPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		JButton btnOk = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		JButton btnCancel = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		btnOk.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));

		assignIcon(btnOk, StringDecoder.xorDecode(""));
		assignIcon(btnCancel, StringDecoder.xorDecode(""));

		butPanel.add(btnOk);
		butPanel.add(btnCancel);

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RestorePathDialog.this.setVisible(false);
			}
		});

		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (rdbChangeDir.isSelected()) {
					if (RestorePathDialog.this.txtDirectory.getText().trim().length() == 0) {
						CommonUtil.showMessage(father, Messages.getInstance().getString(StringDecoder.xorDecode("")));
						return;
					}
					File f = new File(txtDirectory.getText());
					if (!f.exists()) {
						CommonUtil.showMessage(father, Messages.getInstance().format(StringDecoder.xorDecode(""),
						                        txtDirectory.getText()));
						return;
					}
					targetFolder = f;
				}
				modalResult = true;		// set the result
				RestorePathDialog.this.setVisible(false);
			}
		});

		showHideControls();

	}

	// ............................................................................................
	private void showHideControls() {
		txtDirectory.setEnabled(rdbChangeDir.isSelected());
		btnBrowse.setEnabled(rdbChangeDir.isSelected());
	}

	// ............................................................................................
	public RestorePathDialog(JFrame parent) {
		super(parent, true);
		loweredBorder = new CompoundBorder(new SoftBevelBorder(THREED_BORDER), new EmptyBorder(5, 5,5 ,5));
		emptyBorder = new EmptyBorder(5, 5,5 ,5);

		rdbOriginal = new JRadioButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		rdbChangeDir = new JRadioButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		txtDirectory = new JTextField();
		btnBrowse = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));

		modalResult = false;
		targetFolder = null;
		lastSelectedFolder = null;
		this.father = parent;

		mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(mainPanel);

		mainPanel.setPreferredSize(new Dimension(400, 225));
		mainPanel.setLayout(new BorderLayout());
		setTitle(Messages.getInstance().getString(StringDecoder.xorDecode("")));

		this.pack();
		this.setLocationRelativeTo(parent);
	}

	// ............................................................................................
	/** gets target folder for this restore operation.
	 * @return the target folder. Call this method only after calling the "doModal()" function
	 * and being assured the result was true, meaning a folder has been selecteed and User has
	 * not canceled the operation.
	 * Null if another directory is not specified
	 */
	public File getTargetFolder() {
		return targetFolder;
	}

	// ............................................................................................
	// This function will create a horizontal panel with the border type given in the first
	// parameter. The second parameter is the title used for the titled border
	private JPanel createHorizontalPanel(int borderType, String title) {
		JPanel op = new JPanel();
		op.setLayout(new BoxLayout(op, BoxLayout.X_AXIS));
		op.setAlignmentY(Component.TOP_ALIGNMENT);
		op.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Create the panel border
		if (borderType == THREED_BORDER) {
			op.setBorder(loweredBorder);
		} else if (borderType == TITLED_BORDER)
			op.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		return op;
	}
}
