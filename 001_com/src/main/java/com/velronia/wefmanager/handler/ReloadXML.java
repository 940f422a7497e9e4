/*
 * Runs the base handler, has UserManager reload its XML data, then replies with a text message and
 * returns true.
 */
package com.velronia.wefmanager.handler;

import com.velronia.wefmanager.users.UserManager;

import unnamed.StringDecoder;

public class ReloadXML extends SynaManHandler {
	@Override
	public boolean handle() {
		super.handle();
		UserManager.getInstance().reloadXML();
		displayText(StringDecoder.decode(""));
		return true;
	}
}
