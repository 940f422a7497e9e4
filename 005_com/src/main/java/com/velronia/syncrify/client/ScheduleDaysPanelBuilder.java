package com.velronia.syncrify.client;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Lays out the choice of a daily schedule: the days of the week and the time of the run. Written from its callers
 * (the main window's schedule tab and the Mac scheduler dialog).
 */
public class ScheduleDaysPanelBuilder {

	/**
	 * @param hour filled with the hours 00 to 23, in that order
	 * @param minute filled with the minutes 00 to 59, in that order
	 * @param size the panel's preferred size, null for its own
	 * @param titled whether the panel has a border with a title
	 */
	public JPanel buildPanel(JCheckBox sunday, JCheckBox monday, JCheckBox tuesday, JCheckBox wednesday, JCheckBox thursday,
			JCheckBox friday, JCheckBox saturday, JComboBox<String> hour, JComboBox<String> minute, Dimension size, boolean titled) {
		for (int i = 0; i < 24; i++) {
			hour.addItem(String.format("%02d", i));
		}
		for (int i = 0; i < 60; i++) {
			minute.addItem(String.format("%02d", i));
		}
		JPanel days = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JCheckBox day : new JCheckBox[] { sunday, monday, tuesday, wednesday, thursday, friday, saturday }) {
			days.add(day);
		}
		JPanel time = new JPanel(new FlowLayout(FlowLayout.LEFT));
		time.add(hour);
		time.add(minute);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(days);
		panel.add(time);
		if (size != null) {
			panel.setPreferredSize(size);
		}
		if (titled) {
			panel.setBorder(new TitledBorder(""));
		}
		return panel;
	}
}
