/*
 * Dispatches on a command parameter to list, validate and save, reload for editing, or delete
 * stored records of the current site, or to open a folder view. Each handler works on the
 * inherited request and connection. Each mutating path loads the record first and changes it only
 * when its name matches the site id. Outcomes end in a forward, a message or the login page.
 */
package com.velronia.sradef.handlers;

import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.records.CachedRowList;
import com.velronia.sradef.records.StoredRecord;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Performs actions like processing.add/save, delete building a list and other
 * similar actions pertaining to a RECORD object.
 */
public class RecordAction extends RequestHandler {

	/**
	 * Queries the rows for the normalized site id and forwards to the list view.
	 */
	private void showList() {
		String siteId = WebSiteManager.getInstance().getSiteId(request);
		CachedRowList clr = new CachedRowList(connection);
		try {
			clr.query(PageProcessor.normalize(siteId));
			clr.closeAll();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		// The list is stored and forwarded even when the query failed; the error is only logged.
		request.setAttribute(StringDecoder.decode(""), clr);
		redirectTo(StringDecoder.decode(""));
	}

	@Override
	public boolean process() {
		String command = request.getParameter(StringDecoder.decode(""));
		// A missing or blank command shows the list; the later branches match by suffix in order,
		// so the first matching suffix wins, and any other command does nothing.
		if (command == null || command.trim().length() == 0) {
			showList();
		} else if (command.equals(StringDecoder.decode(""))) {
			saveRecord();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			showSummary();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			loadRecordForEdit();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			openFolder();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			deleteRecord();
		}
		// Returns false whichever branch ran.
		return false;
	}

	/**
	 * Deletes only a record that loads and whose name equals the site id ignoring case; otherwise
	 * nothing is deleted and the list is shown anyway.
	 */
	private void deleteRecord() {
		String record = request.getParameter(StringDecoder.decode(""));
		String site = WebSiteManager.getInstance().getSiteId(request);
		try {
			StoredRecord rec = new StoredRecord(connection);
			// A null or non-numeric id throws NumberFormatException, handled below with a message.
			boolean flag = rec.load(new Integer(record));
			if (flag && rec.getName().equalsIgnoreCase(site)) {
				rec.delete();
			}
		} catch (NumberFormatException e) {
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		} catch (SQLException s) {
			LoggingFW.log(40000, this, s.getMessage(), s);
			showLoginPage();
			return;
		}

		showList();
	}

	/**
	 * In the normal success flow, saving a new record inserts it.
	 */
	private void saveRecord() {

		String name = request.getParameter("uid");
		String file = request.getParameter("");

		boolean recurring = (request.getParameter(StringDecoder.decode("")) != null);

		String uid = request.getParameter(StringDecoder.decode(""));

		// Bit 2 is always set and bit 4 marks recurring, so a recurring record gets 2 | 4 = 6 and
		// others get 2; loadRecordForEdit tests bit 4.
		int counter = 2;
		if (recurring) {
			counter |= 4;
		}

		StringBuffer sbf = new StringBuffer();
		if (name == null || name.trim().length() == 0) {
			sbf.append(StringDecoder.decode(""));
		}

		if (name != null && !ContentTypeParser.isValidEmailAddress(name)) {
			sbf.append(StringDecoder.decode(""));
		}

		if (file == null || file.trim().length() == 0) {
			sbf.append(StringDecoder.decode(""));
		}

		// Any collected validation message sends the user back to the summary form with their
		// input instead of saving.
		if (sbf.length() > 0) {
			request.setAttribute(StringDecoder.decode(""), sbf);
			showSummary();
			return;
		}

		// Create a new StoredRecord object
		StoredRecord rec = new StoredRecord(connection);
		String site = WebSiteManager.getInstance().getSiteId(request);

		// A blank uid inserts a new record; otherwise the existing record with that id is updated.
		if (uid == null || uid.trim().length() == 0) {
			// Create a record
			rec.setCount(Integer.valueOf(counter));
			rec.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
			rec.setLabel(name);
			rec.setDescription(file);
			// A blank site id is stored as a null name.
			rec.setName(site.trim().length() == 0 ? null : site);
			rec.insert();
		} else {
			// Update an existing record
			try {
				boolean flag = rec.load(new Integer(uid));
				// A missing record or one owned by another site is left unchanged, and the list is
				// still shown.
				if (flag && rec.getName().equalsIgnoreCase(site)) {
					rec.setCount(Integer.valueOf(counter));
					rec.setLabel(name);
					rec.setDescription(file);
					rec.update();
				}
			} catch (NumberFormatException e) {
				showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			} catch (SQLException s) {
				LoggingFW.log(40000, this, s.getMessage(), s);
				showLoginPage();
				return;
			}

		}
		showList();
	}

	private void loadRecordForEdit() {
		String record = request.getParameter(StringDecoder.decode(""));
		StoredRecord rec = new StoredRecord(connection);
		String site = WebSiteManager.getInstance().getSiteId(request);
		try {
			boolean flag = rec.load(new Integer(record));
			// When no record has that id, it returns without forwarding or showing a message.
			if (!flag) {
				return;
			}
			// Records with a null name pass, and this comparison is case-sensitive, unlike the
			// checks in delete and save.
			if (rec.getName() != null && !rec.getName().equals(site)) {
				showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
				LoggingFW.log(40000, this, StringDecoder.decode("") + site + StringDecoder.decode("") + record);
				return;
			}

			int ct = rec.getCount();
			request.setAttribute("uid", rec.getLabel());
			request.setAttribute("", rec.getDescription());
			// Reads back the recurring bit that saveRecord packs into the count.
			request.setAttribute(StringDecoder.decode(""), ((ct & 4) > 0) ? StringDecoder.decode("") : "");
			// The id is passed back so the next save updates this record rather than inserting.
			request.setAttribute(StringDecoder.decode(""), record);
			redirectTo(StringDecoder.decode(""));
		} catch (NumberFormatException e) {
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		} catch (SQLException s) {
			LoggingFW.log(40000, this, s.getMessage(), s);
			showLoginPage();
			return;
		}
	}

	private void showSummary() {
		// Request parameters are copied to attributes so the form shows what was submitted.
		copyParametersToAttributes(request, response);
		redirectTo(StringDecoder.decode(""));
	}

	private void openFolder() {
		String recipient = request.getParameter(StringDecoder.decode(""));
		// Both paths start from the same configured prefix; the recipient parameter is appended as
		// given.
		String rootPath = ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("") + recipient;
		String backPath = ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("");
		storeAndRedirect(StringDecoder.decode(""), rootPath, backPath);
	}
}
