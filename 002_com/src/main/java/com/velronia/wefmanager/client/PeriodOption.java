/*
 * Combo-box entry that pairs a label, shown through toString, with a day count that SettingsDialog
 * reads directly.
 */
package com.velronia.wefmanager.client;

class PeriodOption {
	@Override
	public String toString() { return label; }
	PeriodOption(SettingsDialog dialog, String label, int days) {
		this.dialog = dialog;
		this.label = label;
		this.days = days;
	}
	int days;
	private String label;
	final SettingsDialog dialog;

}
