/*
 * A FlexTable that captures double-click, mouse-up and context-menu events and passes them to one
 * optional ListControlMouseListener. It also offers helpers that turn an event into the row and
 * column of the clicked cell. Every browser event the table receives has its propagation stopped
 * and its default action prevented before dispatch. Listeners then map the event back to a cell
 * through getSelectedRowFrom and getSelectedColumnFrom.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;

import unnamed.StringDecoder;

public class ListControl extends FlexTable {
	/**
	 * Holds at most one listener; while it is null, events are still stopped but nobody is told of
	 * them.
	 */
	private ListControlMouseListener mouseListener = null;

	public void setMouseClickListener(ListControlMouseListener l) {
		this.mouseListener = l;
	}

	public ListControl() {
		super();
		// These event types reach onBrowserEvent only because they are sunk here.
		this.sinkEvents(Event.ONDBLCLICK | Event.ONMOUSEUP | Event.ONCONTEXTMENU);
	}

	public void onBrowserEvent(Event event) {
		GWT.log(StringDecoder.decode(""), null);

		// Disable the default context menu at all times.
		event.stopPropagation();
		event.preventDefault();

		switch (DOM.eventGetType(event)) {

		case Event.ONDBLCLICK:
			if (this.mouseListener != null) {
				this.mouseListener.onDoubleClick(ListControl.this, event);
			}
			break;
		case Event.ONMOUSEUP:
			// Make sure the left button was clicked
			if (DOM.eventGetButton(event) == Event.BUTTON_LEFT) {
				GWT.log(StringDecoder.decode(""), null);
				if (this.mouseListener != null) {
					this.mouseListener.onClick(ListControl.this, event);
				}
			}
			// Right click
			if (DOM.eventGetButton(event) == Event.BUTTON_RIGHT || DOM.eventGetCtrlKey(event)) {
				// A left-button release with Ctrl held also lands here, so that one event reaches
				// both onClick and onRightClick.
				GWT.log(StringDecoder.decode(""), null);
				if (this.mouseListener != null) {
					this.mouseListener.onRightClick(ListControl.this, event);
				}
			}
			break;
		case Event.ONCONTEXTMENU: {
			// The context-menu event is only logged; its default action was already prevented
			// above.
			GWT.log(StringDecoder.decode(""), null);
			System.out.println(StringDecoder.decode(""));
			break;
		}
		default:
			break;
		}
	}

	public int getSelectedRowFrom(Event event) {
		// Ignore any click that doesn't fall within the cell
		Element td = getEventTargetCell(Event.as(event));
		if (td == null) {
			return -1;
		}

		// Determine row
		Element tr = DOM.getParent(td);
		Element body = DOM.getParent(tr);
		// The row is the position of the tr among its parent's children, so the third tr gives 2;
		// -1 comes back when the event target is not inside a cell.
		int row = DOM.getChildIndex(body, tr);

		return row;
	}

	public int getSelectedColumnFrom(Event event) {
		// Ignore any click that doesn't fall within the cell
		Element td = getEventTargetCell(Event.as(event));
		if (td == null) {
			return -1;
		}

		// Determine column
		Element tr = (Element) DOM.getParent(td);
		// The same walk one level shorter: the cell's position inside its row, counted from 0.
		int column = DOM.getChildIndex(tr, td);
		return column;
	}
}
