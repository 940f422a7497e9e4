/*
 * Shows the ISP tools page: it adds a breadcrumb built from fixed labels and then dispatches to a
 * JSP.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;

import unnamed.StringDecoder;

public class ISPTools extends SyncrifyHandler {

	/* (non-Javadoc)
	 * @see com.velronia.syncrify.handler.SyncrifyHandler#dealWithIt()
	 */
	@Override
	protected void dealWithIt() {
		// The breadcrumb is added before dispatchToJsp so the page can render it.
		BreadcrumbHolder crum = new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		addBreadcrum(crum, StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

}
