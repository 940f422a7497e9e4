/*
 * Callbacks that ListControl calls with itself as sender and the raw browser event. The listener
 * can pass that event to getSelectedRowFrom or getSelectedColumnFrom.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;

public interface ListControlMouseListener {
	void onDoubleClick(Widget sender, Event event);
	void onRightClick(Widget sender, Event event);
	void onClick(Widget sender, Event event);
}
