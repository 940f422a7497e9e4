/*
 * ClickableTable forwards left clicks, right or Ctrl clicks, and double clicks here; double clicks
 * arrive through onCellMouseOver.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;

public interface TableEventListener {
	public void onCellLeftClick(Widget sender, Event event);
	public void onCellRightClick(Widget sender, Event event);
	public void onCellMouseOver(Widget sender, Event event);
	
}
