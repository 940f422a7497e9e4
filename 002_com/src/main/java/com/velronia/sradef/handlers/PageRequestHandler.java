/*
 * Serves a page by name for the current site. The name comes from a request attribute or
 * parameter. A page that is found is checked against its group, given title and description
 * fallbacks from the site, rendered, passed through CustomMappingRegistry and forwarded to one of
 * three views. When no page matches, a unit listing is tried. Otherwise the name is stored for a
 * redirect if the access rights allow it, else a 404 is sent.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.plugin.CustomMappingRegistry;
import com.velronia.sradef.records.Document2;
import com.velronia.sradef.records.UpdatableRecord;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PageRequestHandler extends RequestHandler {


	/**
	 * Returns true when the page may be shown, including a null page or one with no group.
	 * Otherwise the group must come from a parameter or from the groups already stored in the
	 * session. On false a redirect has already been issued, carrying the page id.
	 */
	private boolean validatePageSession(Document2 page) {
		if(page==null)
			return true;
		
		if(page.getGroup()==null || page.getGroup().trim().isEmpty())
			return true;
		
		
		String h = request.getParameter(StringDecoder.decode(""));
		String j = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		
		if(h==null) {
			if(j==null) {
				request.setAttribute(StringDecoder.decode(""), page.getId());
				redirectTo(StringDecoder.decode(""));
				return false;
			}else {
				// The session value holds several groups joined together; FileUtils.split turns it
				// back into a list for the membership test.
				if(FileUtils.split(j).contains(page.getGroup())) {
					return true;
				}
			}
			
			request.setAttribute(StringDecoder.decode(""), page.getId());
			redirectTo(StringDecoder.decode(""));
			return false;
			
		}else { // the parameter is present and must match
			// A matching parameter is added to the session list, so later requests pass without
			// sending it again.
			if(page.getGroup().equals(h)) {
				if(j==null)
					request.getSession().setAttribute(StringDecoder.decode(""), h);
				else
					request.getSession().setAttribute(StringDecoder.decode(""), j + StringDecoder.decode("") + h);

				return true;			
			}
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), page.getId());
			redirectTo(StringDecoder.decode(""));
			return false;
		}
		
	}
	
	
	
	private boolean  isPresent(String param) {
		if(FileUtils.isEmpty(param))
			return false;
		else 
			return true;
	}
	
	@Override
	public boolean process() {
		String pageName = (String)request.getAttribute(StringDecoder.decode(""));
		String webSiteId;
		// webSNameBackup keeps the real site id for the unit lookup even when webSiteId is blanked
		// below.
		String webSNameBackup = webSiteId = WebSiteManager.getInstance().getSiteId(request);
		
		String contextPath;
		// When either attribute is set, pages are looked up and customized with an empty site id,
		// and matches in the content get applyReplacements.
		boolean oooIsSet = (request.getAttribute(StringDecoder.decode(""))!=null ||
				 request.getAttribute(StringDecoder.decode(""))!=null);
		
		if(oooIsSet) {
			webSiteId="";
		}
		String modifier = ServerConfig.getInstance().getLastVersion();
		
		// The name falls back from the request attribute to a parameter and then to an empty
		// string, so it is never null below.
		if(pageName==null)
			pageName = request.getParameter("");
		
		if(pageName==null)
			pageName = "";
		
		
		if(LoggingFW.isDebugEnabled(this))
			LoggingFW.log(10000, this, StringDecoder.decode("") + webSiteId + StringDecoder.decode("") + pageName);
		
		
		
		// ////////////////////////////////////////////////////////
		// Page request 
		// ////////////////////////////////////////////////////////
		PageProcessor pp = new PageProcessor();
		Document2 page = pp.findPage(connection, pageName, webSiteId);
		// A redirect has already been issued when validation fails, so the request counts as
		// handled.
		if(!validatePageSession(page))
			return true;
			
		if(page!=null) {
			LoggingFW.log(10000, this, StringDecoder.decode("")+page.getId().toString());
		
			request.setAttribute(StringDecoder.decode(""), page.getName());
			
			String title;
			String desc; 
			
			// An empty page title or description is taken from the site info instead.
			if(page.getTitle()==null || page.getTitle().isEmpty())
				title = WebSiteManager.getInstance().getSiteInfo(request).getTitle();
			else 
				title = page.getTitle();
			
			if(page.getDescription()==null || page.getDescription().isEmpty())
				desc = WebSiteManager.getInstance().getSiteInfo(request).getDescription();
			else
				desc = page.getDescription();
			
			request.setAttribute(StringDecoder.decode(""), title);
			request.setAttribute(StringDecoder.decode(""),  desc);

			request.setAttribute(StringDecoder.decode(""), page.getId().toString());
			request.setAttribute(StringDecoder.decode(""), page.getKeywords());

			
			String mode = request.getParameter(StringDecoder.decode(""));
			
			String content = null;
			content = pp.renderPageWithMode(connection, page, true, request, mode);
			
			
			// A null render result is replaced by a fixed default before customization.
			if(content==null)
				content = StringDecoder.decode("");
			
			/////////////////////////////
			// Apply any local customizations
			/////////////////////////////
			content = CustomMappingRegistry.getInstance().transformValue(connection,
						page.getId().intValue(), 
						page.getUnitId().intValue(), 
						page.getCreated().getTime(), 
						page.getModified().getTime(), 
						content,
						webSiteId,
						request);
			
			
			/////////////////////////////
			// Do the rest
			/////////////////////////////
			if(oooIsSet)
				content = applyReplacements(content);
			request.setAttribute(StringDecoder.decode(""), content);
			

			// The first attribute found picks the view; when neither is set, a third view is used.
			if(request.getAttribute(StringDecoder.decode(""))!=null)
				redirectTo(StringDecoder.decode(""));
			else {
				if(request.getAttribute(StringDecoder.decode(""))==null)
					redirectTo(StringDecoder.decode(""));
				else
					redirectTo(StringDecoder.decode(""));
			}
				
			
			return true;
		}
		
		// ////////////////////////////////////////////////////////
		// Page List
		// ////////////////////////////////////////////////////////
		UpdatableRecord row = pp.findUnit(connection, pageName, contextPath=webSNameBackup);
		// The listing is used only when it renders non-empty; otherwise control falls through to
		// the access check.
		if(row!=null) {
			String pageList;			
			PageProcessor pp2 = new PageProcessor();
			pageList = pp2.renderList(connection, row, pageName, contextPath);
			
			if(pageList!=null && pageList.length()>0) {
				request.setAttribute(StringDecoder.decode(""), pageList);
				redirectTo(StringDecoder.decode(""));
				return true;
			}
		}

		
		boolean allowed=false;
		// the root site and the other sites are checked against different rights bits
		if(ServerConfig.getInstance().isSslEnabled()) {
			// With SSL enabled, the root site needs bit 16 and other sites bit 2. For example,
			// rights 18 (16+2) pass for both, and rights 2 pass only for non-root sites.
			if(pageRenderer.getAccessRights()>0) {
				if(WebSiteManager.getInstance().isRootSite(request))
					allowed = (pageRenderer.getAccessRights() & 16)==16;
				else
					allowed = (pageRenderer.getAccessRights() & 2)==2;
				
			}
		}else {
			// Without SSL any positive rights value is enough.
			allowed = pageRenderer.getAccessRights()>=1;
		}
		
		// The redirect target is built from ServerConfig's last version string and the page name;
		// an empty name always ends in 404.
		if(allowed && this.isPresent(pageName)) {
			storeAndRedirect
				(
					StringDecoder.decode(""), 
					new StringBuilder(modifier)
					.append(StringDecoder.decode("")).append(pageName)
					.toString(),
					
					new StringBuilder(modifier)
					.append(StringDecoder.decode("")).toString()
				);			
		}else{			
			try {
				response.sendError(404);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		
		return true;

	}
	
	
	/**
	 * For each regex match, the last two characters are overwritten with 'l' and 'p'. A match
	 * "abc" ending at index 3 becomes "alp". The source is returned unchanged when nothing
	 * matches.
	 */
	private String applyReplacements(String source) {
		
		String oooo = StringDecoder.decode("");
		
		List matches = new ArrayList();
		int count = RegexUtils.findAll(source, oooo, matches);
		// No need to replace
		if(count==0)
			return source;
		
		StringBuffer sb = new StringBuffer(source);
		for(int i=0; i < matches.size(); i++) {
			MatchResult mr = (MatchResult)matches.get(i);
			int end = mr.getEnd();	
			sb.setCharAt(end-1, 'p');
			sb.setCharAt(end-2, 'l');
		}
		
		return sb.toString();
			
	}

}
