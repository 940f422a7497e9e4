/*
 * Carries the settings for a marker footer: whether it is used, its message text and the host it
 * names. Both getters fill in a default when the field is null or only whitespace and store it, so
 * later calls return that value until a setter replaces it.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.NetworkUtils;
import com.velronia.xeams.util.BrandingSettings;

import unnamed.StringDecoder;

public class HolderForJunkMarkerInFooter {

	private String footerMessage;
	private String footerHost;
	private boolean useFooter;

	// No-args constructor for JavaBeans
	public HolderForJunkMarkerInFooter() {
	}

	public String getFooterMessage() {
		if (footerMessage == null || footerMessage.trim().length() == 0) {
			// The default message places the branded product name from BrandingSettings among
			// fixed text pieces.
			StringBuilder message = new StringBuilder(StringDecoder
					.decode(""))
					.append(BrandingSettings.getInstance().getProductName())
					.append(
							StringDecoder
									.decode(""))
					.append(
							StringDecoder
									.decode(""))
					.append(
							StringDecoder
									.decode(""));
					footerMessage = message.toString();
		}
		return footerMessage;
	}

	public void setUseFooter(boolean b) {
		useFooter = b;
	}

	public void setFooterMessage(String string) {
		footerMessage = string;
	}

	public String getFooterHost() {
		if (footerHost == null || footerHost.trim().length() == 0) {
			// Defaults to the address that NetworkUtils reports for this machine.
			footerHost = NetworkUtils.getLocalIp();
		}
		return footerHost;
	}

	public void setFooterHost(String string) {
		footerHost = string;
	}

	public boolean isUseFooter() {
		return useFooter;
	}
}
