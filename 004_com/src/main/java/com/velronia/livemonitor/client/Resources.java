/*
 * Image bundle that supplies the three face icons LiveMonitor's table picks by message type, each
 * loaded from the named PNG.
 */
package com.velronia.livemonitor.client;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

interface Resources extends ClientBundle {
	@Source ("spamFace.png")
	public ImageResource spamFace();

	@Source ("possibleSpamFace.png")
	public ImageResource possibleSpamFace();

	@Source ("goodFace.png")
	public ImageResource goodFace();
}
