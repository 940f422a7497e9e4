/*
 * Plain bean that describes a report by label, title and mode. The four short constants are the
 * mode values offered, though setMode accepts any short.
 */
package com.velronia.sradef.settings;

public class ReportType {
	
	public static final short TYPE_1 = 1;
	public static final short TYPE_2 = 2;
	public static final short TYPE_3 = 3;
	public static final short TYPE_4 = 4;


	private String label;
	private short mode;
	private String title;
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public short getMode() {
		return mode;
	}
	public void setMode(short mode) {
		this.mode = mode;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
}
