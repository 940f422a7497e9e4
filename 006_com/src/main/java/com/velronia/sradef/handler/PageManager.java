package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HtmlNormalizer;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.TreeBuilder;
import com.velronia.sradef.handler.webservice.ClientScriptConverter;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageHelper;
import com.velronia.sradef.util.SiteManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PageManager extends BaseRequestHandler
{
	public static final int MAX_PAGES_DURING_TRIAL = 10;
	
	/**
	 * Return true if the link is NOT reserved
	 */
	private boolean validatePageLinks() {
		StringBuffer ret = new StringBuffer();
		ret.append(StringDecoder.decode(""));
		
		if (!validateLinks(ret)) {
			request.setAttribute(StringDecoder.decode(""), ret.toString() + StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Set a limit on pages if only free trial is available
	 * 
	 * return false if quota is exceeded
	 */
	private boolean checkPageQuota() {
		ExSITE site = SiteManager.getInstance().getCurrentSite(request);
		if (site.isDefaultSite()) return true;
		
		if ( site.getSTATUS().equals("")) {
			if (site.getPageCount(dbConnection) >= MAX_PAGES_DURING_TRIAL) {			
				dispatchToJsp(StringDecoder.decode(""));
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Build the dropdown list of parentage candidates
	 * 
	 * @param portalId
	 * @param pg
	 *          The page of interest
	 */
	private String buildParentOptions(final String portalId, ExMAPPING pg) {
		
		StringBuffer ret = new StringBuffer();
		
		final int parentPageId = pg == null ? 0 : pg.getID();
		
		String options = StringDecoder.decode("");
		
		if (parentPageId > 0) {
			if ((pg = pg.fetchParent()) != null) {
				options = StringDecoder.decode("") + pg.getID().toString() + StringDecoder.decode("") + pg.getTrimmedSubject() + StringDecoder.decode("");
			}
		}
		
		ret.append(options);
		this.fillPageOptions(portalId, ret, parentPageId, 1, true);
		
		return ret.toString();
	}
	
	/**
	 * Display the page editor
	 * 
	 * @param portalId
	 * @param pop
	 *          True if the editor type is taken from the request
	 */
	private void showEditPage(String portalId, boolean pop) {
		String pageIdStr = request.getParameter(StringDecoder.decode(""));
		int pageId;
		try {
			pageId = Integer.parseInt(pageIdStr);
		} catch (NumberFormatException e) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		ExMAPPING mapping = new ExMAPPING(dbConnection);
		try {
			mapping.fetchByPk(new Integer(pageId));
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), e);
			return;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + pageId, e);
			return;
		}
		
		if (!belongsToSite(mapping, portalId)) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		PageHelper helper = new PageHelper();
		
		// Check if there is an editor preference set in the session
		String editorType = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
		ExSITEADMIN adm = (ExSITEADMIN) request.getSession().getAttribute("");
		if (adm != null && adm.getPreferences() != null) {
			editorType = adm.getPreferences().isRichTextEditor() ? "" : "";
		}
		
		if (pop) { // Check if there is an editor preference set in the POP operation
			editorType = request.getParameter(StringDecoder.decode(""));
		}
		
		request.setAttribute("", "" + pageId);
		
		// Set detail page properties
		request.setAttribute(StringDecoder.decode(""), mapping.getSUBJECT());
		request.setAttribute(StringDecoder.decode(""), mapping.getKEYWORD());
		request.setAttribute(StringDecoder.decode(""), mapping.getDESCRIPTION());
		request.setAttribute(StringDecoder.decode(""), mapping.getSHORTNAME());
		request.setAttribute(StringDecoder.decode(""), editorType);
		
		String body = helper.getPageBody(dbConnection, mapping, false, request, null);
		if (editorType.equals("") && containsLinkError(body)) {
			editorType = "";
			request.setAttribute(StringDecoder.decode(""), editorType);
		}
		
		// Step : Based on desired editor type, decide on what view the content will be rendererd
		if (editorType.endsWith("")) {
			// Render in HTML view
			body = FileUtils.escapeHtml(body);
		}
		
		request.setAttribute(StringDecoder.decode(""), body);
		request.setAttribute(StringDecoder.decode(""), portalId);
		TreeBuilder tree = new TreeBuilder(dbConnection);
		request.setAttribute(StringDecoder.decode(""), tree.getTree(mapping.getCATID().intValue(), portalId));
		
		request.setAttribute(StringDecoder.decode(""), buildParentOptions(portalId, mapping));
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Returns null if no reserved word was found, else return the found reserved
	 * word
	 * 
	 * @param s
	 */
	private String normalizeKeyword(String s) {
		if (s == null || s.isEmpty()) return null;
		
		s = s.toLowerCase();
		
		if (s.indexOf(StringDecoder.decode("")) == -1 && s.indexOf(StringDecoder.decode("")) == -1) return null;
		
		s = RegexMatcher.removeAll(s, StringDecoder.decode(""));
		if (!s.endsWith(StringDecoder.decode("")) && !s.endsWith(StringDecoder.decode("")) && !s.endsWith("")) return s;
		
		return null;
	}
	
	/**
	 * Check if required fields are present
	 * 
	 * @param subject
	 * @param shortname
	 * @param portalId
	 * @param mapping
	 */
	private boolean checkRequiredFields(String subject, String shortname, String portalId, ExMAPPING mapping) {
		boolean ret = true;
		
		String description = request.getParameter(StringDecoder.decode(""));
		String keyword = request.getParameter(StringDecoder.decode(""));
		String body = request.getParameter(StringDecoder.decode(""));
		String parentCATID = request.getParameter(StringDecoder.decode(""));
		String parentid = request.getParameter(StringDecoder.decode(""));
		
		if (subject == null || subject.trim().length() == 0) {
			ret = false;
			setPageAttributes(subject, shortname, description, keyword, body, parentCATID, parentid, portalId, mapping);
			request.setAttribute("", StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return ret;
		}
		if (body == null || body.trim().length() == 0) {
			ret = false;
			setPageAttributes(subject, shortname, description, keyword, body, parentCATID, parentid, portalId, mapping);
			request.setAttribute("", StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * Delete all the multiple pages selected in the page index
	 * 
	 * @param portalId
	 */
	private void deletePageRange(String portalId) {
		String pages, strTo;
		PageHelper helper = new PageHelper();
		pages = request.getParameter(StringDecoder.decode(""));
		strTo = request.getParameter(StringDecoder.decode(""));
		if (pages == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		if (strTo == null) strTo = pages; // handle the case when user selects only one page
		// Convert to integer
		int from = Integer.parseInt(pages);
		int to = Integer.parseInt(strTo);
		int code;
		
		boolean success = true;
		for (int i = from; i <= to; i++) {
			code = this.deletePage(helper, portalId, "" + i);
			if (code == -3) {
				success = false;
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				break;
			} else if (code == -4) {
				success = false;
				displayInternalServerError();
				break;
			}
		}
		
		if (success) {
			worker.forward(StringDecoder.decode(""), request, response);
		}
	}
	
	/**
	 * Adds a new page to the database
	 * 
	 * @param portalId
	 */
	private void addNewPage(String portalId) {
		int ret;
		int parentId = 0;
		
		String subject = request.getParameter(StringDecoder.decode(""));
		String description = request.getParameter(StringDecoder.decode(""));
		String keyword = request.getParameter(StringDecoder.decode(""));
		String body = request.getParameter(StringDecoder.decode(""));
		String parentCATID = request.getParameter(StringDecoder.decode(""));
		String shortname = request.getParameter(StringDecoder.decode(""));
		String parentid = request.getParameter(StringDecoder.decode(""));
		
		if (FileUtils.isNumeric(parentid)) {
			parentId = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		}
		
		if (!checkRequiredFields(subject, shortname, portalId, null)) return;
		if (!validatePageLinks()) return;
		
		if (request.getParameter(StringDecoder.decode("")).equals("")) {
			// Change the formatted text to HTML for database storage
			body = ClientScriptConverter.removeFormatting(new HtmlNormalizer().normalize(body));
		}
		
		shortname = generateUniqueShortName(shortname, subject, portalId);
		// Save the page now
		ret = saveNewPage(dbConnection, portalId, subject, description, keyword, body, parentCATID, shortname, parentId);
		
		if (ret > 0) { // If no problem encountered
			request.setAttribute(StringDecoder.decode(""), ret + "");
			worker.forward(StringDecoder.decode(""), request, response);
		} else {
			request.setAttribute("", StringDecoder.decode(""));
			request.getSession().setAttribute("", body);
			request.setAttribute(StringDecoder.decode(""), portalId);
		}
	}
	
	/**
	 * Save the chosen editor type as the admin's preference, or as the
	 * application default
	 */
	private void saveSessionPreferences() {
		// The text or rich text editor
		String editorName = request.getParameter(StringDecoder.decode(""));
		
		ExSITEADMIN adm = (ExSITEADMIN) request.getSession().getAttribute("");
		
		if (editorName != null && adm != null && adm.getPreferences() != null) {
			adm.getPreferences().saveRichTextEditor(editorName.equals(""), dbConnection, adm.getSAID());
		} else if (editorName != null && !editorName.equals(StringDecoder.decode(""))) {
			try {
				AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), editorName);
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Return true if the page body contains no reserved words; the found words
	 * are appended to ret
	 * 
	 * @param ret
	 */
	private boolean validateLinks(StringBuffer ret) {
		
		ExSITE si = SiteManager.getInstance().getCurrentSite(request);
		if (si.isDefaultSite()) {
			return true;
		}
		
		String status = si.getSTATUS();
		
		List<String> reservedScripts;
		List<String> reservedForms;
		if (status.equals("")) {
			String body = request.getParameter(StringDecoder.decode(""));
			reservedScripts = findMatches(body, StringDecoder.decode(""));
			reservedForms = findMatches(body, StringDecoder.decode(""));

			boolean valid = true;
			for (int i = 0; i < reservedScripts.size(); i++) {
				String word = reservedScripts.get(i);
				if ((word = normalizeKeyword(word)) != null) {
					valid = false;
					if (ret != null) ret.append(StringDecoder.decode("")).append(word).append(StringDecoder.decode(""));
				}
			}
			for (int i = 0; i < reservedForms.size(); i++) {
				String word = reservedForms.get(i);
				if ((word = normalizeKeyword(word)) != null) {
					valid = false;
					if (ret != null) ret.append(StringDecoder.decode("")).append(word).append(StringDecoder.decode(""));
				}
			}

			return valid;
		}
		
		return true;
	}
	
	/**
	 * Return set of matched words as list, in case there are no matches found, and
	 * empty list is returned
	 * 
	 * @param text
	 *          Text to search
	 * @param pattern
	 *          The regular expression to use
	 * @return List of matches
	 */
	private List<String> findMatches(String text, String pattern) {
		List<String> ret = new ArrayList<String>(10);
		List<RegexMatch> matches = new ArrayList<RegexMatch>(20);
		int regex = RegexMatcher.findAll(text, pattern, matches);
		
		for (int i = 0; i < regex; i++) {
			RegexMatch m = matches.get(i);
			try {
				String word = m.getText();
				ret.add(word);
			} catch (NullPointerException e) {
			}
		}
		return ret;
	}
	
	@Override
	public boolean handle() {
		String action = request.getParameter(StringDecoder.decode(""));
		String portalId = SiteManager.getInstance().getSiteName(request);
		
		if (action == null) {
			if (!checkPageQuota()) return true;
			showPageIndex(portalId);
		} else if (action.equals(StringDecoder.decode(""))) {
			addNewPage(portalId);
			saveSessionPreferences();
		} else if (action.equals(StringDecoder.decode(""))) {
			updatePage(portalId);
			saveSessionPreferences();
		} else if (action.equals(StringDecoder.decode(""))) {
			showEditPage(portalId, false);
		} else if (action.equals(StringDecoder.decode(""))) {
			confirmDelete();
		} else if (action.equals(StringDecoder.decode(""))) {
			showEditPage(portalId, true);
		} else if (action.equals(StringDecoder.decode(""))) {
			deletePageRange(portalId);
		} else { // Some unknown action
			displayInternalServerError();
		}
		
		return true;
	}
	
	/**
	 * Display the page index screen
	 * 
	 * @param portalId
	 */
	private void showPageIndex(String portalId) {
		
		TreeBuilder tree = new TreeBuilder(dbConnection);
		
		request.setAttribute(StringDecoder.decode(""), tree.getTreeAll(portalId));
		
		request.setAttribute(StringDecoder.decode(""), buildParentOptions(portalId, null));
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		}
		String slip = SiteManager.getInstance().readDefaultBody(portalId);
		request.setAttribute(StringDecoder.decode(""), slip);
		
		request.setAttribute(StringDecoder.decode(""), portalId);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * 
	 * @param db
	 * @param portalId
	 * @param subject
	 * @param description
	 * @param keyword
	 * @param EditorText
	 * @param catID
	 * @param shortname
	 * @param parentID
	 * @return The newly added page id or -1
	 */
	public static int saveNewPage(Connection db, String portalId, String subject, String description, String keyword, String EditorText, String catID, String shortname,
			int parentID) {
		ExMAPPING mapping = new ExMAPPING(db);
		mapping.setSUBJECT(subject);
		mapping.setKEYWORD(keyword);
		mapping.setDESCRIPTION(description);
		mapping.setCATID(new Integer(catID));
		mapping.setSHORTNAME(shortname);
		mapping.setPARENTID(new Integer(parentID));
		if (StaticConfig.getInstance().isHostBased()) {
			if (portalId == null || portalId.length() == 0) {
				mapping.setSITENAME(null);
			} else {
				mapping.setSITENAME(portalId);
			}
		} else {
			mapping.setSITENAME(null);
		}
		
		if (mapping.insert()) {
			int pageId = mapping.getID();
			PageHelper helper = new PageHelper();
			helper.savePageText(pageId, EditorText, portalId);
			return pageId;
		}
		
		return -1;
	}
	
	/**
	 * Ask the user to confirm the deletion of the requested page
	 */
	private void confirmDelete() {
		String confirmUrl, returnUrl, pageId;
		
		pageId = request.getParameter(StringDecoder.decode(""));
		if (pageId == null || pageId.length() == 0) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		confirmUrl = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + pageId;
		returnUrl = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
		this.askQuestion(StringDecoder.decode(""), confirmUrl, returnUrl);
		
		return;
	}
	
	/**
	 * Return true if the page belongs to the given site # only checked for sites
	 * that supports multiple hosts
	 */
	private boolean belongsToSite(ExMAPPING m, String portalId) {
		if (StaticConfig.getInstance().isHostBased() && !SiteManager.getInstance().isDefaultSite2(request)) {
			return portalId != null && portalId.equals(m.getSITENAME());
		}
		return true;
	}
	
	private boolean containsLinkError(String s) {
		if (s == null) return false;
		s = s.toLowerCase();
		
		if (s.indexOf(StringDecoder.decode("")) >= 0) {
			return true;
		}
		
		return false;
	}
	
	private void setPageAttributes(String subject, String shortname, String description, String keyword, String body, String parentCATID, String parentid, String portalId,
			ExMAPPING mapping) {
		request.setAttribute("", parentid);
		request.setAttribute(StringDecoder.decode(""), subject);
		request.setAttribute(StringDecoder.decode(""), keyword);
		request.setAttribute(StringDecoder.decode(""), description);
		request.setAttribute(StringDecoder.decode(""), shortname);
		request.getSession().setAttribute("", body);
		request.setAttribute(StringDecoder.decode(""), portalId);
		TreeBuilder tree = new TreeBuilder(dbConnection);
		request.setAttribute(StringDecoder.decode(""), tree.getTree(Integer.parseInt(parentCATID), portalId));
		
		request.setAttribute(StringDecoder.decode(""), buildParentOptions(portalId, mapping));
	}
	
	/**
	 * Deletes one page
	 * 
	 * @return 1 on success, -1 if the page belongs to another site, -2 if the page
	 *         does not exist, -3 on an invalid page id, -4 on a database error
	 */
	private int deletePage(PageHelper helper, String portalId, String pageId) {
		
		int s = 0;
		
		ExMAPPING m = new ExMAPPING(dbConnection); // Structual Mapping Table
		try {
			if (!m.fetchByPk(new Integer(pageId))) return -2;
		} catch (NumberFormatException e) {
			return -3;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return -4;
		}
		
		try {
			// First, make sure that the page belongs to the site # only for sites that supports multiple hosts
			boolean validPage = true;
			if (StaticConfig.getInstance().isHostBased()) {
				if (!SiteManager.getInstance().isDefaultSite2(request)) {
					validPage = portalId.equals(m.getSITENAME());
				}
			}
			
			if (!validPage) return -1;
			
			// Delete the page content first, then the mapping
			helper.deletePageText(pageId, portalId);
			m.delete();
			s = 1;
		} catch (NumberFormatException E) {
			s = -3;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return -4;
		}
		
		return s;
	}
	
	/**
	 * Return the given shortname, or generate one if not provided
	 * 
	 * @param shortname
	 * @param subject
	 * @param portalId
	 * @return A unique shortname that might include a numeric suffix
	 */
	private String generateUniqueShortName(String shortname, String subject, String portalId) {
		if (shortname == null) shortname = "";
		
		shortname = FileUtils.toSafeName(shortname, true);
		
		if (shortname.length() == 0) {
			String s = FileUtils.cleanText(subject);
			Tokenizer st = new Tokenizer(s, StringDecoder.decode(""));
			
			StringBuffer pn = new StringBuffer();
			int words = 0; // count of words that are more than 3 characters long
			if (st.countTokens() > 1) {
				for (int i = 0; i < st.countTokens(); i++) {
					if (st.getToken(i).length() > 3) {
						words++;
						pn.append(st.getToken(i));
					}
					if (words > 2) break;
				}
			}
			if (words < 2)
				shortname = FileUtils.toSafeName(s, true);
			else
				shortname = pn.toString();
		}
		
		if (shortname == null || shortname.isEmpty()) shortname = StringDecoder.decode("");
		
		if (FileUtils.isNumeric(shortname)) {
			shortname += "";
		}
		
		// Loop until unique shortname is generated
		String candidate = shortname;
		int k = 1;
		do {
			ExMAPPING m = new ExMAPPING(dbConnection);
			
			try {
				// Is this shortname is already in-use?
				if (!m.fetchByShortName(candidate, portalId)) return candidate; // It is not !
				
				// shortname is in-use, try the next numbered variant
				candidate = shortname + k;
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} while (++k <= 10000); // Prevent infinite loop
		
		LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
		
		return shortname; // No one should treat this a valid short name
	}
	
	/**
	 * Update an existing page from the request parameters
	 * 
	 * @param portalId
	 *          The site this page belongs to
	 */
	private void updatePage(String portalId) {
		int parentID = 0;
		String pageIdStr = request.getParameter(StringDecoder.decode(""));
		int pageId;
		try {
			pageId = Integer.parseInt(pageIdStr);
		} catch (NumberFormatException e) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		if (!validatePageLinks()) return;
		
		String subject = request.getParameter(StringDecoder.decode(""));
		String shortName = request.getParameter(StringDecoder.decode(""));
		
		ExMAPPING mapping = new ExMAPPING(dbConnection);
		
		try {
			if (!mapping.fetchByPk(new Integer(pageId))) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
		} catch (SQLException e) {
			displayInternalServerError();
			return;
		}
		
		if (!belongsToSite(mapping, portalId)) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		if (!checkRequiredFields(subject, shortName, portalId, mapping)) return;
		
		String parentid = request.getParameter(StringDecoder.decode(""));
		try {
			mapping.setSUBJECT(subject);
			
			if (FileUtils.isNumeric(parentid)) {
				parentID = Integer.parseInt(parentid);
			}
			
			// Check if the shortName has been unchanged in which case, we do not perform
			// unique name check
			if (!mapping.getSHORTNAME().equals(shortName)) {
				shortName = generateUniqueShortName(shortName, subject, portalId);
				mapping.setSHORTNAME(shortName);
			}
			
			mapping.setCATID(Integer.parseInt(request.getParameter(StringDecoder.decode(""))));
			mapping.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
			mapping.setPARENTID(new Integer(parentID));
			if (StaticConfig.getInstance().isHostBased()) {
				if (portalId == null || portalId.length() == 0) {
					mapping.setSITENAME(null);
				} else {
					mapping.setSITENAME(portalId);
				}
			} else {
				mapping.setSITENAME(null);
			}
			
			mapping.post();
			
			String body = request.getParameter(StringDecoder.decode(""));
			if (request.getParameter(StringDecoder.decode("")).equals("")) {
				// Change the formatted text to HTML for database storage
				body = ClientScriptConverter.removeFormatting(new HtmlNormalizer().normalize(body));
			}
			
			// Update page text
			PageHelper helper = new PageHelper();
			helper.savePageText(pageId, body, portalId);
			request.setAttribute(StringDecoder.decode(""), pageIdStr);
			
			worker.forward(StringDecoder.decode(""), request, response);
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + pageId, e);
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}
}
