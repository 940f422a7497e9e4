/*
 * Draws table cells on top of an alternating-colour base renderer and, in column 0, replaces the
 * cell text with an icon and a label. For a ServerEntry value, the icon name comes from the host,
 * the text from the label, and the colour from isActive and the port bits. For any other value,
 * the rendered text is split at its first '|' into icon name and text. The text and icon are
 * swapped only when IconCache has that icon.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.gui.renderer.AltColorTableRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import unnamed.StringDecoder;

// ================================================================================
public class FileTableRenderer extends AltColorTableRenderer {
	private static final long serialVersionUID = 1L;

	// ================================================================================
	public FileTableRenderer() {
		super(Color.WHITE, Color.WHITE,
				Color.DARK_GRAY);
	}

	// ================================================================================
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component x = super
				.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);

		setIcon(null); // Es necesario para que desaparezca el Icono de la otra celda

		// Default colours for every column; column 0 may override them below.
		if (isSelected)
			setForeground(Color.white);
		else
			setForeground(Color.black);

		if (column == 0) {
			String imageName;
			String newContent;

			// Obtiene el tipo de objeto a imprimir y utiliza su respectivo
			// icono
			if (value instanceof ServerEntry) {

				ServerEntry data = (ServerEntry) value;
				imageName = "" + data.getHost();
				newContent = data.getLabel();
				if (data.isActive()) {
					setForeground(Color.red);
				}

				// Port bits win over isActive: an odd port is red, and otherwise bit 2 turns the
				// text light gray and wraps it. For example, port 3 is red, and port 2 is gray
				// even when the entry is active.
				if ((data.getPort() & 1) == 1)
					setForeground(Color.red);
				else if ((data.getPort() & 2) == 2) {
					setForeground(Color.lightGray);
					newContent = StringDecoder.decode("")
							+ newContent + StringDecoder.decode("");
				}

			} else { // Este otro caso entra cuando el objeto es una cadena
				// Requires m > 0, so text that starts with '|' or has none gets empty names. For
				// example, "disk|Data" gives icon "disk" and text "Data".
				int m = getText().indexOf('|');
				if (m > 0) {
					imageName = "" + getText().substring(0, m);
					newContent = getText().substring(m + 1);
				} else {
					imageName = "";
					newContent = "";
				}
			}

			ImageIcon oi = IconCache.getInstance()
					.getCachedIcon(imageName);
			// Without a cached icon the cell keeps the base renderer's text, including any '|'
			// form.
			if (oi != null) {
				setText(newContent);
				setIcon(oi);
			}

		}

		return x;
	}

}
