package com.velronia.wefmanager.client;

/**
 * Combo box entry pairing a display label with an expiration in days.
 */
class LinkExpiration {
	private String label;
	final PublicLinkDialog dialog;
	int days;

	public String toString() {
		return label;
	}

	LinkExpiration(PublicLinkDialog publiclinkdialog, String label, int days) {
		super();
		dialog = publiclinkdialog;
		this.label = label;
		this.days = days;
	}

}
