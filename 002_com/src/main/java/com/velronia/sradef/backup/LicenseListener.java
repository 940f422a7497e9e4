package com.velronia.sradef.backup;

/** A part that keeps licence state of its own and reloads it when asked. */
public interface LicenseListener {
	/** Reloads the licence state. */
	void refresh();

	String getName();
}
