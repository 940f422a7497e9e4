/*
 * Builds the schedule settings panel from controls the caller creates and keeps, positioning them
 * by hand at fixed pixel offsets. hourOptions and minuteOptions supply the combo box entries, and
 * buildSchedulePanel lays out a left column of check boxes and day selectors and a right column
 * with labels and the hour and minute combos. The caller reads the chosen values from its own
 * references, since this class keeps no state.
 */
package com.velronia.syncrify.client;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import unnamed.StringDecoder;

/**
 * Contains code common to the schedule panel
 *
 */
public class ScheduleUi {

    public static String[] hourOptions() {
        String[] hour = new String[24];
        int hCtr = 0;
        // Both branches append i to an empty builder, so the entries are unpadded: 7 becomes "7"
        // and the array holds "0" through "23".
        for (int i=0; i <= 23; i++) {
            if (i >=0 && i <=9) {
                hour[hCtr] = new StringBuilder("").append(i).toString();
            } else {
                hour[hCtr] = new StringBuilder().append(i).toString();
            }
            hCtr++;
        }
        return hour;
    }
    public static String[] minuteOptions() {
        String[] minutes = new String[60];
        int mCtr = 0;
        // Like hourOptions, this yields unpadded strings, "0" through "59", at indexes matching
        // their values.
        for (int i=0; i <= 59; i++) {
            if (i >=0 && i <=9) {
                minutes[mCtr] = new StringBuilder("").append(i).toString();
            } else {
                minutes[mCtr] = new StringBuilder("").append(i).toString();
            }
            mCtr++;
        }
        return minutes;
    }
    public JPanel buildSchedulePanel(JCheckBox chk0, JComponent cmbDayZero, JCheckBox chk1, JCheckBox chk2, JCheckBox chk3, JComponent cmbDayOne, JComponent cmbDayTwo, JComboBox<String> cmbHour, JComboBox<String> cmbMinute, Dimension netPanelSize, boolean needSchedUiBorder) {
        JLabel label;

        JPanel outerPanel = new JPanel();
        // With a null layout, every component needs an explicit size and location, which is why
        // each control below gets setSize or setBounds.
        outerPanel.setLayout(null);
        outerPanel.setPreferredSize(netPanelSize);

        if (needSchedUiBorder) {
	        label = new JLabel(new StringBuilder(StringDecoder.decode("")).append(TextResources.getInstance().get(StringDecoder.decode(""))).append(StringDecoder.decode("")).toString(), JLabel.LEFT);
	        Dimension dim = label.getPreferredSize();
	        label.setSize(dim);
	        label.setLocation(0,0);
	        outerPanel.add(label);
        }

        // Put all controls in left panel
        Dimension dim;
        int left = 0;
        int width = 0;
        // With the border label the column starts below it at y 18, stepping 18 px per control to
        // 126. Without it the column starts at -2 and ends at 106.
        int top = needSchedUiBorder? 18 : -2;

        dim = chk0.getPreferredSize();
        chk0.setSize(dim);
        chk0.setLocation(left, top);

        dim = cmbDayZero.getPreferredSize();
        cmbDayZero.setSize(dim);
        cmbDayZero.setLocation(left, top += 18);

        dim = chk1.getPreferredSize();
        chk1.setSize(dim);

        chk1.setLocation(left, top += 18);
        dim = chk2.getPreferredSize();
        chk2.setSize(dim);
        chk2.setLocation(left,top += 18);

        dim = chk3.getPreferredSize();
        chk3.setSize(dim);
        chk3.setLocation(left, top += 18);
        dim = cmbDayOne.getPreferredSize();
        cmbDayOne.setSize(dim);
        cmbDayOne.setLocation(left, top +=18);
        dim = cmbDayTwo.getPreferredSize();
        cmbDayTwo.setSize(dim);
        cmbDayTwo.setLocation(left, top +=18);

        outerPanel.add(chk0);
        outerPanel.add(cmbDayZero);
        outerPanel.add(chk1);
        outerPanel.add(chk2);

        outerPanel.add(chk3);
        outerPanel.add(cmbDayOne);
        outerPanel.add(cmbDayTwo);

        // Put all controls in right panel
        top = needSchedUiBorder ? 5 : 0;
        // The right column starts 140 px in, to the right of the left column's controls.
        left += 140;
        width = 190;
        int height = 75;

        // Time label and time, hour and colon
        label = new JLabel(new StringBuilder(StringDecoder.decode("")).append(TextResources.getInstance().get(StringDecoder.decode("") )).append(StringDecoder.decode("")).toString());
        label.setBounds(left, top, width, height);
        // The time label sits at y 90 with a border and 55 without. Adding 45 puts the combos at
        // 135 or 100, with their captions 20 px above.
        top = needSchedUiBorder ? 90 : 55;;

        // Time label and time, hour and colon
        JLabel timeLabel = new JLabel(new StringBuilder(StringDecoder.decode("")).append(TextResources.getInstance().get(StringDecoder.decode(""))).append(StringDecoder.decode("")).toString());
        timeLabel.setBounds(left, top, 140, 25);

        String[] hourOptions = hourOptions();
        String[] minuteOptions = minuteOptions();

        top +=45;

        // Hour
        //--------------------------------------
        JLabel hourLabel = new JLabel(StringDecoder.decode(""));
        hourLabel.setBounds(left, top-20, 45, 20);

        // The cast needs a combo built on a DefaultComboBoxModel. Entries are appended, so a combo
        // that already holds options, or a second call, ends up with duplicates.
        for ( int i=0 ; i <hourOptions.length; i++) {
            ((DefaultComboBoxModel<String>)cmbHour.getModel()).addElement(hourOptions[i]);
        }
        cmbHour.setBounds(left, top, 75, 20);

        // -------------------------------------------------
        JLabel minLabel = new JLabel(StringDecoder.decode(""));
        minLabel.setBounds(left+90, top-20, 45, 20);

        for ( int i=0 ; i <minuteOptions.length; i++) {
            ((DefaultComboBoxModel<String>)cmbMinute.getModel()).addElement(minuteOptions[i]);
        }
        // The minute controls sit 90 px right of the hour controls, leaving 15 px between the two
        // 75 px combos.
        cmbMinute.setBounds(left+90, top, 75, 20);

        // Add the labels and combo boxes to outer panel
        outerPanel.add(label);
        outerPanel.add(cmbHour);
        outerPanel.add(cmbMinute);
        outerPanel.add(timeLabel);
        outerPanel.add(hourLabel);
        outerPanel.add(minLabel);
        return outerPanel;
	}
}
