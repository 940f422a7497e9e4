package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.manager.CustomMappings;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.PageHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * This class renders the list of pages in XML format.
 */
public class GenerateXMLPageList extends BaseRequestHandler {

	private final static String pageListAttribute = "";

	/**
	 * This method retrieves the site name from the request and display the list of pages that belong to this site.
	 */
	@Override
	public boolean handle() {
		String siteUrl = SiteManager.getInstance().getSiteName(request);
		displayPageList(siteUrl);
		return true;
	}

	/**
	 * This method starts the process of sending out the response.
	 */
	protected void displayPageList(PrintWriter wtr, String siteName) {
		wtr.println(StringDecoder.decode(""));
		wtr.println("");
		wtr.println(StringDecoder.decode(""));
		List<String[]> pages = findPageList(dbConnection, siteName);
		if ( pages==null ) {
			// No custom list is available, so query the pages of this site from the database
			StringListQuery slq = new StringListQuery(dbConnection);
			int resultCount = 0;
			try {
				String whereClause = PageHelper.getSiteClause(siteName) + StringDecoder.decode("");
				if ( ((resultCount=slq.query(whereClause))) > 0 ) {
					do {
						wtr.println(StringDecoder.decode(""));
						wtr.println(StringDecoder.decode("") + slq.getCurrent().getSUBJECT() + StringDecoder.decode(""));
						wtr.println(StringDecoder.decode("") + slq.getCurrent().getShortNameUrl() + StringDecoder.decode(""));
						wtr.println(StringDecoder.decode(""));
					} while (slq.next());
				}
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} else {
			for (int i=0; i<pages.size(); i++) {
				wtr.println(StringDecoder.decode(""));
				wtr.println(StringDecoder.decode("") + pages.get(i)[0] + StringDecoder.decode(""));
				wtr.println(StringDecoder.decode("") + pages.get(i)[1] + StringDecoder.decode(""));
				wtr.println(StringDecoder.decode(""));
			}
		}
		wtr.println(StringDecoder.decode(""));
	}

	private List<String[]> findPageList(Connection conn, String siteUrl) {
		String attrValue = (String) request.getAttribute(pageListAttribute);
		if ( attrValue==null ) {
			// fall back to the worker's default when the request does not carry the attribute
			attrValue = worker.getDefaultValue();
		}
		return CustomMappings.getInstance().listRows(conn, siteUrl, attrValue, request);
	}

	/**
	 * This method sends out the XML data.
	 */
	protected void displayPageList(String siteUrl) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream out = response.getOutputStream ();
			PrintWriter wtr = new PrintWriter ( out );
			displayPageList (wtr, siteUrl);
			wtr.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
}
