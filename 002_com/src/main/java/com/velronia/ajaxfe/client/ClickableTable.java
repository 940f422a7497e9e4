package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;

import unnamed.StringDecoder;

public class ClickableTable extends FlexTable
{
	
	private TableEventListener listener = null; 

    /**
     * Gets the row for the specified event. Notice that this
     * method will return a row on mouse over the table header.
     *
     * @param event the event that caused this call
     * @return the row index for the specified event, or <code>-1</code>
     */
    public int getEventRow(Event event)
    {
        Element targetCell = getEventTargetCell(Event.as(event));
        if (targetCell == null)
        {
            return -1;
        }
        Element tr = DOM.getParent(targetCell);
        Element body = DOM.getParent(tr);
        return DOM.getChildIndex(body, tr);
    }
	
    /**
     * Forwards double clicks, mouse-up events (left button, right button or
     * Ctrl) to the listener and logs context menu events.
     */
    @SuppressWarnings("deprecation")
	public void onBrowserEvent(Event event)
    {
   		GWT.log(StringDecoder.decode(""), null);
   		event.stopPropagation();
        event.preventDefault();
        
        switch (DOM.eventGetType(event))
        {
            case Event.ONDBLCLICK:
               	if (listener != null){
               		listener.onCellMouseOver(this, event);
               	}
                break;

            case Event.ONMOUSEUP:
           		if (DOM.eventGetButton(event) == Event.BUTTON_LEFT){
               		GWT.log(StringDecoder.decode(""), null);
            		if (listener != null){
                		listener.onCellLeftClick(this, event);
                	}
            	}
               
               
            	if ((DOM.eventGetButton(event) == Event.BUTTON_RIGHT) || DOM.eventGetCtrlKey(event)){
              		GWT.log(StringDecoder.decode(""), null);
               		if (listener != null) 
                		listener.onCellRightClick(this, event);
           		}
               break;

            	case Event.ONCONTEXTMENU:
           		GWT.log(StringDecoder.decode(""), null);
            	System.out.println(StringDecoder.decode(""));
            	break;
        }
    }
   
    /**
     * Constructor
     */
   	public ClickableTable()
   	{
        // We want to listen to all these events
        sinkEvents(Event.ONDBLCLICK | Event.ONMOUSEUP | Event.ONCONTEXTMENU);
   	}
   	
   	/**
   	 * Set the listener to the specified value
   	 * 
   	 * @param listener
   	 */
   	public void setListener (TableEventListener listener){
   		this.listener = listener;
   	}
   	
 	/**
   	 * Gets column for the specified event. Notice that this
   	 * method will return a cell on mouse over of the table header.
   	 *
   	 * @param event the event that caused this call
   	 * @return the column index for the specified event, or <code>-1</code>
   	 */
   	public int getEventColumn(Event event) 
    {
   		Element targetCell = getEventTargetCell(Event.as(event));
   		
   		if (targetCell == null){
   			return -1;
   		}
   		
   		Element tr = DOM.getParent(targetCell);
   		
   		return DOM.getChildIndex(tr, targetCell);
   	}
}
