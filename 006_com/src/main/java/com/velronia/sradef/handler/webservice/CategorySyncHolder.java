/*
 * Pairs a local ExCATEGORY with a remote one through plain setters and getters; the local one
 * starts as null.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExCATEGORY;

public class CategorySyncHolder {

	private ExCATEGORY localCategory;
	private ExCATEGORY remoteCategory;

	public CategorySyncHolder () {
		// The remote one starts as an ExCATEGORY built from null, so getRemote returns an object
		// before setRemote is called.
		remoteCategory = new ExCATEGORY(null);
	}

	public void setRemote(ExCATEGORY remote) {
		remoteCategory = remote;
	}

	public void setLocal(ExCATEGORY local) {
		localCategory = local;
	}

	public ExCATEGORY getLocal() {
		return localCategory;
	}

	public ExCATEGORY getRemote() {
		return remoteCategory;
	}
}
