/*
 * A modal Swing dialog for editing one profile's schedule: either chosen weekdays at an hour and
 * minute, or a repeat interval in minutes. The constructor builds the heading, the radio buttons,
 * both option panels and the Save and Cancel buttons. loadSettings then reads a ScheduleEntry for
 * the profile and selects the matching radio button, panel and values. Save validates the input,
 * writes the type, hour, minute and a weekday bit mask back through ScheduleEntry.writeScript, and
 * hides the dialog. saveScheduleToProfile copies a stored entry into a BackupProfile without using
 * any of the dialog's controls.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * This class displays a panel that lets users create schedules.
 */
@SuppressWarnings("serial")
public class MacSchedulerDialog extends JDialog {
	
	private JPanel pnlCenterLayout			= null; // A simple JPanel for the dialog

	private JPanel pnlOnceADay				= null;
	private JPanel pnlIntervalMinutes		= null;
	
	private JRadioButton radioOnceADay		= null;
	private JRadioButton radioIntervalMinutes	= null;
	
	// pnlOnceADay START
	private JCheckBox chkSunday				= null;
	private JCheckBox chkMonday				= null;
	private JCheckBox chkTuesday			= null;
	private JCheckBox chkWednesday			= null;
	private JCheckBox chkThursday			= null;
	private JCheckBox chkFriday				= null;
	private JCheckBox chkSaturday			= null;

	private JComboBox<String> selDayOfWeekHour		= null;
	private JComboBox<String> selDayOfWeekMinute	= null;
	 // pnlOnceADay END
	
	// pnlIntervalMinutes
	private JTextField txtIntervalInMinutes	= null;
	
	// Buttons START
	private JButton btnSave					= null;
	private JButton btnCancel				= null;
	// Buttons END
	
	private String profileName				= null;
	private String validationError			= "";
	/**
	 * Fixed 320 by 190 size handed to ScheduleUi for the once-a-day panel and set on the interval
	 * panel, so the two stacked panels reserve the same area.
	 */
	private Dimension nullDimension 		= new Dimension(320, 190); // Reserve this width and height for any ultra custom panel
	
	/**
	 * Parameterized constructor
	 * @param parent The instance of the parent frame
	 */
	public MacSchedulerDialog(final Frame parent, String name, FileStore configFileStore) {
		
		// Modal, so setVisible(true) blocks the caller until Save or Cancel hides the dialog.
		super(parent, true);
		profileName = name;
		
		// Must run before loadSettings, which dereferences the radio buttons, panels, check boxes
		// and combos created here.
		buildLayout();			// Makes the panels
		
		loadSettings();			// Shows an appropriate panel, depending upon the choice last saved by the user
		
		setResizable(false);
		setSize(500, 300);		// Set the size
		setTitle(Localizer.getInstance().getMessage(unnamed.G.L("")));
	}

	private void buildLayout() {
		setLayout(new BorderLayout());
		setMainHeading();
		setRadioButtons();
		setMainLayout();
		setActionButtons();
		// Selecting fires the item listener, which hides both panels and shows pnlOnceADay, so
		// once-a-day is the view when no stored type matches.
		radioOnceADay.setSelected(true);
	}

	private JPanel getOnceADayPanel() {

		ScheduleUi scheduleUi = new ScheduleUi();
		chkSunday					= new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
		chkMonday					= new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
		chkTuesday					= new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
		chkWednesday				= new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
		chkThursday					= new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
		chkFriday					= new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
		chkSaturday					= new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));

		selDayOfWeekHour			= new JComboBox<String>();
		selDayOfWeekMinute			= new JComboBox<String>();
		
		// The fields created above are passed in, so the controls read later by saveSettings and
		// validateUserData are the ones placed in this panel.
		return scheduleUi.buildSchedulePanel(chkSunday, chkMonday, chkTuesday, chkWednesday, chkThursday, chkFriday, chkSaturday,
				selDayOfWeekHour, selDayOfWeekMinute, nullDimension, true);
	}

	/**
	 * Loads the user settings
	 */
	public void loadSettings() {
		
		// read time settings from the corresponding profile
		ScheduleEntry schedEntry = new ScheduleEntry(profileName);
		schedEntry.execute();
		
		int userChoice = schedEntry.getScheduleType(); // Either 1 (once a day) or 2 (interval in minutes)
		int hourOfTheDay = schedEntry.getHour();
		int minuteOfTheHour = schedEntry.getMinute();
		
		// Type 1 restores days and time, type 2 restores the interval, and any other value keeps
		// the once-a-day view with all days ticked.
		if (userChoice == 1) {
			
			radioOnceADay.setSelected(true);
			// The radio is already selected from buildLayout, so setSelected fires no item event
			// here and the panel is shown directly.
			pnlOnceADay.setVisible(true);
			
			selectDays(schedEntry.getDays());
			// Stored hour and minute are used directly as combo item indexes, e.g. hour 9 selects
			// index 9; an index outside the item range makes setSelectedIndex throw
			// IllegalArgumentException.
			selectHourMinute(hourOfTheDay, minuteOfTheHour, 1);
			
		} else if (userChoice == 2) {
			
			radioIntervalMinutes.setSelected(true);
			// Here the radio's state changes, so its listener also hides pnlOnceADay.
			pnlIntervalMinutes.setVisible(true);
			
			// For type 2 the minute field carries the interval length rather than a minute of the
			// hour.
			txtIntervalInMinutes.setText(minuteOfTheHour + "");	// For the "int" value 5, "5" is filled into the text box
			
			// 127 is 1+2+4+8+16+32+64, every weekday bit, so switching to once-a-day starts with
			// all seven days ticked.
			selectDays(127);
		} else {
			selectDays(127);
		}
	}

	
	/**
	 * Hides all panels. Call this method before set the visibility of one specific panel to "true".
	 */
	private void hidePanels() {
		pnlOnceADay.setVisible(false);
		pnlIntervalMinutes.setVisible(false);
	}
	
	/**
	 * Saves the users settings
	 */
	public ScheduleEntry saveSettings() {

		int 	scheduleType = 1;	// Default: once a day
		String	hourOfDay	= "";
		String	minuteOfHour	= "";
		String	days			= "";
		
		ScheduleEntry schedEntry = new ScheduleEntry(profileName);
		
		if (radioOnceADay.isSelected()) {
			scheduleType = 1;
			days = getSelectedDaysString();
			
			// The saved values are the selected item texts; with no selection the index is -1,
			// getItemAt returns null and toString throws NullPointerException.
			hourOfDay 	  = selDayOfWeekHour.getItemAt(selDayOfWeekHour.getSelectedIndex()).toString();
			minuteOfHour = selDayOfWeekMinute.getItemAt(selDayOfWeekMinute.getSelectedIndex()).toString();
			
			schedEntry.setMinute(minuteOfHour);
			schedEntry.setHour(hourOfDay);
			schedEntry.setDays(days);
		} else if (radioIntervalMinutes.isSelected()) {
			scheduleType = 2;
			// The raw field text is stored; when reached through Save it has already passed
			// validateUserData as an integer of at least 1.
			schedEntry.setMinute(txtIntervalInMinutes.getText());
		}
		
		schedEntry.setScheduleType(scheduleType);
		
		// Persists the entry; the Save button ignores the returned entry.
		schedEntry.writeScript();
		
		return schedEntry;
		
	}
	
	/** 
	 * Adds a panel containing the "Save" and "Cancel" buttons
	 */
	private void setActionButtons() {

		JPanel pnlButtons = new JPanel();
		
		btnSave 		= new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		assignIcon(btnSave,		unnamed.G.L(""));
		btnSave.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent evt) {
											// Only valid input is written and the dialog closed;
											// otherwise it stays open and shows the text collected
											// in validationError.
											if (validateUserData()) {
												saveSettings();
												setVisible(false);
											} else {
												// A null parent places the message box independently
												// of this dialog's position.
												JOptionPane.showMessageDialog(null, validationError, unnamed.G.L(""), JOptionPane.WARNING_MESSAGE);
											}
										}
								});
		
		btnCancel 		= new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		assignIcon(btnCancel,	unnamed.G.L(""));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Hides without writing anything.
				setVisible(false);
			}
		});
		
		btnSave.setPreferredSize(new Dimension(95, 28));
		btnCancel.setPreferredSize(new Dimension(95, 28));

		pnlButtons.setLayout(new FlowLayout());
		pnlButtons.add(btnSave);
		pnlButtons.add(btnCancel);
		add(pnlButtons, unnamed.G.L(""));
	}


	
	/**
	 * Returns the selected days as a bit mask in decimal form, e.g. "65" for Sunday and Saturday
	 */
	private String getSelectedDaysString() {
		// Each day adds a distinct power of two, so sums never collide and range from 0 to 127;
		// e.g. Monday and Friday give 2 + 32 = "34".
		int days = 0;
		
		if (chkSunday.isSelected()) {
			days += 1;
		}

		if (chkMonday.isSelected()) {
			days += 2;
		}

		if (chkTuesday.isSelected()) {
			days += 4;
		}

		if (chkWednesday.isSelected()) {
			days += 8;
		}
		
		if (chkThursday.isSelected()) {
			days += 0x10;
		}
		
		if (chkFriday.isSelected()) {
			days += 0x20;
		}
		
		if (chkSaturday.isSelected()) {
			days += 0x40;
		}
		
		return days + "";
	}
	
	private void selectDays(int days) {
		 // Inverse of getSelectedDaysString: for 34, Monday (34 & 2 = 2) and Friday (34 & 32 = 32)
		 // are ticked and the other five cleared.
		 chkSunday.setSelected((days & 1) == 1);
		 chkMonday.setSelected((days & 2) == 2);
		chkTuesday.setSelected((days & 4) == 4);
	  chkWednesday.setSelected((days & 8) == 8);
	   chkThursday.setSelected((days & 0x10) == 16);
	     chkFriday.setSelected((days & 0x20) == 32);
	   chkSaturday.setSelected((days & 0x40) == 64);	
	}

	
	private void selectHourMinute(int hourOfDay, int minuteOfHour, int radioSelection) {

		JComboBox comboHour = null;
		JComboBox comboMinute = null;

		// Only selection 1 assigns the combos; any other value leaves them null and the next line
		// throws NullPointerException.
		if (radioSelection == 1) {
			comboHour 		= this.selDayOfWeekHour;
			comboMinute 	= this.selDayOfWeekMinute;
		}

		comboHour.setSelectedIndex(hourOfDay);
		comboMinute.setSelectedIndex(minuteOfHour);
			
	}

	
	/**
	 * Assign the icon with the given name to the button
	 */
	private void assignIcon(AbstractButton button, String iconName) {
		try {
			// getResource returns null when the icon is not on the class path, ImageIcon then
			// throws, and the button keeps only its text after the failure is logged.
			ImageIcon isred = new ImageIcon(getClass().getClassLoader().getResource(iconName));
			button.setIcon(isred);
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.G.L("") + iconName + unnamed.G.L(""));
		}
		
	}
	
	/**
	 * Does some rudimentary error checking on the data entered by the user
	 * @return true, if the data is okay; otherwise false
	 */
	private boolean validateUserData() {

		StringBuilder error = new StringBuilder();
		
		if (radioOnceADay.isSelected()) {
			String days = getSelectedDaysString();
			// The string comes from an int, so it is never empty; "0" means no box is ticked.
			if (days.equals("") || days.equals("0")) {	// No day selected
				error.append(Localizer.getInstance().getMessage(unnamed.G.L("")) + FileUtil.LINE_SEPARATOR);
			}
			
		} else if (radioIntervalMinutes.isSelected()) {
			String minutes = txtIntervalInMinutes.getText();
			
			if (minutes.equals("")) {		// Check for blank string
				error.append(Localizer.getInstance().getMessage(Localizer.getInstance().getMessage(unnamed.G.L(""))) + FileUtil.LINE_SEPARATOR);
			} else {						// Check for number and at least 1
				try {
					// Non-numeric text, surrounding spaces or values beyond int range throw
					// NumberFormatException, reported by the catch below.
					int aMinute = Integer.parseInt(minutes);
					if (aMinute < 1) {
						error.append(Localizer.getInstance().getMessage(unnamed.G.L("")) + FileUtil.LINE_SEPARATOR);
					}
					
				} catch (Exception e) {
					error.append(Localizer.getInstance().getMessage(unnamed.G.L("")) + FileUtil.LINE_SEPARATOR);
				}
						
			}
		}
		
		// No appended message means valid; validationError is only overwritten on failure.
		if (error.toString().equals("")) {
			return true;
		} else {
			validationError = error.toString();
			return false;
			
		}
	}
	
	private void setMainHeading() {
		GradientLabel heading = new GradientLabel();
		heading.setText(unnamed.G.L("") + profileName + "");
		heading.setLeftColor(Color.gray);
		heading.setPreferredSize(new Dimension(450, 30));
		add(heading, unnamed.G.L(""));
	}
	
	// Creates the pnlRadio that contains the radio buttons
	private void setRadioButtons() {
		
		JPanel pnlRadio = new JPanel();
		// Seven equal rows with only two buttons, so the radios take the top two sevenths of the
		// height.
		pnlRadio.setLayout(new GridLayout(7, 1));
		
		radioOnceADay = new JRadioButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		radioOnceADay.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					hidePanels();
					pnlOnceADay.setVisible(true);
				}
			}
		});
		
		
		radioIntervalMinutes = new JRadioButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		radioIntervalMinutes.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					hidePanels();
					pnlIntervalMinutes.setVisible(true);
				}
			}
		});
		
		pnlRadio.add(radioOnceADay);
		pnlRadio.add(radioIntervalMinutes);
		
		// The group keeps the choice exclusive; the newly chosen radio fires SELECTED and the
		// other DESELECTED, which both listeners ignore.
		ButtonGroup group = new ButtonGroup();
		group.add(radioOnceADay);
		group.add(radioIntervalMinutes);
		
		add(pnlRadio, unnamed.G.L(""));
	}
	
	// Builds the panel next to the radio buttons
	private void setMainLayout() {

		pnlCenterLayout = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		pnlCenterLayout.setLayout(gbl);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		addCustomSettingPanel(pnlCenterLayout, c);

		// Both panels start hidden; buildLayout then selects once-a-day to reveal one.
		hidePanels();	// Hide all panels
		add(pnlCenterLayout, unnamed.G.L(""));	// This layout holds the schedule panels

	}
	
	// Called from setMainLayout
	private void addCustomSettingPanel(JPanel parentPanel, GridBagConstraints c) {
		
		pnlOnceADay			= getOnceADayPanel();
		pnlIntervalMinutes	= getIntervalMinutesPanel();
		
		// A height of seven rows lets the combined panel span the same rows as the radio grid.
		c.gridx = 0;	c.gridy = 0;	c.gridheight = 7;
		
		JPanel combinedPanel = new JPanel();
		combinedPanel.setLayout(new GridBagLayout());
		GridBagConstraints cTemp = new GridBagConstraints();
		cTemp.gridx = 0;	cTemp.gridy = 0;
		// Both panels share one cell; GridBagLayout skips invisible components, so whichever panel
		// is visible fills it.
		combinedPanel.add(pnlOnceADay, 			cTemp);
		combinedPanel.add(pnlIntervalMinutes, 	cTemp);
		
		
		pnlOnceADay.setBorder(new EtchedBorder());
		
		parentPanel.add(combinedPanel, c);
		c.gridheight = 1;	// Reset it back to 1, for other components that will come to the right of this panel
		
	}


	private JPanel getIntervalMinutesPanel() {
		JPanel intervalMinutesPanel = new JPanel();
		// No layout manager, so every child is placed by hand with setLocation or setBounds.
		intervalMinutesPanel.setLayout(null);
		intervalMinutesPanel.setPreferredSize(nullDimension);		// Default is 320 x 190
		
		JLabel lblInfo = new JLabel(unnamed.G.L("") + Localizer.getInstance().getMessage(unnamed.G.L("")) + unnamed.G.L(""), JLabel.LEFT);

		lblInfo.setSize(lblInfo.getPreferredSize());
		lblInfo.setLocation(0, 0);
		intervalMinutesPanel.add(lblInfo);
		
		int x = 0;
		int y = 20;		// Just below the info label
		
		JLabel lblForAMin = new JLabel(Localizer.getInstance().getMessage(unnamed.G.L("")));
		lblForAMin.setBounds(x, y, 280, 90);
		
		// Moves the minute row to y = 20 + 60 = 80.
		y += 60;
		
		JLabel lblMinute = new JLabel(Localizer.getInstance().getMessage(unnamed.G.L("")) + " ");
		lblMinute.setSize(lblMinute.getPreferredSize());
		lblMinute.setLocation(x, y);
		
		txtIntervalInMinutes = new JTextField();
		txtIntervalInMinutes.setSize(txtIntervalInMinutes.getPreferredSize());
		// setBounds overrides the preceding setSize; the field spans x 120 to 160, where the
		// trailing label begins.
		txtIntervalInMinutes.setBounds(x + 120, y, 40, 20);
		
		JLabel lblPeriod = new JLabel(unnamed.G.L(""));
		lblPeriod.setSize(lblPeriod.getPreferredSize());
		lblPeriod.setLocation(x + 160, y);

		intervalMinutesPanel.add(lblForAMin);
		intervalMinutesPanel.add(lblMinute);
		intervalMinutesPanel.add(txtIntervalInMinutes);
		intervalMinutesPanel.add(lblPeriod);
		
		return intervalMinutesPanel;
		
	}

	/**
	 * Builds no controls, so on such an instance only saveScheduleToProfile, which uses no fields,
	 * can run.
	 */
	public MacSchedulerDialog() {
		super();
	}

	
	
	public boolean saveScheduleToProfile(BackupProfile profile) {

		ScheduleEntry schedEntry = new ScheduleEntry(profile.getName());
		// On a failed read the profile is left untouched and false is returned.
		boolean b = schedEntry.execute();
		if (!b) {
			return false;
		}
		
		// read time settings from the corresponding profile
		int userChoice = schedEntry.getScheduleType(); // Either 1 (once a day) or 2 (interval in minutes)
		int hourOfTheDay = schedEntry.getHour();
		int minuteOfTheHour = schedEntry.getMinute();
		
		if (userChoice == 1) {
			int selectedDays = schedEntry.getDays();
			
			profile.setScheduleType(1);
			// For type 1 the minute is a minute of the hour; for type 2 the same getter holds the
			// interval.
			profile.setTime(hourOfTheDay, minuteOfTheHour);
			
			// selectedDays is a bit mask: Sunday = 1, Monday = 2, ... Saturday = 64
			boolean bSun = false;
			boolean bMon = false;
			boolean bTue = false;
			boolean bWed = false;
			boolean bThu = false;
			boolean bFri = false;
			boolean bSat = false;
			
			// Same bit decoding as selectDays, with Sunday as bit 1 up to Saturday as bit 64.
			if( (selectedDays & 1) == 1 ) bSun = true;
			if( (selectedDays & 2) == 2 ) bMon = true;
			if( (selectedDays & 4) == 4 ) bTue = true;
			if( (selectedDays & 8) == 8 ) bWed = true;
			if( (selectedDays & 0x10) == 16 ) bThu = true;
			if( (selectedDays & 0x20) == 32 ) bFri = true;
			if( (selectedDays & 0x40) == 64 ) bSat = true;
			
			profile.setDays(bSun, bMon, bTue, bWed, bThu, bFri, bSat);
			
		} else if (userChoice == 2) {
			profile.setScheduleType(2);
			
			profile.setInterval(minuteOfTheHour);
		} else {
			// An unknown type is logged and reported as false without changing the profile.
			LoggingFW.log(20000, this, unnamed.G.L("") + userChoice);
			return false;
		}
		
		return true;
		
	
	}
}
