/*
 * Produces a site map for the current site, either as an XML string written straight to the
 * response or by forwarding to a JSP. buildSiteMap walks the database mapping rows and then the
 * article entries from the handler registry. It appends each one as a URL prefixed with the host
 * URL, plus its last-modified date. handle picks the output from a request parameter; on the JSP
 * path it runs a domain sub-table query and hands that query object and the feed list to the view
 * as request attributes.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.DomainSubTable;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.installer.ArticleEntry;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.HandlerRegistry;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class SiteMap extends BaseRequestHandler {

	/**
	 * Any failure inside the try is only logged, so the caller still gets the text built so far
	 * followed by the closing fragment.
	 */
	private String buildSiteMap(String siteURL) {

		StringBuffer buff = new StringBuffer();

		buff.append("");
		buff.append(unnamed.StringDecoder.decode(""));

		final String baseUrlWithHost = getPageUrlHost();

		try {
			final StringListQuery dbOperator = new StringListQuery(this.dbConnection);
			// In host-based mode the rows are narrowed to the requested site, with a separate
			// query when no site name is known; otherwise every mapping is read.
			if(StaticConfig.getInstance().isHostBased()){
				if(siteURL==null || siteURL.length()==0){
					dbOperator.query(unnamed.StringDecoder.decode(""));
				} else {
					dbOperator.query(unnamed.StringDecoder.decode("") + siteURL + "");
				}
			} else {
				dbOperator.queryAll();
			}
			// The do-while reads the current row before advancing, so it needs at least one row;
			// the row count guard keeps an empty result from touching the cursor.
			if(dbOperator.getRowCount()>0){
				ExMAPPING data ;
				do {
					data  = dbOperator.getCurrent();
					// Because this is a do-while, continue jumps to moveNext, so a skipped row
					// still advances the cursor instead of stalling the loop.
					if(data.getDESCRIPTION()!=null && data.getDESCRIPTION().startsWith(unnamed.StringDecoder.decode(""))){
						// entries with this description prefix are left out of the sitemap
						continue;
					}
					buff.append(unnamed.StringDecoder.decode(""));
					buff.append(unnamed.StringDecoder.decode(""))
							.append(baseUrlWithHost + data.getShortNameUrl())
							.append(unnamed.StringDecoder.decode(""));
					buff.append(unnamed.StringDecoder.decode(""))
							.append(FileUtils.formatDate(data.getLASTMODIFIED().getTime(), false))
							.append(unnamed.StringDecoder.decode(""));
					buff.append(unnamed.StringDecoder.decode(""));
					buff.append(unnamed.StringDecoder.decode(""));
				} while (dbOperator.moveNext());
			}
			// now appending the feed entries
			for(Iterator it = HandlerRegistry.getInstance().collectFeeds(request, siteURL).iterator(); it.hasNext();){
				// Each feed entry is written with the same fragment layout as a mapping row, so
				// both kinds show up as like entries in the output.
				final ArticleEntry entry = (ArticleEntry)it.next();
				buff.append(unnamed.StringDecoder.decode(""));
				buff.append(unnamed.StringDecoder.decode(""))
						.append(baseUrlWithHost + entry.getShortNameUrl())
						.append(unnamed.StringDecoder.decode(""));
				buff.append(unnamed.StringDecoder.decode(""))
						.append(FileUtils.formatDate(entry.getLastModified(), false))
						.append(unnamed.StringDecoder.decode(""));
				buff.append(unnamed.StringDecoder.decode(""));
				buff.append(unnamed.StringDecoder.decode(""));
			}
		} catch (Throwable ex) {
			LoggingFW.log( 40000, this, unnamed.StringDecoder.decode("") + ex.getClass().getName() + unnamed.StringDecoder.decode("") + ex.getMessage());
		}
		// This sits outside the try so the document is closed even after a logged failure.
		buff.append(unnamed.StringDecoder.decode(""));
		return buff.toString();
	}

	@Override
	public boolean handle() {

		final String siteURL = SiteManager.getInstance().getSiteName(request);
		final String originalXML = request.getParameter(unnamed.StringDecoder.decode(""));

		// Only a parameter matching the expected value, compared case-insensitively, returns the
		// generated XML; any other value or none falls through to the JSP view.
		if(originalXML!=null && originalXML.equalsIgnoreCase(unnamed.StringDecoder.decode(""))){
			final String generatedXML = buildSiteMap( siteURL);
			displayXML(generatedXML);
			return true;
		}

		final DomainSubTable domSubDB = new DomainSubTable(this.dbConnection);
		// A query failure here ends the request with a server error, unlike buildSiteMap, which
		// logs errors and carries on.
		try {
			if(StaticConfig.getInstance().isHostBased()){
				if(siteURL==null || siteURL.length()==0){
					domSubDB.query(unnamed.StringDecoder.decode(""));
				} else {
					domSubDB.query(unnamed.StringDecoder.decode("") + siteURL +unnamed.StringDecoder.decode(""));
				}
			} else {
				domSubDB.query(unnamed.StringDecoder.decode(""));
			}
		} catch (SQLException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
			displayInternalServerError();
			return true;
		}

		final List articleEntries = HandlerRegistry.getInstance().collectFeeds( request, siteURL);
		// The query object itself goes into the request, so the view reads rows from it in
		// whatever state it was left here.
		request.setAttribute(unnamed.StringDecoder.decode(""), domSubDB);
		request.setAttribute(unnamed.StringDecoder.decode(""), articleEntries);
		dispatchToJsp(unnamed.StringDecoder.decode(""));
		return true;
	}
}
