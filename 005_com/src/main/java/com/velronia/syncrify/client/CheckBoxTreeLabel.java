/*
 * A JLabel that carries a package-visible selected flag set through setSelected.
 */
package com.velronia.syncrify.client;

import javax.swing.JLabel;

public class CheckBoxTreeLabel extends JLabel
{
	private static final long serialVersionUID = 1L;
	boolean isSelected;

	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}
}
