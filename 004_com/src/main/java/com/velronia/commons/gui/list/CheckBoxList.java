/*
 * A JList whose elements are themselves JCheckBox objects, and each one is returned as its own
 * cell. Every constructor calls prepareRenderer, which installs the renderer, a mouse listener
 * that flips an item's check state, and single selection. Elements that are not JCheckBox
 * instances cause a ClassCastException when they are rendered or clicked.
 */
package com.velronia.commons.gui.list;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import unnamed.StringDecoder;

/**
 * A list whose elements are check boxes; clicking an element toggles it.
 */
public class CheckBoxList<E> extends JList<E> {

	/**
	 * The border for unselected cells, which insets them by one empty pixel on each side.
	 */
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	
	private void prepareRenderer(){
		
		setCellRenderer(new ListCellRenderer<Object>() {
			 
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				// The model element itself is the cell component, so every paint changes the
				// stored check box's colours, font and border.
				JCheckBox checkbox = (JCheckBox) value;
				// The colours, font and enabled state come from this list, not from the list
				// argument.
				checkbox.setBackground(isSelected ? getSelectionBackground()
						: getBackground());
				checkbox
						.setForeground(isSelected ? getSelectionForeground()
								: getForeground());
				checkbox.setEnabled(isEnabled());
				checkbox.setFont(getFont());
				checkbox.setFocusPainted(false);
				checkbox.setBorderPainted(true);
				checkbox.setBorder(isSelected ? UIManager
						.getBorder(StringDecoder.decode("")) : noFocusBorder);
				return checkbox;
			}
		});
		 
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// locationToIndex returns -1 only for an empty list. A press below the last item
				// maps to the nearest index and toggles that item.
				int index = locationToIndex(e.getPoint());
				if (index != -1) {
					JCheckBox checkbox = (JCheckBox) getModel().getElementAt(index);
					checkbox.setSelected(!checkbox.isSelected());
					// The check state lives in the JCheckBox, not in the list model, so no model
					// event fires and a repaint is needed to show the change.
					repaint();
				}
			}
		});
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	 public CheckBoxList() {
	     super();
	     prepareRenderer();
	 }

	 public CheckBoxList(E[] listData) {
	     super(listData);
	     prepareRenderer();
	 }

	 public CheckBoxList(ListModel<E> dataModel) {
	     super(dataModel);
	     prepareRenderer();
	 }

	 public CheckBoxList(Vector<? extends E> listData) {
	     super(listData);
	     prepareRenderer();
	 }

}
