/*
 * Answers every request by writing the text 1 and returning true.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

public class MobileTest extends BaseRequestHandler {
	public MobileTest(){
	}
	@Override
	public boolean handle(){
		displayText(  "1" );
		return true;
	}
}
