package com.velronia.sradef.handler;

import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.DbSetupHandler;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.menu.SiteBase;
import com.velronia.sradef.plugin.PluginManager;
import com.velronia.sradef.plugin.PluginRegistry;
import com.velronia.sradef.template.ContentItem;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.util.ResourceCopier;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Handles the wizard that creates a new site from a template.
 *
 */
public class AddNewSite extends DisplayExistingTemplate{
	/**
	 * session key under which the new site information is stored
	 */
	public static final String NEW_CUST_HOLDER_VARIABLE = "";
	
	/**
	 * display the last step in the customer creation
	 *
	 */
	protected void displayLastStep(){
		dispatchToJsp( StringDecoder.decode(""));
	}	
		
	/**
	 * creates the site from the information entered in the wizard
	 *  
	 */
	private void createSite() {
		SiteBase site = null;
		// get the site from the session
		if( ( site = ( SiteBase) request.getSession().getAttribute( NEW_CUST_HOLDER_VARIABLE)) == null){
			displayError( 
				StringDecoder.decode(""),
				StringDecoder.decode( "")
			);
			return;
		}// getSite != null
		
		// get the new site label
		if( request.getParameter( StringDecoder.decode("")) == null){
			displayError( 
				StringDecoder.decode(""),
				StringDecoder.decode("")
			);
			return;
		}
		
		// set the label of heading of the site
		site.setLabel( request.getParameter( StringDecoder.decode( "")));
		
		
		// save the site information to the database
		boolean siteExists = false;
		ExSITE dbSite = new ExSITE( dbConnection);

		try {
			siteExists = dbSite.fetchByPk( site.getPath());
		}// try
		catch( java.sql.SQLException ex){
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		}// catch
		if( !siteExists){
			dbSite.setCREATEDON( new Timestamp( System.currentTimeMillis()));
			dbSite.setDefaultSite( false);
			dbSite.setDIRNAME( site.getPath());
			dbSite.setSITENAME( site.getPath());
			dbSite.setSITECATEGORY( site.getFolder());
			dbSite.setSTATUS( "");
			dbSite.setEXPDATE( new Timestamp( System.currentTimeMillis() + (1000L * 60L * 60L * 24L * 30L)));
			
			try {
				PluginRegistry.getInstance().fireDelete( dbSite.getSITENAME(), true, dbConnection, request);
			}// try
			catch( java.sql.SQLException ex){
				LoggingFW.log( 40000, this, ex.getMessage());
			}// catch

			// insert customer record into database
			if( !dbSite.insert()) {
				LoggingFW.log( 40000, this, 
					StringDecoder.decode("")
				);
				displayInternalServerError();
				return;
			}			
		}// !siteExists
		
		// copy the template to destination folder
		site.setEntries( 
			TemplateManager.getInstance().findByName( site.getLabel()).getItems()
		);
		SiteManager.getInstance().installTemplate( 
			site.getPath(), site.getFolder(), site.getLabel(), 
			site.getEntries()
		);
		
		ResourceCopier copier = new ResourceCopier();
		try {
			copier.copySiteDirectory( dbSite);
		} // try
		catch( java.io.IOException ex){
			LoggingFW.log( 40000, this, 
				StringDecoder.decode("") + ex.getMessage()
			);
		} // catch		

		if( !siteExists){
			// insert the user record
			ExSITEADMIN user = new ExSITEADMIN( dbConnection);
			user.setACCESSLEVEL( 6);
			user.setCREATEDON( new Timestamp( System.currentTimeMillis()));
			user.setLOGIN( site.getDomain());
			user.setPASSWORD( site.getSiteName());
			user.setSITENAME( dbSite.getSITENAME());
			
			if( !user.insert()) {
				LoggingFW.log( 40000, this, 
					StringDecoder.decode("")
				);
				displayInternalServerError();
				return;
			}

			// insert a record into the domains table
			ExDOMAINS domain = new ExDOMAINS( dbConnection);
			domain.setSITENAME( dbSite.getSITENAME());
			domain.setHOSTNAME( dbSite.getSITENAME() + StringDecoder.decode(""));
			domain.insert();
		
			// insert another record into the domains table
			domain.setSITENAME( dbSite.getSITENAME());
			domain.setHOSTNAME( StringDecoder.decode( "")
				+ dbSite.getSITENAME() + StringDecoder.decode("")
			);
			domain.insert();
	
			try {
				PluginRegistry.getInstance().fireDelete( dbSite.getSITENAME(), false, dbConnection, request);
			}// try
			catch( java.sql.SQLException ex){
				LoggingFW.log( 40000, this, ex.getMessage());
			}// catch
		}// !siteExists
		
		// save the site record in session
		request.getSession().setAttribute( "", dbSite);
		
		// display questionaire
		if( !displayVariableQuestionaire( site, 0)){
			LoggingFW.log( 40000, this, StringDecoder.decode( ""), new Throwable());
			displayInternalServerError();
		}// !displayQuestionaire( site, 0)
	}// createSite	

	/**
	 * send an email that a new site has been created
	 * 
	 * @param site SiteBase object to which this template applies
	 */
	private void sendNewSiteEmail( SiteBase site){
		String subject = StringDecoder.decode( "")
			+ site.getPath();
			
		try {
			// get email file template
			String templateFileName = StaticConfig.getInstance().getConfigFolder() +
				StringDecoder.decode("");
			String body = FileUtil.readFileToString( new File( templateFileName));
			Hashtable holders = new Hashtable( 11);
			holders.put( StringDecoder.decode( ""), site.getPath());
			holders.put( StringDecoder.decode( ""), site.buildSiteUrl( request));
			holders.put( StringDecoder.decode( ""), site.buildDomainUrl( request));
			holders.put( StringDecoder.decode( ""), site.getDomain());
			body = FileUtil.fillTemplate( body, holders, StringDecoder.decode(""));
			
			MailUtils mailer = getMailer();
			mailer.setFrom( StringDecoder.decode(""));
			mailer.setSubject( StringDecoder.decode(""));
			mailer.send(
				site.getDomain(), "", "", subject, body, true
			);
		}// try
		catch( java.io.IOException ex){
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		}// catch
		catch( com.velronia.commons.exception.VelroniaException ex){
			LoggingFW.log( 40000, this, ex.getMessage(), ex);			
		}// catch
	}// sendNewSiteEmail
	
	/**
	 * insert a single category into the database
	 * 
	 * @param name String representing the category name
	 * @param site String representing the site for which a category needs to be created
	 */
	private void insertCategory( String name, String site){
		ExCATEGORY category = new ExCATEGORY( dbConnection);
		category.setDESCRIPTION( name);
		category.setSITENAME( site);
		category.setPARENTID( new Integer( -1));
		category.setPARENTTREE( "");
		try {
			category.insert();
		}// try
		catch( java.sql.SQLException ex){
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		}// catch
	}// insertCategory

	/**
	 * create the default categories for a recently created site
	 * 
	 * @param site String representing the site name 
	 */
	private void insertDefaultCategories( String site){
		String category = StringDecoder.decode( "");
		insertCategory( category, site);
		
		category = StringDecoder.decode( "");
		insertCategory( category, site);
		
		category = StringDecoder.decode( "");		
		insertCategory( category, site);
	}// insertDefaultCategories

	/**
	 * validate a form data entered in the initial page
	 * 
	 * @return <b>true</b> if the data in valid, <b>false</b> otherwise 
	 */
	private boolean validateSiteForm() {
		StringBuffer errmsg = new StringBuffer();
		ExSITE site = new ExSITE( dbConnection);
		
		// begin the validation process
		boolean valid = true;
		
		// validate form variables
		String customerName = request.getParameter( StringDecoder.decode( ""));
		String emailAddress = request.getParameter( StringDecoder.decode(""));
		String password = request.getParameter( "");

		// start printing errors		
		errmsg.append( StringDecoder.decode(""));
		
		// validate customer name
		if( !FileUtil.isValidIdentifier( customerName)){
			errmsg.append( StringDecoder.decode( ""));
			customerName = "";
			valid = false;
		}// customerName ==null			
		
		// validate customer name
		customerName = customerName.toLowerCase();
		if( valid){
			if( customerName.equalsIgnoreCase( StringDecoder.decode( "")) ||
					customerName.equalsIgnoreCase( StringDecoder.decode( "")) ||
					customerName.equalsIgnoreCase( StringDecoder.decode( ""))
				){
				errmsg.append( StringDecoder.decode( ""));			
				customerName = "";
				valid = false;
			}
		}// valid
		
		// validate email address
		if( emailAddress == null || !MailUtils.isValidEmail( emailAddress)){
			errmsg.append( StringDecoder.decode( ""));			
			emailAddress = "";
			valid = false;
		}// emailAddress == null
		
		// validate password
		if( password == null || password.length() < 4 || password.length() > 20){
			errmsg.append( StringDecoder.decode( ""));			
			password = "";
			valid = false;
		}// password.length
		
		try{
			// At this point, if the directory exists, that means we need to overwrite the same.  
			// make sure that it is not a live domain
			if( valid && site.fetchByPk( customerName)){
				if( site.getSTATUS().equals( "")){
					// temporary site, overwrite
					site.cascadeDelete();
				}// getSTATUS
				else {
					errmsg.append( StringDecoder.decode( ""));			
					valid = false;
				}// 
			}// valid
		}// try
		catch( SQLException ex){
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
			request.setAttribute( 
				"", 
				StringDecoder.decode( "") 
			);
			return false;
		}//
		
		errmsg.append( StringDecoder.decode(""));
		
		// check if the error message
		if( valid){
			// store the new site information in the session
			SiteBase site2 = new SiteBase();
			site2.setDomain( emailAddress);
			site2.setSiteName( password);
			site2.setPath( customerName);
			site2.setFolder( 
				request.getParameter( StringDecoder.decode( "")) == null?
					"" :
					request.getParameter( StringDecoder.decode( ""))
			);
			request.getSession().setAttribute( "", site2);
			
			return valid;
		}// valid

		// initialized view variables for the GUI	
		request.setAttribute( StringDecoder.decode(""), customerName);
		request.setAttribute( "", emailAddress);
		request.setAttribute( "", password);
		request.setAttribute( 
			StringDecoder.decode( ""), 
			request.getParameter( StringDecoder.decode( "")) == null?
				"" : request.getParameter( StringDecoder.decode( ""))
		);
		request.setAttribute( "", errmsg.toString());
		
		return valid;
	}// validateForm
	
	
	/**
	 * save the variables from the request object to the site object
	 * @return the template path for which the variables needs to be shown
	 */
	protected String saveModifiedVariablesFromRequest( SiteBase site){
		// get the path for which info is asked
		String action = request.getParameter( StringDecoder.decode(""));
		// wizard data
		Enumeration data = request.getParameterNames();
		while( data.hasMoreElements()){
			String key = (String) data.nextElement();
			ContentItem item = null;
			String value = request.getParameter( key);
			if( ( item = site.findEntry( key)) != null)
				item.setTitle( value);
		}// while
		
		saveTemplateVariablesToFile();
		
		return action;
	}// saveTemplateVariables
	
	
	/**
	 * display a questionaire for a list of entries in a site
	 * 
	 * @param site SiteBase object whose entries needs to be processed
	 * @param index int representing the index in the array which needs to be processed
	 * 
	 * @return <b>true</b> if there are more entries to be processed, <b>false</b> otherwise
	 */
	protected boolean displayVariableQuestionaire( SiteBase site, int index){
		// load the template variables that were previously saved
		loadTemplateVariablesFromFile();
		
		if( index == 0 && site.countByPath( "") > 0){
			request.setAttribute( StringDecoder.decode( ""), "");
			request.setAttribute( StringDecoder.decode( ""), site.getEntries());
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode(""));
			dispatchToJsp( StringDecoder.decode( ""));
			return true;
		}
		else if( index <= 1 && site.countByPath( "") > 0){
			request.setAttribute( StringDecoder.decode( ""), "");
			request.setAttribute( StringDecoder.decode( ""), site.getEntries());
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode(""));
			dispatchToJsp( StringDecoder.decode( ""));
			return true;
		}
		else if( index <= 2 && site.countByPath( "") > 0){
			request.setAttribute( StringDecoder.decode( ""), "");
			request.setAttribute( StringDecoder.decode( ""), site.getEntries());
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode(""));
			dispatchToJsp( StringDecoder.decode( ""));
			return true;
		}// index <= 2
			
		return false;
	}// displayQuestionaire
	
	/**
	 * create default pages for the site object stored in the session
	 * NOTE: this is done after the site is moved to live domain
	 */
	private void createDefaultPages(){
	
		// get the site first
		SiteBase site = null;
		if( ( site = ( SiteBase) request.getSession().getAttribute( "")) == null)
			return; 

		if( site.getPath().equals( ""))
			return;
		
		List entries = site.getEntries();
		
		// get a list of entries for the center section of a site layout
		String centerBody = SiteManager.getInstance().readCenterBody( site.getPath());
		
		// insert default pages	
		for( int i = 0; i < entries.size(); i++){
			ContentItem item = ( ContentItem) entries.get( i);
			if( !item.getName().equals( "")){
				continue;
			} // if item.isPage()
			
			String title = item.getDisplayName();
			if( title == null || title.trim().length() == 0){
				LoggingFW.log( 40000, this, StringDecoder.decode("")					
					+ item.toString() + StringDecoder.decode("")
				);
				continue;
			} // item.getDisplayName() == null

			if( title.startsWith( StringDecoder.decode("")) ||
					title.toLowerCase().startsWith( StringDecoder.decode( "")) ||
					title.toLowerCase().startsWith( StringDecoder.decode( "")) ||
					title.toLowerCase().startsWith( StringDecoder.decode( "")) ||
					title.toLowerCase().startsWith( StringDecoder.decode( "")) ||					
					title.toLowerCase().startsWith( StringDecoder.decode( "")) || 
					title.toLowerCase().startsWith( StringDecoder.decode( "")) || 
					title.toLowerCase().startsWith( StringDecoder.decode( "")) || 					
					title.toLowerCase().startsWith( StringDecoder.decode( "")) || 
					title.toLowerCase().startsWith( StringDecoder.decode( "")) || 
					title.toLowerCase().startsWith( StringDecoder.decode( "")) ||
					title.toLowerCase().startsWith( StringDecoder.decode( "")) ||
					title.toLowerCase().startsWith( StringDecoder.decode( "")) ||
					title.toLowerCase().startsWith( StringDecoder.decode( "")) ||
					title.toLowerCase().startsWith( StringDecoder.decode( "")) ||
					title.toLowerCase().startsWith( StringDecoder.decode( ""))					
			){
				continue;
			} // title.startsWith
			
			PageManager.saveNewPage( 
				dbConnection, 
				site.getPath(),
				StringDecoder.decode( "") + site.getPath()
					+ StringDecoder.decode( "") + item.getKey(), 
				"",
				"",
				centerBody,
				StringDecoder.decode(""),
				title,
				0
			);
		}// for i
		
		insertDefaultCategories( site.getPath());
		PluginManager.getInstance().notifySiteCreated( site.getPath());
		sendNewSiteEmail( site);
		runPostSetupHooks();
	}// createDefaultPages
	
	/**
	 * display the signup form
	 */
	private void showInitialForm(){
		// this condition will display the form
		request.setAttribute( 
			StringDecoder.decode(""), 
			StringDecoder.decode( "")
		);
		dispatchToJsp( StringDecoder.decode( ""));
	}// showInitialForm

	/**
	 * save the current set of item entries of the site object in the session to
	 * the template variable file of that site
	 */ 
	protected void saveTemplateVariablesToFile(){
		Properties props = new Properties();
		SiteBase site = ( SiteBase) request.getSession().getAttribute( "");
		List entries = site.getEntries();
		String template = site.getPath();
		for( int i = 0; i < entries.size(); i++)
			props.put( ( ( ContentItem) entries.get( i)).getKey(), (( ContentItem) entries.get( i)).getTitle());
			
		FileWriter writer = null;
		String fileName = getTemplateVariableFileName( template);
		try {
			writer = new FileWriter( fileName);
			props.store( writer, 
				StringDecoder.decode( "") + FileUtil.formatDate( System.currentTimeMillis()) 
			);
			writer.close();
		}// try
		catch( java.io.IOException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		}// catch 
	}// saveTemplateVariablesToFile

	/**
	 * save the variable names are values into a physical file and then export a site in the live
	 * domain with a backup option
	 * 
	 * @param site SiteBase object for which site needs to be exported with backup option
	 * @return String representing the path for which modified variables were retrieved.
	 */
	protected String saveModifiedVariables( SiteBase site){
		String action = saveModifiedVariablesFromRequest( site);
		SiteManager.getInstance().exportSiteWithBackup( site, false);
		return action;
	}// saveModifiedVariables
	
	/**
	 * handle the questionaire that indicates that the handler trying to save modified variables
	 * and then display questions for the next entries. Depending upon the path for which the 
	 * variables are set, the next set of variables are obtained from <code>AddNewSite.
	 * displayVariableQuestionaire</code> method. If no more set of variables needs to be asked
	 * for a template source then the site is exported and the message is displayed.
	 */
	protected void handleQuestionaire(){
		// get the site object from the session	
		SiteBase site =	( SiteBase) request.getSession().getAttribute( "");
		
		String action = saveModifiedVariables( site);
		
		boolean displayedOne = false;
		if( action.equals( "")){
			displayedOne = displayVariableQuestionaire( site, 1);			
		}// page is
		else if( action.equals( "")){
			displayedOne = displayVariableQuestionaire( site, 2);
		}// page is

		// There are no more entries that needs processing
		if( !displayedOne && site.getPath().equals( "")){
			// display the last step in creating this page
			displayLastStep();
		}// alldone
			
		else if( !displayedOne) {
			request.setAttribute( 
				StringDecoder.decode( ""), 
				site.buildSiteUrl( request)
			);
			request.setAttribute( 
				StringDecoder.decode( ""), 
				site.buildDomainUrl( request)
			);
			request.setAttribute( 
				StringDecoder.decode( ""), 
				site.getDomain()
			);	
			ExSITE dbSite = new ExSITE( dbConnection);			
			try {
				if( dbSite.fetchByPk( site.getPath())){
					// the site was created only as a temporary site so that 
					// the questionaire can be asked w/o any problem.  
					// Now make it a live site
					dbSite.setSTATUS( ""); // this indicates that now it is live
					dbSite.post();
				}// retrieve
			}// try
			catch( SQLException ex){
				LoggingFW.log( 40000, this, ex.getMessage(), ex);
			}// catch
			
			displayLastStep();
			
			// create default pages
			createDefaultPages();
		}// !displayedOne	
	}// handleQuestionaire

	/**
	 * load the template variables previously saved for the site in the session. This method
	 * is invoked when the questionaire is first presented to the user and the user just clicked
	 * on the returned link in the questionaire.  This will allow the user to modify the prevously
	 * set values.
	 */
	protected void loadTemplateVariablesFromFile(){
		SiteBase site = ( SiteBase) request.getSession().getAttribute( "");
		List entries = site.getEntries();
		String template = site.getPath();
		String fileName = getTemplateVariableFileName( template);
		
		File file = new File( fileName);
		if( !file.exists())
			return;
			
		Properties props = new Properties();
		FileReader reader = null;
		try {
			reader = new FileReader( file);	
			props.load( reader);
			reader.close();
		}// try
		catch( java.io.IOException ex){
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
			return;
		}// 
		
		String value = null;
		for( int i = 0; i < entries.size(); i++)
			if( ( value = props.getProperty( ( ( ContentItem) entries.get( i)).getKey(), "")) != null && value.length() > 0)
				( ( ContentItem) entries.get( i)).setDescription( value);

	}// loadTemplateVariablesFromFile

	/**
	 * sets up the attribute that indicates the name of the page being displayed
	 */
	@Override
	protected void setDisplayAttribute(){
		request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode(""));
	}// setDisplayAttribute
	 
	/**
	 * returns the file name where the template variables of a site are stored
	 * 
	 * @param template String representing a template name
	 * @return String representing the complete file name of the variables 
	 */
	 
	protected String getTemplateVariableFileName( String template){
		return "" + SiteManager.getInstance().withPrefix( template) + FileUtil.FILE_SEPARATOR + StringDecoder.decode( "");
	 }// getTemplateVariableFileName 
	 
	/**
	 * Handles the actions of the new site wizard
	 */
	@Override
	public boolean handle(){
			
		String action = null;
		if( ( action = request.getParameter( StringDecoder.decode("")) ) == null || action == ""){
			showInitialForm();
		}// action == null
		else if( action.equals( "")){
			if( !validateSiteForm()){
				showInitialForm();
				return true;
			}// ! validateForm
			
			// if it is valid then get a list of templates
			request.setAttribute( 
				StringDecoder.decode( ""), 
				StringDecoder.decode( "")
			);
			displayTemplates( null);
			
		}// 
		// user selected a template
		else if( action.equals( StringDecoder.decode(""))){
			createSite();
		}// "create"
		else if( action.equals( StringDecoder.decode(""))) {	
			handleQuestionaire();
		}
		else if( action.equals( StringDecoder.decode(""))){
			request.setAttribute( 
				StringDecoder.decode( ""), 
				StringDecoder.decode( "")
			);
			displayTemplates( null);
		}// change template opetion was chose
		
		return true;
	}// handle
	
	/**
	 * run post setups required by <code>DbSetupHandler</code> plugin
	 */
	private void runPostSetupHooks(){
		try{
			DbSetupHandler plugin = ( DbSetupHandler) request.getSession().getAttribute( "");
			SiteBase site = ( SiteBase) request.getSession().getAttribute( "");
			if( plugin == null || site == null)
				return;
				
			Properties props = new Properties();
			props.put( StringDecoder.decode(""), site.getPath());
			plugin.upgrade( dbConnection, request, props);
		}// try
		catch( Exception ex){
			LoggingFW.log( 40000, this, ex.getMessage(), ex);
		}// catch
	}// runPostSetupHooks
}// class
