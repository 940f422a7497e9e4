package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.StringUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.deploy.PageLookup;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteResolver;
import com.velronia.sradef.util.TemplateRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ViewPage extends PageHandler {

	private String markMatches(String aHtml) {
		String expression = StringDecoder.decode("");
		List runs = new ArrayList();
		
		if (RegexUtils.findAll(aHtml, expression, runs) == 0)
			return aHtml;

		StringBuffer buffy = new StringBuffer(aHtml);
		for (int i = 0; i < runs.size(); i++) {
			RegexMatch m = (RegexMatch) runs.get(i);
			
			int x = m.getEnd();
			buffy.setCharAt(x - 1, 'p');
			buffy.setCharAt(x - 2, 'l');
		}
		
		return buffy.toString();
	}

	private boolean checkAccess(ExMAPPING aM) {
		if (aM == null)
			return true;

		if (aM.getACCESSKEY() != null && !aM.getACCESSKEY().trim().isEmpty()) {
			String accessKey = request.getParameter(StringDecoder.decode(""));		// Checking if password is supplied
			String visitorAccessKeys = (String) request.getSession().getAttribute(StringDecoder.decode(""));	// Checking if password was kept in the session.

			if (accessKey == null) {
				if (visitorAccessKeys == null) {
					request.setAttribute(StringDecoder.decode(""), aM.getID());
					dispatchToJsp(StringDecoder.decode(""));
				} else {
					List keyList = StringUtil.parseAccessKeys(visitorAccessKeys);
					if (keyList.contains(aM.getACCESSKEY())) {
						return true;
					} else {
						request.setAttribute(StringDecoder.decode(""), aM.getID());
						dispatchToJsp(StringDecoder.decode(""));
					}
				}
				return false;
			}

			if (aM.getACCESSKEY().equals(accessKey)) {
				// OK. accessKey was supplied. Let's guard against the case when another access key has been supplied in the past
				if (visitorAccessKeys == null)
					request.getSession().setAttribute(StringDecoder.decode(""), accessKey);
				else
					request.getSession().setAttribute(StringDecoder.decode(""), visitorAccessKeys + StringDecoder.decode("") + accessKey);
				return true;
			}

			// Not a blank accessKey, but not a correct password either
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), aM.getID());
			dispatchToJsp(StringDecoder.decode(""));
			return false;
		}

		return true;
	}
	
	@Override
	public boolean handle() {
		/**
		 * The main purpose is to determine the MAPPING record that's to be presented to
		 * the user.
		 * 
		 * 1. Determine match, if any.
		 * 2. Throw 404 if necessary.
		 * 3. Render the content.
		 */

		String requestedName 	= (String) request.getAttribute(StringDecoder.decode(""));
		String orgSiteName 		= SiteResolver.getInstance().getSiteName(request);
		String siteName 		= orgSiteName;
		boolean hideControls 	= request.getAttribute(StringDecoder.decode("")) != null || request.getAttribute(StringDecoder.decode("")) != null;

		if (hideControls) {
			siteName = "";
		}

		String baseController 	= StaticConfig.getInstance().getControllerPath();
		if (requestedName == null)
			requestedName 		= request.getParameter("");

		if (requestedName == null)
			requestedName 		= StringDecoder.decode("");

		if (LoggingFW.isDebugEnabled(this))
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(siteName).append(StringDecoder.decode("")).append(requestedName).toString());
		TemplateRenderer tRend;
		ExMAPPING m = (tRend = new TemplateRenderer()).findMapping(dbConnection, requestedName, siteName);	// Let's get the Mapping
		
		if (!checkAccess(m)) return true;
		
		if (m != null) {												// When match is found.
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(m.getID().toString()).toString());

			request.setAttribute(StringDecoder.decode(""), m.getSUBJECT());

			String description = null, keyword = null;
			if (m.getDESCRIPTION() != null && !(m.getDESCRIPTION().length() == 0))
				description = m.getDESCRIPTION();
			else
				description = SiteResolver.getInstance().getCurrentSite(request).getMETADESC();
			
			if (m.getKEYWORD() != null && !(m.getKEYWORD().length() == 0))
				keyword = m.getKEYWORD();
			else
				keyword = SiteResolver.getInstance().getCurrentSite(request).getMETAKEYWORDSC();
			
			request.setAttribute(StringDecoder.decode(""), description);
			request.setAttribute(StringDecoder.decode(""), keyword);
			request.setAttribute(StringDecoder.decode(""), m.getID().toString());
			request.setAttribute(StringDecoder.decode(""), m.getSHORTNAME());

			// Now it's time to render the content
			String hashBCrumb = request.getParameter(StringDecoder.decode(""));
			String markedUpHTML = null;
			if ( (markedUpHTML = tRend.renderMappingMode(dbConnection, m, true, request, hashBCrumb)) == null) markedUpHTML = StringDecoder.decode("");
			String html = PageLookup.getInstance().lookup(dbConnection, m.getID().intValue(), m.getCATID().intValue(), m.getCREATEDON().getTime(), m.getLASTMODIFIED().getTime(), markedUpHTML, siteName, request); 

			if (hideControls)
				html = markMatches(html);
			
			request.setAttribute(StringDecoder.decode(""), html);
			
			if (request.getAttribute(StringDecoder.decode("")) != null) {
				dispatchToJsp(StringDecoder.decode(""));
			} else {
				if (request.getAttribute(StringDecoder.decode("")) == null) {
					dispatchToJsp(StringDecoder.decode(""));
				} else {
					dispatchToJsp(StringDecoder.decode(""));
				}
			}
			return true;
		}
		
		ExCATEGORY c = null;
		if ((c = tRend.findCategory(dbConnection, requestedName, orgSiteName)) != null) {
			String expandedCategoryTree = new TemplateRenderer().buildCategoryTree(dbConnection, c, requestedName, orgSiteName);
			if (expandedCategoryTree != null && expandedCategoryTree.length() > 0) {
				request.setAttribute(StringDecoder.decode(""), expandedCategoryTree);
				dispatchToJsp(StringDecoder.decode(""));
				return true;
			}
		}

		// Nothing matched; the worker's access flags decide whether a question page is offered instead of a 404
		boolean siteRequest = false;
		if (StaticConfig.getInstance().isHostBased()) {
			if (worker.getAccessFlags() > 0) {
				if (SiteResolver.getInstance().isDefaultSiteRequest(request) ) {
					if ((worker.getAccessFlags() & 0x10) == 0x10)	{
						siteRequest = true;
					}
				} else {
					if ((worker.getAccessFlags() & 2) == 2) 
						siteRequest = true;
				}
			}
		} else {
			if (worker.getAccessFlags() > 0 && (worker.getAccessFlags() & 1) == 1)
				siteRequest = true;
		}

		if (siteRequest && isNotBlank(requestedName)) {
			askQuestion(StringDecoder.decode(""), (baseController + StringDecoder.decode("")) + requestedName, baseController + StringDecoder.decode(""));
		} else {
			try {
				response.sendError(404);	// NOT FOUND
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return true;
	}
	
	private boolean isNotBlank(String aS) {
		if (StringUtil.isBlank(aS))
			return false;
		return true;
	}

}
