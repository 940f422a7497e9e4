package com.velronia.wefmanager.web;

import unnamed.StringDecoder;

public class DefaultChunkHandler extends BaseActionHandler {

	/**
	 * This is the core method
	 */
	@Override
	public boolean process () {

		redirectTo (StringDecoder.decode (""));

		return true;
	}

}
