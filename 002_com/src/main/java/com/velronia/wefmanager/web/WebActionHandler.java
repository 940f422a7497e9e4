/*
 * Handles manager web requests by reading an action parameter in process and handing it to one
 * private handler. Each handler reads request parameters and changes shared singletons: the
 * license catalog, settings registry, user store, cache manager or recycle bin. It then ends the
 * request by forwarding to a view, redirecting, or calling another handler that does so. Handlers
 * share the inherited request and response fields and the HTTP session. process sets the default
 * message and table and makes sure the catalog has its defaults before dispatching, so every
 * handler runs after that setup.
 */
package com.velronia.wefmanager.web;

import com.velronia.cache.CacheManager;
import com.velronia.cache.CacheRecord;
import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.sradef.backup.PasswordPolicy;
import com.velronia.sradef.handlers.LoginPage;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.settings.UserRecord;
import com.velronia.sradef.settings.UserStore;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.auth.ScanLogger;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.RecycleEntryView;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.FileLink;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.recyclebin.RecycleBin;
import com.velronia.wefmanager.recyclebin.RecycleEntry;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the web requests of the manager.
 */
public class WebActionHandler extends BaseActionHandler {

	/**
	 * Middle configuration level, between MODE_BASIC (1) and MODE_FULL (3).
	 */
	public static final byte MODE_SEARCH = 2;
	/**
	 * Key under which saveEntry and setFlag store their values in the settings registry; both
	 * methods write under this same key.
	 */
	private static final String EMPTY_KEY = "";

	/**
	 * Level needed for the full feature set.
	 */
	public static final byte MODE_FULL  = 3;

	/**
	 * Lowest configuration level, below MODE_SEARCH (2) and MODE_FULL (3).
	 */
	public static final byte MODE_BASIC = 1;

	/**
	 * Passed to addUser as its third argument when saveMessage creates a user, and used as the
	 * property name and default in setTimedLock.
	 */
	public static final String EMPTY_VALUE = "";

	/**
	 * Argument given to StringDecoder.decode throughout this class, and also used directly as a
	 * value, parameter name or attribute name.
	 */
	public static final String EMPTY_TEXT = "";

	/**
	 * Assigns the given key to every entry that is neither of type 2
	 * nor the default one, then shows the settings.
	 */
	private void moveMessages(int level) {
		final String strKey;
		// When the parameter is absent, nothing in the catalog changes, but the settings view is
		// still shown.
		if((strKey = request.getParameter(StringDecoder.decode(EMPTY_TEXT))) != null) {
			final Iterator iterator = LicenseCatalog.getInstance().getEntries().iterator();
			while(iterator.hasNext()) {
				final FileEntry record;
				// Entries of type 2 are left alone. Of the rest, those carrying the default-key
				// flag are skipped by the continue, and every other entry gets the new key.
				if((record = (FileEntry) iterator.next()).getType() != 2) {
					if(record.hasFlag(LicenseCatalog.DEFAULT_KEY)) {
						continue;
					} else {
						record.setKey(strKey);
					}
				}
			}

			// The save and refresh run once after the loop and only when the parameter was
			// present, so one request writes the catalog at most once.
			LicenseCatalog.getInstance().save();
			LicenseCatalog.getInstance().refresh();
		}

		showSettings(level);
	}

	/**
	 * Sets the expiry of the cached record for the given key.
	 * @param on When true, the expiry is cleared; otherwise it is set the
	 *           configured number of minutes ahead.
	 */
	private void setTimedLock(boolean on) {
		final String strKey;
		final CacheRecord record;

		// A missing parameter passes null to getRecord. Only a non-null record is changed; either
		// way the list is shown.
		strKey = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		if((record = CacheManager.getInstance().getRecord(strKey)) != null) {
			final int minutes;
			// The minutes come from a system property and are parsed even when on is true. A value
			// that is not an integer throws NumberFormatException out of this method before the
			// record is touched.
			minutes = Integer.parseInt(System.getProperty(StringDecoder.decode(EMPTY_VALUE), StringDecoder.decode(EMPTY_VALUE)));

			if(on) {
				record.setExpiry(0L);
			} else {
				// The expiry is minutes converted to milliseconds and added to the current time;
				// for example, 15 minutes gives now + 900,000 ms.
				record.setExpiry(System.currentTimeMillis() + (60000L * minutes));
			}
		}

		showList();
	}


	private void showList() {
		// Passing false always forwards to the list view rather than redirecting.
		redirectOrShow(false);
	}

	/**
	 * Gets the pending count and displays the message.
	 */
	private void showPendingCount() {
		final int pending;
		// The catalog is saved only when the pending count is above zero. A count of zero or less
		// sets a fixed attribute value instead of a count message.
		if((pending = LicenseCatalog.getInstance().countPending()) > 0) {
			LicenseCatalog.getInstance().save();

			final StringBuffer buffer = new StringBuffer(StringDecoder.decode(EMPTY_TEXT));
			// The count is placed between a fixed prefix and suffix; for example, a pending count
			// of 3 gives prefix + "3" + suffix.
			buffer.append(pending);
			buffer.append(StringDecoder.decode(EMPTY_TEXT));
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), buffer.toString());
		} else {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
		}

		showList();
	}

	/**
	 * Removes the link at the given index from the given entry.
	 */
	private void deleteEntry() {
		final String strEntry;
		final String strIndex;

		strEntry = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		strIndex = request.getParameter(StringDecoder.decode(EMPTY_TEXT));

		try {
			final FileEntry entry;
			entry = LicenseCatalog.getInstance().getEntry(strEntry);
			// Integer.parseInt yields a primitive int, so List.remove(int) removes by position,
			// not by value; an index of 0 drops the first link.
			entry.getLinks().remove(Integer.parseInt(strIndex));

			// Save it
			LicenseCatalog.getInstance().save();
			showList();
		}
		catch(Exception e) {
			// A missing entry (NullPointerException), a non-numeric index (NumberFormatException)
			// or an index out of range all land here. In each case the catalog is not saved and
			// the error view is shown.
			showError();
		}
	}

	/**
	 * Deletes the file of the given entry.
	 */
	private void flushMessages(int level) {
		final String strKey;
		strKey = request.getParameter(StringDecoder.decode(EMPTY_TEXT));

		final FileEntry entry;
		// An unknown key deletes nothing; the settings view is shown either way.
		if((entry = LicenseCatalog.getInstance().getEntry(strKey)) != null) {
			entry.deleteFile();
		}

		showSettings(level);
	}

	/**
	 * Stores the given value in the settings.
	 */
	private void saveEntry(int level) {
		final String strFolder;
		// Without the parameter the registry is neither changed nor saved.
		if((strFolder = request.getParameter(StringDecoder.decode(EMPTY_TEXT))) != null) {
			try {
				// Update the key
				if(SettingsRegistry.getInstance().containsKey(EMPTY_KEY)) {
					// containsKey chooses between updating the existing value and adding a new
					// setting of type 1; setFlag reaches the same choice through updateValue's
					// return value instead.
					SettingsRegistry.getInstance().updateValue(EMPTY_KEY, strFolder);
				} else {
					SettingsRegistry.getInstance().addSetting(EMPTY_KEY, strFolder, (short) 1);
				}

				// Also save the settings immediately
				SettingsRegistry.getInstance().save();
			}
			catch (AppCheckedException e) {
				// A failed update, add or save is logged at level 40000 and the settings view is
				// still shown, so the user sees the settings as they now stand.
				LoggingFW.log(40000,
							this,
							new StringBuilder(StringDecoder.decode(EMPTY_TEXT)) .append(e.getMessage()) .toString());
			}
		}

		showSettings(level);
	}

	/**
	 * Runs on every request from process before dispatch, but createDefaults is called only while
	 * the catalog's entry list is empty.
	 */
	private void ensureDefaults() {
		if(LicenseCatalog.getInstance().getEntries().size() == 0) {
			LicenseCatalog.getInstance().createDefaults();
		}

	}

	/**
	 * Removes the given recycled entry and reloads the list.
	 */
	private void removeSession(int level) {
		final String strKey;
		strKey = request.getParameter(StringDecoder.decode(EMPTY_TEXT));

		final RecycleEntry entry;
		// The session's key is looked up by the request parameter, and the result is passed
		// straight to removeArtifact. The list is then reloaded through loadSearchResults, which
		// may fall back to the key kept in the session.
		entry = RecycleBin.getInstance().getArtifact(strKey);
		RecycleBin.getInstance().removeArtifact(entry);

		loadSearchResults(level);
	}

	/**
	 * Removes the given entry and its cached record.
	 */
	private void deleteAccount() {
		final String strKey;
		strKey = request.getParameter(StringDecoder.decode(EMPTY_TEXT));

		// The cache record is removed and the cache flushed only when removeEntry reports success,
		// so a key not in the catalog leaves the cache untouched.
		if(LicenseCatalog.getInstance().removeEntry(strKey, true)) {
			CacheManager.getInstance().remove(strKey);
			CacheManager.getInstance().flush();
		}

		showList();
	}

	/**
	 * Fills request attributes from one catalog entry and from the license level and settings,
	 * then forwards to the details view.
	 */
	private void loadDetails() {
		final String strKey;
		strKey = request.getParameter(StringDecoder.decode(EMPTY_TEXT));

		// Get the file entry and set it in the request
		final FileEntry entry;
		if((entry = LicenseCatalog.getInstance().getEntry(strKey)) != null) {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), entry.getFileName());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), entry.getOwnerName());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), entry.getOwnerName());
		}


		// standalone is true when a system property, read with a default, matches a fixed value
		// ignoring case; it is combined with the level-three check below.
		final boolean standalone = System.getProperty(EMPTY_TEXT, StringDecoder.decode(EMPTY_TEXT)) .equalsIgnoreCase(StringDecoder.decode(EMPTY_TEXT));
		// This attribute gets the decoded value only when not standalone and the license reaches
		// level three; otherwise it gets EMPTY_TEXT.
		request.setAttribute(StringDecoder.decode(EMPTY_TEXT),
				             standalone == false && LicenseLimits.getInstance().hasAtLeastLevelThree() ? StringDecoder.decode(EMPTY_TEXT) : EMPTY_TEXT);

		request.setAttribute(StringDecoder.decode(EMPTY_TEXT),
							(LicenseLimits.getInstance().hasAtLeastLevelThree() ? StringDecoder.decode(EMPTY_TEXT):EMPTY_TEXT));

		// A status of 1 selects the decoded value, and any other status selects EMPTY_TEXT.
		request.setAttribute(StringDecoder.decode(EMPTY_TEXT),
				(entry.getStatus() == 1 ? StringDecoder.decode(EMPTY_TEXT) : EMPTY_TEXT));


		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), 
							  StringDecoder.decode(EMPTY_TEXT));

		// Created and modified dates
		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), entry.getCreated());
		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), entry.getModified());

		// Download count and last access
		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), String.valueOf(entry.getDownloadCount()));
		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), entry.getLastAccess());

		request.setAttribute(EMPTY_TEXT, (entry.isLocked() ? StringDecoder.decode(EMPTY_TEXT) : EMPTY_TEXT));

		// The shared flag and the optional settings flag below each pick the value of one
		// attribute. The settings attribute is set only when the boolean setting is true, and
		// otherwise left unset.
		if(entry.isShared()) {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
		} else {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
		}

		if(SettingsRegistry.getInstance().getBoolean(EMPTY_TEXT)) {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
		}

		// Go to the view
		forwardTo(StringDecoder.decode(EMPTY_TEXT));
	}

	/**
	 * Loads the list of recycled entries for the given key.
	 */
	private void loadSearchResults(int level) {
		// ---------------------------------------------------
		// First check if there is a parameter or not.
		// If the parameter is not there then look into
		// the session.
		// ---------------------------------------------------
		final String SESSION_DB = StringDecoder.decode(EMPTY_TEXT);
		// The key comes from the request parameter first and from the session second, so a
		// follow-up request such as removeSession can reload the same list without resending it.
		String key;

		key = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		if(key == null) {
	 		key = (String) request.getSession().getAttribute(SESSION_DB);
		}

		// At this point, if the key is still null then show an error message
		// and get back.
		if(key == null) {
			// With no key from either source, an error attribute is set and the main list is shown
			// in place of the recycle list.
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT),
								 StringDecoder.decode(EMPTY_TEXT));
			showList();
			return;
		}

		// The list needs the full level
		if(level < MODE_FULL) {
			forwardTo(StringDecoder.decode(EMPTY_TEXT));
			return;
		}

		// The message is the key wrapped between a fixed prefix and suffix.
		final StringBuffer buffer = new StringBuffer(StringDecoder.decode(EMPTY_TEXT));
		buffer.append(key);
		buffer.append(StringDecoder.decode(EMPTY_TEXT));
		putMessage(buffer.toString());

		// Three rows of two cells each. The middle row's second cell is passed through
		// response.encodeURL, which can add the session id to the URL when cookies are not in use.
		final String[][] table = {
				{EMPTY_TEXT, StringDecoder.decode(EMPTY_TEXT)},
				{StringDecoder.decode(EMPTY_TEXT), response.encodeURL(StringDecoder.decode(EMPTY_TEXT))},
				{StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT)}
		};

		putTable(table);

		// What is the sort order
		final byte bytSortOrder;
		// The sort order is parsed from a request parameter by the recycle bin; what a missing or
		// unknown value becomes is decided there.
		bytSortOrder = RecycleBin.getInstance().parseSortOrder(request.getParameter(StringDecoder.decode(EMPTY_TEXT)));

		// Load the local contents
		final List local;
		// The entries are listed for the key and ordered by the parsed sort order.
		local = RecycleBin.getInstance().listByUserHome(bytSortOrder, key);

		// Wrap each entry for the view
		final List copy = new ArrayList();
		final List inner = local;
		final Iterator iterator = inner.iterator();
		// Each recycle entry is wrapped in a RecycleEntryView, in the order listByUserHome
		// returned them, and the view list is put in the request.
		while(iterator.hasNext()) {
			final RecycleEntry record;
			record = (RecycleEntry) iterator.next();
			copy.add(new RecycleEntryView(record));
		}


		// Put the raw table in the request
		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), copy);
		// The key is stored in the session only after the level check has passed and the list has
		// been built.
		request.getSession().setAttribute(SESSION_DB, key);

		forwardTo(StringDecoder.decode(EMPTY_TEXT));
	}

	/**
	 * Stores the given flag in the settings.
	 */
	private void setFlag(int level) {
		final String strFlag;
		if((strFlag = request.getParameter(StringDecoder.decode(EMPTY_TEXT))) != null) {
			try {
				// Update the key
				if(SettingsRegistry.getInstance().updateValue(EMPTY_KEY, strFlag) == false) {
					SettingsRegistry.getInstance().addSetting(EMPTY_KEY, strFlag, (short) 2);
				}

				// Also save the settings immediately
				SettingsRegistry.getInstance().save();
			}
			catch (AppCheckedException e) {
				// Failures are logged at level 40000, and the settings view is still shown.
				LoggingFW.log(40000,
							this,
							new StringBuilder(StringDecoder.decode(EMPTY_TEXT)) .append(e.getMessage()) .toString());
			}
		}

		showSettings(level);
	}

	/**
	 * Updates the specified entry and persists the same settings.
	 */
	private void updateRecord() {
		final String strTarget;
		final String strKey;

		strTarget = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		strKey    = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		// Both the target entry and the info key are required; if either is missing an error
		// attribute is set and the list is shown without changes.
		if(strTarget == null || strKey == null) {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
			showList();
			return;
		}

		// Get the file information to be added
		final FileInfo info;
		final FileEntry entry;

		// The info is looked up with a null entry argument, while the target entry is found
		// separately by its own key.
		info = LicenseCatalog.getInstance().lookup(strKey, (FileEntry) null);
		entry = LicenseCatalog.getInstance().getEntry(strTarget);
		// Each missing side is logged on its own at level 20000, so when both are missing two log
		// lines are written before the shared error path.
		if(info == null || entry == null) {
			if(info == null) {
				LoggingFW.log(20000,
							this,
							new StringBuilder(StringDecoder.decode(EMPTY_TEXT)) .append(strKey) .toString()) ;
			}

			if(entry == null) {
				LoggingFW.log(20000,
							this,
							new StringBuilder(StringDecoder.decode(EMPTY_TEXT)) .append(strTarget) .toString()) ;
			}

			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
			showList();
			return;
		}

		// Add the data in to the target
		boolean read;
		boolean write;
		boolean visible;
		boolean enabled;
		boolean directory;
		boolean file;
		boolean hidden;
		boolean shared;

		// Each flag is true when its parameter is present at all, whatever its value. This matches
		// HTML checkboxes, which browsers omit from the form when unchecked, so an unchecked box
		// reads as false.
		read = request.getParameter(StringDecoder.decode(EMPTY_TEXT)) != null ? true:false;
		write = request.getParameter(EMPTY_TEXT) != null ? true:false;
		visible = request.getParameter(EMPTY_TEXT) != null ? true:false;
		enabled = request.getParameter(StringDecoder.decode(EMPTY_TEXT)) !=null ? true:false;
		directory = request.getParameter(StringDecoder.decode(EMPTY_TEXT)) != null ? true:false;
		file = request.getParameter(StringDecoder.decode(EMPTY_TEXT)) != null ? true:false;
		hidden = request.getParameter(StringDecoder.decode(EMPTY_TEXT)) != null ? true:false;
		shared = request.getParameter(StringDecoder.decode(EMPTY_TEXT)) != null ? true:false;

		// Now manipulate the record....
		entry.updateProperties(info,
				               read,
							   write,
							   visible,
							   enabled,
							   directory,
							   file,
							   hidden,
							   shared);

		// Need to persist this
		LicenseCatalog.getInstance().save();
		// The catalog is saved before the list is shown, so the list reflects the update.
		showList();
	}

	@Override
	public boolean process () {
		// The base class runs first. The message and table set next are the defaults that
		// showSettings and loadSearchResults later replace with their own.
		super.process();

		putMessage(StringDecoder.decode(EMPTY_TEXT));
		putTable(new String[][] {
				{EMPTY_TEXT, StringDecoder.decode(EMPTY_TEXT)},
				{StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT)}});

		// -------------------------------------------------------
		// What do you need to do?
		// -------------------------------------------------------
		final String strSubject;
		strSubject = request.getParameter(StringDecoder.decode(EMPTY_TEXT));

		// Keep the value in the request and in the session
		final String strURL;
		// A URL given in the request is copied to both the request and the session. Without one,
		// the session copy from an earlier request is reused, and if there is none this request
		// attribute stays unset.
		if((strURL = request.getParameter(StringDecoder.decode(EMPTY_TEXT))) != null) {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), strURL);
			request.getSession().setAttribute(EMPTY_TEXT, strURL);
		} else {
			if(request.getSession().getAttribute(EMPTY_TEXT) != null) {
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT), request.getSession().getAttribute(EMPTY_TEXT));
			}
		}


		// Get the current configuration level
		int level;
		// The configuration level is read once per request and passed to the handlers that compare
		// it against MODE_FULL.
		level = LicenseLimits.getInstance().getLevel();

		// The attribute value here is the same on both sides.
		if(level >= MODE_FULL) {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
		} else {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
		}

		// -------------------------------------------------------
		// Ensure that there is always one entry
		// -------------------------------------------------------
		ensureDefaults();

		// The branches are tested top to bottom and the first match runs; a null or unmatched
		// action falls through to the plain list. Each handler does its own forward or redirect.
		if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			showStatus(level);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			saveMessage(level);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			exportList();
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			updateRecord();
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			deleteAccount();
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			loadDetails();
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			deleteEntry();
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			showPendingCount();
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			toggleProperty();
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			generateLinks();
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			showSettings(level);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			setTimedLock(true);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			setTimedLock(false);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			saveEntry(level);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			moveMessages(level);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			setFlag(level);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			flushMessages(level);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			exportFile();
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			loadSearchResults(level);
		} else if(strSubject != null && strSubject.equals(StringDecoder.decode(EMPTY_TEXT))) {
			removeSession(level);
		} else {
			showList();
		}

		// Always reports the request as handled, whatever the handler did.
		return true;
	}

	private void redirectOrShow(boolean redirect) {
		// On a redirect the method returns straight after sendRedirect. If sendRedirect throws an
		// IOException, it is logged at level 40000 and the method falls through to the forward
		// below, so the response is still completed.
		if(redirect) {
			try {
				response.sendRedirect(StringDecoder.decode(EMPTY_TEXT));
				return;
			}
			catch(final IOException e) {
				LoggingFW.log(40000,
						    this,
						    StringDecoder.decode(EMPTY_TEXT));
			}
		}

		// Do the regular thing
		request.setAttribute(EMPTY_TEXT, LicenseCatalog.getInstance().getEntries());
		forwardTo(StringDecoder.decode(EMPTY_TEXT));
	}

	private void showEntryError(String strKey) {
		// The key is placed in the request before forwarding to the entry error view.
		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), strKey);
		forwardTo(StringDecoder.decode(EMPTY_TEXT));
	}

	/**
	 * Saves the given entry.
	 */
	private void saveMessage(int level) {
		// Validates a create or edit form for a catalog entry. On a first submission without
		// errors it replaces the matching user account, then writes the entry and chooses the next
		// view.
		final String strKeyOriginal;
		final String strFileName;
		String strOwner;
		String strPass;
		String strFileSystem;
		String strCallbackURL;
		final boolean latest;
		final String strEdit;
		String strStatus;
		final boolean booStorePass;
		final boolean booFirstSubmission;
		final String strKey;
		final StringBuffer buffer;

		strKeyOriginal    = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		strFileName       = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		strOwner          = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		strPass           = request.getParameter(EMPTY_TEXT);
		strFileSystem     = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		strCallbackURL    = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		latest            = request.getParameter(StringDecoder.decode(EMPTY_TEXT)) != null ? true:false;

		// A missing or blank callback URL is replaced with a fixed default before it is stored.
		if(strCallbackURL == null || strCallbackURL.trim().equals(EMPTY_TEXT)) {
			strCallbackURL = StringDecoder.decode(EMPTY_TEXT);
		}

		strEdit           = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		// The submission counts as an edit only when the edit parameter equals the fixed marker;
		// any other value means a first submission.
		if(strEdit.equals(StringDecoder.decode(EMPTY_TEXT))) {
			booFirstSubmission = false;
		} else {
			booFirstSubmission = true;
		}

		strStatus         = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		// Storing the password requires the parameter to be present and equal to EMPTY_TEXT; a
		// missing parameter means false.
		booStorePass      = request.getParameter(EMPTY_TEXT) != null && request.getParameter(EMPTY_TEXT) .equals(EMPTY_TEXT);

		// ---------------------------------------
		// Added to handle errors
		// ---------------------------------------
		boolean booError = false;
		// Every check below appends its message to this buffer. A non-empty buffer at the end
		// means the form failed, and no user or entry is written.
		buffer = new StringBuffer();

		if(strKeyOriginal       == null) {
			buffer.append(StringDecoder.decode(EMPTY_TEXT));
		}

		if(strFileName          == null) {
			buffer.append(StringDecoder.decode(EMPTY_TEXT));
		}

		if(strPass              == null) {
			buffer.append(StringDecoder.decode(EMPTY_TEXT));
		}

		// ---------------------------------------
		// Check for coherency
		// ---------------------------------------
		if(strOwner == null) {
			// A missing owner falls back to the file name, so owner and key then hold the same
			// value.
			strOwner = strFileName;
		}

		// A missing status becomes EMPTY_TEXT, which the status mapping below turns into 1.
		if(strStatus == null) {
			strStatus = EMPTY_TEXT;
		}

		// ---------------------------------------
		// Check the credentials for integrity
		// ---------------------------------------
		strKey = strFileName.trim();

		// An empty trimmed key, and a key already in the catalog, are rejected only on a first
		// submission; edits may reuse an existing key.
		if(strKey.equalsIgnoreCase(EMPTY_TEXT) && booFirstSubmission) {
			buffer.append(StringDecoder.decode(EMPTY_TEXT));
		}

		// Do a check to see if the entry is already available or not.
		if(booFirstSubmission && LicenseCatalog.getInstance().getEntry(strKey) != null) {
			buffer.append(StringDecoder.decode(EMPTY_TEXT));
		}

		// When the trimmed setting string is non-empty, a first submission overwrites the
		// submitted file system value with one resolved by the catalog, and logs it at level
		// 10000.
		if(booFirstSubmission && SettingsRegistry.getInstance().getString(EMPTY_TEXT).trim() .length() > 0) {
			strFileSystem = LicenseCatalog.getInstance().resolveEntry(strKey, true);
			LoggingFW.log(10000, EMPTY_TEXT, new StringBuilder(StringDecoder.decode(EMPTY_TEXT)) .append(strFileSystem) .toString());
		}

		// ---------------------------------------
		// Validate the password, except for the default entry
		// ---------------------------------------
		final String result;
		// The password policy is skipped for the default key. A non-null result is a failure text,
		// which is wrapped and appended to the error buffer.
		if(strKey.equalsIgnoreCase(LicenseCatalog.DEFAULT_KEY) == false && (result = new PasswordPolicy().validate(strPass)) != null) {
			buffer.append(new StringBuilder(StringDecoder.decode(EMPTY_TEXT)) .append(result) .append(StringDecoder.decode(EMPTY_TEXT)) .toString());
		}


		// ---------------------------------------
		// Check for locked status
		// ---------------------------------------
		if(booFirstSubmission && LicenseCatalog.getInstance().isLocked()) {
			// A locked catalog rejects first submissions only.
			buffer.append(StringDecoder.decode(EMPTY_TEXT)) .append(EMPTY_TEXT) .append(StringDecoder.decode(EMPTY_TEXT));
		}

		// =======================================
		// Process accordingly
		// =======================================
		if(buffer.length() == 0 && booFirstSubmission) {
			// The default entry gets a random password
			if(strKey.equalsIgnoreCase(LicenseCatalog.DEFAULT_KEY)) {
				// The default key gets a random 12-character password, which replaces whatever was
				// submitted before the user is created and the entry is written.
				strPass = FileUtils.randomString(12);
			}

			// Remove the previous user
			UserStore.getInstance() .removeUser(strOwner);
			final UserRecord user;
			user = UserStore.getInstance() .addUser(strKey, strPass, EMPTY_VALUE, 1);

			// The created user is notified only when the boolean setting is true; the store is
			// then saved.
			if(SettingsRegistry.getInstance().getBoolean(EMPTY_TEXT)) {
				user.notifyCreated();
			}

			// Also save the data
			UserStore.getInstance().save();
		}

		final int iStatus;
		// Status EMPTY_TEXT maps to 1 and any other value to 0; for example, a missing status
		// becomes EMPTY_TEXT and so gives 1.
		if(strStatus.equals(EMPTY_TEXT)) {
			iStatus = 1;
		} else {
			iStatus = 0;
		}

		// ---------------------------------------
		// Dispatch
		// ---------------------------------------
		if(buffer.length() > 0) {
			// On failure, the collected messages are wrapped between a fixed prefix and suffix
			// into one error attribute.
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(StringDecoder.decode(EMPTY_TEXT)) .append(buffer.toString()) .append(StringDecoder.decode(EMPTY_TEXT)) .toString());
		} else {
			FileEntry entry;
			if(booFirstSubmission == false) {
				if((entry = LicenseCatalog.getInstance().getEntry(strOwner)) != null) {
					// On an edit, an existing entry for the owner that is not locked, combined
					// with the store-password flag, marks an error. The entry is still written
					// below, and the error only changes which view is shown.
					if(entry.isLocked() == false && booStorePass) {
						booError = true;
					}
				}
			}


			final String uploaderEmail;
			// A non-empty uploader email chooses the addFileEntry overload that records it;
			// otherwise the overload without an email is used.
			if((uploaderEmail = request.getParameter(StringDecoder.decode(EMPTY_TEXT))) != null && uploaderEmail.length() > 0) {
				LicenseCatalog.getInstance() .addFileEntry(strKeyOriginal,
														   strOwner,
														   strKey,
														   strPass,
														   EMPTY_TEXT,
														   uploaderEmail,
														   iStatus,
														   strFileSystem,
														   strCallbackURL,
														   booStorePass,
														   latest);
			} else {
				LicenseCatalog.getInstance() .addFileEntry(strKeyOriginal,
														   strOwner,
														   strKey,
														   strPass,
														   EMPTY_TEXT,
														   iStatus,
														   strFileSystem,
														   strCallbackURL,
														   booStorePass,
														   latest);
			}
		}

		// When the parameter matches a fixed value, the settings view is shown. This takes
		// precedence over the entry error and over the redirect.
		if(request.getParameter(StringDecoder.decode(EMPTY_TEXT)) != null && request.getParameter(StringDecoder.decode(EMPTY_TEXT)) .equals(StringDecoder.decode(EMPTY_TEXT))) {
			showSettings(level);
			return;
		}

		if(booError) {
			showEntryError(strOwner);
			return;
		}

		// A clean form redirects, and a form with errors forwards to the list so the error
		// attribute stays visible.
		redirectOrShow(buffer.length() == 0);
	}


	/**
	 * Generates the links for the given entry.
	 */
	private void generateLinks() {
		// Get the key
		final String strKey;
		strKey = request.getParameter(StringDecoder.decode(EMPTY_TEXT));

		final FileEntry entry;
		// An unknown key shows an error message, and no password is read and no token is built.
		if((entry = LicenseCatalog.getInstance().getEntry(strKey)) == null) {
			showErrorMessage(StringDecoder.decode(EMPTY_TEXT));
			return;
		}

		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), entry.getTitle());

		// Also try and store the individual links
		final String S1;
		final String S2;
		final String S3;
		final String S4;
		final String S5;
		final String S6;
		final String S7;
		final String S8;
		final String S9;
		final String S10;

		// Get the password
		final String strPassword;
		// The password is read from the user store by the entry key, while each token is built
		// from the entry's owner name.
		strPassword = UserStore.getInstance().getPassword(strKey);

		try {
			// One token without expiry, the others valid from one day up to 180 days
			S1 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, -1L);
			// Expiry times are absolute milliseconds: 24 h is 86,400,000 ms, 168 h is one week
			// (604,800,000 ms), and 2 and 3 times 168 h are two and three weeks.
			S2 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, System.currentTimeMillis() + (24L * 60L * 60L * 1000L));
			S3 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, System.currentTimeMillis() + (48L * 60L * 60L * 1000L));
			S4 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, System.currentTimeMillis() + (72L * 60L * 60L * 1000L));
			S5 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, System.currentTimeMillis() + (168L * 60L * 60L * 1000L));
			S6 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, System.currentTimeMillis() + (2L * 168L * 60L * 60L * 1000L));
			S7 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, System.currentTimeMillis() + (3L * 168L * 60L * 60L * 1000L));
			// The 30, 90 and 180 day spans use long arithmetic. 180 days is 15,552,000,000 ms,
			// beyond the int maximum of 2,147,483,647, so without the L suffixes the product would
			// overflow.
			S8 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, System.currentTimeMillis() + (30L * 24L * 60L * 60L * 1000L));
			S9 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, System.currentTimeMillis() + (90L * 24L * 60L * 60L * 1000L));
			S10 = LoginPage.encodeToken(entry.getOwnerName(), strPassword, System.currentTimeMillis() + (180L * 24L * 60L * 60L * 1000L));

			final String strFileLink;
			// Every link is the same prefix from FileStore with a fixed suffix, followed by one of
			// the ten tokens.
			strFileLink = new StringBuilder(String.valueOf(FileStore.getPrefix(true))) .append(StringDecoder.decode(EMPTY_TEXT)) .toString();

			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S1) .toString());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S2) .toString());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S3) .toString());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S4) .toString());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S5) .toString());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S6) .toString());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S7) .toString());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S8) .toString());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S9) .toString());
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), new StringBuilder(String.valueOf(strFileLink)) .append(S10) .toString());
		}
		catch (final ErrorCodeException e) {
			// If building any token fails, the failure is logged at level 40000 and an error
			// message is shown. No link attribute set so far is used, because the details view is
			// never forwarded to.
			LoggingFW.log(40000,
						this,
						e.getMessage()) ;
			showErrorMessage(StringDecoder.decode(EMPTY_TEXT));
			return;
		}

		// Everything is fine; view them
		forwardTo(StringDecoder.decode(EMPTY_TEXT));
	}

	/**
	 * Toggles property at the specified location.
	 */
	private void toggleProperty() {
		final String strEntry;
		final String strIndex;
		final String strProp;

		// The entry key, the link index and the property name all come from the request.
		strEntry = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		strIndex = request.getParameter(StringDecoder.decode(EMPTY_TEXT));
		strProp = request.getParameter(StringDecoder.decode(EMPTY_TEXT));

		try {
			// Get the entry
			final FileLink record;
			final FileEntry entry;
			entry = LicenseCatalog.getInstance().getEntry(strEntry);
			// The link is fetched by position. A missing entry, a bad index or a missing property
			// name throws, and the catch shows the error view without saving.
			record = (FileLink) entry.getLinks().get(Integer.parseInt(strIndex));

			// Go over all the possibilities and return
			if(strProp.equals(EMPTY_TEXT)) {
				record.setWritable ( !record.isWritable() );
			} else if(strProp.equals(StringDecoder.decode(EMPTY_TEXT))) {
				record.setVisible ( !record.isVisible() );
			} else if(strProp.equals(StringDecoder.decode(EMPTY_TEXT))) {
				record.setEnabled ( !record.isEnabled() );
			} else if(strProp.equals(StringDecoder.decode(EMPTY_TEXT))) {
				record.setDirectory ( !record.isDirectory() );
			} else if(strProp.equals(StringDecoder.decode(EMPTY_TEXT))) {
				record.setFolder ( !record.isFolder() );
			} else if(strProp.equals(StringDecoder.decode(EMPTY_TEXT))) {
				record.setHidden ( !record.isHidden() );
			} else if(strProp.equals(StringDecoder.decode(EMPTY_TEXT))) {
				record.setLocked ( !record.isLocked() );
			} else if(strProp.equals(StringDecoder.decode(EMPTY_TEXT))) {
				record.setShared ( !record.isShared() );
			}

			// Now persist all of this in the catalog
			LicenseCatalog.getInstance().save();
			showList();
		}
		catch(final Exception e) {
			showError();
		}
	}


	/**
	 * Builds a text of every file info that is not writable and not already linked to the given
	 * entry, and forwards it to a view.
	 */
	private void exportList() {
		// First get the list we need to filter out
		final String strKey;
		strKey = request.getParameter(StringDecoder.decode(EMPTY_TEXT));

		List list;
		list = null;
		FileEntry entry;
		// An unknown entry leaves the list null, and then no info counts as already linked.
		if((entry = LicenseCatalog.getInstance().getEntry(strKey)) != null) {
			list = entry.getLinks();
		}

		final List events;
		events = LicenseCatalog.getInstance().listFileInfos();

		int x;
		boolean matched;
		String target;
		String source;
		final StringBuffer buffer;

		x = 0;
		buffer = new StringBuffer();
		// Example: with infos A (writable), B (linked to the entry) and C (neither), only C is
		// written to the buffer.
		while(x < events.size()) {
			// Skip whatever that is writable or writable2
			if(((FileInfo)events.get(x)).isWritable2() || ((FileInfo)events.get(x)).isWritable()) {
				matched = false;
			} else {
				// Skip the ones already linked to the entry
				if(list != null) {
					matched = false;
					final Iterator iterator = list.iterator();
					Iterator local = iterator;
					// The loop goes through every link without stopping at the first match. Links
					// whose target is null are skipped, and one equal target is enough to mark the
					// info as linked.
					while(iterator.hasNext()) {
						target = ((FileLink) local.next()).getTarget();
						source = ((FileInfo) events.get(x)).getKey();

						if(target == null) {
							continue;
						}

						if(target.equals(source) == true) {
							matched = true;
						}
					}
				} else {
					matched = false;
				}

				if(matched == false) {
					// The resolved key is quoted with the double-quote character (34) on both
					// sides, then the name follows, all between fixed separators.
					buffer.append(StringDecoder.decode(EMPTY_TEXT)) .append(FileUtils.quote(((FileInfo)events.get(x)).resolveKey(), (char) 34, (char) 34) ) .append(StringDecoder.decode(EMPTY_TEXT)) .append(((FileInfo) events.get(x)).getName()) .append(StringDecoder.decode(EMPTY_TEXT));
				}
			}

			// Go to the next one
			x++;
		}

		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), buffer.toString());
		forwardTo(StringDecoder.decode(EMPTY_TEXT));
	}

	/**
	 * Sets the settings page's message and table. Only at level MODE_FULL or above does it add the
	 * entries and settings-based attributes before forwarding to the settings view.
	 */
	private void showSettings(int level) {
		putMessage(StringDecoder.decode(EMPTY_TEXT));

		// Same shape as the table in loadSearchResults: three rows of two cells, with the middle
		// link passed through encodeURL.
		final String[][] table = {
				{EMPTY_TEXT, StringDecoder.decode(EMPTY_TEXT)},
				{StringDecoder.decode(EMPTY_TEXT), response.encodeURL(StringDecoder.decode(EMPTY_TEXT))},
				{StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT)}
		};

		putTable(table);

		// The settings need the full level
		if(level < MODE_FULL) {
			// A level below MODE_FULL forwards to another view without exposing the entries or
			// settings.
			forwardTo(StringDecoder.decode(EMPTY_TEXT));
			return;
		}

		request.setAttribute(EMPTY_TEXT, LicenseCatalog.getInstance().getEntries());

		// The setting string is copied into the request only when the registry has the key;
		// otherwise the attribute stays unset.
		if(SettingsRegistry.getInstance().containsKey(EMPTY_TEXT)) {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), SettingsRegistry.getInstance().getString(EMPTY_TEXT));
		}

		if(SettingsRegistry.getInstance().containsKey(EMPTY_TEXT)) {
			// The long setting picks which pattern of values the three attributes get: 3, 2, or
			// anything else. A missing setting gets the same pattern as anything else.
			if(SettingsRegistry.getInstance().getLong(EMPTY_TEXT) == 3L) {
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
			} else if(SettingsRegistry.getInstance().getLong(EMPTY_TEXT) == 2L) {
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT) , EMPTY_TEXT);
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
			} else {
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
				request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
			}
		} else {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
		}

		// All done...
		forwardTo(StringDecoder.decode(EMPTY_TEXT));
	}

	/**
	 * Builds the attributes of the status view from system properties, the license level and a
	 * boolean setting, and stops early when the catalog is locked.
	 */
	private void showStatus(int level) {
		// A locked catalog is not shown
		if(LicenseCatalog.getInstance().isLocked()) {
			// A locked catalog sets one attribute to the empty string and forwards at once,
			// skipping every other attribute.
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), "");
			forwardTo(StringDecoder.decode(EMPTY_TEXT));
			return;
		}

		final boolean standalone;
		// standalone compares ignoring case, while usage2 below compares exactly, each against a
		// system property read with a default.
		standalone = System.getProperty(EMPTY_TEXT, StringDecoder.decode(EMPTY_TEXT)) .equalsIgnoreCase(StringDecoder.decode(EMPTY_TEXT));

		final boolean usage2;
		usage2 = System.getProperty(EMPTY_TEXT, StringDecoder.decode(EMPTY_TEXT)) .equals(StringDecoder.decode(EMPTY_TEXT));


		request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
		// Like loadDetails, this attribute gets the decoded value only when not standalone and the
		// license reaches level three.
		request.setAttribute(StringDecoder.decode(EMPTY_TEXT),
				             (standalone == false && LicenseLimits.getInstance().hasAtLeastLevelThree() ? StringDecoder.decode(EMPTY_TEXT):EMPTY_TEXT));

		request.setAttribute(StringDecoder.decode(EMPTY_TEXT),
				(LicenseLimits.getInstance().hasAtLeastLevelThree() ? StringDecoder.decode(EMPTY_TEXT):EMPTY_TEXT));


		// usage2 chooses between the decoded value and EMPTY_TEXT for one attribute.
		if(usage2) {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
		} else {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), EMPTY_TEXT);
		}

		// The attribute is set only when the boolean setting is true; otherwise it is left unset.
		if(SettingsRegistry.getInstance().getBoolean(EMPTY_TEXT)) {
			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
		}

		// -------------------------------------------------------
		// Go back to the status view
		// -------------------------------------------------------
		forwardTo(StringDecoder.decode(EMPTY_TEXT));
	}


	/**
	 * Starts a background scan of an entry's file and adds a message about it before showing the
	 * list.
	 */
	private void exportFile() {
		// Load the key
		final String strKey;
		// Without the parameter, a message is shown and the list is not displayed.
		if((strKey = request.getParameter(StringDecoder.decode(EMPTY_TEXT))) == null) {
			showMessage(StringDecoder.decode(EMPTY_TEXT), StringDecoder.decode(EMPTY_TEXT));
			return;
		}

		// Load the entry
		final FileEntry entry;
		File file;
		// The scan starts only when the entry exists, has a file, and that file exists on disk; in
		// every other case the list is shown with no message.
		if((entry = LicenseCatalog.getInstance().getEntry(strKey)) != null && (file = entry.getFile()) != null && file.exists()) {
			// scanAsync is called and the method moves straight on to building the message and
			// showing the list.
			new ScanLogger(true).scanAsync(file, true);

			final StringBuffer buffer;

			buffer = new StringBuffer(StringDecoder.decode(EMPTY_TEXT));
			// The message wraps a setting string between a fixed prefix and suffix.
			buffer.append(SettingsRegistry.getInstance().getString(EMPTY_TEXT));
			buffer.append(StringDecoder.decode(EMPTY_TEXT));

			request.setAttribute(StringDecoder.decode(EMPTY_TEXT), buffer.toString());
		}

		// Go back to the main page
		showList();
	}
}
