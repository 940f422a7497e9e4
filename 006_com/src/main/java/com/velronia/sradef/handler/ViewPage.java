package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.manager.CustomMappings;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.PageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ViewPage extends BaseRequestHandler {

	/** Shows the page mapped to the requested category. If there is none, the category page is shown,
	 * and if that is not found either, the legacy path is offered when allowed.
	 */
	@Override
	public boolean handle () {
		String category = (String) request.getAttribute(StringDecoder.d(""));
		String requestSite = SiteManager.getInstance().getSiteName(request);
		String webSite = requestSite;
		boolean bShowingDrafts = request.getAttribute(StringDecoder.d("")) != null
				|| request.getAttribute(StringDecoder.d("")) != null;
		if (bShowingDrafts) webSite = "";

		String controllerPath = StaticConfig.getInstance().getControllerPath();

		if (category == null) category = request.getParameter ("");	// from URL
		if (category == null) category = "";

		if (LoggingFW.isDebugEnabled (this)) LoggingFW.log (10000, this, StringDecoder.d("") + webSite + StringDecoder.d("") + category);

		// first look for ExMAPPING, if not found, then look for a category. If that too is not found, then look for a physical path
		PageHelper h = new PageHelper ();
		ExMAPPING m = h.findMapping(dbConnection, category, webSite);
		if (!checkAccessKey (m)) return true;
		if (m != null) {
			LoggingFW.log (10000, this, StringDecoder.d("") + m.getID().toString ());
			request.setAttribute (StringDecoder.d(""), m.getSUBJECT());
			String desc = (m.getDESCRIPTION() == null || m.getDESCRIPTION().isEmpty()) ? SiteManager.getInstance().getCurrentSite(request).getMETADESC() : m.getDESCRIPTION();
			String keyword = (m.getKEYWORD() == null || m.getKEYWORD().isEmpty()) ? SiteManager.getInstance().getCurrentSite(request).getMETAKEYWORDSC() : m.getKEYWORD();
			request.setAttribute (StringDecoder.d(""), desc);
			request.setAttribute (StringDecoder.d(""), keyword);
			request.setAttribute (StringDecoder.d(""), m.getID().toString());

			request.setAttribute (StringDecoder.d(""), m.getSHORTNAME());
			String selectedSubs = request.getParameter (StringDecoder.d(""));
			String html = h.renderMapping(dbConnection, m, true, request, selectedSubs);
			if (html == null) html = StringDecoder.d("");
			html = CustomMappings.getInstance().resolveRequest(dbConnection, m.getID().intValue(), m.getCATID().intValue(), m.getCREATEDON().getTime(), 
					m.getLASTMODIFIED().getTime(), html, webSite, request);
			// when showing drafts, the matches in the html are marked
			if (bShowingDrafts) html = markMatches (html);
			request.setAttribute (StringDecoder.d(""), html);
			if (request.getAttribute(StringDecoder.d("")) != null) dispatchToJsp (StringDecoder.d(""));
			else if (request.getAttribute(StringDecoder.d("")) == null) dispatchToJsp(StringDecoder.d(""));
			else dispatchToJsp(StringDecoder.d(""));
		} else {
			ExCATEGORY cat = h.findCategory(dbConnection, category, requestSite);
			if (cat != null) {
				PageHelper h1 = new PageHelper ();
				String html = h1.renderCategory(dbConnection, cat, category, requestSite);
				if (html != null && html.length() > 0) {
					request.setAttribute (StringDecoder.d(""), html);
					dispatchToJsp (StringDecoder.d(""));
					return true;
				}
			}

			boolean isLegacyAllowed = false;
			// check if we allow browsing of the legacy folders
			if (StaticConfig.getInstance().isHostBased()) {
				if (worker.getLegacyFlags() > 0) {
					if (SiteManager.getInstance().isDefaultSite2(request)) {
						if ((worker.getLegacyFlags() & 0x10) == 16) isLegacyAllowed = true;
					} else {
						if ((worker.getLegacyFlags() & 2) == 2) isLegacyAllowed = true;
					}
				}
			} else {
				if (worker.getLegacyFlags() > 0){
					if ((worker.getLegacyFlags() & 1) == 1) isLegacyAllowed = true;
				}
			}
			
			if (isLegacyAllowed) {
				if (isPathAllowed(category)) {
					askQuestion (StringDecoder.d(""), controllerPath + StringDecoder.d("") + category, controllerPath + StringDecoder.d(""));
				} else {
					try {
						response.sendError(404);
					} catch (IOException ioe) {
						LoggingFW.log (40000, this, ioe.getMessage(), ioe);
					}
				}
			} else {
				try {
					response.sendError(404);
				} catch (IOException ioe) {
					LoggingFW.log (40000, this, ioe.getMessage(), ioe);
				}
			}

		}
		return true;
	}
	
	/** Path is not allowed if {@link FileUtils#isRestrictedPath(String)} rejects it
	 * @param path
	 * @return
	 */
	private boolean isPathAllowed (String path) {
		if (FileUtils.isRestrictedPath(path)) return false;
		return true;
	}

	/** Checks if the map is protected by a key.
	 * If access is denied, the request is dispatched to the key prompt and false is returned.
	 * A correct key is remembered in the session.
	 * @param m
	 * @return
	 */
	private boolean checkAccessKey (ExMAPPING m) {
		if (m == null) return true;
		if (m.getACCESSKEY() == null || m.getACCESSKEY().trim().isEmpty()) return true;
		String accessKey = request.getParameter (StringDecoder.d(""));
		String sessionKey = (String) request.getSession ().getAttribute(StringDecoder.d(""));

		if (accessKey == null) {
			if (sessionKey == null){
				request.setAttribute(StringDecoder.d(""), m.getID());
				dispatchToJsp(StringDecoder.d(""));
			} else {
				if (FileUtils.splitToList(sessionKey).contains(m.getACCESSKEY())) return true;
				
				request.setAttribute(StringDecoder.d(""), m.getID());
				dispatchToJsp(StringDecoder.d(""));
			}
			return false;
		}

		if (m.getACCESSKEY().equals(accessKey)) {
			if (sessionKey == null){
				request.getSession().setAttribute(StringDecoder.d(""), accessKey);
			} else {
				request.getSession().setAttribute(StringDecoder.d(""), sessionKey + StringDecoder.d("") + accessKey);
			}
			return true;
		}
		
		request.setAttribute (StringDecoder.d(""), StringDecoder.d(""));
		request.setAttribute(StringDecoder.d(""), m.getID());
		dispatchToJsp(StringDecoder.d(""));

		return false;
	}
	
	/** Marks the matched text for the draft preview by replacing the two characters before the end of each match
	 * @param html
	 * @return
	 */
	private String markMatches (String html) {
		String exp = StringDecoder.d("");
		List<RegexMatch> m = new ArrayList<>();

		int iCount = RegexMatcher.findMatches(html, exp, m);
		if (iCount == 0) return html;
		
		StringBuffer buf = new StringBuffer (html);
		for (int l = 0; l < m.size(); l++) {
			buf.setCharAt(m.get(l).getEnd()-1, 'p');
			buf.setCharAt(m.get(l).getEnd()-2, 'l');
		}
		return buf.toString();
	}

}
