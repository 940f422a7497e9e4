/*
 * Extends a flexible table with mouse handling. It subscribes to a fixed set of browser events,
 * stops each one from propagating or running its default action, and forwards double clicks, left
 * clicks, and right or Ctrl clicks to one optional listener. Listeners pass the event to
 * getSelectedRowFrom and getSelectedColumnFrom to find the cell that was hit.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;

import unnamed.StringDecoder;

public class ListControl extends FlexTable {
	
	private ListControlMouseListener mouseListener = null;
	
	
	/**
	 * Walks from the cell up to its row and then to the row's parent, and returns the row's index
	 * there, so with a header in row 0 the first data row is 1; returns -1 when the event did not
	 * land in a cell.
	 */
	public int getSelectedRowFrom(Event e) {
		Element target = getEventTargetCell(Event.as(e));
		if (target == null) {
			return -1;
		}
		
		// Return Y position of the clicked cell
		Element tr = DOM.getParent(target);
		Element body = DOM.getParent(tr);
		return DOM.getChildIndex(body, tr);
		
	}
	
	/**
	 * Returns the cell's index among its row's children, or -1 when no cell was hit.
	 */
	public int getSelectedColumnFrom(Event e) {
		Element target = getEventTargetCell(Event.as(e));
		if (target == null) {
			return -1;
		}
		
		// Return X position of the clicked cell
		Element tr = DOM.getParent(target);
		return DOM.getChildIndex(tr, target);
		
	}
	

	
	/**
	 * Only one listener is kept, so a new call replaces the old one and null turns forwarding off.
	 */
	public void setMouseClickListener(ListControlMouseListener listener) {
		this.mouseListener = listener;
	}
	
	
	
	public ListControl() {

		sinkEvents(262154);

	}
	

	@Override
	public void onBrowserEvent(Event event) {
		// Keep the event from reaching parent widgets
		event.stopPropagation();
		// Both calls run for every sunk event, before its type is checked.
		event.preventDefault();
		
	    switch (DOM.eventGetType(event)) {

	      case Event.ONDBLCLICK: {
	    	  if (mouseListener != null) {
	    		  mouseListener.onDoubleClick(this, event);
	    	  }
	    	  break;
	      }
	      case 8: {
	    	  if (DOM.eventGetButton(event) == Event.BUTTON_LEFT) {
	    		  if (mouseListener != null) {
	    			  mouseListener.onClick(this, event);
	    		  }
	    	  }
	    	  // This is checked separately from the left-button test, so a left click with Ctrl
	    	  // held reaches both onClick and onRightClick.
	    	  if (DOM.eventGetButton(event) == Event.BUTTON_RIGHT || DOM.eventGetCtrlKey(event)) { 
	    		  if (mouseListener != null) {
	    			  mouseListener.onRightClick(this, event);
	    		  }
	    	  }
	    	  break;
    	  }
	      
	      case 262144: {
	    	  System.out.println(StringDecoder.decode(""));
	      }
	      

	    }		
	}
	

}
