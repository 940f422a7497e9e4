package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.Image;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;

import unnamed.StringDecoder;

public class TaskbarIconLoader {


	/**
	 *
	 * @param : String urlString is passed for network URL checking
	 * @return Returns a boolean value.
	 * "true" for a reachable URL.
	 * "false" for an unreachable URL.
	 */
	private boolean isUrlReachable (String urlString) {
		try {
			URL checkUrl = new URL(urlString);

			// "openStream()" will throw an exception if
			// the URL is not reachable, and this is
			// the check for "true" or "false".
			checkUrl.openStream();
			return true;
		}
		catch (Throwable ex) {
			return false;
		}
	}



	public void setTaskbarIcon() {
		String iconPathName = null;
		URL iconLocationUrl = null;

		try {
			iconPathName =	LicenseProperties.getInstance().getKeyValue(256);

			if (iconPathName.startsWith(StringDecoder.decode(""))) {
				//then it is a network resource
				iconLocationUrl = new URL(iconPathName);

				//check if the network URL is reachable.i.e. if the machine is online or not.
				if (!isUrlReachable(iconPathName)) {
					iconLocationUrl = getClass().getResource("");
				}
			} else {
				iconLocationUrl =  getClass().getResource(iconPathName);
			}

			Image taskIconImage = new ImageIcon(iconLocationUrl).getImage();

			Class applicationClass = Class.forName(StringDecoder.decode(""));

			Method m        = applicationClass.getMethod(StringDecoder.decode(""),  (Class[])null);
			Object application    = m.invoke(null, (Object[])null);
			m = application.getClass().getMethod(StringDecoder.decode(""), new Class[]{Image.class});
			m.invoke(application, new Object[]{taskIconImage});
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}
}
