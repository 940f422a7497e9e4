/*
 * Adds a breadcrumb and dispatches to a JSP page, without reading request parameters or checking
 * authorization.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;

import unnamed.StringDecoder;

public class ISPTools extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		// Add breadcum
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""),
				StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));

		// Show the page
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

}//~
