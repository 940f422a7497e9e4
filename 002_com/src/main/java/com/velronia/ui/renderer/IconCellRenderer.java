/*
 * Renders list cells as the default renderer does, then puts one shared icon on every cell if an
 * icon was given.
 */
package com.velronia.ui.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class IconCellRenderer extends DefaultListCellRenderer{

	private ImageIcon icon=null;

	/* (non-Javadoc)
	 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	public Component getListCellRendererComponent(	JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ){
		// The super call sets this cell's text and colours and resets the icon, so the icon must
		// be set after it.
		super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );

		if( icon != null )
			setIcon( icon );

		return this;
	}

	public IconCellRenderer( ImageIcon icon ){
		this.icon = icon;
	}
}
