/*
 * Modal form that collects a new ServerSettings. The constructor builds the whole layout at once.
 * createSettings shows the dialog and, after it is hidden, copies every field into a fresh
 * ServerSettings only if OK was pressed. The fields sit on a null-layout titled panel, with labels
 * at x=10 and inputs at x=150 in rows 25 pixels apart. The warning flag only decides which label
 * and icon the header panel shows.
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

public class SettingsDialog extends JDialog {
	private JComboBox<PeriodOption> periodCombo;
	private JCheckBox checkBox;
	private JTextArea descriptionArea;

	private static final int SOFT_BEVEL_STYLE = 1;
	private Component relativeTo;
	private JComboBox<String> typeCombo;
	private JTextField titleField;
	private static final int DIALOG_WIDTH = 500;
	private static final int DIALOG_HEIGHT = 400;
	private JButton okButton;
	private JPanel contentPanel = new JPanel();
	/**
	 * Read only by buildIconPanel during construction, so changing it afterwards has no effect.
	 */
	private boolean warning;
	private static final int TITLED_STYLE = 2;
	private EmptyBorder panelPadding = new EmptyBorder(5, 5, 5, 5);
	/**
	 * OK sets this and nothing resets it, so after one OK a later createSettings call returns an
	 * object even if that later dialog was cancelled.
	 */
	protected boolean confirmed = false;
	private JTextField urlField;
	private Border sectionBorder = new CompoundBorder(new SoftBevelBorder(SOFT_BEVEL_STYLE), new EmptyBorder(5, 5, 5, 5));
	private JPasswordField passwordField;
	private JTextField serverField;
	private JTextField noteField;
	
	public SettingsDialog(Window w, Component relativeTo, boolean warning) {
		super(w);
		this.warning = warning;
		// Modal, so setVisible(true) in createSettings waits until the dialog is hidden.
		setModal(true);
		this.relativeTo = relativeTo;
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
		setTitle(unnamed.b.g(""));
		// pack runs before the components are added. The size still comes out right because
		// contentPanel's preferred size is fixed at 500x400.
		pack();
		setLocationRelativeTo(this.relativeTo);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		layoutComponents();
	}
	
	private void layoutComponents() {
		JPanel namePanel, formPanel;
		
		formPanel    = buildFormPanel();
		// Panels are built in this order, but the add calls below, with their constraint strings,
		// decide where each panel goes.
		namePanel    = buildButtonPanel();
		
		contentPanel.add(buildIconPanel(), unnamed.b.g(""));
		contentPanel.add(formPanel, unnamed.b.g(""));
		contentPanel.add(namePanel, unnamed.b.g(""));
		
	}
	
	/**
	 * OK sets confirmed and then hides the dialog, while Cancel only hides it. Both icons come
	 * from IconCache, so a button shows no icon unless its icon was cached beforehand.
	 */
	private JPanel buildButtonPanel() {
		JButton cancel;    
		JPanel namePanel;
		
		namePanel = new JPanel();
		
        okButton = new JButton(unnamed.b.g(""));
        okButton.setIcon(IconCache.getInstance().getIcon(unnamed.b.g("")));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirmed = true;
                setVisible(false);
            }
        });
        
        cancel = new JButton(unnamed.b.g(""));
        cancel.setIcon(IconCache.getInstance().getIcon(unnamed.b.g("")));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false); 
            }
        });
        cancel.setPreferredSize(new Dimension(85, 27));
        okButton.setPreferredSize(new Dimension(85, 27));
        namePanel.add(okButton);
        namePanel.add(cancel);
		
		return namePanel;
	}
	
	/**
	 * The warning flag picks between two label and icon pairs. An icon that IconCache has not
	 * loaded comes back null, and the label then shows no icon.
	 */
	private JPanel buildIconPanel() {
		JLabel label;
		JPanel iconPanel;
		
		iconPanel = new JPanel();
		if(warning){
			label = new JLabel(unnamed.b.g(""));
			label.setIcon(IconCache.getInstance().getIcon(unnamed.b.g("")));
		}else{
			label = new JLabel(unnamed.b.g(""));
			label.setIcon(IconCache.getInstance().getIcon(unnamed.b.g("")));
		}
		iconPanel.add(label);
		
		return iconPanel;
	}
	
	/**
	 * Same styling rules as in ConnectionDialog: style 1 gets the shared bevel border, style 2
	 * gets a titled, padded border, and any other value gets no border.
	 */
	private JPanel createSectionPanel(int style, String title) {
		JPanel sectionPanel = new JPanel();
		sectionPanel.setLayout(new BoxLayout(sectionPanel, BoxLayout.X_AXIS));
		sectionPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		sectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		if (style == SOFT_BEVEL_STYLE) {
			sectionPanel.setBorder(sectionBorder);
		}else if(style == TITLED_STYLE){
			sectionPanel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), panelPadding));
		}

		return sectionPanel;
	}
	
	/**
	 * Returns null when the dialog is closed by Cancel or by the window's close box, since only OK
	 * sets confirmed.
	 */
	public ServerSettings createSettings() {
		setVisible(true);
		if (confirmed) {
			ServerSettings rv = new ServerSettings();
			rv.setTitle(titleField.getText());
			rv.setDescription(descriptionArea.getText());
			rv.setUrl(urlField.getText());
			rv.setServer(serverField.getText());
			// The cast holds because periodCombo contains only PeriodOption entries and always has
			// a selection from setSelectedIndex(6). The last entry's -1 is passed on unchanged.
			rv.setDays(((PeriodOption)periodCombo.getSelectedItem()).days);
			// True when the first type entry (index 0) is selected, and false for the second.
			rv.setFirstType(typeCombo.getSelectedIndex() == 0);
			rv.setNote(noteField.getText());
			rv.setOptionSelected(checkBox.isSelected());
			rv.setPassword(new String(passwordField.getPassword()));

			return rv;
		}
		return null;
	}
	
	private JPanel buildFormPanel() {
		JLabel serverLabel, typeLabel, periodLabel, urlLabel, titleLabel, preferencesLabel, passwordLabel, commentLabel, descriptionLabel;
		JPanel formPanel;
		JScrollPane scrollPane;

		// Rows sit at y = 10 + 25*n: type at 10, period at 35, and so on down to description at
		// 210. The description's 75-pixel-high scroll pane therefore ends at 285.
		int rowHeight = 25;
		int offset = 10;
		
		// The title is empty, so the titled border shows no caption but keeps its 5-pixel padding.
		formPanel      = createSectionPanel(TITLED_STYLE, "");
		formPanel.setLayout(null);
		
		typeLabel      = new JLabel(unnamed.b.g(""));
		periodLabel    = new JLabel(unnamed.b.g(""));
		serverLabel      = new JLabel(unnamed.b.g(""));
		urlLabel      = new JLabel(unnamed.b.g(""));
		titleLabel    = new JLabel(unnamed.b.g(""));
		passwordLabel      = new JLabel(unnamed.b.g(""));
		commentLabel      = new JLabel(unnamed.b.g(""));
		descriptionLabel  = new JLabel(unnamed.b.g(""));
		preferencesLabel = new JLabel(unnamed.b.g(""));
		String[] azAZ = {unnamed.b.g(""), unnamed.b.g("")};
		typeCombo     = new JComboBox<String>(azAZ);
		periodCombo   = new JComboBox<PeriodOption>();
		serverField   = new JTextField();
		urlField      = new JTextField();
		titleField     = new JTextField();
		passwordField = new JPasswordField();
		noteField = new JTextField();
		descriptionArea = new JTextArea();
		checkBox = new JCheckBox(unnamed.b.g(""));
		
		// Day counts 1 to 7, then 14, 30, 60, 180, 365, and finally -1. Each label is what the
		// combo displays.
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 1));
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 2));
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 3));
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 4));
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 5));
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 6));
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 7));
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 14));
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 30));		
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 60));
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 180));	
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), 365));	
		periodCombo.addItem(new PeriodOption(this, unnamed.b.g(""), -1));
		
		// Index 6 is the 7-day entry, which becomes the default.
		periodCombo.setSelectedIndex(6);
		
		typeLabel.setBounds (   10,  offset+rowHeight*0, 130, 23);
		typeCombo.setBounds (  150,  offset+rowHeight*0, 150, 23);
		
		periodLabel.setBounds(   10,  offset+rowHeight*1, 130, 23);
		periodCombo.setBounds(  150,  offset+rowHeight*1, 150, 23);
				
		preferencesLabel.setBounds (   10,  offset+rowHeight*2, 130, 23);
		checkBox.setBounds (  150,  offset+rowHeight*2, 150, 23);
		
		serverLabel.setBounds(   10,  offset+rowHeight*3, 130, 23);
		serverField.setBounds(  150,  offset+rowHeight*3, 150, 23);
		
		urlLabel.setBounds(   10,  offset+rowHeight*4, 130, 23);
		urlField.setBounds(  150,  offset+rowHeight*4, 280, 23);

		titleLabel.setBounds(   10,  offset+rowHeight*5, 130, 23);
		titleField.setBounds(  150,  offset+rowHeight*5, 280, 23);
		
		passwordLabel.setBounds(   10,  offset+rowHeight*6, 130, 23);
		passwordField.setBounds(  150,  offset+rowHeight*6, 150, 23);
		
		commentLabel.setBounds(   10,  offset+rowHeight*7, 130, 23);
		noteField.setBounds(  150,  offset+rowHeight*7, 280, 23);
		
		descriptionLabel.setBounds(   10,  offset+rowHeight*8, 130, 23);
		// Gives the text area the labels' font so its text matches the rest of the form.
		descriptionArea.setFont(descriptionLabel.getFont());		
		scrollPane = new JScrollPane(descriptionArea);
		scrollPane.setBounds(  150,  offset+rowHeight*8, 280, 75);

		formPanel.add(typeLabel);
		formPanel.add(typeCombo);
		
		formPanel.add(periodLabel);
		formPanel.add(periodCombo);
		
		formPanel.add(preferencesLabel);
		formPanel.add(checkBox);
		
		formPanel.add(serverLabel);
		formPanel.add(serverField);
		
		formPanel.add(urlLabel);
		formPanel.add(urlField);

		formPanel.add(titleLabel);
		formPanel.add(titleField);
		
		formPanel.add(passwordLabel);
		formPanel.add(passwordField);
		
		formPanel.add(commentLabel);
		formPanel.add(noteField);

		formPanel.add(descriptionLabel);
		formPanel.add(scrollPane);
		

		
		// Starts checked, so optionSelected is true unless the user clears the box.
		checkBox.setSelected(true);
		formPanel.setBounds(10, 10, 480, 330);
		
		return formPanel;
	}
	
	/**
	 * The fields exist once the constructor returns, so this can be called before createSettings
	 * to pre-fill the note.
	 */
	public void setNote(String note) { noteField.setText(note); }
}
