/*
 * Handles end-user portal requests for public links: process runs the session check, hashes any
 * submitted password into the session, then dispatches on a command parameter to open a link
 * object, open a selected link, build a ZIP download, or select a link by id. The selected link
 * id, the password hash and the end user details live in session attributes that later requests
 * read back. selectLink stores the link id only after checkLinkAccess lets the request through,
 * and the other commands start from that stored id. checkLinkAccess may restore the end user from
 * an encrypted cookie or issue one through addUserCookie.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.util.Base64Files;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.ZipArchive;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.branding.FileEntry2;
import com.velronia.wefmanager.download.ZipBuilder;
import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.b.server.ServiceServlet;
import com.velronia.sradef.settings.SettingsRegistry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

/***
 * This class supports all operations in the end user portal for public links.
 */
public class PublicLinkAction extends RequestHandler
{
	// Key for notifying the creator of the link
	public static final String notifyCreatorKey = "NotifyToPublicLinkCreator";
	/**
	 * Request attribute carrying the link's end user email to the forwarded page; set by
	 * openSelectedLink and openLinkObject.
	 */
	public static final String endUserEmailKey = "PublicLinkEndUserEmail";
	
	// Attributes
	private static final String currentFolderKey = "CurrentFolderLocationForDownloadLinks";
	/**
	 * Session key for the end user's full name; with the company and name keys it marks the end
	 * user as known once all three are non-null.
	 */
	public static final String fullNameKey = "eu4PL_FullName";
	public static final String endUserNameKey = "PublicLinkEndUserName";
	/**
	 * Request attribute that openLinkObject sets to the whole link record for the page.
	 */
	public static final String objectInSessionKey = "PublicLinkObjectInSession";
	public static final String companyKey = "eu4PL_Company";

	// Encryption key for the user info cookie
	private static final String cookieSecret = "COOKIE_SECRET_PLACEHOLDER";
	
	// Link id kept while processing is paused for a new session
	private static final String pendingIdKey = "idAfterBaizti";

	/**
	 * Appended to ints and booleans to turn them into strings, e.g. a password hash of 96354
	 * becomes "96354".
	 */
	public static final String emptyValue2 = "";

	/**
	 * Request attribute that prepareDownload sets to the folder's absolute path; a non-empty value
	 * lets openSelectedLink skip its file name check in the same request.
	 */
	public static final String downloadedFolderKey = "DownloadedFolderNameForPublicLinks";

	/**
	 * Session key for the submitted password's String.hashCode as decimal text, compared with the
	 * record's password hash.
	 */
	private static final String passwordKey = "PublicLinkPassword";
	/**
	 * Session key set by selectLink after access is granted and read by openSelectedLink,
	 * prepareDownload and openLinkObject.
	 */
	public static final String selectedLinkIdKey = "SelectedPublicLinkId";
	// Session key for the user name of the link creator
	public static final String userNameSessionKey = "PLC_USER_NAME_SESSION_VALUE";

	// Cookie holding the encrypted end user information
	private static final String cookieName = "PBUserInfo";
	
	/**
	 * Request attribute with the link's mounting point after removeTrailingSuffix.
	 */
	public static final String sharedFolderKey = "SharedFolderNameForPublicLinks";

	/**
	 * Reads the link id from the session, runs the access check, then validates the requested file
	 * name before preparing the page. When the record is null it returns without writing any
	 * response.
	 */
	private void openSelectedLink()
	{
		String id = (String) request.getSession().getAttribute(selectedLinkIdKey);
		if (id == null)
		{
			redirectTo(unnamed.Resources.getString(""));
			return;
		}
		
		FileStore.PublicLink record = (FileStore.PublicLink) FileStore.getInstance().getRecord(id);
		if (record == null)
			return;

		// --------------------------------- Security
		if (checkLinkAccess(record))
			return;
		
		// The name is Base64-decoded as UTF-8 when a second parameter matches a set value, and
		// HTML-unescaped otherwise.
		String name = request.getParameter(unnamed.Resources.getString(""));
		if(request.getParameter(unnamed.Resources.getString("")) != null && request.getParameter(unnamed.Resources.getString("")).equals(unnamed.Resources.getString("")))
		{
			try
			{
				// UTF-8 is a charset every Java platform must support, so the catch keeps the raw
				// value only in theory.
				name = new String(Base64Files.decodeBase64(name.toCharArray()), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// Keep the value as received
			}
		}
		else
			name = StringEscapeUtils.unescapeHtml(name);
	
		// Check if the request has the folder name in its attributes
		boolean fValidated = false; 
		// This attribute is present only when prepareDownload called this method in the same
		// request, so a freshly zipped folder passes without a name match.
		Object oTemp = this.request.getAttribute(downloadedFolderKey);		
		if (oTemp != null && this.request.getAttribute(downloadedFolderKey).toString().length() > 0)
		{
			fValidated = true;
		}
		else if (record.containsName(name))
		{
			fValidated = true;
		}
		
		if (fValidated == false)
		{
			// Unvalidated names get a not-found response, and the log line records every request
			// and session attribute plus the name.
			sendNotFound();
			LoggingFW.log(40000, this, unnamed.Resources.getString("") + dumpAttributes() + unnamed.Resources.getString("") + dumpSessionAttributes() + unnamed.Resources.getString("") + name);
			return;
		}
			
		// The link's folder path and mounting point go into the session so later requests in this
		// session work inside the link's folder.
		request.getSession().setAttribute("CurrentPathValue", record.getFolderPath());

		request.getSession().setAttribute("CurrentMountingPoint", record.getMountingPoint());

		request.setAttribute(unnamed.Resources.getString(""), true);
		
		// End user details come from the link record, not from the request parameters.
		request.setAttribute(endUserNameKey, record.getEndUserName());
		request.setAttribute(endUserEmailKey, record.getEndUserEmail());

		// Email notification to the creator of the link
		if(record.isNotifyCreator())
			if(record.getCreatorEmail().trim().length() > 0)
				request.setAttribute(notifyCreatorKey, record.getCreator());
			else
				LoggingFW.log(30000, this, unnamed.Resources.getString("") + record.getCreator() + unnamed.Resources.getString(""));
		
		// The forwarded page reads all attributes set above, so they must be in place before the
		// forward.
		request.setAttribute(unnamed.Resources.getString(""), unnamed.Resources.getString(""));
		
		// Forward to the page
		pageRenderer.forward(unnamed.Resources.getString(""), this.request, this.response);
	}

	/**
	 * Shows a message built from resource strings. It also sets the folder key that ensureSession
	 * checks, so the next request in this session skips the license check and continues.
	 */
	private void showSessionMessage()
	{
		// Return value is ignored
		unnamed.Resources.getString("");

		// 1024 is only the starting capacity; the buffer grows as needed.
		StringBuffer sb = new StringBuffer(1024);
		sb.append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append("")
			   .append(unnamed.Resources.getString("")).append("").append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append("").append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""))
			   .append(unnamed.Resources.getString("")).append(unnamed.Resources.getString(""));

		// Both the title and the assembled body pass through FileUtils.decode before display.
		showMessage(FileUtils.decode(""), FileUtils.decode(sb.toString()));
		request.getSession().setAttribute(currentFolderKey, unnamed.Resources.getString(""));
	}

	/**
	 * Writes the three end user values to the session under the same keys restoreUserFromCookies
	 * reads; the user counts as restored only if all three are non-null.
	 */
	private void storeUserInfo(String name, String fullname, String company)
	{
		request.getSession().setAttribute("", name);
		request.getSession().setAttribute(fullNameKey, fullname);
		request.getSession().setAttribute(companyKey, company);
	}

	/***
	 * Creates a ZIP file out of the folder being requested by the client and then opens the selected link.
	 */
	private void prepareDownload()
	{
		// Same id lookup and access gate as openSelectedLink; a missing record ends the request
		// without a response.
		String id = (String) request.getSession().getAttribute(selectedLinkIdKey);
		if (id == null)
		{
			redirectTo(unnamed.Resources.getString(""));
			return;
		}

		FileStore.PublicLink record = (FileStore.PublicLink) FileStore.getInstance().getRecord(id);
		if (record == null)
			return;

		// --------------------------------- Security
		if (checkLinkAccess(record))
			return;

		String name = request.getParameter(unnamed.Resources.getString(""));
		// Archives are written to the shared work folder of ZipBuilder, created below if absent.
		String tempPath = ZipBuilder.workFolder;
		File tempFolder = new File(tempPath);
		String idx = request.getParameter(unnamed.Resources.getString(""));
		// Must be a decimal index into record.getDownloadFolders(), e.g. "2" picks the third
		// folder.
		int index = Integer.parseInt(idx); // It has to be a number

		File folderBeingDownloaded = (File) record.getDownloadFolders().get(index);

		// Check if folder exists
		if (tempFolder.exists() == false)
			tempFolder.mkdirs(); // Ensure that there is such a folder

		// Actual File, prefixed with the session id
		File actualFile = new File(tempFolder, request.getSession().getId() + "" + name);

		try
		{
			// Canonical paths resolve "..", so a name such as "/../../x" resolves outside the work
			// folder and gets a not-found response.
			if (isInsideFolder(tempFolder, actualFile) == false)
			{
				sendNotFound();
				LoggingFW.log(40000, this, actualFile.getPath());
				return;
			}

			// Both attributes are set before openSelectedLink runs so its name check and the page
			// can see them.
			request.setAttribute(sharedFolderKey, removeTrailingSuffix(record.getMountingPoint()));  
			request.setAttribute(downloadedFolderKey, folderBeingDownloaded.getAbsolutePath());
		
			ZipBuilder builder = new ZipBuilder();
			String suggestedNames[] = listFileNames(folderBeingDownloaded);
			// The ZIP is built from the folder's direct entry names; listFileNames returns
			// whatever File.list gives.
			File zipFile = builder.createZip(request, record.getMountingPoint(), folderBeingDownloaded, suggestedNames, record.getCreator());

			// The archive from createZip is passed together with the session-prefixed target path
			// in the work folder.
			ZipArchive.zipDirectory(zipFile.getAbsolutePath(), actualFile.getAbsolutePath());
			// Audit event 9 records the requested name and the archive path.
			AuditLogger.getInstance().logRequest(request, 9, unnamed.Resources.getString("") + name + unnamed.Resources.getString("") + zipFile.getAbsolutePath());
			// Reruns the id lookup and access check, then finds downloadedFolderKey set and
			// forwards to the page.
			openSelectedLink();
		}
		catch (ErrorCodeException e)
		{
			// Any failure is only logged, so no page is forwarded for this request.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		catch (AppCheckedException e)
		{ 
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		
	}

	/***
	 * Stores user information in the session and returns the encrypted user information
	 * @return - user information in a single string, or null if it is not to be kept
	 */
	private String encodeUserInfo()
	{
		// The three values are always stored in the session, even when no cookie is requested.
		String name = request.getParameter(unnamed.Resources.getString(""));
		String fullname = request.getParameter(unnamed.Resources.getString(""));
		String company = request.getParameter(unnamed.Resources.getString(""));

		storeUserInfo(name, fullname, company);
		
		// Without this parameter the end user details stay in the session only and no cookie is
		// issued.
		String cookieValue = request.getParameter(unnamed.Resources.getString(""));
		if (cookieValue == null)
			return null;
		
		Map infoMap = new HashMap();
		infoMap.put(unnamed.Resources.getString(""), name);
		infoMap.put(unnamed.Resources.getString(""), company);
		infoMap.put(unnamed.Resources.getString(""), fullname);

		// The map is serialised to JSON, encrypted with cookieSecret, then Base64-encoded;
		// restoreUserFromCookies undoes these steps in reverse order.
		JSONObject parser = new JSONObject( infoMap );
		String token = parser.toString();
		try
		{
			// Encrypt text
			String encryptedValue = FileEncryptor.encryptWithKey(token, cookieSecret);		
			return new String(Base64Files.encodeBase64(encryptedValue.getBytes("UTF-8")));
		}
		catch (ErrorCodeException e)
		{
			// Encryption failures are logged and the method falls through to return null, so
			// addUserCookie adds no cookie.
			LoggingFW.log(40000, this, unnamed.Resources.getString("") + e.getMessage());
		}
		catch (Exception e)
		{
			LoggingFW.log(40000, this, unnamed.Resources.getString("") + e.getClass().getName() + unnamed.Resources.getString("") + e.getMessage());
		}

		return null;
	}
	
	/***
	 * Drops the last character when the path ends with the suffix
	 */
	private String removeTrailingSuffix(String path)
	{
		// Null passes through unchanged.
		if(path == null )
			return null;
		
		// Exactly one character is cut, whatever the length of the suffix.
		if( path.endsWith( unnamed.Resources.getString("") ))
			return path.substring( 0, path.length() - 1 );
		
		return path;
	}
	
	/***
	 * Returns true if the file lies within the given folder
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException
	{
		// Appending the separator stops sibling folders from matching, e.g. base "/tmp/work/"
		// rejects "/tmp/workX/a". A file equal to the folder itself also returns false.
		String base = folder.getCanonicalPath();
		if (base.endsWith(File.separator) == false)
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/***
	 * Returns list of names for the files under the folder
	 */
	private String[] listFileNames(File folderBeingDownloaded)
	{	
		// File.list gives null if the path is not a directory or cannot be read.
		return folderBeingDownloaded.list();
	}

	/***
	 * Checks the password and the end user information of the link. Returns true if the request
	 * has been redirected and processing must stop, false if processing may continue.
	 */
	private boolean checkLinkAccess(FileStore.PublicLink record)
	{
		// Check if end user was restored using cookies
		boolean cookieValidated = restoreUserFromCookies();
		
		// When the setting is on and no user was restored from a cookie, the end user must supply
		// details; a matching password or all three user parameters add a cookie and let
		// processing continue.
		if (SettingsRegistry.getInstance().getBoolean("") && cookieValidated == false)
		{
			// A hash of 0 means the link has no password.
			if (record.getPasswordHash() != 0)
			{
				String pwd = (String) request.getSession().getAttribute(passwordKey);

				// Compares decimal text, e.g. password "abc" is stored by process as "96354" and
				// must equal record hash 96354.
				if (pwd != null && pwd.equals(record.getPasswordHash()+""))
				{
					addUserCookie();
					return false;
				}
				
				// Flags the redirect target that the password check failed.
				request.setAttribute(unnamed.Resources.getString(""), unnamed.Resources.getString(""));
			}
			else							
			{
				// All three named parameters must be present; empty values still count as present.
				if (request.getParameter(unnamed.Resources.getString("")) != null && request.getParameter(unnamed.Resources.getString("")) != null
						&& request.getParameter(unnamed.Resources.getString("")) != null)
					{
					// All fields have entries. Add cookie
					addUserCookie();
					return false;
				}
			}

			// Redirect and stop processing
			request.setAttribute(unnamed.Resources.getString(""), record.isFolderOnly() + emptyValue2);
			// The redirect carries whether the link is folder-only as the string "true" or
			// "false".
			redirectTo(unnamed.Resources.getString(""));

			return true;
		}
		else
		{
			// Verify passwords if there is any
			if (record.getPasswordHash() != 0)
			{
				// With the setting off or a cookie-restored user, only the password is checked.
				String pwd = (String) request.getSession().getAttribute(passwordKey);
				if (pwd == null || pwd.equals(record.getPasswordHash()+"") == false)
				{
					redirectTo(unnamed.Resources.getString(""));
					return true;
				}
			}
		}

		return false;
	}

	/***
	 * Dispatching of the action based on the parameters
	 */
	@Override
	public boolean process()
	{
		// Set before the session check so it is present even when processing pauses.
		request.setAttribute(unnamed.Resources.getString(""), unnamed.Resources.getString(""));

		// A false result means a message page was already shown, so nothing else is dispatched.
		if (ensureSession() == false)
			return true; // Processing has been paused

		String id = request.getParameter("");
		String command = request.getParameter(unnamed.Resources.getString(""));
		
		// The hash is stored before dispatch so checkLinkAccess in any branch below can compare
		// it.
		String password = request.getParameter("password");
		if (password != null)
			request.getSession().setAttribute(passwordKey, password.hashCode() + emptyValue2);

		// Pick up the request kept as pending
		if (id == null && request.getSession().getAttribute(pendingIdKey) != null)
			id = (String) request.getSession().getAttribute(pendingIdKey);

		// System.setProperty is JVM-wide, so this value applies to every request, not just this
		// one.
		if( SettingsRegistry.getInstance().getBoolean( "disableDragDropUpload" ))
			System.setProperty( unnamed.Resources.getString(""), "false" );
		else
			System.setProperty( unnamed.Resources.getString(""), unnamed.Resources.getString("") );
		
		// Commands are tested in order and take priority over a link id; the id is used only when
		// no command matches.
		if (command != null && command.equals(unnamed.Resources.getString("")))
		{
			LoggingFW.log(10000, this, unnamed.Resources.getString(""));
			openLinkObject();
		}
		else if (command != null && command.equals(unnamed.Resources.getString("")))
		{
			LoggingFW.log(10000, this, unnamed.Resources.getString(""));
			openSelectedLink();
		}
		else if (command != null && command.equals(unnamed.Resources.getString("")))
		{
			LoggingFW.log(10000, this, unnamed.Resources.getString(""));
			prepareDownload();
		}
		else if (command != null && command.equals(unnamed.Resources.getString("")))
		{
			// Passes the selected link id from the session on to the redirect target.
			request.setAttribute("", request.getSession().getAttribute(selectedLinkIdKey));
			redirectTo(unnamed.Resources.getString(""));
			
		}
		else if (id != null)
		{
			selectLink(id);
		}
		else
		{
			LoggingFW.log(10000, this, unnamed.Resources.getString(""));
			redirectTo(unnamed.Resources.getString(""));
		}

		// Always returns true, whether or not a page was produced.
		return true;
	}

	/*** Picks up the link based on the ID, and lists files */
	private void selectLink(String id)
	{
		// Unknown and known-but-unavailable ids both log audit event 17, with a different text
		// chosen by isKnownId, then redirect.
		FileStore.PublicLink record = (FileStore.PublicLink) FileStore.getInstance().getRecord(id);
		if (record == null)
		{
			if(!FileStore.getInstance().isKnownId(id))
			{
				AuditLogger.getInstance().logRequest(request, 17, unnamed.Resources.getString(""));
			}
			else 
			{
				AuditLogger.getInstance().logRequest(request, 17, unnamed.Resources.getString(""));
			}
			
			LoggingFW.log(10000, this, unnamed.Resources.getString("") + id);
			redirectTo(unnamed.Resources.getString(""));
			return;
		}	
		
		// --------------------------------- Security
		if (checkLinkAccess(record))
			return;

		// Store for future use
		request.getSession().setAttribute(selectedLinkIdKey, id);		
		
		request.getSession().setAttribute(userNameSessionKey, record.getCreator());
		
		// Folder-only links set a prefix through a static call on ServiceServlet, redirect, and
		// log audit event 18.
		if(record.isFolderOnly())
		{
			// This is a folder-only link
			LoggingFW.log(10000, this, unnamed.Resources.getString("") + id + unnamed.Resources.getString(""));

			ServiceServlet.setPrefix(unnamed.Resources.getString(""));
			redirectTo(unnamed.Resources.getString(""));
			AuditLogger.getInstance().logRequest(request, 18, unnamed.Resources.getString("") + id);			
		}
		else
		{
			String folderPath = record.getFolderPath();
		
			// ---------- Now add file entries
			List vector = record.getFileNames();
			List files = new ArrayList(vector.size());
			
			for (int idx = 0; idx < vector.size(); idx++)
			{
				// Each stored name is trimmed and joined to the folder path with
				// FileUtils.FILE_SEPARATOR.
				File file = new File(folderPath + FileUtils.FILE_SEPARATOR + ((String) vector.get(idx)).trim());
	
				try
				{
					// Set index as the index in the record vector
					FileEntry2 entry = new FileEntry2(request, file, record.getMountingPoint(), idx, record.getCreator());
					if(file.isDirectory() == true)
					{
						// Set when any listed entry is a directory; it stays set once any entry
						// matches.
						request.setAttribute(unnamed.Resources.getString(""), unnamed.Resources.getString(""));
					}
					files.add(entry);
				}
				catch (AppCheckedException e)
				{
					// Entries that fail to build are logged and left out, so files can be shorter
					// than the record's list.
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}
	
			request.setAttribute(unnamed.Resources.getString(""), files);
			// ---------- Add file object
			
			File folder = record.getFolder();
			if (folder != null && folder.exists())
			{
				try
				{
					// Set index as outside the boundary of record's vector
					FileEntry2 entry = new FileEntry2(request, folder, record.getMountingPoint(), vector.size(), record.getCreator());
					request.setAttribute(unnamed.Resources.getString(""), entry);
				}
				catch (AppCheckedException e)
				{
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}	
			
			// ---------- Done
			LoggingFW.log(10000, this, unnamed.Resources.getString("") + id + unnamed.Resources.getString("") +  files.size() + unnamed.Resources.getString(""));
			redirectTo(unnamed.Resources.getString(""));
			// Audit event 19 records how many entries were listed for the id.
			AuditLogger.getInstance().logRequest(request, 19, unnamed.Resources.getString("") + files.size() + unnamed.Resources.getString("") + id);
		}
	}

	/**
	 * Follows the same steps as openSelectedLink but checks no file name and also exposes the
	 * whole record to the page.
	 */
	private void openLinkObject()
	{
		String id = (String) request.getSession().getAttribute(selectedLinkIdKey);
		if (id == null)
		{
			// A missing selected id is logged at level 20000 before redirecting.
			LoggingFW.log(20000, this, unnamed.Resources.getString(""));
			redirectTo(unnamed.Resources.getString(""));
			return;
		}

		FileStore.PublicLink record = (FileStore.PublicLink) FileStore.getInstance().getRecord(id);
		if (record == null)
			return;

		// --------------------------------- Security
		if (checkLinkAccess(record))
			return;

		request.getSession().setAttribute("CurrentPathValue", record.getFolderPath());
		request.getSession().setAttribute("CurrentMountingPoint", record.getMountingPoint());

		request.setAttribute(unnamed.Resources.getString(""), true);
		request.setAttribute(endUserNameKey, record.getEndUserName());
		request.setAttribute(endUserEmailKey, record.getEndUserEmail());
		request.setAttribute(objectInSessionKey, record);

		
		// Email notification to the creator of the link
		if(record.isNotifyCreator())
			if(record.getCreatorEmail().trim().length() > 0)
				request.setAttribute(notifyCreatorKey, record.getCreator());
			else
				LoggingFW.log(30000, this, unnamed.Resources.getString("") + record.getCreator() + unnamed.Resources.getString(""));
		
		request.setAttribute(unnamed.Resources.getString(""), unnamed.Resources.getString(""));
		
		// Forward to the page
		pageRenderer.forward(unnamed.Resources.getString(""), this.request, this.response);
	}

	// ---------------------------- Session and Cookie ---------------------

	/*** Checks the license for a new session. Returns false if a message has been shown and processing must pause */
	private boolean ensureSession()
	{
		// The key is set only by showSessionMessage, so once that message has been shown the
		// license check is skipped for the session.
		if (request.getSession().getAttribute(currentFolderKey) != null)
			return true;

		LicenseChecker checker = new LicenseChecker();
		// Result 0 shows a message and stops; 1 saves the pending id and shows the session
		// message; any other value continues without setting the key, so the check repeats on the
		// next request.
		int n = checker.checkLicense(true);

		if (n == 0)
		{
			StringBuffer sb = new StringBuffer(1024);
			sb.append(unnamed.Resources.getString(""))
				   .append(unnamed.Resources.getString(""));

			showMessage(unnamed.Resources.getString(""), sb.toString());
			return false;
		}
		else if (n == 1)
		{
			// Keep the pending request ID if any
			request.getSession().setAttribute(pendingIdKey, request.getParameter(""));

			showSessionMessage();
			return false;
		}

		return true;
	}

	private void addUserCookie()
	{
		// encodeUserInfo also refreshes the session values; a null token means no cookie was
		// requested or encryption failed.
		String userToken = encodeUserInfo();
		if(userToken != null)
		{
			Cookie sc = new Cookie(cookieName, userToken);
			sc.setHttpOnly(true); // Not readable by scripts
			// Max age is in seconds: 43200000 / 86400 = 500 days.
			sc.setMaxAge(43200000);
			response.addCookie(sc);
		}
	}

	/***
	 * Restore user information from the cookie
	 */
	private boolean restoreUserFromCookies()
	{
		// Check if user information has already been restored
		Object name = request.getSession().getAttribute("");
		Object fullname = request.getSession().getAttribute(fullNameKey);
		Object company = request.getSession().getAttribute(companyKey);
		
		// All three values must be present; any one null falls through to the cookie lookup.
		if(fullname != null && company != null && name != null)
			return true;
		
		Cookie [] cookies = request.getCookies();
		if(cookies == null || cookies.length <= 0)
			return false;
		
		for( int idx = 0 ; idx < cookies.length; idx++)
		{
			Cookie cookie = cookies[idx];
			// Cookie names match case-insensitively.
			if(cookie.getName().equalsIgnoreCase(PublicLinkAction.cookieName))
			{
				try
				{
					String encryptedContent = cookie.getValue();

					// Base64 is decoded first, then the text is decrypted with cookieSecret and
					// parsed as JSON.
					encryptedContent = new String(Base64Files.decodeBase64(encryptedContent.toCharArray()), "UTF-8");
					
					// Decrypt
					String token = FileEncryptor.decryptWithKey(encryptedContent, cookieSecret);
					JSONObject parser = new JSONObject( token );
					
					// Find individual items
					String t1 = parser.optString(unnamed.Resources.getString(""), null);
					String t2 = parser.optString(unnamed.Resources.getString(""), null);
					String t3 = parser.optString(unnamed.Resources.getString(""), null);
					
					// Not accept any null values
					if(t1 != null && t2 != null && t3 != null)
					{
						// The three values are stored in name, full name, company order.
						storeUserInfo(t1, t2, t3);
						return true;
					}
				}
				catch (Exception e)
				{
					// A bad cookie is logged at level 20000 and the loop moves on to the next
					// cookie.
					LoggingFW.log(20000, this, unnamed.Resources.getString("") + e.getMessage());
				}
			}
		}
		
		// Reached when no cookie matched or none held all three values.
		return false;
	}
}
