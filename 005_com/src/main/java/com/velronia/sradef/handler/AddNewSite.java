/*
 * Runs a multi-step web flow that creates a new site, with handle choosing the step from a request
 * parameter. The steps are: show the form, validate it and put a SiteContext in the session, list
 * templates, create the site (database rows, template import, install, administrator, host names,
 * plugin notifications), then walk the variable questionnaire. All steps share state through the
 * SiteContext stored in the HTTP session under NEW_CUST_HOLDER_VARIABLE, plus the inherited
 * request and dbConnection. The order matters: validation must succeed before creation, and
 * creation must run before the questionnaire, because each later step reads what the earlier one
 * stored. The final questionnaire answer sets the site status, shows the last page, then saves
 * pages, categories, mail and setup hooks.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.interfaces.ConnectionHook;
import com.velronia.sradef.plugin.ComponentRegistry;
import com.velronia.sradef.plugin.HookRegistry;
import com.velronia.sradef.settings.SiteContext;
import com.velronia.sradef.template.TemplateEntry;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.SiteInstaller;
import com.velronia.sradef.util.SiteTemplates;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class AddNewSite extends DisplayExistingTemplate {

	/**
	 * Session attribute key for the SiteContext of the site being created. validateNewSite stores
	 * it and every later step reads it back, so all steps of one creation must run in the same
	 * HTTP session.
	 */
	public static final String NEW_CUST_HOLDER_VARIABLE = "";

	/**
	 * Called after the questionaire. Saves the pages of the new site in the database,
	 * adds its categories, sends the notification mail and runs the site setup hooks.
	 */
	private void savePages(){
		// Reads the context that validateNewSite created and that createSite and the questionnaire
		// filled. With no context or a site name equal to the compared value, nothing is saved.
		SiteContext siteContext = (SiteContext) request.getSession().getAttribute(NEW_CUST_HOLDER_VARIABLE);
		if ( siteContext == null) return;
		if ( siteContext.getSiteName().equals("")) return;
		List sites = siteContext.getSites();
		// Reads the center body once and passes the same text to every page saved below.
		String home = SiteTemplates.getInstance().readCenterBody(siteContext.getSiteName());
		for ( int i = 0; i < sites.size(); i++){
			TemplateEntry aEntry = (TemplateEntry) sites.get(i);
			// Only entries of the one type compared here become pages; entries of any other type
			// are skipped.
			if ( !aEntry.getType().equals("")) continue;
			// The entry's url holds the page content, set from the template or overwritten by
			// questionnaire answers through setUrl.
			String content = aEntry.getUrl();			
			// Empty or whitespace-only content is logged and skipped rather than saved as an empty
			// page.
			if ( content == null || content.trim().length() == 0) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + aEntry.toString() + StringDecoder.decode(""));
				continue;
			}
			/**
			 * pages starting with a special directive are not saved
			 */
			if ( content.startsWith(StringDecoder.decode("")) || content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				|| content.toLowerCase().startsWith(StringDecoder.decode(""))
				){
				// Content that starts with any listed prefix is not saved. The first prefix test
				// is case-sensitive; the others compare the lower-cased content.
				continue;
			}						
			// Saves each remaining entry as a page of the new site. The page name is built from
			// the site name and the entry name, and each page gets the shared home text and the
			// entry content.
			PageManager.saveNewPage( dbConnection, siteContext.getSiteName(), StringDecoder.decode("") + siteContext.getSiteName() + StringDecoder.decode("") + aEntry.getName(), "", "", home, "",content,0);
		}
		/**
		 * insert categories into the database
		 */
		insertCategories(siteContext.getSiteName());
						
		// Notifies the component registry of the site name once its pages and categories are in
		// place.
		ComponentRegistry.getInstance().notifyRenamed(siteContext.getSiteName());
		/**
		 * Send notification mail
		 */
		sendNotificationMail(siteContext);
		/**
		 * Run site setup hooks
		 */
		runSiteSetupHooks();
	}
	
	private void showSiteForm(){
		// Shown on the first request and again after failed validation; in that case
		// validateNewSite has already put the entered values and the error text into request
		// attributes.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	@Override
	protected void setDisplayAttribute(){
		// Overrides the parent's hook that sets the attribute used when the template list is
		// displayed.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));		
	}
	
			
	
	/**
	 * This method is called to add new categories that go with the new site.
	 * @param siteName
	 */
	private void insertCategories(String siteName){
		// Adds three categories per new site. A failed insert is logged inside insertCategory and
		// does not stop the others.
		insertCategory(StringDecoder.decode(""), siteName);
		insertCategory(StringDecoder.decode(""), siteName);
		insertCategory(StringDecoder.decode(""), siteName);		
	}
	
	
	protected void displayLastStep(){
		// Final page of the flow, reached from handleQuestionaire.
		dispatchToJsp(StringDecoder.decode(""));
	}
	

	/**
	 * Returns the file that stores the template variables of a site.
	 */
	protected String getTemplateVariableFileName(String siteName){
		// Builds the path from the site's path segment, the separator, then a fixed file name.
		// Both the save and load methods call this, so their file always matches.
		return
			""
			+ SiteTemplates.getInstance().toPathSegment( siteName )
			+ CommonUtil.SEPARATOR
			+ StringDecoder.decode("");
	}

	
	/**
	 * Creates the site record if it does not exist yet, loads and installs the selected template,
	 * adds the site administrator and host names, then displays the variable questionaire.
	 */
	private void createSite() {
		boolean response = false;
		
		SiteContext siteContext = (SiteContext ) request.getSession().getAttribute(NEW_CUST_HOLDER_VARIABLE);
		// Without a context from validateNewSite there is no site name to create, so an error page
		// is shown instead.
		if ( siteContext == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		/**
		 * Check if the user entered a site title
		 */
		if ( request.getParameter(StringDecoder.decode("")) == null){
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		// The title selects the template, which findByName looks up below.
		siteContext.setSiteTitle(request.getParameter(StringDecoder.decode("")));
		
		/**
		 * Now check if the site name is taken.
		 */		
		ExSITE site = new ExSITE(dbConnection);
		boolean siteExistsInDatabase = false;
		try{
			// A database error is logged and leaves the flag false, so the code goes on to insert
			// the site record.
			siteExistsInDatabase = site.fetchByPk(siteContext.getSiteName());
		} catch (SQLException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		// Only a site not yet in the database gets a record here. For an existing one the stored
		// record is reused, and the administrator and host rows below are skipped.
		if ( siteExistsInDatabase == false){
			/**
			 * site does not exist in the database
			 */
			site.setCREATEDON(new Timestamp(System.currentTimeMillis()));
			site.setDefaultSite(false);
			site.setDIRNAME(siteContext.getSiteName());			
			site.setSITENAME(siteContext.getSiteName());
			site.setSITECATEGORY(siteContext.getSiteAddress());
			site.setSTATUS("");
			// 30*24*60*60*1000 = 2,592,000,000 ms is larger than the int maximum of about 2.1
			// billion. The L suffix makes the product long so it does not overflow.
			site.setEXPDATE(new Timestamp(System.currentTimeMillis() + 30L * 24 *60 *60 *1000)); // now + 30 days
			
			/**
			 * Ensure plugins know what is going on.
			 */
			try{
				// Plugins are notified with true before the site row is inserted, and with false
				// after the administrator and host rows. A SQLException from a plugin is only
				// logged.
				HookRegistry.getInstance().notifyBefore(site.getSITENAME(), true, dbConnection, request);
			}catch (SQLException ex){
				LoggingFW.log(40000, this, ex.getMessage());
			}

			// When insert returns false, the flow stops with a server error before any template is
			// loaded.
			if ( site.insert() == false){
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				displayInternalServerError();
				return;
			}
		}
		
		
		/**
		 * Load the entries of the selected template
		 */
		TemplateRegistry loader = TemplateRegistry.getInstance();
		// The variable entries of the template named by the title become the context's entry list.
		// The questionnaire edits this list and savePages reads it. The lookup result is used
		// directly, so the title must name a registered template.
		List sites = loader.findByName(siteContext.getSiteTitle()).getVariables();
		siteContext.setSites(sites );
		

		/**
		 * Import the template for the new site
		 */
		SiteTemplates.getInstance().importTemplate(siteContext.getSiteName(), siteContext.getSiteAddress(), siteContext.getSiteTitle(), siteContext.getSites());
		
		/**
		 * Install the site
		 */
		SiteInstaller inst = new SiteInstaller();
		// Install failures are logged and creation continues.
		try{
			inst.installSite(site);
		}catch(IOException e){
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		/**
		 * Insert into SITEADMIN
		 */
		if ( siteExistsInDatabase == false){
			// The administrator row uses the host value (checked as an e-mail address in
			// validateNewSite) as login and the root value as password, with access level 6.
			ExSITEADMIN sa = new ExSITEADMIN(dbConnection);
			sa.setACCESSLEVEL(6);
			sa.setCREATEDON( new Timestamp(System.currentTimeMillis()));
			sa.setLOGIN(siteContext.getSiteHost());
			sa.setPASSWORD(siteContext.getSiteRoot());
			sa.setSITENAME(site.getSITENAME());
			
			// If this insert fails, the flow stops, but the site row inserted above stays.
			if ( sa.insert() == false){
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				displayInternalServerError();
				return;
			}
		
			/**
			 * Now map the host names of the site
			 */
			ExDOMAINS domains = new ExDOMAINS(dbConnection);
			// The same ExDOMAINS object is inserted twice with a new host name each time. This
			// maps two host names, both built from the site name.
			domains.setSITENAME(site.getSITENAME());
			domains.setHOSTNAME(site.getSITENAME() + StringDecoder.decode(""));
			domains.insert();
			domains.setSITENAME(site.getSITENAME());
			domains.setHOSTNAME(StringDecoder.decode("") + site.getSITENAME() + StringDecoder.decode(""));
			domains.insert();
			
			/**
			 * Ensure plugins know what is going on.
			 */
			try{
				// Second plugin notification, sent with false once the administrator and host rows
				// exist.
				HookRegistry.getInstance().notifyBefore(site.getSITENAME(), false, dbConnection, request);
			}catch (SQLException ex){
				LoggingFW.log(40000, this, ex.getMessage());
			}
		}
		
		/**
		 * Ask the customer for template variables
		 */
		request.getSession().setAttribute("", site);
		
		// Step 0 tries all questionnaire groups in order and shows the first that has matching
		// entries. A false result means none matched, which is treated as an internal error here.
		response = displayVariableQuestionaire(siteContext, 0);
		if ( response == false){
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());			
			displayInternalServerError();
			return;
		}		
	}

	/**
	 * This method is called to add a new category that goes with the new site.
	 * @param desc
	 * @param siteName
	 */
	private void insertCategory(String desc, String siteName){
		// Each category is top-level: parent id -1 and a parent tree equal to the compared value.
		ExCATEGORY category = new ExCATEGORY(dbConnection);
		category.setDESCRIPTION(desc);
		category.setSITENAME(siteName);
		category.setPARENTID(new Integer(-1));
		category.setPARENTTREE("");
		try{
			// Insert errors are logged only; the caller goes on to the next category.
			category.insert();
		}catch(SQLException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	

	
	protected void saveTemplateVariablesToFile(){
		// The session context is used without a null check, so it must already exist.
		SiteContext siteContext = (SiteContext ) request.getSession().getAttribute(NEW_CUST_HOLDER_VARIABLE);
		List sites = siteContext.getSites();
		String siteName = siteContext.getSiteName();
		
		Properties prop = new Properties();
		// Stores each entry as name to url. When two entries share a name, the later url wins
		// because Properties.put replaces.
		for ( int i = 0; i < sites.size(); i++ ){
			prop.put(((TemplateEntry) sites.get(i)).getName(), ((TemplateEntry) sites.get(i)).getUrl());
		}

		String fileName = getTemplateVariableFileName(siteName);		
		try{
			FileWriter fwriter = new FileWriter(fileName);
			// Properties.store writes a comment line with the given text and the formatted current
			// time, then the entries. A write failure is only logged.
			prop.store(fwriter, StringDecoder.decode("") + CommonUtil.formatTime(System.currentTimeMillis()));
			fwriter.close();
		}catch(IOException e){
			LoggingFW.log(40000, this, e.getMessage(),e);
		}
	}
	

	@Override
	public boolean handle() {
		// Picks the step from the action parameter: none shows the form, then come validation with
		// the template list, site creation, questionnaire answers, or listing templates again.
		// Unknown actions display nothing, and the method returns true in every case.
		String action = request.getParameter(StringDecoder.decode(""));
		if ( action == null || action == "" ){
			showSiteForm();
		}else if ( action.equals("")){
			// On success, validateNewSite leaves a new context in the session, which every later
			// step needs.
			boolean doSetup = validateNewSite();
			if ( doSetup == false){
				showSiteForm();
				return true;
			}
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));			
			displayTemplates(null);
		}else if ( action.equals(StringDecoder.decode(""))){
			createSite();			
		}else if ( action.equals(StringDecoder.decode(""))){			
			handleQuestionaire();
		}else if ( action.equals(StringDecoder.decode(""))){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			displayTemplates(null);
		}
		return true;
	}
	
	
	
	
	protected void loadTemplateVariablesFromFile(){
		SiteContext siteContext = (SiteContext ) request.getSession().getAttribute(NEW_CUST_HOLDER_VARIABLE);
		List sites = siteContext.getSites();
		String siteName = siteContext.getSiteName();		
		String fileName = getTemplateVariableFileName(siteName);
		File f = new File(fileName);
		// With no saved file yet, the entries keep their template values.
		if ( f.exists() == false) return;

		Properties prop = new Properties();
		try{
			FileReader reader = new FileReader(f);
			prop.load(reader);
			reader.close();
		} catch(IOException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}
		
		// A saved value replaces the entry's url only when non-empty. Names missing from the file
		// get the empty default and are left unchanged.
		for ( int i = 0; i < sites.size(); i++){
			String val = prop.getProperty(((TemplateEntry) sites.get(i)).getName(), "");
			if ( val != null && val.length() > 0){
				((TemplateEntry) sites.get(i)).setUrl(val);				
			}
		}
	}
	
	
	
	/**
	 * This function displays template variable questionaire 
	 * @param siteContext
	 * @param kind the questionaire step to start from
	 * @return true if a questionaire page was displayed
	 */
	protected boolean displayVariableQuestionaire(SiteContext siteContext, int kind ){
		// Reloads saved answers first, so each page shows the latest stored values.
		loadTemplateVariablesFromFile();

		// kind is the earliest step to try: 0 tries all three groups, 1 skips the first, and 2
		// tries only the third. Example: with kind 1, no entries for the second test and some for
		// the third, the third page is shown.
		if ( kind == 0 && siteContext.countSitesMatching("") > 0){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), siteContext.getSites());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}	
			
		if ( kind <= 1 && siteContext.countSitesMatching("") > 0){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), siteContext.getSites());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		if ( kind <= 2 && siteContext.countSitesMatching("") > 0){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), siteContext.getSites());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		// False means no remaining group has entries. handleQuestionaire treats that as finished;
		// createSite treats it as an error.
		return false;
	}
	
	
	private boolean validateNewSite(){
		ExSITE site = new ExSITE(dbConnection);
		boolean noError = true;
		// Each failed check clears its field and appends a message. All checks run, so every
		// problem is reported together.
		String siteName = request.getParameter(StringDecoder.decode(""));
		String host = request.getParameter(StringDecoder.decode(""));
		String password = request.getParameter("");
		StringBuffer errorMsg = new StringBuffer();
		errorMsg.append(StringDecoder.decode(""));
		if ( !com.velronia.commons.util.FileUtil.isValidIdentifier(siteName) ){
			noError = false;
			// An invalid name becomes an empty string before the lower-casing and later checks.
			siteName = "";
			errorMsg.append(StringDecoder.decode(""));
		}
		siteName = siteName.toLowerCase();
		// The three reserved names are checked case-insensitively, and only when the name passed
		// the first check.
		if ( noError && (siteName.equalsIgnoreCase(StringDecoder.decode("")) || siteName.equalsIgnoreCase(StringDecoder.decode("")) || siteName.equalsIgnoreCase(StringDecoder.decode("")))){
			noError = false;
			siteName = "";
			errorMsg.append(StringDecoder.decode(""));
		}
		// The host field must pass JavaMailWrapper's e-mail check.
		if ( host == null || JavaMailWrapper.isValidEmail(host) == false){
			noError = false;
			host = "";
			errorMsg.append(StringDecoder.decode(""));
		}
		// Password length must be 4 to 20 characters inclusive: 4 passes, 3 or 21 fails.
		if ( password == null || password.length() < 4 || password.length() > 20){
			noError = false;
			password = "";
			errorMsg.append(StringDecoder.decode(""));
		}

		
		try{
			// Looks up an existing site only when every check passed. An existing site with the
			// compared status is deleted with its dependent data so the name can be reused; any
			// other status is an error.
			if ( noError && site.fetchByPk(siteName)){
				/**
				 * an existing site is only replaced when it has this status
				 */
				if ( site.getSTATUS().equals("")){
					site.cascadeDelete();
				}else{
					noError = false;
					errorMsg.append(StringDecoder.decode(""));
				}
			}
		}catch (SQLException e){				
			LoggingFW.log(40000, this, e.getMessage(), e);
			// On a database error, an error attribute is set and false is returned, so handle
			// shows the form again.
			request.setAttribute("", StringDecoder.decode(""));
			return false;
		}
		// Appends the closing text after all messages.
		errorMsg.append(StringDecoder.decode(""));

		if ( noError == true){
			SiteContext siteContext = new SiteContext();			
			siteContext.setSiteHost(host);
			siteContext.setSiteRoot(password);
			siteContext.setSiteName(siteName);
			// The address parameter is optional; null becomes an empty string.
			String siteAddressAnyway = request.getParameter(StringDecoder.decode("")) == null ? "" : request.getParameter(StringDecoder.decode(""));
			siteContext.setSiteAddress(siteAddressAnyway);

			// The context is stored only on success; a failure leaves the session untouched.
			request.getSession().setAttribute(NEW_CUST_HOLDER_VARIABLE, siteContext);
		}else{
			// On failure the entered values, blanked where invalid, go back into the request so
			// the form can show them again.
			request.setAttribute(StringDecoder.decode(""), siteName);
			request.setAttribute(StringDecoder.decode(""), host);
			request.setAttribute("", password);
			String siteAddressAnyway = request.getParameter(StringDecoder.decode("")) == null ? "" : request.getParameter(StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), siteAddressAnyway);
			request.setAttribute("", errorMsg.toString());
		}
		return noError;
	}	
	
	
	/**
	 * If we have values for sites in HttpRequest, update the local copy and save it to the file
	 */
	protected String saveModifiedVariablesFromRequest(SiteContext siteContext){
		// Reads the command before the loop and returns it, so handleQuestionaire can choose the
		// next step.
		String cmd = request.getParameter(StringDecoder.decode(""));
		Enumeration enu = request.getParameterNames();
		while (enu.hasMoreElements()) {
			String element = (String) enu.nextElement();
			String secondLine = request.getParameter(element);
			// Matches every request parameter against the entries; parameters with no matching
			// entry are ignored.
			TemplateEntry entry = siteContext.findSiteByRoot(element);
			if ( entry == null ) continue;
			entry.setUrl(secondLine);
		}
		// Writes all entries, not only the changed ones, to the variable file.
		saveTemplateVariablesToFile();
		return cmd;
	}
			
	
	/**
	 * This method reads modified variables from the request and applies them to the template
	 */
	protected String saveModifiedVariables(SiteContext siteContext){		
		String cmd = saveModifiedVariablesFromRequest(siteContext);
		// The template is applied only after the new values are in both the context and the file.
		SiteTemplates.getInstance().applyTemplate(siteContext, false);
		return cmd;
	}



		
	private void sendNotificationMail(SiteContext siteContext){
		String subject = StringDecoder.decode("") + siteContext.getSiteName();
		try{
			// Reads the mail body from the configuration folder; expandPlaceholders fills its
			// placeholders from varValues.
			String mailBody = CommonUtil.readFile(new File("" + StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("")));
					
			Hashtable varValues = new Hashtable(11);
			varValues.put(StringDecoder.decode(""), siteContext.getSiteName());
			varValues.put(StringDecoder.decode(""), siteContext.buildSessionKey(request));
			varValues.put(StringDecoder.decode(""), siteContext.buildSessionLabel(request));
			varValues.put(StringDecoder.decode(""), siteContext.getSiteHost());
			
			mailBody = CommonUtil.expandPlaceholders(mailBody, varValues, StringDecoder.decode(""));
			
			JavaMailWrapper mailer = getMailer();
			mailer.setEmail(StringDecoder.decode(""));
			mailer.setReplyTo(StringDecoder.decode(""));
			// Sends to the host address given in the form. Read and send failures are logged, and
			// savePages still goes on to the setup hooks.
			mailer.sendMessage(siteContext.getSiteHost(), "", "", subject, mailBody, true);
		}catch (IOException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		}catch (VelroniaException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		}		
	}	

	/**
	 * Runs the site setup hook stored in the session for the new site.
	 */
	private void runSiteSetupHooks(){
		try{
			// Takes the hook from the session; with no hook or no context there is nothing to run.
			ConnectionHook action = (ConnectionHook) request.getSession().getAttribute("");
			SiteContext siteContext = (SiteContext) request.getSession().getAttribute(AddNewSite.NEW_CUST_HOLDER_VARIABLE);
			if ( action == null || siteContext == null) return; 
			Properties prop = new Properties();
			prop.put(StringDecoder.decode(""), siteContext.getSiteName());
			// The hook receives the connection, the request and properties holding the site name.
			// Any exception it throws is logged.
			action.afterRequest(dbConnection, request, prop);			
		}catch( Exception ex){
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}		
	}	
	
	protected void handleQuestionaire(){
		boolean response = false;
		SiteContext siteContext = (SiteContext) request.getSession().getAttribute( AddNewSite.NEW_CUST_HOLDER_VARIABLE);	
		// Saves the answers first; the returned command then chooses step 1 or step 2. Any other
		// command leaves response false.
		String cmd = saveModifiedVariables(siteContext);
		if ( cmd.equals("")){
			response = displayVariableQuestionaire(siteContext, 1);
		}else if ( cmd.equals("")){
			response = displayVariableQuestionaire(siteContext, 2);
		}
		// When no further page is shown and the site name matches the compared value, the last
		// page is shown without setting status or saving pages.
		if ( response == false &&  siteContext.getSiteName().equals("")){
			displayLastStep();
			return;
		}

		if ( response == false){
			// These attributes are for the last page.
			request.setAttribute(StringDecoder.decode(""), siteContext.buildSessionKey(request));
			request.setAttribute(StringDecoder.decode(""), siteContext.buildSessionLabel(request));
									
			request.setAttribute(StringDecoder.decode(""), siteContext.getSiteHost());

			/**
			 * Set site status
			 */
			ExSITE site = new ExSITE(dbConnection);
			try{
				// The status is changed only if the site record is found, and post writes it back.
				// SQL errors are logged and the flow continues.
				if ( site.fetchByPk(siteContext.getSiteName())){
					site.setSTATUS("");
					site.post();
				}				
			}catch (SQLException e){
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}
			// The last page is dispatched before savePages, so pages, categories, mail and hooks
			// are handled after the forward.
			displayLastStep();
			/**
			 * save the pages of the new site
			 */
			savePages();
		}		
	}	
}
