package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.manager.CustomMappings;
import com.velronia.sradef.util.PageHelper;

import java.sql.Connection;

import unnamed.StringDecoder;

/**
 * This class fetches the content of a page and sends it back in XML format.
 */
public class PageScriptFetcher extends ClientScriptConverter {

	/**
	 * This method returns the content for named page: the content resolved by the custom
	 * mappings if any, otherwise the rendered page mapping, otherwise content stored in the session.
	 */
	protected String fetchPageData(String pageName, String siteName) {
		PageHelper pHelper = new PageHelper();
		String htmlContent = fetchCachedPage(dbConnection, pageName, siteName);
		if ( htmlContent==null ) {
			ExMAPPING page = pHelper.findMapping(dbConnection, pageName, siteName); 
			if ( page==null ) {
				String content = (String) request.getSession().getAttribute("");
				if ( content!=null ){
					request.getSession().removeAttribute("");
					return content;
				}
				htmlContent = StringDecoder.decode("");
			} else {
				 return pHelper.renderMapping(dbConnection, page, false, request, null);
			}
		}
		return htmlContent;
	}

	/**
	 * This is the implementation of the method defined in the base class.
	 * @see BaseRequestHandler#handle()
	 */
	@Override
	public boolean handle() {

		String inline = request.getParameter(StringDecoder.decode(""));
		String siteName = request.getParameter(StringDecoder.decode(""));
		String pageName = request.getParameter(StringDecoder.decode(""));
		if ( inline==null || siteName==null || pageName==null ) {
			sendXml(StringDecoder.decode(""));
			return true;
		}
		String xml = fetchPageData(pageName, siteName);
		sendXml(formatData(request, inline.equals(StringDecoder.decode("")), xml, siteName));
		return true;
	}

	/**
	 * This method asks the custom mappings for the content of the page being requested.
	 */
	private String fetchCachedPage(Connection conn, String pageName, String siteName) {
		CustomMappings cMap = CustomMappings.getInstance();
		return cMap.resolveValue(conn, pageName, siteName, request);
	}
}
