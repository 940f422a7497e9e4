/*
 * Test handler that answers every request with the text "1" and reports it as handled.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.sradef.servlet.helper.ServletHelperBase;

/**
 * A simple test handler
 */
public class MobileTest extends ServletHelperBase {

	@Override
	public boolean handle() {
		displayText("1");
		return true ;
	}

}
