/*
 * Callbacks notified with a ClientEvent when a session opens or closes.
 */
package com.velronia.dns;

import java.util.EventListener;

/**
 * Callback during a session
 */

public interface SessionListener extends EventListener {
	void onOpened( ClientEvent event);
	void onClosed( ClientEvent event);
}
