/*
 * Serves a site's sitemap in two forms, chosen by a request parameter. One form is an XML document
 * built in memory: page mappings from the database come first, then topics gathered from the
 * registered filters. The other form runs a database query whose scope depends on host-based
 * configuration and the site name, then hands the helper and the filter topics to a JSP. Both
 * paths resolve the site name from the request first, and the query scoping rule is the same in
 * each.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DefaultDbHelper;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.api.Topic;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.FilterRegistry;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class SiteMap extends PageHandler {

	@Override
	public boolean handle() {

		String siteName = SiteManager.getInstance().getSiteName(request);
				
		String pageName;
		// Only an exact match of the parameter, ignoring case, selects the XML output. A missing
		// or different value falls through to the JSP path.
		if ( (pageName = request.getParameter(StringDecoder.decode("_R_LVhvpwDZajNF-WLRDpw")))!=null && pageName.equalsIgnoreCase(StringDecoder.decode("e8U55yLuSzRWXE3onnC0sgfWsUeCjN1gXsKorhvS"))) {
			displayXML(buildSiteMapXml(siteName));
			return true;
		}
		
		// The helper is queried here and stored on the request below, so the JSP reads the results
		// from this same object.
		DefaultDbHelper dbHelper = new DefaultDbHelper(dbConnection);  
		try {
			// With host-based configuration, a non-empty site name narrows the query to that site.
			// An empty or null name uses the unscoped host-based query instead.
			if (StaticConfig.getInstance().isHostBased() )				
				if (siteName != null && siteName.length() != 0)
					dbHelper.query(StringDecoder.decode("P5kMjipFRbP95eg7L59uyw")+siteName+StringDecoder.decode("2DEnYwNnWEeCdxeHZB4SnA"));
				else
					dbHelper.query(StringDecoder.decode("rXIvAn2xq9SSk2kY9CGe7Q"));	
			else
				dbHelper.query(StringDecoder.decode("5y4aE2LP1Fym7GAmsu7f2LA"));	
		} catch (SQLException e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			// A query failure ends the request with a server error before any attributes are set
			// or the JSP is dispatched.
			displayInternalServerError();
			return true;
		}		
		
		// Topics are collected separately from the database rows, and both are exposed to the JSP.
		List<Topic> topics = FilterRegistry.getInstance().collectFromFilters(request, siteName);
				
		 
		request.setAttribute(StringDecoder.decode("AVDG1bkVKXi86Hf5QnanzQHFd-M_aUndfzE4dI_o"), dbHelper);
		request.setAttribute(StringDecoder.decode("EyYLb7BCFfhSwwb4xBk0JoEDtexF-PzzcmNXusKy"), topics);
		
		dispatchToJsp(StringDecoder.decode("YUCEG9gB949NLGkwibtmEQ"));
		return true;
	}
	
	// Builds the sitemap XML from the site's mappings and the filter topics
	private String buildSiteMapXml(String siteName) {
		// Opening markup is appended first and closing markup last. The closing part is appended
		// even if the catch below runs, so a failure midway still returns a document that is
		// closed.
		StringBuffer buff = new StringBuffer();
		
		buff.append(StringDecoder.decode("H9QIhsv-l5tOUABnr-slMIKUaW6bbqyCcCogJts9"));
		buff.append(StringDecoder.decode("tSroXjsLYnmtk7T9wxhNwD4BYoTV8CPXfzATad3f"));
		
		String url = getPageUrlHost(); 
		
		StringListQuery strQuery;
		ExMAPPING mappingObj;
		try {
			strQuery = new StringListQuery(dbConnection);
			
			// Uses the same scoping rule as handle(): site-specific, all-sites host-based, or
			// every row when configuration is not host-based.
			if (StaticConfig.getInstance().isHostBased() )				
				if (siteName != null && siteName.length() != 0)
					strQuery.query(StringDecoder.decode("PteaiJhO1mM1s-w859wqzQ")+siteName+"");
				else
					strQuery.query(StringDecoder.decode("cEtqVODtquvlLhPwJB-UuQ"));	
			else
				strQuery.queryAll();							
		
			// The row-count check guards the do-while, which reads the current row before
			// advancing. An empty result therefore emits no mapping entries.
			if (strQuery.getRowCount() > 0) {								
				do {						
					mappingObj = strQuery.getCurrent();					
					// A row is left out only when its description starts with the decoded prefix.
					// A null description is included.
					if (mappingObj.getDESCRIPTION() == null || !mappingObj.getDESCRIPTION().startsWith(StringDecoder.decode("BguCp8NL3ye-1jgrBFJ7d2mkurxrJ4cXihuGFRd2"))) {						
						buff.append(StringDecoder.decode("DmqRLY5H9EnF5qyak2Ujt1gj34rAEX6ypN5qU9b8"));	
						buff.append(StringDecoder.decode("D-Q0WC_JsUacoZFJgFCK52YSWaHr_4dqc9vfqIDb"))
							.append(url + mappingObj.getShortNameUrl())
							.append(StringDecoder.decode("ulFFvdi2wDiH_ugpkMb7iw"));
						buff.append(StringDecoder.decode("huRXJ_NKkKi-jaYyVZfThP2XJolrNgC8qE5qHyZt"))
							.append(FileUtil.formatDate(mappingObj.getLASTMODIFIED().getTime(), false))
							.append(StringDecoder.decode("Hv-J7dLoGUAV3XzGnlHVc63XCP_xDcqJ"));
						buff.append(StringDecoder.decode("PjAjvZRUEi-23oOV5qysNwwm9dPzdQIb"));						
						buff.append(StringDecoder.decode("xw6m3kXH6EMGLlGVbkGyYQ"));
					}
				} while (strQuery.next()); 					
			}
			
			// Filter topics are appended after all database rows, with the same entry structure,
			// so they always follow the mappings in the output.
			List<Topic> topics = FilterRegistry.getInstance().collectFromFilters(request, siteName);
			Iterator<Topic> it ;
			for(it = topics.iterator(); it .hasNext(); ) {
				Topic topic = (Topic) it.next();
				buff.append(StringDecoder.decode("DmqRLY5H9EnF5qyak2Ujt1gj34rAEX6ypN5qU9b8"));	
				buff.append(StringDecoder.decode("D-Q0WC_JsUacoZFJgFCK52YSWaHr_4dqc9vfqIDb"))
					.append(url + topic.getShortNameUrl())
					.append(StringDecoder.decode("ulFFvdi2wDiH_ugpkMb7iw"));
				buff.append(StringDecoder.decode("huRXJ_NKkKi-jaYyVZfThP2XJolrNgC8qE5qHyZt"))
					.append(FileUtil.formatDate(topic.getLastModified() , false))
					.append(StringDecoder.decode("Hv-J7dLoGUAV3XzGnlHVc63XCP_xDcqJ"));
				buff.append(StringDecoder.decode("PjAjvZRUEi-23oOV5qysNwwm9dPzdQIb"));						
				buff.append(StringDecoder.decode("xw6m3kXH6EMGLlGVbkGyYQ"));			
			}
			
		} catch (Throwable e) {
			// Any Throwable, including a runtime error from a row, is logged with its class name
			// and message. The partial buffer is still returned.
			LoggingFW.log(40000, this, StringDecoder.decode("z8UdJH-ViDR5VxQZ1x6XUA") + e.getClass().getName() +
					StringDecoder.decode("BghGQTY02jjIX0MwYun0yA") + e.getMessage());
		}

		buff.append(StringDecoder.decode("y9pMJu36Dtub3zybs0eRDZkyAwbtvlWc"));
		return buff.toString(); 
	}
}
