/*
 * Writes the pages of the current site as an XML-style list to the servlet response. handle uses
 * the site name as the module id, and displayPageList sets the content type, writes through a
 * PrintWriter and flushes. The entries come from a plugin when getPageList returns non-null, and
 * otherwise from a database query run through QueryResultList.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.QueryResultList;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.plugin.PluginManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class GenerateXMLPageList extends ServletHelperBase {
	
	private static final String listHeaderTag = "";

	
	
	protected void displayPageList(PrintWriter pw, String moduleId){
		pw.println(StringDecoder.decode(""));
		pw.println(listHeaderTag);
		pw.println(StringDecoder.decode(""));
		
		// see if plugin can do the job
		List ps=null;
		// Only a null result from the plugin selects the database path; an empty plugin list still
		// counts as handled and prints no entries.
		if ( (ps = getPageList(this.dbConnection, moduleId))==null){		
			QueryResultList dqr = new QueryResultList(this.dbConnection);
			try {
				int count = dqr.runQuery(PageIncludeProcessor.normalizeValue(moduleId) + StringDecoder.decode(""));
				// The do-while reads the current record before calling moveNext, so it is entered
				// only when the query returned rows.
				if (count > 0){
					do {
						pw.println(StringDecoder.decode(""));
						pw.println( StringDecoder.decode("") + dqr.getCurrentRecord().getSUBJECT() + StringDecoder.decode(""));
						pw.println(StringDecoder.decode("") + dqr.getCurrentRecord().getShortNameUrl() + StringDecoder.decode(""));
						pw.println(StringDecoder.decode(""));
					} while (dqr.moveNext());
				}
			} catch (SQLException e){
				// A failed query is logged, and the closing line below is still printed, so the
				// list is always closed.
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} else {
			// each entry holds the subject and the short name url
			for (int i=0;i<ps.size();i++){
				pw.println(StringDecoder.decode(""));
				pw.println( StringDecoder.decode("") + ((String[])ps.get(i))[0] + StringDecoder.decode(""));
				pw.println(StringDecoder.decode("") + ((String[])ps.get(i))[1] + StringDecoder.decode(""));
				pw.println(StringDecoder.decode(""));
			}
		}
		pw.println(StringDecoder.decode(""));
	}




	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle() {
		String moduleId = SiteManager.getInstance().getSiteName(request);
		displayPageList(moduleId);
		return true;
	}

	
	/**
	 * An IOException while opening the stream is logged, and nothing is written.
	 */
	protected void displayPageList(String moduleId){
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream outform = this.response.getOutputStream();
			PrintWriter pw = new PrintWriter(outform);
			displayPageList(pw, moduleId);
			pw.flush();
		} catch (IOException e){
			LoggingFW.log(40000, this, e.getMessage());
		}

	}


	


	/**
	 * Asks the plugin for the list of pages of the given module
	 * 
	 * @param dbConnection
	 * @param name
	 * @return the pages, or null when the plugin does not handle the request
	 */
	private List<String[]> getPageList(Connection dbConnection, String name){
		
		// A category set as a request attribute wins; otherwise the worker's category is used.
		String cat = (String) request.getAttribute("");
		if (cat==null){
			cat = worker.getCategory();
		}
		

		return PluginManager.getInstance().getRecords(dbConnection, name, cat, request);
	}
	
	
}
