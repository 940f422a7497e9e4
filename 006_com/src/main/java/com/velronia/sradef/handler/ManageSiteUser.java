/*
 * Manages the login accounts tied to the session's current site, with a command parameter choosing
 * the action: list, save, redisplay the form, edit, ask for delete confirmation or delete. Save
 * and delete finish by calling listSiteUsers, so the refreshed list is what the user sees. A
 * failed validation returns to the form through forwardAndDispatch, with the submitted values
 * copied back. Update, delete and edit each fetch the row by its numeric key and compare its
 * stored site name with the session site before acting.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageHelper;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class ManageSiteUser extends BaseRequestHandler {

	public ManageSiteUser() {
	}

	@Override
	public boolean handle() {
		String command = request.getParameter(StringDecoder.decode(""));
		// An absent or blank command shows the list, and handle returns false on every path.
		if (command == null || command.trim().length() == 0) {
			listSiteUsers();
			return false;
		}

		// The first test is an exact match and the rest are suffix tests tried in order. A command
		// ending in several suffixes takes the earliest branch, and an unmatched command does
		// nothing.
		if (command.equals(StringDecoder.decode(""))) {
			saveSiteUser();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			forwardAndDispatch();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			editSiteUser();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			askConfirmation();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			deleteSiteUser();
		}

		return false;
	}

	private void listSiteUsers() {

		String siteName = SiteManager.getInstance().getSiteName(request);
		SiteAdminList siteUsersList = new SiteAdminList(dbConnection);
		try {
			// A SQLException is only logged, and the list, possibly empty, is still put in the
			// request and shown.
			siteUsersList.getSiteAdmin(PageHelper.normalize(siteName));
			siteUsersList.setAllReadOnly();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		request.setAttribute(StringDecoder.decode(""), siteUsersList);
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void saveSiteUser() {
		String login = request.getParameter("uid");
		String pass = request.getParameter("");

		// The access level is a bit mask. Bit 2 is always set, and bit 4 is added when the
		// local-admin parameter is present: 2 | 4 gives 6.
		int accessLevel = 2;
		boolean isLocalAdmin = request.getParameter(StringDecoder.decode("")) != null;
		String oldPK = request.getParameter(StringDecoder.decode(""));

		if (isLocalAdmin) {
			accessLevel = accessLevel | 4;
		}

		// Messages accumulate so that every problem is reported at once, and any message at all
		// blocks the save.
		StringBuffer errorMessage = new StringBuffer();

		if (login == null || login.trim().length() == 0) {
			errorMessage.append(StringDecoder.decode(""));
		}
		
		if(login != null && !Mailer.isValidEmail(login) ) {
			errorMessage.append(StringDecoder.decode(""));
			
		}
		if (pass == null || pass.trim().length() == 0) {
			errorMessage.append(StringDecoder.decode(""));
		}

		if (errorMessage.length() > 0) {
			request.setAttribute(StringDecoder.decode(""), errorMessage);
			forwardAndDispatch();
			return;
		}

		ExSITEADMIN siteUsersList = new ExSITEADMIN(dbConnection);
		String siteName = SiteManager.getInstance().getSiteName(request);

		// A blank or absent old key creates a new row stamped with the current time; otherwise the
		// existing row is fetched and updated.
		if (oldPK == null || oldPK.trim().length() == 0) {
			siteUsersList.setACCESSLEVEL(accessLevel);
			siteUsersList.setCREATEDON(new Timestamp(System.currentTimeMillis()));
			siteUsersList.setLOGIN(login);
			siteUsersList.setPASSWORD(pass);
			// An empty site name is stored as null rather than as an empty string.
			siteUsersList.setSITENAME(siteName.trim().length() == 0 ? null : siteName);

			siteUsersList.insert();
		} else {

			try {
				// A non-numeric old key lands in the NumberFormatException branch and shows an
				// error instead of the list.
				Integer newPK = new Integer(oldPK);
				if (siteUsersList.fetchByPk(newPK)) {
					// The update happens only when the row's site matches the session site,
					// ignoring case. On a mismatch nothing is changed, but the list is still
					// shown.
					if (siteUsersList.getSITENAME().equalsIgnoreCase(siteName)) {
						siteUsersList.setACCESSLEVEL(accessLevel);
						siteUsersList.setLOGIN(login);
						siteUsersList.setPASSWORD(pass);

						siteUsersList.post();
					}
				}
			} catch (NumberFormatException nfe) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
				return;
			}
		}

		listSiteUsers();
	}

	private void deleteSiteUser() {
		String id = request.getParameter(StringDecoder.decode(""));
		String siteName = SiteManager.getInstance().getSiteName(request);

		try {
			ExSITEADMIN siteUser = new ExSITEADMIN(dbConnection);
			Integer newPK = new Integer(id);
			if (siteUser.fetchByPk(newPK)) {
				// As in saveSiteUser, the row is deleted only when its site name matches the
				// session site, ignoring case. A missing or foreign row is silently left alone.
				if (siteUser.getSITENAME().equalsIgnoreCase(siteName)) {
					siteUser.delete();
				}
			}
		} catch (NumberFormatException nfe) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
		listSiteUsers();
	}

	private void editSiteUser() {
		String id = request.getParameter(StringDecoder.decode(""));
		ExSITEADMIN siteUser = new ExSITEADMIN(dbConnection);
		String siteName = SiteManager.getInstance().getSiteName(request);

		try {
			Integer pk = new Integer(id);
			// An unknown key returns without dispatching any page.
			if (!siteUser.fetchByPk(pk)) {
				return;
			}

			// Edit accepts a row with no site name or an exact, case-sensitive match, while save
			// and delete compare ignoring case. A mismatch is logged with the site and the id.
			if (siteUser.getSITENAME() == null || siteUser.getSITENAME().equals(siteName)) {
			} else {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				LoggingFW.log(40000, this, StringDecoder.decode("") + siteName + StringDecoder.decode("") + id);
				return;
			}
		} catch (NumberFormatException nfe) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}

		int accessLevel = siteUser.getACCESSLEVEL();

		
		request.setAttribute("uid", siteUser.getLOGIN());
		request.setAttribute("", siteUser.getPASSWORD());
		// The checkbox attribute gets a decoded value when bit 4 is set in the stored level, and
		// an empty string otherwise; for example, level 6 sets it and level 2 does not.
		request.setAttribute(StringDecoder.decode(""), ((accessLevel & 4) > 0) ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), id);
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void forwardAndDispatch() {
		forwardParams(request, response); // copies parameters to attributes.
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Asks the user to confirm deleting a site user, offering a yes and a no link.
	 */
	private void askConfirmation() {
		String id = request.getParameter(StringDecoder.decode(""));
		// The yes link is the controller path, a fixed suffix and the id; the no link is the
		// controller path with another fixed suffix.
		String yesLink = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + id;
		String noLink = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
		askQuestion(StringDecoder.decode(""), yesLink, noLink);
	}

}
