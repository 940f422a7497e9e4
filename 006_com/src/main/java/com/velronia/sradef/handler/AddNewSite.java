/*
 * Walks a user through creating a new site over several requests, choosing each step in handle()
 * from the clicked-button request parameter. The first step shows a form. Validation of the
 * directory name, email and password field then stores a PageBase in the HTTP session, and the
 * template list is shown. After a template is chosen, the site, admin and domain rows are created
 * and up to three rounds of template-variable questionnaires follow. The final step builds pages,
 * default categories, a welcome email and a stats record. Every later step reads the session
 * PageBase, so validation must succeed first; variable values persist between rounds in a
 * properties file under the site root.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.draft.PageBase;
import com.velronia.sradef.installer.StatsRecorder;
import com.velronia.sradef.manager.CustomMappings;
import com.velronia.sradef.manager.ListenerDispatcher;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.template.TemplateVariable;
import com.velronia.sradef.util.SiteDataCopier;
import com.velronia.sradef.util.SiteManager;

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

/**
 * The request, dbConnection, dispatchToJsp and error-display helpers used throughout are inherited
 * rather than declared here.
 */
public class AddNewSite extends DisplayExistingTemplate {
	
	public static final String NEW_CUST_HOLDER_VARIABLE		= "";
	
	//----------------------------------------------------------------------------------
	//
	/**
	 * Displays the form for a new site.
	 */
	private void showNewSiteForm ()  {
		// Sets a display attribute before forwarding, so the JSP renders the new-site form rather
		// than another view.
		request.setAttribute ( StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp ( StringDecoder.decode("") );
	}
	
	//----------------------------------------------------------------------------------
	//
	protected String getTemplateVariableFileName ( String sitename ) {
		// Builds the path of the properties file that holds this site's template variable values:
		// the site root from SiteManager, a separator, then a fixed file name. The save and load
		// methods both call this, so they always touch the same file.
		return new StringBuilder ()
			.append ( SiteManager.getInstance().getSiteAsRoot (sitename) )
			.append ( FileUtils.SEPARATOR )
			.append ( StringDecoder.decode("") )
			.toString();
	}
	
	//----------------------------------------------------------------------------------
	//
	@Override
	protected void setDisplayAttribute () {
		// Overrides the parent's display attribute so shared views render in new-site mode.
		request.setAttribute ( StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	//----------------------------------------------------------------------------------
	//
	protected String saveModifiedVariables ( PageBase page ) {
		// Copies posted values into the page's variables and writes them to file, then asks
		// SiteManager to apply the template to the page with the flag false.
		String whoGotClicked = saveModifiedVariablesFromRequest ( page );
		SiteManager.getInstance().applyTemplate ( page, false);
		return whoGotClicked;
	}
	
	
	//----------------------------------------------------------------------------------
	//
	private boolean validateNewSiteRequest ()  {
		// Errors from every failed check accumulate in errorMessage, so the user sees all problems
		// at once instead of one per submit.
		ExSITE site = new ExSITE ( dbConnection);
		boolean valid = true;
		String dirName = request.getParameter ( StringDecoder.decode(""));
		String name1 = request.getParameter ( StringDecoder.decode(""));
		String name2 = request.getParameter ( "");
		StringBuffer errorMessage = new StringBuffer ();
		errorMessage.append (StringDecoder.decode("") );
		if ( !FileUtils.isValidName (dirName) ) {
			errorMessage.append ( StringDecoder.decode("") );
			// The rejected value is blanked so it is not echoed back into the redisplayed form;
			// the blank also keeps the toLowerCase below from running on a rejected name.
			dirName = "";
			valid = false;
		}
		// Names are stored lower-case, so "MySite" and "mysite" map to the same key for the
		// fetchByPk lookup below.
		dirName = dirName.toLowerCase();
		//
		if ( valid ) {
			// Reserved names are not allowed
			if ( dirName.equalsIgnoreCase ( StringDecoder.decode("") ) 
				|| dirName.equalsIgnoreCase ( StringDecoder.decode("") )
				|| dirName.equalsIgnoreCase ( StringDecoder.decode("") ) ) {
				errorMessage.append ( StringDecoder.decode("") );
				dirName = "";
				valid = false;
			} 
		}
		//
		if ( name1 == null || !Mailer.isValidEmail ( name1 ) ) {
			errorMessage.append ( StringDecoder.decode("") );
			name1 = "";
			valid = false;
		}
		// name2 later becomes the admin password and must be 4 to 20 characters long: a
		// 3-character value fails, and so does a 21-character one.
		if ( name2 == null || name2.length()<4 || name2.length()>20 ) {
			errorMessage.append ( StringDecoder.decode("") );
			name2 = "";
			valid = false;
		}
		try {
			// The database check runs only when every field passed. An existing record with the
			// matching status is cascade-deleted so its name can be reused; any other existing
			// record is reported as taken.
			if ( valid && site.fetchByPk ( dirName ) ) { 
				if ( site.getSTATUS().equals ( "") ) {
					site.cascadeDelete (); 
				}  else {
					errorMessage.append ( StringDecoder.decode("") );
					valid = false;
				}
			}
		} catch ( SQLException se ) {
			LoggingFW.log( 40000, this, se.getMessage(), se);
			request.setAttribute ( "", StringDecoder.decode(""));
			// A database failure returns at once, so the entered values are not echoed back the
			// way they are in the invalid branch.
			return false;
		}
		errorMessage.append ( StringDecoder.decode("") );
		
		if ( valid ) {
			// Create the page object and store in session
			PageBase pb = new PageBase ();
			// folder holds the email and name holds the password length-checked above;
			// createSiteAndAdmin and sendWelcomeEmail read them back from these fields.
			pb.setFolder ( name1 );
			pb.setName ( name2 );
			pb.setBasePath ( dirName );
			// A missing category parameter defaults to an empty string so later setters never
			// receive null.
			pb.setCategory ( request.getParameter ( StringDecoder.decode("") ) == null ? "" : request.getParameter ( StringDecoder.decode("")));
			request.getSession ().setAttribute ( "", pb);
		} else {
			// On failure the cleaned values are echoed as request attributes so the redisplayed
			// form keeps what the user typed correctly.
			request.setAttribute ( StringDecoder.decode(""), dirName );
			request.setAttribute ( "", name1 );
			request.setAttribute ( "", name2 );
			request.setAttribute ( StringDecoder.decode(""),
				request.getParameter ( StringDecoder.decode("") ) == null ? "" : request.getParameter ( StringDecoder.decode(""))  );
			//
			request.setAttribute ( "", errorMessage.toString() );
		}
		return valid;
	}
	
	//----------------------------------------------------------------------------------
	//
	protected String saveModifiedVariablesFromRequest ( PageBase pb) {
		// The clicked-button value is returned to the caller, which uses it to choose the next
		// questionnaire round.
		String whoGotClicked = request.getParameter ( StringDecoder.decode("") );
		//
		for ( Enumeration nameParams = request.getParameterNames (); nameParams.hasMoreElements (); ) {
			String key = (String) nameParams.nextElement ();
			String value = request.getParameter ( key );
			//
			TemplateVariable tv = null;
			// Only parameters whose names match a variable already on the page are applied; all
			// other request parameters are ignored.
			if ( (tv = pb.getVariable ( key ) ) != null ) {
				tv.setValue ( value );
			}
		}
		// Every variable is written to file after each submit, so earlier answers survive into
		// later rounds.
		saveTemplateVariablesToFile ();
		return whoGotClicked;
	}
	
	//----------------------------------------------------------------------------------
	//
	/**
	 * This method processes new site request. If all is well, it goes to the template
	 * selection screen. Otherwise, it brings up the form again.
	 * 
	 */
	@Override
	public boolean handle ()  {
		// Each request carries the button that was clicked, and that value selects which step of
		// the wizard runs.
		String whoGotClicked = request.getParameter ( StringDecoder.decode("") );
		//
		if ( whoGotClicked == null || whoGotClicked == "" ) {
			// Nothing got clicked. Got here for the first time.
			showNewSiteForm ();
		} else if ( whoGotClicked.equals ( "") ) {
			// A failed validation redisplays the form with the echoed values and error text set by
			// validateNewSiteRequest.
			if ( !validateNewSiteRequest () ) {
				showNewSiteForm ();
			} else {
				// Validation is complete.
				// At this point, display the templates so that user can choose one.
				request.setAttribute ( StringDecoder.decode(""), StringDecoder.decode(""));
				// Passing null to displayTemplates shows the template list with no preselected
				// filter.
				displayTemplates (null);
			}
		} else if ( whoGotClicked.equals ( StringDecoder.decode("") ) ) {
			//
			createSiteAndAdmin ();
		} else if ( whoGotClicked.equals ( StringDecoder.decode("") ) ) {
			// Save variables on which the user clicked
			handleQuestionaire ();
		} else if ( whoGotClicked.equals ( StringDecoder.decode("") ) ) {
			request.setAttribute ( StringDecoder.decode(""), StringDecoder.decode(""));
			displayTemplates (null);
		}
		// Every branch, including an unrecognised button value, reports the request as handled.
		return true;
	}

	//----------------------------------------------------------------------------------
	//
	protected void displayLastStep () {
		//
		dispatchToJsp ( StringDecoder.decode("") );
	}
	
	//----------------------------------------------------------------------------------
	//
	protected void saveTemplateVariablesToFile () {
		// Reads the session PageBase rather than a parameter, so the file always matches the page
		// stored by validation.
		PageBase page = (PageBase) request.getSession ().getAttribute ( "");
		List Lvars = page.getItems ();
		String sitename = page.getBasePath ();
		//
		Properties props = new Properties ();
		for ( int i = 0; i<Lvars.size (); i++ ) {
			props.put ( ((TemplateVariable) Lvars.get (i)).getName (), ((TemplateVariable) Lvars.get (i)).getValue () );
		}
		String fileName = getTemplateVariableFileName ( sitename );
		try {
			FileWriter fout = new FileWriter ( fileName);
			// The properties header is a fixed prefix followed by the current date and time,
			// recording when the values were last saved.
			props.store ( fout, StringDecoder.decode("") + FileUtils.formatDateTime (System.currentTimeMillis()) );
			fout.close ();
		} catch (IOException io) {
			// Write failures are only logged; the wizard continues and later rounds simply find
			// fewer saved values.
			LoggingFW.log ( 40000, this, io.getMessage(), io);
		}
	}
	
	//----------------------------------------------------------------------------------
	//
	private void insertCategory ( String desc, String sitename ) {
		ExCATEGORY category = new ExCATEGORY ( dbConnection );
		category.setDESCRIPTION( desc );
		category.setSITENAME (sitename);
		// Parent id -1 together with an empty parent tree makes each inserted category a top-level
		// entry.
		category.setPARENTID ( new Integer (-1));
		category.setPARENTTREE( "" );
		try {
			category.insert ();
		} catch (SQLException se ) {
			LoggingFW.log( 40000, this, se.getMessage (), se );
		}
	}
	
	//----------------------------------------------------------------------------------
	//
	private void runPostCreateScripts () {
		try {
			// Both the stats recorder and the page must be in the session; if either is missing,
			// no record is written.
			StatsRecorder sr = (StatsRecorder) request.getSession ().getAttribute ( "");
			PageBase site = (PageBase) request.getSession ().getAttribute( "" );
			//
			if ( sr == null || site == null ) {
				return;
			}
			//
			Properties props = new Properties ();
			// The only property passed to the recorder is the site's base path.
			props.put ( StringDecoder.decode(""), site.getBasePath () );
			sr.saveRecord ( this.dbConnection, this.request, props);
		} catch (Exception e ) {
			LoggingFW.log ( 40000, this, e.getMessage(), e);
		}
	}
	
	//----------------------------------------------------------------------------------
	//
	/** Send welcome email
	 */
	private void sendWelcomeEmail ( PageBase site ) {
		String subject = new StringBuilder ()
			.append ( StringDecoder.decode("") )
			.append ( site.getBasePath() )
			.toString ();
		try {
			// The body is a template file in the config folder; the placeholders in it are
			// replaced from nameValues below.
			String body = FileUtils.readFile ( new File ( StaticConfig.getInstance().getConfigFolder () + StringDecoder.decode("")) );
			Hashtable nameValues = new Hashtable ( 11 );
			nameValues.put ( StringDecoder.decode(""), site.getBasePath () );
			nameValues.put ( StringDecoder.decode(""), site.buildSessionUrl ( request ) );
			nameValues.put ( StringDecoder.decode(""), site.buildSessionPath ( request ) );
			// getFolder holds the user's email, which is also used as the recipient below.
			nameValues.put ( StringDecoder.decode(""), site.getFolder () );
			body = FileUtils.replaceVariables ( body, nameValues, StringDecoder.decode("") );

			Mailer mailer = getMailer();
			mailer.setFrom ( StringDecoder.decode("") );
			mailer.setFromName ( StringDecoder.decode("") );
			mailer.sendMail ( site.getFolder (), "", "", subject, body, true);
		} catch ( IOException io ) {
			LoggingFW.log( 40000, this, io.getMessage(), io );
		} catch ( VelroniaException se ) {
			LoggingFW.log( 40000, this, se.getMessage (), se );
		}
	}
	
	//----------------------------------------------------------------------------------
	//
	/**
	 * Create page objects for the new site
	 */
	private void createSitePages () {
		PageBase site = (PageBase) request.getSession ().getAttribute ( "");
		if ( site == null ) {
			return;
		}
		// A site without a base path has no place to store pages, so nothing is created.
		if ( site.getBasePath().equals ( "" ) ) {
			return;
		}
		List Lvars = site.getItems ();
		//
		String centerBody = SiteManager.getInstance().readCenterBody ( site.getBasePath () );
		//
		for ( int i = 0; i<Lvars.size (); i++ ) {
			TemplateVariable tv = null;
			// Only variables of one category become pages
			if ( (tv = (TemplateVariable) Lvars.get (i) ).getCategory ().equals ( "") ) { 
				String body = null;
				// Blank bodies are not saved and are logged in the else branch with the variable's
				// details.
				if ( (body = tv.getBody ()) != null && body.trim ().length () != 0 ) {
					// Bodies with certain prefixes are not saved as pages
					if ( !body.startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") ) 
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") )
						&& !body.toLowerCase ().startsWith ( StringDecoder.decode("") ) ) {
						// The page name is built from fixed text, the site's base path and the
						// variable name, so each qualifying variable yields one page per site.
						PageManager.saveNewPage ( this.dbConnection, 
							site.getBasePath (), 
							new StringBuilder ()
										.append (StringDecoder.decode("") )
										.append (site.getBasePath())
										.append (StringDecoder.decode("") )
										.append (tv.getName () )
										.toString(), 
							"", 
							"", 
							centerBody, 
							StringDecoder.decode(""),
							body, 
							0
						);
					}
				} else {
					// Logs the variable that had no usable body so a missing page can be traced.
					LoggingFW.log( 40000, this,
							new StringBuilder ()
								.append (StringDecoder.decode("") )
								.append (tv.toString() )
								.append (StringDecoder.decode("") )
								.toString()
					);
				}
			}
		}
		// Add default categories as well
		insertDefaultCategories ( site.getBasePath () );
		// These follow-up steps run after the page loop, in order: default categories, site
		// mappings, welcome email, stats record.
		CustomMappings.getInstance().saveSite ( site.getBasePath () );
		sendWelcomeEmail ( site );
		runPostCreateScripts ();
	}
		
	//----------------------------------------------------------------------------------
	//
	protected void loadTemplateVariablesFromFile () {
		PageBase page = (PageBase) request.getSession ().getAttribute ( "");
		List Lvars = page.getItems ();
		String sitename = page.getBasePath ();
		//
		String fileName = getTemplateVariableFileName ( sitename );
		File file = new File ( fileName );
		// A missing file is normal on the first questionnaire round, so the method returns
		// quietly.
		if ( !file.exists () ) {
			return;
		}
		//
		Properties props = new Properties ();
		try {
			FileReader fin = new FileReader ( file );
			props.load ( fin );
			fin.close ();
		} catch (IOException io) {
			LoggingFW.log ( 40000, this, io.getMessage(), io);
			// On a read failure no saved values are applied and the variables keep their template
			// defaults.
			return ;
		}
		//
		String val = null;
		for ( int i = 0; i<Lvars.size (); i++ ) {
			// getProperty is given a default, so val is never null; only non-empty stored values
			// are applied through setSavedValue.
			if ( (val = props.getProperty ( (( TemplateVariable ) Lvars.get (i)).getName (), "") ) != null && val.length 
				() >0 ) {
				((TemplateVariable) Lvars.get (i)).setSavedValue ( val );
			}
		}
	}
	
	//----------------------------------------------------------------------------------
	//
	protected void handleQuestionaire () {
		// The button value returned after saving decides whether round 1 or round 2 of the
		// questionnaire is shown.
		PageBase page = (PageBase) request.getSession ().getAttribute ("");
		boolean token = false;
		// Save the variables that the user has just entered
		String whoGotClicked = saveModifiedVariables ( page );
		if (whoGotClicked.equals ( "") ) {
			// token becomes true only when a questionnaire page was actually dispatched.
			token = displayVariableQuestionaire ( page, 1 );
		} else if ( whoGotClicked.equals ( "") ) {
			token = displayVariableQuestionaire ( page, 2 );
		}
		//
		if ( token || !page.getBasePath().equals ( "") ) {
			if ( !token ) {
				// These attributes give the last-step page the new site's session URL, session
				// path and admin email.
				request.setAttribute ( StringDecoder.decode(""), page.buildSessionUrl ( request ));
				request.setAttribute ( StringDecoder.decode(""), page.buildSessionPath ( request ));
				request.setAttribute ( StringDecoder.decode(""), page.getFolder ( ) );
				// Update the status of this site in the ExSITE table
				ExSITE site = new ExSITE ( dbConnection);
				try {
					// Updates the status only if the site row exists; a database error is logged
					// and the last step still runs.
					if ( site.fetchByPk ( page.getBasePath () ) ) {
						site.setSTATUS ( "" );
						site.post ();
					}
				} catch (SQLException se ) {
					LoggingFW.log( 40000, this, se.getMessage (), se );
				}
				this.displayLastStep ();
				// Pages are created after the last-step dispatch call, so the remaining site
				// set-up runs inside this same request.
				createSitePages ();
			}
		} else {
			displayLastStep ();
		}
	}
	
	//----------------------------------------------------------------------------------
	//
	private void insertDefaultCategories ( String sitename ) {
		// Every new site gets the same three top-level categories through insertCategory.
		insertCategory ( StringDecoder.decode(""), sitename );
		insertCategory ( StringDecoder.decode(""), sitename );
		insertCategory ( StringDecoder.decode(""), sitename );
	}
	
	//----------------------------------------------------------------------------------
	//
	private void createSiteAndAdmin () {
		// The session page must come from a successful validation; without it the user gets an
		// error page.
		PageBase site = (PageBase) request.getSession ().getAttribute ( "");
		//
		if ( site == null ) {
			displayError ( StringDecoder.decode("") , StringDecoder.decode(""));
			return;
		}
		// Get the template title before calling Dispatcher
		if ( request.getParameter ( StringDecoder.decode("") ) == null ) {
			// The chosen template name arrives as a request parameter and is stored as the page
			// title, which is used below to look up the template.
			displayError ( StringDecoder.decode("") , StringDecoder.decode(""));
			return;
		}
		site.setTitle ( request.getParameter ( StringDecoder.decode("") ) );
		boolean exists = false;
		ExSITE exSITE = new ExSITE ( dbConnection);
		try {
			// If the lookup throws, exists stays false and the code goes on as if the site were
			// new.
			exists = exSITE.fetchByPk (site.getBasePath ());
		} catch (SQLException se ) {
			LoggingFW.log( 40000, this, se.getMessage (), se);
		}
		// Check if entry exits. If it is we were here before.
		if ( !exists ) {
			exSITE.setCREATEDON( new Timestamp ( System.currentTimeMillis () ) );
			exSITE.setDefaultSite ( false );
			exSITE.setDIRNAME( site.getBasePath () );
			exSITE.setSITENAME( site.getBasePath () );
			exSITE.setSITECATEGORY( site.getCategory () );
			exSITE.setSTATUS( "" );
			// The expiry is 30 days ahead: 30*24*3600 = 2,592,000 seconds, times 1000L =
			// 2,592,000,000 ms. The long literal matters because that product exceeds the int
			// limit of 2,147,483,647.
			exSITE.setEXPDATE ( new Timestamp (System.currentTimeMillis () + 30 * 24 * 3600 * 1000L ) );
			//
			try {
				// Listeners are notified with true before the site row is inserted; a database
				// error there is logged and creation continues.
				ListenerDispatcher.getInstance().notifyAfter ( exSITE.getSITENAME (), true
						, dbConnection, this.request );
			} catch (SQLException se) {
				LoggingFW.log( 40000, this, se.getMessage () );
			}
			// A failed insert stops the flow with an internal server error before any template
			// work is done.
			if ( !exSITE.insert () ) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") );
				this.displayInternalServerError ();
				return;
			}
		}
		// At this point, new site entry has been created. The user has chosen the template.
		// Now, read the template
		site.setItems( TemplateRegistry.getInstance().getTemplate (site.getTitle () ).getVariables() );
		// Store the prototypes
		SiteManager.getInstance().publishSiteTemplate ( site.getBasePath(),
				site.getCategory(), site.getTitle (), site.getItems() );
		//
		SiteDataCopier copier = new SiteDataCopier ();
		try {
			// A copy failure is logged and creation continues with the site data missing.
			copier.copySite ( exSITE );
		} catch (IOException io) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + io.getMessage ());
		}
		//
		if ( !exists ) {
			// Create admin entry for this site
			ExSITEADMIN siteAdmin = new ExSITEADMIN ( dbConnection );
			// The admin row uses the validated email as login and the validated name as password,
			// at access level 6.
			siteAdmin.setACCESSLEVEL ( 6 );
			siteAdmin.setCREATEDON ( new Timestamp ( System.currentTimeMillis () ) );
			siteAdmin.setLOGIN ( site.getFolder () );
			siteAdmin.setPASSWORD ( site.getName () );
			siteAdmin.setSITENAME ( exSITE.getSITENAME() );
			if ( !siteAdmin.insert () ) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") );
				this.displayInternalServerError ();
				return;
			}
			// Create an entry in ExDOMAINS
			ExDOMAINS domain = new ExDOMAINS ( dbConnection );
			domain.setSITENAME( exSITE.getSITENAME() );
			// Two domain rows are inserted for the site: one with text appended to the site name,
			// one with text around it.
			domain.setHOSTNAME ( new StringBuilder ()
			.append ( exSITE.getSITENAME() )
			.append ( StringDecoder.decode("") )
			.toString() );
			domain.insert();
			// Create an entry in ExDOMAINS
			domain.setSITENAME( exSITE.getSITENAME() );
			domain.setHOSTNAME ( new StringBuilder ()
				.append ( StringDecoder.decode("") )
				.append ( exSITE.getSITENAME () )
				.append ( StringDecoder.decode("") )
				.toString() );
			domain.insert();
			//
			try {
				// Listeners are notified with false once the admin and domain rows exist.
				ListenerDispatcher.getInstance().notifyAfter ( exSITE.getSITENAME(), false
						, dbConnection, this.request );
			} catch (SQLException se ) {
				LoggingFW.log( 40000, this, se.getMessage () );
			}
		}
		// Store in the session
		request.getSession ().setAttribute ("" , exSITE) ;
		// Check if user needs to modify any template variables
		if ( !displayVariableQuestionaire ( site, 0 ) ) {
			// Nothing was displayed; report an error
			LoggingFW.log( 40000, this, StringDecoder.decode(""), 
					new Throwable ()
			);
			displayInternalServerError ();
		}
	}
	
	//----------------------------------------------------------------------------------
	//
	protected boolean displayVariableQuestionaire ( PageBase site, int Q ) {
		
		// Load the previous variables from the file
		loadTemplateVariablesFromFile ();
		
		// Q is the first round that may be shown. Each branch checks one variable category and
		// dispatches the first round, at or after Q, that has variables. For example, with Q = 1
		// the first branch is skipped, and if the second category is empty the third is tried.
		if ( Q == 0 && site.countByCategory ( "") > 0 ) {
			request.setAttribute ( StringDecoder.decode(""), "");
			request.setAttribute ( StringDecoder.decode(""), site.getItems ());
			request.setAttribute ( StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp ( StringDecoder.decode("") );
		} else if ( Q <= 1 && site.countByCategory ( "") > 0 ) {
			request.setAttribute ( StringDecoder.decode(""), "");
			request.setAttribute ( StringDecoder.decode(""), site.getItems ());
			request.setAttribute ( StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp ( StringDecoder.decode("") );
		} else if ( Q <= 2 && site.countByCategory ( "") > 0 ) {
			request.setAttribute ( StringDecoder.decode(""), "");
			request.setAttribute ( StringDecoder.decode(""), site.getItems ());
			request.setAttribute ( StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp ( StringDecoder.decode("") );
		} else {
			// False means no round at or after Q had variables; callers use this to move on to the
			// final step or to report an error.
			return false;
		}
		return true;
	}

}
