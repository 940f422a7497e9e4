/*
 * Loads an image named by setting 256 and hands it to a platform application object through
 * reflection to set the dock icon; any failure along the way, including a missing class, is logged
 * at level 40000 instead of thrown.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.SettingsStore;

import java.awt.Image;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;

import unnamed.StringDecoder;

public class DockIconSetter {

	/**
	 * Tests a URL by opening a stream to it; any Throwable, including a malformed address, counts
	 * as unreachable.
	 */
	private boolean isReachable(String spec) {
		try {
			URL url = new URL(spec);
			url.openStream();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public void applyIcon() {
		try {
			// The windowDckImage may be a file or URL based
			String windowDckImage = SettingsStore.getInstance().getPropertyForCode(256);

			URL url;
			if (windowDckImage.startsWith(StringDecoder.xorDecode(""))) {
				url = new URL(windowDckImage);
				if (!isReachable(windowDckImage)) {
					// An unreachable remote image falls back to a resource bundled with this
					// class.
					url = getClass().getResource("");
				}
			} else {
				url = getClass().getResource(windowDckImage);
			}

			Image image = new ImageIcon(url).getImage();

			// The dock icon is set through reflection
			Class<?> appClass = Class.forName(StringDecoder.xorDecode(""));
			Method getMethod = appClass.getMethod(StringDecoder.xorDecode(""));
			Object appInstance = getMethod.invoke(null);
			Method setIconMethod = appInstance.getClass().getMethod(
					StringDecoder.xorDecode(""), Image.class);
			setIconMethod.invoke(appInstance, image);
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}
}
