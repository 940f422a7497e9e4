package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.plugin.PluginManager;

import java.sql.Connection;

import unnamed.StringDecoder;

public class PageScriptFetcher extends ClientScriptConverter {

	
	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle() {
		String name = request.getParameter(StringDecoder.decode(""));
		String shortNameUrl = request.getParameter(StringDecoder.decode(""));
		String id = request.getParameter(StringDecoder.decode(""));
		
		if (name==null||shortNameUrl==null||id==null){
			sendXml(StringDecoder.decode(""));
			return true;	
		}
		
		String data = fetchPageData(id, shortNameUrl);
		
		
		String content = formatData(request, name.equals(StringDecoder.decode("")), data, shortNameUrl);
		sendXml(content);
		return true;
	}

	
	
	
	
	
	
	protected String fetchPageData(String id, String shortNameUrl){
		
		PageIncludeProcessor pageProcessor = new PageIncludeProcessor();


		// see if plugin can do the job
		String data = null;
		if ( (data=queryPageContent(this.dbConnection, id, shortNameUrl))==null){			
			// let's first find the mapping
			ExMAPPING mapping=null;
			if ( (mapping = pageProcessor.findMapping(this.dbConnection, id, shortNameUrl))!=null){
				return pageProcessor.renderMapping(this.dbConnection, mapping, false, this.request, null);
			}

			// fall back to the page kept in the session
			if ( (data = (String)this.request.getSession().getAttribute(""))!=null){
				String name = data;
				this.request.getSession().removeAttribute("");
				return data;
			}
			data = StringDecoder.decode("");

		}
		
		
		return data;
	}
	
	
	
	/**
	 * Asks the plugin for the content at the given short url and category
	 * 
	 * @param dbConnection
	 * @param cat
	 * @param shortNameUrl
	 * @return the content, or null when the plugin does not handle the request
	 */
	private String queryPageContent(Connection dbConnection, String cat, String shortNameUrl){
		return PluginManager.getInstance().resolveRequest(dbConnection, cat, shortNameUrl, request);
	}


}
