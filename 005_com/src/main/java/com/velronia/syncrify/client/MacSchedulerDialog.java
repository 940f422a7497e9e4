/*
 * Shows a modal Swing dialog for editing one profile's backup schedule, which is either once a day
 * on chosen weekdays at an hour and minute (type 1) or every N minutes (type 2). The constructor
 * builds every component into shared fields, then loadSettings fills them from the profile's
 * ScheduleSettings, so building must come first. Weekdays are kept as a seven-bit mask, with
 * Sunday as 1 up through Saturday as 64. Save validates the controls, writes them back through
 * ScheduleSettings and hides the dialog, and saveScheduleToProfile separately copies the stored
 * settings onto a BackupProfile.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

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
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;


/**
 * The component fields are shared by the build, load, validate and save steps, so each of those
 * steps needs buildLayout to have run first.
 */
public class MacSchedulerDialog extends JDialog {
	
	// user defined variables
	private JPanel pnlCenterLayout = null;
	private JPanel pnlOnceADay = null;
	private JPanel pnlIntervalMinutes = null;
	private JRadioButton radioOnceADay = null;
	private JRadioButton radioIntervalMinutes = null;
	
	private JCheckBox chkSunday = null;
	private JCheckBox chkMonday = null;
	private JCheckBox chkTuesday = null;
	private JCheckBox chkWednesday = null;
	private JCheckBox chkThursday = null;
	private JCheckBox chkFriday = null;
	private JCheckBox chkSaturday = null;
	private JComboBox<String> selDayOfWeekHour = null;
	private JComboBox<String> selDayOfWeekMinute = null;
	private JTextField txtIntervalInMinutes = null;
	
	private JButton btnSave = null;
	private JButton btnCancel = null;
	
	private String profileName = null;
	
	/**
	 * Set only when validateUserData fails and read only by the Save handler, so it always holds
	 * the messages of the latest failed check.
	 */
	private String validationError = "";
	

	
	// used for layout size. primarily used to preset the settings screen size on first look
	private Dimension nullDimension = new Dimension(320, 190);
    

    /**
     * Because the dialog is modal, a caller's setVisible(true) blocks until Save or Cancel hides
     * it. Settings are already loaded into the controls by then.
     */
    public MacSchedulerDialog(Frame mainFrame, String profileName, SettingsAccess value){
    	
    	super(mainFrame, true);
    	
    	this.profileName = profileName;
		
		// loadSettings dereferences the radio buttons, panels, checkboxes and combos that
		// buildLayout creates, so these two calls cannot be swapped.
		buildLayout();		
		loadSettings();
		
		setResizable (false);
		setSize(500, 300);
		
		setTitle(Messages.getInstance().get(StringDecoder.xorDecode("")));
		
    }
    
    
    /**
     * Both option panels go into one sub panel with the same cell constraints, so they share cell
     * (0,0). Only one is visible at a time, which is controlled by hidePanels and the radio
     * listeners.
     */
    private void addCustomSettingPanel(JPanel container, GridBagConstraints gridBagContraints){
    	
    	pnlOnceADay = getOnceADayPanel();
    	pnlIntervalMinutes = getIntervalMinutesPanel();
    	    	
    	gridBagContraints.gridx = 0;
    	gridBagContraints.gridy = 0;
    	gridBagContraints.gridheight = 7;

    	
    	JPanel pnlRadioSubPanel = new JPanel();
    	pnlRadioSubPanel.setLayout(new GridBagLayout());
    	
    	
    	GridBagConstraints gridBagContraints1 = new GridBagConstraints();    	
    	gridBagContraints1.gridx = 0;
    	gridBagContraints1.gridy = 0;

    	pnlRadioSubPanel.add(pnlOnceADay, gridBagContraints1);
    	pnlRadioSubPanel.add(pnlIntervalMinutes, gridBagContraints1);

    	pnlOnceADay.setBorder(new EtchedBorder());
    	
    	
    	// add the sub panel to the container
    	container.add(pnlRadioSubPanel, gridBagContraints);
    	// Resets the height on the shared constraints object after the seven-row span, so any
    	// later use of it starts at one row.
    	gridBagContraints.gridheight = 1;
 	
    	
    }
    
    /**
     * The day checkboxes and the two combos are stored in fields before ScheduleDaysPanelBuilder
     * lays them out. selectHourMinute selects by index and saveSettings saves the item text at the
     * selected index, so a load-and-save round trip keeps a value only if item i reads as i.
     */
    private JPanel getOnceADayPanel(){
    	
    	ScheduleDaysPanelBuilder pnlOnceADay = new ScheduleDaysPanelBuilder();
    	
    	// create checkboxes for seven days
    	chkSunday = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
    	chkMonday = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
    	chkTuesday = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
    	chkWednesday = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
    	chkThursday = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
    	chkFriday = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
    	chkSaturday = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
    	
    	selDayOfWeekHour = new JComboBox<String>();
    	selDayOfWeekMinute = new JComboBox<String>();
    	
    	
    	return pnlOnceADay.buildPanel(chkSunday, chkMonday, chkTuesday, chkWednesday, chkThursday, 
    							 chkFriday, chkSaturday, 
    							 selDayOfWeekHour, selDayOfWeekMinute, nullDimension, true);
     	
    }
    
    
    /**
     * Builds no components. loadSettings, saveSettings and the validation dereference the
     * component fields, so they need a dialog made by the other constructor.
     */
    public MacSchedulerDialog(){
    }
  
    
    /**
     * Any type other than 1 or 2 only ticks all days and leaves the once-a-day default that
     * buildLayout selected.
     */
    public void loadSettings() {

    	ScheduleSettings settings = new ScheduleSettings(profileName);
    	settings.load();

    	int schedule_type = settings.getScheduleType();
		int days = 0; // All in a bit mask
		int hour = settings.getHour(); // Used only in case of Once A Day
		int minute = settings.getMinuteOrInterval(); // Used in either case
    	
    	if (schedule_type == 1){
    		
    		// set the radio button
    		radioOnceADay.setSelected(true);
    		// buildLayout already selected radioOnceADay, so selecting it again fires no item
    		// event and the panel has to be shown here directly.
    		pnlOnceADay.setVisible(true);

    		// select the check box according to the value in the bit mask
    		days = settings.getDays();
    		// For example, a stored mask of 34 (2 + 32) ticks Monday and Friday.
    		selectDays(days);
    		selectHourMinute(hour, minute, schedule_type);
    		
    		
    	} else if (schedule_type == 2){
    		
    		// set the radio button
    		radioIntervalMinutes.setSelected(true);
    		pnlIntervalMinutes.setVisible(true);
    		
    		// The stored minute value is the interval for type 2, shown as plain decimal text.
    		txtIntervalInMinutes.setText(minute + "");
    		
    		// select all the days
    		days = 127;
    		selectDays(days);
    	} else {
    		days = 127;
    		selectDays(days);    	
    	}
    	
    }

  
    /**
     * The file name is looked up on the class loader's classpath. If the icon cannot be built, the
     * exception is logged and the button keeps only its text.
     */
    private void assignIcon(AbstractButton button, String fileName){
    	
    	try {
    		ImageIcon imgIcon = new ImageIcon(this.getClass().getClassLoader().getResource(fileName));
    		button.setIcon(imgIcon);    		
    	} catch (Exception ex){
    		LoggingFW.log(30000, this, StringDecoder.xorDecode("") + fileName + StringDecoder.xorDecode(""));
    	}
    	
    }
    
    /**
     * hidePanels has to follow addCustomSettingPanel, because it uses the panel fields assigned
     * there. After that, the radio selection alone decides which panel appears.
     */
    private void setMainLayout(){

    	pnlCenterLayout = new JPanel();    	
    	GridBagLayout MacSchedulerLayout = new GridBagLayout();
    	pnlCenterLayout.setLayout(MacSchedulerLayout);

    	GridBagConstraints gridBagContraints = new GridBagConstraints();    	
    	gridBagContraints.fill = GridBagConstraints.HORIZONTAL;
   	
    	addCustomSettingPanel(pnlCenterLayout, gridBagContraints);
    	
    	hidePanels();

    	add(pnlCenterLayout, StringDecoder.xorDecode(""));
    	
    	
    }

	/**
	 * Save only hides the dialog after validation passes and the settings are written. A failed
	 * check shows the collected messages and leaves the dialog open. Cancel hides the dialog
	 * without writing anything.
	 */
	private void setActionButtons(){
		
		JPanel pnlBottom = new JPanel();
		
		// Save button
		btnSave = new JButton(Messages.getInstance().get(StringDecoder.xorDecode("")));
		assignIcon(btnSave, StringDecoder.xorDecode(""));
		btnSave.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
								
				if (validateUserData()){
										
					saveSettings();
					setVisible(false);
					
				} else {
					// With a null parent, the warning is not tied to this dialog's frame.
					JOptionPane.showMessageDialog(null, validationError, StringDecoder.xorDecode(""), JOptionPane.WARNING_MESSAGE);
				}
				
			}
		});

		// Cancel button
		btnCancel = new JButton(Messages.getInstance().get(StringDecoder.xorDecode("")));
		assignIcon(btnCancel, StringDecoder.xorDecode(""));
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				setVisible(false);
			}
		});

		// Set the size of buttons
		btnSave.setPreferredSize(new Dimension(95, 28));
		// Both buttons get the same fixed 95x28 preferred size, so the FlowLayout row shows them
		// at equal width.
		btnCancel.setPreferredSize(new Dimension(95, 28));
		
		// add the panel that will hold the buttons at the bottom
		pnlBottom.setLayout(new FlowLayout());
		pnlBottom.add(btnSave);
		pnlBottom.add(btnCancel);


		// Add to the layout

		add(pnlBottom, StringDecoder.xorDecode(""));
		 
	} 


	/**
	 * Combos are chosen only for type 1, which is the only type loadSettings passes. For example,
	 * hour 14 and minute 30 select index 14 and index 30.
	 */
	private void selectHourMinute(int hour, int minute, int schedule_type){
		
		JComboBox hourCombo = null;
		JComboBox minuteCombo = null;
	
    	if (schedule_type == 1){
    		hourCombo = selDayOfWeekHour;
    		minuteCombo = selDayOfWeekMinute;
    	}

		hourCombo.setSelectedIndex(hour);
		minuteCombo.setSelectedIndex(minute);
		
	}
    
    /**
     * Uses absolute positioning. The title sits at the top, the recurrence text at y 20, and the
     * interval row at y 80, with the text field at x 120 (40 wide) and the unit label at x 160.
     */
    private JPanel getIntervalMinutesPanel(){
    	
    	JPanel pnlIntervalMinutes = new JPanel();
    	
    	// Set the layout
    	
    	pnlIntervalMinutes.setLayout(null);
		// A null layout computes no preferred size from its children, so the fixed size is what
		// lets the GridBagLayout cell reserve room for this panel.
		pnlIntervalMinutes.setPreferredSize(nullDimension);
 
    	int x = 0;
    	int y = 20;

		
		JLabel lblOnceADay_Panel_Title = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().get(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""), SwingConstants.LEFT);
		lblOnceADay_Panel_Title.setSize(lblOnceADay_Panel_Title.getPreferredSize());
		lblOnceADay_Panel_Title.setLocation(0, 0);
    							
		JLabel lblRecurrence = new JLabel(Messages.getInstance().get(StringDecoder.xorDecode("")));
		lblRecurrence.setBounds(0+x, 0+y, 280, 90);
			
		y = 80;
		JLabel lblIntervalMinutes = new JLabel(Messages.getInstance().get(StringDecoder.xorDecode("")) + " ");
		lblIntervalMinutes.setSize(lblIntervalMinutes.getPreferredSize());
		lblIntervalMinutes.setLocation(0+x, 0+y);        	
        	
		txtIntervalInMinutes = new JTextField();   
		txtIntervalInMinutes.setSize(txtIntervalInMinutes.getPreferredSize());
		txtIntervalInMinutes.setBounds(120+x, 0+y, 40, 20);
		        		
		JLabel lblMinutes = new JLabel(StringDecoder.xorDecode(""));
		lblMinutes.setSize(lblMinutes.getPreferredSize());
		lblMinutes.setLocation(160+x, 0+y);
			
		// Add everything to the panel
		
		pnlIntervalMinutes.add(lblOnceADay_Panel_Title);
		pnlIntervalMinutes.add(lblRecurrence);
		pnlIntervalMinutes.add(lblIntervalMinutes);
		pnlIntervalMinutes.add(txtIntervalInMinutes);
		pnlIntervalMinutes.add(lblMinutes);
		    	
		return pnlIntervalMinutes;
    }
    
    /**
     * Each checkbox reads its own bit. For example, 65 (1 + 64) ticks only Sunday and Saturday,
     * and 0 clears all seven.
     */
    private void selectDays(int days){
    	
    	chkSunday.setSelected((days & 1) == 1);
    	chkMonday.setSelected((days & 2) == 2);
    	chkTuesday.setSelected((days & 4) == 4);
    	
    	chkWednesday.setSelected((days & 8) == 8);
    	chkThursday.setSelected((days & 16) == 16);
    	chkFriday.setSelected((days & 32) == 32);
    	
    	chkSaturday.setSelected((days & 64) == 64);
    	
    }
    
    // Save the schedule to the profile object. The profile itself is not saved here
    public boolean saveScheduleToProfile(BackupProfile profile) {

    	// Reads what was last saved for the profile's name, not the current controls. It returns
    	// false when loading fails or the type is not 1 or 2, and true once the profile has been
    	// updated.
    	boolean noError = false;
    	
    	ScheduleSettings settings = new ScheduleSettings(profile.getProfileName());
    	boolean loadFlag = settings.load();
    	
    	if (!loadFlag) return noError;
    	

    	
    	int schedule_type = settings.getScheduleType();
    	int days = 0;
    	int hour = settings.getHour();
        int minute = settings.getMinuteOrInterval();		

    	
    	if (schedule_type == 1){
    		
    		days = settings.getDays();

    		profile.setScheduleType(1);
        	profile.setTime(hour, minute);
        	// The mask is unpacked into seven booleans in Sunday-to-Saturday order, using the same
        	// bit values as selectDays.
        	profile.setDays(
        			(days & 1) == 1, 
        			(days & 2) == 2, 
        			(days & 4) == 4, 
        			(days & 8) == 8, 
        			(days & 16) == 16, 
        			(days & 32) == 32, 
        			(days & 64) == 64);

    	} else if (schedule_type == 2){

    		profile.setScheduleType(2);
       		profile.setInterval(minute);

    	} else {
    		// An unknown type is logged together with its value, and the profile is left
    		// unchanged.
    		LoggingFW.log(20000, this, StringDecoder.xorDecode("") + schedule_type);
    		return noError;
    	}

    	noError = true;
		return noError;
                
    }
    

    // Save the scheduler related settings separately
    public ScheduleSettings saveSettings(){

    	// The hour and minute are saved as the combo item text, and the days as the decimal mask
    	// string. If neither radio is selected, the type stays 1 and no hour, minute or days are
    	// set before saving.
    	ScheduleSettings settings = new ScheduleSettings(profileName);

    	int schedule_type = 1;
    	
    	String days = "";
    	String hour = "";
    	String minuteOrInterval = "";    	

    	if (radioOnceADay.isSelected()){

    		schedule_type = 1;

    		days = getSelectedDaysString();
    		hour = selDayOfWeekHour.getItemAt(selDayOfWeekHour.getSelectedIndex()).toString();
    		minuteOrInterval = selDayOfWeekMinute.getItemAt(selDayOfWeekMinute.getSelectedIndex()).toString();

    		settings.setMinuteOrInterval(minuteOrInterval);
    		settings.setHour(hour);
    		settings.setDays(days);
    		

    	} else if (radioIntervalMinutes.isSelected()){

    		schedule_type = 2;
    		// The text is stored unparsed. The Save handler has already run validateUserData,
    		// which accepts only text that parses to an integer of at least 1.
    		settings.setMinuteOrInterval(txtIntervalInMinutes.getText());
    		
    	} 

    	settings.setScheduleType(schedule_type);
    	
    	settings.save();
    	return settings;

    }
    

    // Builds the bit mask of the selected days as a string
    private String getSelectedDaysString(){

    	// Never returns an empty string. With no box ticked, the result is "0", and Sunday plus
    	// Saturday gives 1 | 64 = 65, so "65".
    	int regFlag = 0;

    	if (chkSunday.isSelected()) regFlag = regFlag | 1;
    	if (chkMonday.isSelected()) regFlag = regFlag | 2;
    	if (chkTuesday.isSelected()) regFlag = regFlag | 4;

    	if (chkWednesday.isSelected()) regFlag = regFlag | 8;
    	if (chkThursday.isSelected()) regFlag = regFlag | 16;
    	if (chkFriday.isSelected()) regFlag = regFlag | 32;

    	if (chkSaturday.isSelected()) regFlag = regFlag | 64;

    	return regFlag + "";

    }
    
    /**
     * Both radio listeners call this before showing their own panel, so the shared grid cell never
     * shows both panels at once.
     */
    private void hidePanels(){
    	pnlOnceADay.setVisible(false);
    	pnlIntervalMinutes.setVisible(false);
    	    	
    }
    
    /**
     * The grid has seven equal rows but gets only two buttons, so the buttons fill the first two
     * rows.
     */
    private void setRadioButtons(){
    	
    	// Create the sub panel to hold the various radio buttons
    	
    	
    	JPanel pnlRadioPanel = new JPanel();
    	pnlRadioPanel.setLayout(new GridLayout(7, 1));
    	

    	// set radio buttons
    	
    	radioOnceADay = new JRadioButton(Messages.getInstance().get(StringDecoder.xorDecode("")));
    	radioOnceADay.addItemListener(new ItemListener(){
 
        	public void itemStateChanged(ItemEvent evt){
        		
        		// A ButtonGroup switch fires DESELECTED on the old button and SELECTED on the new
        		// one. Reacting only to SELECTED means each switch re-shows a panel just once.
        		if (evt.getStateChange() == ItemEvent.SELECTED){
        			// hide all other panels           
        			hidePanels();            
        			pnlOnceADay.setVisible(true);
        		}
        	}
    	});
    	
    	radioIntervalMinutes = new JRadioButton(Messages.getInstance().get(StringDecoder.xorDecode("")));
    	radioIntervalMinutes.addItemListener(new ItemListener(){
         	
        	public void itemStateChanged(ItemEvent evt){

        		if (evt.getStateChange() == ItemEvent.SELECTED){    			
            		// hide all other panels            	
        			hidePanels();    	            		
        			pnlIntervalMinutes.setVisible(true);
        		}
        	}
    	});
    	
    	
    	pnlRadioPanel.add(radioOnceADay);
    	pnlRadioPanel.add(radioIntervalMinutes);
    	    	

    	// this is to make sure that the user can select just one of the frequency (once a day vs interval)

    	ButtonGroup grpBackupMethods = new ButtonGroup();
    	// Grouping the two buttons makes selecting one clear the other, so exactly one schedule
    	// type can be picked once a default is set.
    	grpBackupMethods.add(radioOnceADay);
    	grpBackupMethods.add(radioIntervalMinutes);


    	add(pnlRadioPanel, StringDecoder.xorDecode(""));
    	
    }
    	
    /**
     * Heads the dialog with the profile name on a gradient label that starts gray on the left,
     * with a preferred size of 450x30.
     */
    private void setMainHeading(){
    	
  		GradientLabel lblProfileName = new GradientLabel();
		lblProfileName.setText(StringDecoder.xorDecode("") + profileName + "");    		
		lblProfileName.setLeftColor(Color.gray);
		lblProfileName.setPreferredSize(new Dimension(450, 30));
    		
		add(lblProfileName, StringDecoder.xorDecode(""));		
		
    }
    
    /**
     * Checks only the controls for the selected type. Each problem adds one message line, and the
     * data is valid only when no line was added.
     */
    private boolean validateUserData(){

    	String days = "";
    	StringBuilder msg = new StringBuilder();
    	
    	if (radioOnceADay.isSelected()){

    		days = getSelectedDaysString();

    		// an empty bit mask means that no day is selected
    		if (days.equals("") || days.equals("0")) msg.append(Messages.getInstance().get(StringDecoder.xorDecode(""))).append(CommonUtil.LINE_SEPARATOR);

    	} else if (radioIntervalMinutes.isSelected()){

    		String txtIntervalMin = txtIntervalInMinutes.getText();
    		
    		if (txtIntervalMin.equals("")) msg.append(Messages.getInstance().get(Messages.getInstance().get(StringDecoder.xorDecode("")))).append(CommonUtil.LINE_SEPARATOR);
    		else {
    			try {
    				int intMin = Integer.parseInt(txtIntervalMin);
    				
    				// Parsed values such as "0" or "-5" are rejected here.
    				if (intMin < 1) msg.append(Messages.getInstance().get(StringDecoder.xorDecode(""))).append(CommonUtil.LINE_SEPARATOR);
    			} catch (Exception e){
    				// Non-numeric text, or a number beyond int range such as "99999999999", makes
    				// parseInt throw, and that is reported as a message instead of propagating.
    				msg.append(Messages.getInstance().get(StringDecoder.xorDecode(""))).append(CommonUtil.LINE_SEPARATOR);
    			}
    		}

    	}
    	
		if (msg.toString().equals("")) {
			return true;
		} else {
			validationError = msg.toString();
			return false;
		}
    	
    }

    
    // Build the UI components
    
    private void buildLayout(){
    	  	
    	
    	// Each helper below adds its panel to this BorderLayout with a decoded constraint string.
    	setLayout(new BorderLayout());
    	
    	setMainHeading();    	
    	setRadioButtons();    	
    	setMainLayout();
    	setActionButtons();
		// Selecting this fires its listener, which shows the once-a-day panel that setMainLayout
		// hid. It must run after setRadioButtons and setMainLayout, because the listener uses the
		// panel field.
		radioOnceADay.setSelected(true);

    	
    }
    
}
