package com.velronia.core.util.events;

/** A part told by ConfigChangeNotifier when the settings change. Written from its implementers. */
public interface ConfigListener {

	public String getListenerName();

	/** display is set when the change is only shown, not applied. */
	public void configChanged(boolean display);
}
