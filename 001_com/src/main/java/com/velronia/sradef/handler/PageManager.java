/*
 * Handles page administration requests for a site. A request parameter selects one of several
 * actions: create, update, show for full or partial edit, confirm deletion, or delete a range of
 * pages. A request without that parameter shows the page list, provided the trial page limit
 * allows it. Page records go through ExMAPPING on the inherited dbConnection, while page bodies
 * are written to or removed from disk by PageIncludeProcessor, so creating, updating and deleting
 * each touch both stores. Results reach the user as request attributes followed by a JSP dispatch,
 * a forward or an error page, and create and update then store the submitted editor mode through
 * saveSettings.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.HtmlBodyCleaner;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DomainTree;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.handler.webservice.ClientScriptConverter;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.util.SiteManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PageManager extends ServletHelperBase {
	
	/**
	 * Compared with the current site's page count in checkTrialPageLimit, which only runs when no
	 * action is given. A trial site with 10 or more pages gets the limit page instead of the page
	 * list.
	 */
	public static final int MAX_PAGES_DURING_TRIAL = 10;

	public PageManager () {

	}

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle () {

		// The action parameter alone picks the branch, and a missing parameter means the page
		// list. The method returns true on every path, so the caller treats each request as
		// handled, including unknown actions.
		String action = request.getParameter (StringDecoder.decode (""));
		String siteName = SiteManager.getInstance ().getSiteName (request);

		if (action == null) {
			if (checkTrialPageLimit()) {
			   showPageList (siteName);
			}
		}
		else {
			if (action.equals (StringDecoder.decode (""))) {
				createPage (siteName);
				// saveSettings runs after createPage returns on every path, including when
				// validation stopped early, so the chosen editor mode is stored either way.
				saveSettings ();
			}
			else if (action.equals (StringDecoder.decode (""))) {
				updatePage (siteName);
				saveSettings ();
			}
			else if (action.equals (StringDecoder.decode (""))) {
				showEditPage (siteName, false);
			}
			else if (action.equals (StringDecoder.decode (""))) {
				confirmDelete ();
			}
			else if (action.equals (StringDecoder.decode (""))) {
				showEditPage (siteName, true);
			}
			else if (action.equals (StringDecoder.decode (""))) {
				deletePageRange (siteName);
			}
			else {
				// Any action value that matches none of the known ones ends in the internal server
				// error page.
				displayInternalServerError ();
			}
		}
		return true;
	}
	
	/**
	 * Refills the edit form from submitted values after a failed check. The short name goes into
	 * the session rather than the request. catid goes through Integer.parseInt, so a missing or
	 * non-numeric category throws NumberFormatException here.
	 */
	private void setPageAttributes (String subject, String description, 
  			 String keyword, String title, String shortname, String catid, 
  			 String body, String siteName, ExMAPPING exMapping) {
		request.setAttribute ("", body);
		request.setAttribute (StringDecoder.decode (""), subject);
		request.setAttribute (StringDecoder.decode (""), title);
		request.setAttribute (StringDecoder.decode (""), keyword);
		request.setAttribute (StringDecoder.decode (""), description);
		request.getSession ().setAttribute ("", shortname);
		request.setAttribute (StringDecoder.decode (""), siteName);
		
		DomainTree domainTree = new DomainTree (dbConnection);
    	request.setAttribute (StringDecoder.decode (""), domainTree.getTree (Integer.parseInt (catid), siteName));
    	request.setAttribute (StringDecoder.decode (""), buildParentOptions (siteName, exMapping));
		
	}


	
	/**
	 * Returns the lowercased text only when it contains one of two markers and does not end in one
	 * of three excluded endings. Null or empty input, and text that fails either test, give null,
	 * which callers read as nothing to report.
	 */
	private String checkShortName (String body) {
		if (body == null || body.isEmpty ()) {
			return null;
		}
		// Check if it might be a potential short name
		body = body.toLowerCase ();
		if ((body.indexOf (StringDecoder.decode ("")) == -1) && (body.indexOf (StringDecoder.decode ("")) == -1)) {
			return null;
		}
	
		// Discover if this is a valid short name
		String name = RegexUtils.firstMatch (body, StringDecoder.decode (""));
		if (name.endsWith (StringDecoder.decode ("")) || name.endsWith (StringDecoder.decode ("")) || name.endsWith ("")) {
			return null;
		}
		return name;
	}
	
	
	/**
	 * On failure the collected names plus a closing text become the error attribute and a JSP is
	 * dispatched. Returning false tells createPage and updatePage to stop before any write.
	 */
	private boolean checkRestrictedContent () {
		StringBuffer restrictedStuff = new StringBuffer ();
		restrictedStuff.append (StringDecoder.decode (""));
		boolean linksAreOkay = validateSiteLinks (restrictedStuff);
		if (linksAreOkay != true) {
			request.setAttribute (StringDecoder.decode (""), restrictedStuff.toString () + StringDecoder.decode (""));
			dispatchToJsp (StringDecoder.decode (""));
			return false;
		}
		return true;
	}

	/**
	 * Builds the parent selector text. It starts with a leading entry, which names the current
	 * page's parent by ID and trimmed subject when a parent exists, and fillPageOptions then
	 * appends the remaining options.
	 */
	private String buildParentOptions (String siteName, ExMAPPING exMapping) {

		StringBuffer parentOptions = new StringBuffer ();
		// A null mapping, as used for new pages and the list view, gives ID 0, which skips the
		// parent lookup and keeps the default leading entry.
		int currentId = (exMapping == null) ? 0 : exMapping.getID ();
		String selStr = StringDecoder.decode ("");
		 
		if (currentId > 0) {
			ExMAPPING exParent = exMapping.fetchParent ();
			if (exParent != null) {
				selStr = StringDecoder.decode ("") + exParent.getID ().toString () + StringDecoder.decode ("") + exParent.getTrimmedSubject () + StringDecoder.decode ("");
			}
		}
		
		parentOptions.append (selStr);
		fillPageOptions (siteName, parentOptions, currentId, 1, true);
		
		return parentOptions.toString ();
		
	}
	
	/**
	 * Deletes every page ID from the first parameter up to the top parameter, inclusive; without a
	 * top value only the first page is deleted. For example, 5 and 7 delete 5, 6 and 7. If top is
	 * below the start, the loop does not run and the forward still happens.
	 */
	private void deletePageRange (String siteName) {
		PageIncludeProcessor pageIncludeProcessor = new PageIncludeProcessor ();
		String strPageId = request.getParameter (StringDecoder.decode (""));
		String strPageIdTop = request.getParameter (StringDecoder.decode (""));

		if (strPageId == null) {
			displayError (StringDecoder.decode (""), StringDecoder.decode (""));
			return;
		}
		if (strPageIdTop == null) {
			strPageIdTop = strPageId;
		}

		int cntStr = Integer.parseInt (strPageId);
		int cntStrEnd = Integer.parseInt (strPageIdTop);
		boolean flag = true;
		String iArr[] = new String[1];


		for (int i = cntStr; i <= cntStrEnd; i ++) {
			iArr[0] = "" + i;
			
			// Results -1 (other site) and -2 (no such record) do not stop the loop, so the rest of
			// the range is still processed. Only -3 and -4 stop it with an error.
			int ret = deletePage (pageIncludeProcessor, siteName, iArr[0]);
						
			if (ret == -3) {
				flag = false;
				displayError (StringDecoder.decode (""), StringDecoder.decode (""));
				break;
			}
			else if (ret == -4) {
				flag = false;
				displayInternalServerError ();
				break;
			}
		}

		// The forward happens only when no error page has been shown, so the response is not
		// written twice.
		if (flag == true) {
			worker.forward (StringDecoder.decode (""), request, response);
		}
		return;
	}


	

	/**
	 * Case-insensitive search for one marker text; null text counts as not containing it.
	 */
	private boolean containsMarker (String text) {
		if (text == null) {
			return false;
		} 
		if (text.toLowerCase ().indexOf (StringDecoder.decode ("")) >= 0) {
			return true;
		}
		return false;
	}


	// In host based mode, pages of a non-default site may only be handled by that site
	private boolean belongsToSite (ExMAPPING exMapping, String siteName) {
		// Outside host-based mode, or on the default site, every page is accepted. A null siteName
		// never matches.
		if (StaticConfig.getInstance ().isHostBased () && SiteManager.getInstance ().isDefaultSite2 (request) == false) {
			return siteName != null && siteName.equals (exMapping.getSITENAME ());
		}
		return true;
	}


	// Validates subject and short name; on failure the form is shown again with the entered values
	private boolean prepareEditForm (String subject, String description, String siteName, ExMAPPING exMapping) {
		
		// The remaining form fields are read here only so that a failed check can show the form
		// again with everything the user entered.
		String keyword = request.getParameter (StringDecoder.decode (""));
		String title = request.getParameter (StringDecoder.decode (""));
		String shortname = request.getParameter (StringDecoder.decode (""));
		String catid = request.getParameter (StringDecoder.decode (""));
		String body = request.getParameter (StringDecoder.decode (""));

		// A subject made only of whitespace also fails. Each failure sets an error attribute and
		// dispatches the form, and returns false so the caller writes nothing.
		if (subject == null || subject.trim ().length () == 0) {
		  	setPageAttributes (subject, description, keyword, title, shortname, catid, body, siteName, exMapping);
		  	request.setAttribute ("", StringDecoder.decode (""));
		  	dispatchToJsp (StringDecoder.decode (""));
		  	return false;
		}

		if (shortname == null || shortname.trim ().length () == 0) {
		  	setPageAttributes (subject, description, keyword, title, shortname, catid, body, siteName, exMapping);
		  	request.setAttribute ("", StringDecoder.decode (""));
		  	dispatchToJsp (StringDecoder.decode (""));
		  	return false;
		}

		return true;
	}
	
	/**
	 * Deletes one page and reports the outcome as a code: 1 deleted, -1 page of another site, -2
	 * no such record, -3 non-numeric ID, -4 database error (logged). The disk file is removed
	 * before the database record.
	 */
	private int deletePage (PageIncludeProcessor pageIncludeProcessor, String siteName, String strPageId) {
		ExMAPPING exMapping = new ExMAPPING (dbConnection);
		try {
			// new Integer throws NumberFormatException for a non-numeric ID, which is caught below
			// as -3.
			if (exMapping.fetchByPk (new Integer (strPageId)) == true) {
				boolean canDelete = true;
				StaticConfig config = StaticConfig.getInstance ();
				if (config.isHostBased () && SiteManager.getInstance ().isDefaultSite2 (request) == false) {
					canDelete = siteName.equals (exMapping.getSITENAME ());
				}

				if (canDelete) {
					pageIncludeProcessor.deleteFile (strPageId, siteName);	// delete the disk file for page
					exMapping.delete ();												// delete the database record
				}
				else {
					return -1;
				}
			}
			else {
				return -2;
			}
		}
		catch (NumberFormatException e) {
			return -3;
		} 
		catch (SQLException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
			return -4;
		}
		return 1;
	}
	
	
	/**
	 * This function will determine if the trial site is over the limit or not, if so it
	 * will error out otherwise we can allow the calling process to continue.
	 */
	private boolean checkTrialPageLimit () {
		// Check for trial user's limit on the number of pages they have created
		ExSITE exSite = SiteManager.getInstance ().getCurrentSite (request);
		if (exSite.isDefaultSite () == true) {
			return true;						// Trial limitation does not apply on default site!
		}
		
		// Only sites with one particular status are counted against the limit. With exactly 10
		// pages, 10 >= 10 holds, so the limit page is shown and false stops the listing.
		if (exSite.getSTATUS ().equals ("")) {
			int siteLimit = exSite.getPageCount (dbConnection);
			if (siteLimit >= MAX_PAGES_DURING_TRIAL) {
				dispatchToJsp (StringDecoder.decode (""));
				return false;
			}
		}
		return true;
	}

	/**
	 * Create a new page
	 */
	
	private void createPage (String siteName) {

	  	String subject = request.getParameter (StringDecoder.decode (""));
	  	String description = request.getParameter (StringDecoder.decode (""));
	  	String keyword = request.getParameter (StringDecoder.decode (""));
	  	String body = request.getParameter (StringDecoder.decode (""));
	  	String catid = request.getParameter (StringDecoder.decode (""));
	  	String shortname = request.getParameter (StringDecoder.decode (""));
	  	
		int parentId = 0;
		// The parent is optional: a blank value leaves 0, while non-numeric text makes parseInt
		// throw.
		if (FileUtil.hasText (request.getParameter (StringDecoder.decode ("")))) {
			parentId = Integer.parseInt (request.getParameter (StringDecoder.decode ("")));
		}
	
		// Validation and the content check both run before anything is saved, so a rejected form
		// leaves no record or file behind.
		if (prepareEditForm (subject, shortname, siteName, null) == false) {
			return;
		}
	
		// Check the content for links that the current site is not allowed to use
		if (checkRestrictedContent () == false) {
			return;
		}
	
		// Clean up and reformat the body when requested
		if (request.getParameter (StringDecoder.decode ("")).equals ("")) {
			body = new HtmlBodyCleaner ().cleanHtml (body);
			body = ClientScriptConverter.removeFormatting (body);
		}
		
		// The short name is made unique within the site before insert, so the stored name may
		// carry a numeric suffix.
		shortname = generateUniqueShortName (shortname, subject, siteName);
		int pageId = 0;
		// A positive ID means both the record and the body file were written; the new ID is passed
		// on to the forwarded view.
		if ((pageId = saveNewPage (dbConnection, siteName, subject, description, keyword, body, catid, shortname, parentId)) > 0) {
			request.setAttribute (StringDecoder.decode (""), "" + pageId);
			worker.forward (StringDecoder.decode (""), request, response);
		}
		else {
			request.setAttribute ("", StringDecoder.decode (""));
			// On failure the error and site name are set on the request and the body is kept in
			// the session.
			request.getSession ().setAttribute ("", body);
			request.setAttribute (StringDecoder.decode (""), siteName);
		}
	}
	
	 /** 
	 * Show the page back
	 */
	private void showEditPage (String siteName, boolean isPartialEdit) {
		
		// A missing or non-numeric ID shows an error page before any database access.
		String strPageId = request.getParameter (StringDecoder.decode (""));
		int pageId;
		try {
			pageId = Integer.parseInt (strPageId);
		} 
		catch (NumberFormatException e) {
			displayError (StringDecoder.decode (""), StringDecoder.decode (""));
			return;
		}

		ExMAPPING exMapping = new ExMAPPING (dbConnection);
		try {
			exMapping.fetchByPk (new Integer (pageId));
		} 
		catch (NumberFormatException e) {
			LoggingFW.log (40000, this, StringDecoder.decode (""), e);
			return;
		} 
		catch (SQLException e) {
			LoggingFW.log (40000, this, StringDecoder.decode ("") + pageId, e);
			return;
		}
		
		PageIncludeProcessor pageIncludeProcessor = new PageIncludeProcessor ();
		
		if (belongsToSite (exMapping, siteName) == false) {
			displayError (StringDecoder.decode (""), StringDecoder.decode (""));
			return;
		}
		
		// The editor mode is chosen by precedence: the application default first, then the
		// logged-in admin's stored preference, then, for a partial edit only, the request
		// parameter, which overrides both.
		String mode = AppConfig.getInstance ().getStringValue (StringDecoder.decode (""));	// This is default value that may change based on system and user preferences
		ExSITEADMIN exAdmin;
		if ((exAdmin = (ExSITEADMIN) request.getSession ().getAttribute ("")) != null) {
			if (exAdmin.getPreferences () != null) {
				mode = exAdmin.getPreferences ().isEditorModeEnabled () ? "" : "";
			}
		}
		
		if (isPartialEdit == true) {
			mode = request.getParameter (StringDecoder.decode (""));
		}

	 	
		request.setAttribute ("", "" + pageId);
		request.setAttribute (StringDecoder.decode (""), exMapping.getSUBJECT ());
		request.setAttribute (StringDecoder.decode (""), exMapping.getKEYWORD ());
		request.setAttribute (StringDecoder.decode (""), exMapping.getDESCRIPTION ());
		request.setAttribute (StringDecoder.decode (""), exMapping.getSHORTNAME ());
		request.setAttribute (StringDecoder.decode (""), mode);
		
		// The body is rendered from the stored mapping before the mode checks, because the marker
		// test and tag stripping both work on this rendered text.
		String body = pageIncludeProcessor.renderMapping (dbConnection, exMapping, false, request, null);

		
		
		// Switch the mode when the rendered body contains the marker
		if (mode.equals ("")) {
			if (containsMarker (body)) {
				mode = "";
				request.setAttribute (StringDecoder.decode (""), mode);
			}
		}
	 	
	 	// Strip tags from the body depending on the mode
		if (mode.endsWith ("")) {
		 	body = FileUtil.stripTags (body);
		}
	
		request.setAttribute (StringDecoder.decode (""), body);
	 	request.setAttribute (StringDecoder.decode (""), siteName);
		
		DomainTree domainTree = new DomainTree (dbConnection);
		// The category tree is built around the page's own category so the form shows its current
		// placement.
		request.setAttribute (StringDecoder.decode (""), domainTree.getTree ((exMapping.getCATID ()).intValue (), siteName));
		request.setAttribute (StringDecoder.decode (""), buildParentOptions (siteName, exMapping));
		dispatchToJsp (StringDecoder.decode (""));
	}

	



	/**
	 * Saves a new page record and its body.
	 * @return Page ID, or -1 if the record could not be inserted
	 */

	public static int saveNewPage (Connection dbConnection, String siteName, String subject, String description, 
	 		 						String keywords, String body, String catid, String shortname, int parentId) {

		// Static so it can save a page without a request. The record is inserted first to obtain
		// the generated ID, and the body file is then saved under that ID; a failed insert returns
		// -1 and writes no file. new Integer(catid) throws NumberFormatException for a null or
		// non-numeric category.
		ExMAPPING exMapping    = new ExMAPPING (dbConnection);

		exMapping.setSUBJECT (subject);
		exMapping.setKEYWORD (keywords);
		exMapping.setDESCRIPTION (description);
		exMapping.setCATID (new Integer (catid));
		exMapping.setSHORTNAME (shortname);
		exMapping.setPARENTID (new Integer (parentId));

		
		
		// Especially in case of host based configuration, we need to know the SITENAME associated with a particular mapping table entry
  		if (StaticConfig.getInstance ().isHostBased ()) {
  			// An empty site name is stored as null, the same as in non-host-based mode.
  			if (siteName != null && siteName.length () != 0) {
  				exMapping.setSITENAME (siteName);
  			}
  			else {
  				exMapping.setSITENAME (null);
  			}
  		}
  		else {
			exMapping.setSITENAME (null);
  		}
		
		if (exMapping.insert () != true) {
			return -1;
		}
		
		int pageId = exMapping.getID ();

		PageIncludeProcessor pageIncludeProcessor = new PageIncludeProcessor ();
		pageIncludeProcessor.saveVersionedFile (pageId, body, siteName);		// save the disk file for page

		return pageId;
		
	}
	
	/**
	 * Steps run in a fixed order: parse the ID, check the content, load the record and check
	 * ownership, validate the form, then write the record followed by the body file. Each early
	 * step returns before anything is changed.
	 */
	private void updatePage (String siteName) {
		
		String strPageId = request.getParameter (StringDecoder.decode (""));
		int pageId;
		try {
			pageId = Integer.parseInt (strPageId);
		} 
		catch (NumberFormatException e) {
			displayError (StringDecoder.decode (""), StringDecoder.decode (""));
			return;
		}


		// Check the content for links that the current site is not allowed to use
		if (checkRestrictedContent () == false) {
			return;
		}

	  	String subject = request.getParameter (StringDecoder.decode (""));
	  	String shortname = request.getParameter (StringDecoder.decode (""));
		ExMAPPING exMapping = new ExMAPPING (dbConnection);
		try {
			// A missing record and a page of another site get the same error, so the response does
			// not reveal which case applied.
			if (exMapping.fetchByPk (new Integer (pageId)) == false || belongsToSite (exMapping, siteName) == false) {
				displayError (StringDecoder.decode (""), StringDecoder.decode (""));
				return;
			}
		} catch (SQLException e) {
			displayInternalServerError ();
			return;
		}
		
	
		if (prepareEditForm (subject, shortname, siteName, exMapping) == false) {
		  	return;
		}

		int parentId = 0;
		if (FileUtil.hasText (request.getParameter (StringDecoder.decode ("")))) {
			parentId = Integer.parseInt (request.getParameter (StringDecoder.decode ("")));
		}

		try {
			exMapping.setSUBJECT (subject);
	 		// If the short name changed, make the new one unique
 			if (exMapping.getSHORTNAME().equals (shortname) != true) {
				shortname = generateUniqueShortName (shortname, subject, siteName);
				exMapping.setSHORTNAME (shortname);
 			}
			// The category is read again from the request and parsed; a non-numeric value throws
			// NumberFormatException, which the SQLException handler below does not catch.
			exMapping.setCATID (Integer.parseInt (request.getParameter (StringDecoder.decode (""))));
			// The last-modified time is set to the moment of this update.
			exMapping.setLASTMODIFIED (new Timestamp (System.currentTimeMillis ()));
			exMapping.setPARENTID (new Integer (parentId));

	  		// Especially in case of host based configuration, we need to know the SITENAME associated with a particular mapping table entry
	  		if (StaticConfig.getInstance ().isHostBased ()) {
	  			if (siteName != null && siteName.length () != 0) {
	  				exMapping.setSITENAME (siteName);
	  			}
	  			else {
	  				exMapping.setSITENAME (null);
	  			}
	  		}
	  		else {
				exMapping.setSITENAME (null);
	  		}
			
			// The record is posted before the body file is written.
			exMapping.post ();
			String body = request.getParameter (StringDecoder.decode (""));
		  	
		  	// Clean up and reformat the body when requested
			if (request.getParameter (StringDecoder.decode ("")).equals ("")) {
				body = new HtmlBodyCleaner ().cleanHtml (body);
				body = ClientScriptConverter.removeFormatting (body);
			}
			
			PageIncludeProcessor pageIncludeProcessor = new PageIncludeProcessor ();
			pageIncludeProcessor.saveVersionedFile (pageId, body, siteName);
			
			// The original ID text is passed to the forwarded view so it can show the updated
			// page.
			request.setAttribute (StringDecoder.decode (""), strPageId);
			worker.forward (StringDecoder.decode (""), request, response);

		} 
		catch (SQLException e) {
			LoggingFW.log (40000, this, StringDecoder.decode ("") + pageId, e);
			displayError (StringDecoder.decode (""), StringDecoder.decode (""));
			return;
		}
	}
	
	/**
	 * Show page list
	 */
	private void showPageList (String siteName) {

		DomainTree domainTree = new DomainTree (dbConnection);
	 
		// The full tree of the site is listed, and the parent selector is built with no current
		// page.
		request.setAttribute (StringDecoder.decode (""), domainTree.getFullTree (siteName));
  		request.setAttribute (StringDecoder.decode (""), buildParentOptions (siteName, (ExMAPPING) null));

		// An optional request parameter is passed through to the list view under its own
		// attribute.
		if (request.getParameter (StringDecoder.decode ("")) != null) {
			request.setAttribute (StringDecoder.decode (""), request.getParameter (StringDecoder.decode ("")));
		}
		
		// Default Template information
		String defBody = SiteManager.getInstance ().readDefaultBody (siteName);
		request.setAttribute (StringDecoder.decode (""), defBody);
		request.setAttribute (StringDecoder.decode (""), siteName);

		request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));

		dispatchToJsp (StringDecoder.decode (""));

	}

	/** 
	 * Save text editor setting back to the database
	 */
	private void saveSettings () {
		
		// A logged-in admin with preferences gets the mode stored per admin as a boolean.
		// Otherwise a non-null mode that is not one excluded value is written to the application
		// configuration. When the mode is missing, nothing is stored.
		String mode = request.getParameter (StringDecoder.decode (""));
		ExSITEADMIN exAdmin = (ExSITEADMIN) request.getSession ().getAttribute ("");
		
		if (mode != null && (exAdmin != null) && (exAdmin.getPreferences () != null)) {
			exAdmin.getPreferences ().saveEditorMode (mode.equals (""), dbConnection, exAdmin.getSAID ());
		}
		else if (mode != null && (mode.equals (StringDecoder.decode ("")) == false)) {
			try {
				AppConfig.getInstance ().setConfigValue (StringDecoder.decode (""), mode);
			} catch (InvalidInputException e) {
				LoggingFW.log (40000, this, e.getMessage (), e);
				return;
			}
		}
	}
	
	/**
	 * Asks for confirmation instead of deleting. The yes URL carries the page ID after the
	 * controller path; the no URL does not.
	 */
	private void confirmDelete () {
		// Display the question
	 	String strPageId = request.getParameter (StringDecoder.decode (""));
	 	if (strPageId == null || strPageId.length () == 0) {
			displayError (StringDecoder.decode (""), StringDecoder.decode (""));
	 		return;
	  	}
	  	String yesUrl = StaticConfig.getInstance ().getControllerPath () + StringDecoder.decode ("") + strPageId;
	  	String noUrl = StaticConfig.getInstance ().getControllerPath () + StringDecoder.decode ("");
	  	askQuestion (StringDecoder.decode (""), yesUrl, noUrl);
	}


	// Collects short names found in the submitted body; returns false if any were found for a restricted site
	private boolean validateSiteLinks (StringBuffer errorMessage) {
		// Applies only to non-default sites with one particular status; every other site passes at
		// once.
		ExSITE exSITE = SiteManager.getInstance ().getCurrentSite (request);
		if (exSITE.isDefaultSite () == true) {
			return true;						// Trial limitation does not apply on default site!
		}
		
		if (exSITE.getSTATUS ().equals ("")) {
			String body = request.getParameter (StringDecoder.decode (""));
			// Both the link matches and the image matches are checked. Scanning goes on after the
			// first hit, so the message lists every restricted name found, not just the first.
			List<String> sh = extractMatches (body, StringDecoder.decode (""));
			List<String> images = extractMatches (body, StringDecoder.decode (""));
			
			boolean flag = true;
			int cnt;
			for (cnt = 0; cnt < sh.size (); cnt ++) {
				String str = checkShortName (sh.get (cnt));
				if (str != null) {
					if (errorMessage != null) {
						errorMessage.append (StringDecoder.decode ("")).append (str).append (StringDecoder.decode (""));
					}
					flag = false;
				}
			}
			for (cnt = 0; cnt < images.size (); cnt ++) {
				String str = checkShortName (images.get (cnt));
				if (str != null) {
					if (errorMessage != null) {
						errorMessage.append (StringDecoder.decode ("")).append (str).append (StringDecoder.decode (""));
					}
					flag = false;
				}
			}
			return flag;
		}
		
		return true;
	}
		
	/**
	 * Generate a new unique short name. 
	 * Step one - if the provided short name is empty then build one from the
	 * 			  longer words of the subject, or from the whole subject
	 * Step two - try using this short name in the database and if it is taken
	 *			  then start counting, i.e. xyz1, xyz2...
	 * 			  until we find a short name that is unique!
	 */
	
	private String generateUniqueShortName (String shortname, String subject, String siteName) {
		// Worked example for an empty short name, assuming the subject splits into the tokens Our,
		// new, garden, party, plans. Only tokens longer than three characters count, and the loop
		// stops after the third. That gives the concatenation gardenpartyplans, which is not
		// passed through the slug step. If fewer than two tokens qualify, for instance big and
		// house, or if the subject yields one token or none, the slug of the whole subject is used
		// instead.
		if (shortname == null) {
			shortname = "";
		}
		shortname = FileUtil.toSlug (shortname, true);
		String uniqueShortname;
		if (shortname.length () == 0) {
			subject = FileUtil.toAscii(subject);
			TokenHolder arguments = new TokenHolder (subject, StringDecoder.decode (""));
			StringBuffer temp = new StringBuffer ();
			int validCount = 0;
			// With one token or none the loop is skipped, so validCount stays 0 and the
			// whole-subject slug is used.
			if (arguments.size () > 1) {
				for (int cnt = 0; cnt < arguments.size (); cnt ++) {
					if (arguments.get (cnt).length () > 3) {
						validCount ++;
						temp.append (arguments.get (cnt));
					}
					if (validCount > 2) {
						break;			// 3 words are enough to create a unique shortname
					}
				}
			}
			if (validCount < 2) {
				uniqueShortname = FileUtil.toSlug (subject, true);
			}
			else {
				uniqueShortname = temp.toString ();				
			}
			shortname = uniqueShortname;
		}
		else {
			uniqueShortname = shortname;
		}

		if (uniqueShortname == null || shortname.isEmpty ()) {
			shortname = StringDecoder.decode ("");
		}

		if (FileUtil.hasText(shortname)) {
			shortname = shortname + "";
		}
		uniqueShortname = shortname;
		
		// Probes the base name, then the base name with suffixes 1, 2 and so on, up to 10000
		// tries, and returns the first name that no page of the site uses. For example, if about
		// and about1 are taken, about2 is returned.
		for (int cnt = 1; cnt <= 10000; cnt ++) {
			ExMAPPING exMapping = new ExMAPPING (dbConnection);
			try {
				if (exMapping.fetchByShortName (uniqueShortname, siteName) == false) {
					return uniqueShortname;
				}
			} catch (SQLException e) {
				LoggingFW.log (40000, this, e.getMessage (), e);
				continue;
			}
			uniqueShortname = shortname + cnt;				
		}
		// If every try is taken, the error is logged with a new Throwable so the log shows the
		// call stack, and the base name is returned without a suffix.
		LoggingFW.log (40000, this, StringDecoder.decode (""), new Throwable ());
		return shortname;
	}
	 
	

	/**
	 * RegexUtils.findAll returns the match count and fills the list; the text of each match is
	 * collected in order. A match that throws NullPointerException when its text is read is
	 * skipped, so the result can be shorter than the count. The initial capacities only size the
	 * lists and do not limit them.
	 */
	private List<String> extractMatches (String contents, String expression) {
		List<String> shortnames = new ArrayList< String > (10);
		final List<RegexMatch> matches = new ArrayList<RegexMatch> (20);
		int cnt = RegexUtils.findAll (contents, expression, matches);
		for (int imatch = 0; imatch < cnt; imatch ++) {
			try {
				shortnames.add (matches.get (imatch).getText ());
			}
			catch (NullPointerException e) {
			}
		}
		return shortnames;
	}
	
}
