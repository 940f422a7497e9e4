/*
 * Serves a site's page listing in one of two forms chosen by a request parameter: an XML sitemap
 * built as a string, or a JSP view given a site-filtered table accessor and the items gathered by
 * ProviderRegistry. Both handle and buildSiteMapXml narrow results to the current site only when
 * StaticConfig reports host-based mode. Both read the dbConnection and request inherited from
 * ServletHelperBase. The XML path returns before any table filtering runs.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.Article;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DbTableAccess;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.MappingList;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.ProviderRegistry;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class SiteMap extends ServletHelperBase {
	

	@Override
	public boolean handle() {			

		// Get the parameters we need to view
		String currentSite = SiteManager.getInstance().getSiteName(request);	
		// The comparison ignores case, and a missing parameter falls through to the JSP view
		// instead of failing.
		String xml = request.getParameter(StringDecoder.decode(""));		
		if(xml != null && xml.equalsIgnoreCase(StringDecoder.decode(""))) {
			this.displayXML(this.buildSiteMapXml(currentSite));
			return true;
		}		
		
		// Get the pages to display for this site
		DbTableAccess dda = new DbTableAccess(dbConnection);
		try {
			// The site name is wrapped between two fixed pieces only in host-based mode with a
			// non-empty name; every other case passes a single fixed filter argument.
			if(StaticConfig.getInstance().isHostBased() ) {
				if(currentSite != null && currentSite.length()!= 0) {				
					dda.filterBySite(StringDecoder.decode("") + currentSite + StringDecoder.decode(""));				
				} else
					dda.filterBySite(StringDecoder.decode(""));
			} else
				dda.filterBySite(StringDecoder.decode(""));				
			
		} catch (SQLException e) {
			// A failed filter stops the request here with an internal server error, so the JSP is
			// never reached.
			LoggingFW.log(40000, this, e.getMessage(), e);
			this.displayInternalServerError();
			return true;
		}

		List articles = ProviderRegistry.getInstance().collectItems(request, currentSite);				
		
		// -- Display the output		
		request.setAttribute(StringDecoder.decode(""), dda);
		request.setAttribute(StringDecoder.decode(""), articles);
		dispatchToJsp(StringDecoder.decode(""));		
		return true;
	}

	/**
	 * Builds the list of all available pages on this site and providing the remote 
	 * machine with a view of what pages can be indexed.
	 * @param site the current site name, may be null
	 * @return XML formatted sitemap
	 */
	private String buildSiteMapXml(String site) {

		StringBuffer xml = new StringBuffer();
		xml.append(StringDecoder.decode(""));
		xml.append(StringDecoder.decode(""));
		
		// Get the pages to display for this site
		String urlHost = getPageUrlHost();
		
		
		try {			
			
			MappingList allMapping = new MappingList(dbConnection);
			
			if(StaticConfig.getInstance().isHostBased() ) {
				if(site != null && site.length()!= 0)
					allMapping.loadWhere(StringDecoder.decode("") + site + "");				
				else
					allMapping.loadWhere(StringDecoder.decode(""));				
				
			} else
				allMapping.loadAll();			
			
			// With no mappings loaded the cursor walk is skipped entirely and only articles are
			// listed.
			if(allMapping.getCurrent() > 0) {			
				MappingList ml = allMapping;
				ExMAPPING mapping;
				do {
					// A continue inside this do-while still evaluates moveToPrevious() in the
					// condition, so skipped entries move the cursor just as written ones do.
					mapping = ml.moveToNext();
					
					// Skip entries whose description has the excluded prefix
					if(mapping.getDESCRIPTION() != null && mapping.getDESCRIPTION().startsWith(StringDecoder.decode(""))) 
						continue;				
								
					xml.append(StringDecoder.decode(""));	
					// Each location is the page URL host concatenated directly with the entry's
					// short-name URL; no separator is inserted between them.
					xml.append(StringDecoder.decode("")).append(urlHost + mapping.getShortNameUrl()).append(StringDecoder.decode(""));
					xml.append(StringDecoder.decode("")).append(FileUtil.formatDate(mapping.getLASTMODIFIED().getTime(), false)).append(StringDecoder.decode(""));
					xml.append(StringDecoder.decode(""));
					xml.append(StringDecoder.decode(""));
						
								
				} while(ml.moveToPrevious());
			}	
			
			
			// -- Get the list of all articles
			List allArticles = ProviderRegistry.getInstance().collectItems(request, site);
			// Articles are gathered by the same ProviderRegistry call, with the same arguments,
			// that handle uses for the JSP view.
			Iterator it = allArticles.iterator();
			while(it.hasNext()) {				
				Article art = (Article) it.next();
				
				xml.append(StringDecoder.decode(""));	
				xml.append(StringDecoder.decode("")).append(urlHost + art.getShortNameUrl()).append(StringDecoder.decode(""));
				xml.append(StringDecoder.decode("")).append(FileUtil.formatDate(art.getLastModified(), false)).append(StringDecoder.decode(""));
				xml.append(StringDecoder.decode(""));
				xml.append(StringDecoder.decode(""));
			}
				
			
		} catch (Throwable e) {										
			// Any failure, including errors, is logged with only its class name and message, and
			// the method still returns what was built.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
		}
		// The closing piece is appended after the try block, so a failure part-way still yields a
		// closed document holding the entries written before it.
		xml.append(StringDecoder.decode(""));	
		return xml.toString();
	}

}
