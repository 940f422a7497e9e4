/*
 * Runs a multi-step sign-up flow that creates a sub-site. process dispatches on an action
 * parameter to form validation, registration or submission. validateForm stores a SiteContext in
 * the session, and handleRegister, handleSubmit, checkAccess and finishRegistration all read that
 * shared context, so validation must succeed first. handleRegister creates the site record and its
 * related records, copies template files and forwards through checkAccess. handleSubmit copies
 * page values from the request, saves them to a per-site properties file, rebuilds the site, and
 * then either forwards to another page or finishes registration with records, mappings, a mail and
 * a connection hook.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.db.SiteRecord;
import com.velronia.sradef.records.StoredRecord;
import com.velronia.sradef.records.TimestampedRecord;
import com.velronia.sradef.records.UpdatableRecord;
import com.velronia.sradef.api.ConnectionHook;
import com.velronia.sradef.site.SiteContext;
import com.velronia.sradef.plugin.CustomMappingRegistry;
import com.velronia.sradef.plugin.ListenerRegistry;
import com.velronia.sradef.backup.TemplateFileCopier;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.template.TemplateEntry;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.ContentTypeParser;
import unnamed.StringDecoder;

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

public class RegistrationPage2 extends PagedListServlet
{
	/**
	 * Fallback passed to getProperty in loadProperties for pages that have no entry in the file.
	 */
	public static final String DEFAULT_VALUE = "";

	protected void showPage()
	{
		redirectTo(StringDecoder.decode(""));
	}

	@Override
	public boolean process()
	{
		String action;
		// A missing action parameter falls through to showError; process returns true on every
		// path.
		if((action=request.getParameter(StringDecoder.decode("")))!=null&&action!="")
		{
			if(action.equals(""))
			{
				// Validate input
				if(!validateForm())
				{
					showError();
					// Returns early so the page items are not loaded after a failed validation;
					// validateForm has already put the entered values and error text on the
					// request.
					return true;
				}
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				loadPageItems(null);
			}
			else if(action.equals(StringDecoder.decode("")))
				handleRegister();
			else if(action.equals(StringDecoder.decode("")))
				handleSubmit();
			else if(action.equals(StringDecoder.decode("")))
			{
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				loadPageItems(null);
			}
		}
		else
		{
			showError();
		}
		return true;
	}

	protected void loadProperties()
	{
		// The SiteContext comes from the session and is not null-checked here, so validateForm
		// must have run earlier in the session.
		SiteContext sc = (SiteContext)request.getSession().getAttribute("");
		List l = sc.getPages();

		String folder = sc.getFolder();
		File f;
		// A site without a saved properties file keeps its current fallbacks.
		if(!(f=new File(getFilePath(folder))).exists())
			return;

		Properties p = new Properties();
		try
		{
			FileReader fr = new FileReader(f);
			p.load(fr);

			fr.close();
		}
		catch(IOException ioe)
		{
			// A read error returns before the loop, so no page entry is changed.
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return ;
		}

		String value;
		// Only stored values of non-zero length are applied; a page whose value is empty keeps its
		// existing fallback.
		for(int i=0; i<l.size(); i++)
			if((value=p.getProperty(((TemplateEntry)l.get(i)).getName(), DEFAULT_VALUE)) != null && value.length() > 0)
				((TemplateEntry)l.get(i)).setFallback(value);
	}

	protected String getFilePath(String folder) 
	{
		// Path is the folder's prefixed directory, a separator and a fixed file name;
		// loadProperties and saveProperties share it, so they read and write the same file.
		return new StringBuilder().append(WebSiteManager.getInstance().prefixPath(folder)).append(FileUtils.FILE_SEPARATOR).append(StringDecoder.decode("")).toString();
	}

	/**
	 * Apply selections user made in the form and create the sub-site. 
	 */
	protected void handleSubmit()
	{
		SiteContext sc = (SiteContext)request.getSession().getAttribute("");
		String action;

		// Copies page URLs into the context and saves them before the access checks, so
		// loadProperties inside checkAccess reads the values just written.
		action = applyRequest(sc);

		boolean mustRegister = false;
		// The returned action picks the lowest level checkAccess starts from, 1 or 2; any other
		// action leaves mustRegister false.
		if(action.equals(""))
			mustRegister = checkAccess(sc, 1);
		else if(action.equals(""))
			mustRegister = checkAccess(sc, 2);

		// With no forward and a folder equal to the fixed value, only the page is shown and
		// registration is not finished.
		if(!mustRegister&&sc.getFolder().equals(""))
		{
			showPage();
			return;
		}

		if(!mustRegister)
		{
			request.setAttribute(StringDecoder.decode(""), sc.buildFolderPath(request));
			request.setAttribute(StringDecoder.decode(""), sc.buildDomainPath(request));
			request.setAttribute(StringDecoder.decode(""), sc.getDomain());

			SiteRecord l = new SiteRecord(connection);
			try
			{
				// An existing site record has its owner reset and is updated; an SQL error is
				// logged and the flow still continues.
				if(l.loadByKey(sc.getFolder()))
				{
					l.setOwner("");
					l.update();
				}
			}
			catch(SQLException sqle)
			{
				LoggingFW.log(40000, this, sqle.getMessage(), sqle);
			}
			// The page redirect is issued before finishRegistration runs its inserts, mail and
			// hook.
			showPage();

			finishRegistration();
		}
	}

	/**
	 * Interprets parameters in the request and applies them to the site
	 * @param sc site
	 */
	protected String applyRequest(SiteContext sc)
	{
		// copyParameters runs first so createSiteFromConfig sees the updated page URLs.
		String s = copyParameters(sc);
		WebSiteManager.getInstance().createSiteFromConfig(sc, false);
		return s;
	}

	/**
	 * Checks the sign-up form. A valid form puts a new site context in the session;
	 * otherwise the entered values and the error text go back to the request.
	 */
	private boolean validateForm()
	{
		SiteRecord rec = new SiteRecord(connection);
		boolean valid = true;
		String siteName = request.getParameter(StringDecoder.decode(""));
		String email = request.getParameter(StringDecoder.decode(""));
		String password = request.getParameter("");
		StringBuffer errors = new StringBuffer();
		errors.append(StringDecoder.decode(""));

		if(!FileUtils.isValidName(siteName))
		{
			errors.append(StringDecoder.decode(""));
			// Clearing the name makes folder empty and, with valid false, skips the reserved-name
			// check.
			siteName = "";
			valid = false;
		}

		// The site name is lower-cased before the checks and storage, so "MySite" is kept as
		// "mysite".
		String folder = siteName.toLowerCase();
		// Reserved names are compared ignoring case and only when the name itself passed.
		if(valid && (folder.equalsIgnoreCase(StringDecoder.decode("")) || folder.equalsIgnoreCase(StringDecoder.decode(""))
				|| folder.equalsIgnoreCase(StringDecoder.decode(""))))
		{
			errors.append(StringDecoder.decode(""));
			folder = "";
			valid = false;
		}

		// The null check comes first so isValidEmailAddress is never given a null address.
		if(email==null || !ContentTypeParser.isValidEmailAddress(email))
		{
			errors.append(StringDecoder.decode(""));
			email = "";
			valid = false;
		}

		// Length is checked inclusively: 4 and 20 characters pass, 3 and 21 fail.
		if(password==null || password.length()<4 || password.length()>20)
		{
			errors.append(StringDecoder.decode(""));
			password = "";
			valid = false;
		}

		try
		{
			// An existing record with an empty status is removed, any other one blocks the name
			if(valid && rec.loadByKey(folder))
			{
				if(rec.getStatus().equals(""))
					rec.delete();
				else
				{
					errors.append(StringDecoder.decode(""));
					valid = false;
				}
			}
		}
		catch(SQLException sqle)
		{
			LoggingFW.log(40000, this, sqle.getMessage(), sqle);
			// On an SQL error only an error attribute is set; the entered values are not echoed
			// back.
			request.setAttribute("", StringDecoder.decode(""));
			return false;
		}
		// The closing text is added on every path that reaches here, matching the opening text
		// added at the start.
		errors.append(StringDecoder.decode(""));

		if(valid)
		{
			// The optional comment parameter becomes an empty string when it is absent.
			SiteContext sc = new SiteContext();
			sc.setEmail(email);
			sc.setPassword(password);
			sc.setSiteName(folder);
			sc.setComment(request.getParameter(StringDecoder.decode(""))==null ? ""
					: request.getParameter(StringDecoder.decode("")));
			// This session context is what the later registration and submission steps read.
			request.getSession().setAttribute("", sc);
			return valid;
		}

		// Fields that failed were cleared above, so the form is refilled with only the values that
		// passed.
		request.setAttribute(StringDecoder.decode(""), folder);
		request.setAttribute(StringDecoder.decode(""), email);
		request.setAttribute("", password);
		request.setAttribute(StringDecoder.decode(""),
				request.getParameter(StringDecoder.decode(""))==null ? ""
				: request.getParameter(StringDecoder.decode("")));
		request.setAttribute("", errors.toString());
		return valid;
	}

	@Override
	protected void resetStatus()
	{
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	private void notifyProcessor()
	{
		try
		{
			// Without both a hook and a site context in the session nothing is notified.
			ConnectionHook ch = (ConnectionHook)request.getSession().getAttribute("");
			SiteContext sc = (SiteContext)request.getSession().getAttribute("");
			if(ch==null || sc==null)
				return ;

			Properties p = new Properties();
			p.put(StringDecoder.decode(""), sc.getFolder());

			// Every exception is logged here, so a failing hook does not stop finishRegistration.
			ch.initialize(connection, request, p);
		}
		catch(Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	private void sendNotification(SiteContext sc)
	{
		String subject = new StringBuilder(StringDecoder.decode("")).append(sc.getFolder()).toString();

		try
		{
			// The mail body is a file under the server home directory; its tokens are replaced
			// with the folder, the two built paths and the domain.
			String body = FileUtils.readFileToString(new File(new StringBuilder(String.valueOf(ServerConfig.getInstance().getHomeDirectoryPath())).append(StringDecoder.decode("")).toString()));

			Hashtable<String,String> h = new Hashtable<String, String>(11);
			h.put(StringDecoder.decode(""), sc.getFolder());
			h.put(StringDecoder.decode(""), sc.buildFolderPath(request));
			h.put(StringDecoder.decode(""), sc.buildDomainPath(request));
			h.put(StringDecoder.decode(""), sc.getDomain());
			body = FileUtils.replaceTokens(body, h, StringDecoder.decode(""));

			ContentTypeParser mc = loadMailConfig();
			mc.setSender(StringDecoder.decode(""));
			mc.setReplyTo(StringDecoder.decode(""));
			// Read and mail errors are caught below and logged, so registration continues without
			// the notification.
			mc.send(sc.getDomain(), "", "", subject, body, true);
		}
		catch(IOException ioe)
		{
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
		}
		catch(ErrorCodeException bmx)
		{
			LoggingFW.log(40000, this, bmx.getMessage(), bmx);
		}
	}

	private void insertRecord(String key, String val)
	{
		UpdatableRecord ur = new UpdatableRecord(connection);
		ur.setName(key);
		ur.setLabel(val);
		// Each record is inserted with id -1 and an empty description; an SQL failure is only
		// logged.
		ur.setId(new Integer(-1));
		ur.setDescription("");

		try
		{
			ur.insert();
		}
		catch(SQLException sqle)
		{
			LoggingFW.log(40000, this, sqle.getMessage(), sqle);
		}
	}

	protected void saveProperties()
	{
		SiteContext sc = (SiteContext)request.getSession().getAttribute("");
		List l = sc.getPages();

		String folder = sc.getFolder();
		Properties p = new Properties();

		// Each page is stored under its name with its URL; Properties rejects null keys and
		// values, so every page needs both.
		for(int i=0; i<l.size(); i++)
			p.put(((TemplateEntry)l.get(i)).getName(), ((TemplateEntry)l.get(i)).getUrl());

		String file = getFilePath(folder);
		try
		{
			FileWriter f = new FileWriter(file);
			// The file header is a fixed prefix followed by the current formatted time.
			p.store(f, new StringBuilder(StringDecoder.decode("")).append(FileUtils.formatDate(System.currentTimeMillis())).toString());

			f.close();
		}
		catch(IOException ioe)
		{
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
		}
	}

	/**
	 * Copy parameters in the request to the session object 
	 * @return the action for the caller to process
	 */
	protected String copyParameters(SiteContext sc)
	{
		// Process and save the parameter
		String action = request.getParameter(StringDecoder.decode(""));
		Enumeration e = request.getParameterNames();
		// Every request parameter whose name matches a page sets that page's URL, the action
		// parameter included; all other parameters are ignored.
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String val = request.getParameter(key);

			TemplateEntry te;
			if((te=sc.findPage(key))!=null)
				te.setUrl(val);
		}

		saveProperties();
		return action;
	}

	/**
	 * Forwards to the first kind of page, from the given level on, that the site still has;
	 * returns true if it forwarded.
	 */
	protected boolean checkAccess(SiteContext sc, int minRequired)
	{
		// Reloads the saved fallbacks before counting pages.
		loadProperties();

		// Levels cascade: 0 tests all three page kinds in order, 1 skips the first, 2 tests only
		// the third, and any higher value returns false. For example, level 1 with no pages of the
		// second kind but some of the third forwards through the third branch.
		if(minRequired == 0 && sc.countPagesNamed("")>0)
		{
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), sc.getPages());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;
		}
		else if(minRequired <= 1 && sc.countPagesNamed("")>0)
		{
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), sc.getPages());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;
		}
		else if(minRequired <= 2 && sc.countPagesNamed("")>0)
		{
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), sc.getPages());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;
		}
		// No page of any tested kind: handleSubmit takes this as ready to finish, while
		// handleRegister logs it and calls cleanupAndRetry.
		return false;
	}

	private void finishRegistration()
	{
		SiteContext sc;
		// Missing context or a folder equal to the fixed value ends without any inserts.
		if((sc=(SiteContext)request.getSession().getAttribute(""))==null)
			return ;
		if(sc.getFolder().equals(""))
			return ;

		List l = sc.getPages();
		
		// The center body is read once and reused for every inserted record.
		String centerBody = WebSiteManager.getInstance().readCenterBody(sc.getFolder());

		for(int i=0; i<l.size(); i++)
		{
			TemplateEntry te = (TemplateEntry)l.get(i);
			if(te.getType().equals(""))
			{
				String name = te.getLabel();

				// Entries of the matching type with a blank label are logged and skipped.
				if(name==null||name.trim().length()==0)
				{
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(te.toString()).append(StringDecoder.decode("")).toString());
				}
				else if(!name.startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
						!name.toLowerCase().startsWith(StringDecoder.decode("")))
				{
					// The record key is built from a prefix, the folder, a separator and the page
					// name.
					RecordActionHandler.insertRecord(connection, sc.getFolder(), 
							new StringBuilder(StringDecoder.decode("")).append(sc.getFolder()).append(StringDecoder.decode("")).append(te.getName()).toString(),
							"",
							"", centerBody,
							StringDecoder.decode(""), 
							name,
							0);
				}
			}
		}

		// Inserts and the mapping refresh come before the mail and the hook call.
		cleanup(sc.getFolder());

		CustomMappingRegistry.getInstance().refreshMappings(sc.getFolder());
		sendNotification(sc);
		notifyProcessor();
	}

	private void cleanup(String folder)
	{
		// Three records are inserted, each carrying the folder as its label.
		insertRecord(StringDecoder.decode(""), folder);
		insertRecord(StringDecoder.decode(""), folder);
		insertRecord(StringDecoder.decode(""), folder);
	}

	private void showError()
	{
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		redirectTo(StringDecoder.decode(""));
	}

	/**
	 * Creates the records for the site kept in the session, unless they already exist,
	 * and sets up the site files.
	 */
	private void handleRegister()
	{
		SiteContext sc = (SiteContext)request.getSession().getAttribute("");
		if(sc==null)
		{
			// Without a session context the user gets a message and nothing is created.
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return ;
		}

		String domain = request.getParameter(StringDecoder.decode(""));
		if(domain == null)
		{
			// The domain parameter only has to be present; the value is not used further here.
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return ;
		}

		// The base URL chosen in the form later selects the template whose pages the site gets.
		sc.setBaseUrl(request.getParameter(StringDecoder.decode("")));

		boolean createdNew = false;
		SiteRecord l = new SiteRecord(connection);
		try
		{
			// Despite its name, createdNew is true when a record for the folder already exists,
			// and then the insert steps are skipped.
			createdNew = l.loadByKey(sc.getFolder());
		}
		catch(SQLException sqle)
		{
			LoggingFW.log(40000, this, sqle.getMessage(), sqle);
		}

		// Allow user to continue if the account already exists.
		if(!createdNew)
		{
			// These fields are filled only for a folder without a record.
			l.setUpdatedTime(new Timestamp(System.currentTimeMillis()));
			l.setLoaded(false);
			l.setLabel(sc.getFolder());
			l.setNote(sc.getFolder());
			l.setStatus(sc.getLanguage());
			l.setOwner("");
			// Built in long arithmetic: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which exceeds
			// the int range.
			l.setCreatedTime(new Timestamp(System.currentTimeMillis() + 30L * 24L * 3600L * 1000L)); // 30 days in the future
			try
			{
				// Listeners are notified with true before the inserts and with false after the
				// related records are written.
				ListenerRegistry.getInstance().notifyRequest(l.getId(), true, connection, request);
			}
			catch(SQLException sqle)
			{
				LoggingFW.log(40000, this, sqle.getMessage());
			}

			// A failed insert stops registration through cleanupAndRetry before any site files are
			// created.
			if(!l.insert())
			{
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				cleanupAndRetry();
				return ;
			}
		}
		
		// Pages are replaced with those of the template named by the base URL before the site is
		// created.
		sc.setPages(TemplateRegistry.getInstance().findByName(sc.getBaseUrl()).getPages());
		WebSiteManager.getInstance().createSite(sc.getFolder(), sc.getLanguage(), sc.getBaseUrl(), sc.getPages());
		
		// Copy default template files
		TemplateFileCopier fc = new TemplateFileCopier();
		try
		{
			// A copy failure is logged and registration goes on.
			fc.copyFiles(l);
		}
		catch(IOException ioe)
		{
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage()).toString());
		}
		
		if(!createdNew)
		{
			StoredRecord r = new StoredRecord(connection);
			r.setCount(6);
			r.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
			r.setLabel(sc.getDomain());
			r.setDescription(sc.getRootPath());
			r.setId(l.getId());
			
			// A failed insert of this record stops registration through cleanupAndRetry.
			if(!r.insert())
			{
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				cleanupAndRetry();
				return ;
			}
			
			TimestampedRecord td = new TimestampedRecord(connection);
			td.setId(l.getId());
			td.setName(l.getId() + StringDecoder.decode(""));
			td.insert();

			// tdd refers to the same object as td, so the second insert is made from that object
			// with only its name changed.
			TimestampedRecord tdd= td;
			tdd.setId(l.getId());
			tdd.setName(StringDecoder.decode("") + l.getId() + StringDecoder.decode(""));
			tdd.insert();
			
			try
			{
				ListenerRegistry.getInstance().notifyRequest(l.getId(), false, connection, request);
			}
			catch(SQLException sqle)
			{
				LoggingFW.log(40000, this, sqle.getMessage());
			}
		}
		
		// The site record is kept in the session for the following steps.
		request.getSession().setAttribute("", l);
		
		// Level 0 tests every page kind; after setting up the template pages, not forwarding is
		// logged with a stack trace and cleanupAndRetry is called.
		if(!checkAccess(sc, 0))
		{
			// This should not happen
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
			cleanupAndRetry();
		}
	}
}
