/*
 * Serves the site-user admin pages, and every branch is scoped to the site name that SiteResolver
 * derives from the request. handle reads one command parameter and routes it to one of six private
 * methods: list, save, redisplay the form, edit, ask for confirmation, or delete. Save and delete
 * change an ExSITEADMIN row through the inherited dbConnection, then call listSiteUsers so the
 * list is rendered again. The access level is a bit set with a base value of 2, and bit 4 is
 * toggled by a form checkbox.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteResolver;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * This class manages CRUD of site users and their access levels.
 * 
 */
public class ManageSiteUser extends PageHandler {

	/**
	 * Hands the request parameters to forwardParams before dispatching to the form view;
	 * saveSiteUser uses it to show the form again when validation fails.
	 */
	private void forwardToPage() {
		forwardParams(request, response);
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void listSiteUsers() {
		String thisSite = SiteResolver.getInstance().getSiteName(request);
		SiteAdminList admins = new SiteAdminList(dbConnection);
		try {
			// The where condition limits the loaded rows to the current site.
			admins.setWhere(TemplateRenderer.siteCondition(thisSite));
			admins.load();
		} catch (SQLException e) {
			// A failed load is only logged, and the list object is still put in the request and
			// the view dispatched.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		request.setAttribute(StringDecoder.decode(""), admins);
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void editSiteUser() {
		String siteSeq = request.getParameter(StringDecoder.decode(""));
		ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
		String thisSite = SiteResolver.getInstance().getSiteName(request);
		try {
			// A null or non-numeric siteSeq makes new Integer throw NumberFormatException. A
			// missing row returns without dispatching any view.
			if (!siteAdmin.fetchByPk(new Integer(siteSeq))) {
				return;
			}
			// Rows with a null SITENAME pass this check; a row owned by another site gets an error
			// page and a log entry naming both the site and the sequence.
			if (siteAdmin.getSITENAME() != null && !siteAdmin.getSITENAME().equals(thisSite)) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				LoggingFW.log(40000, this, StringDecoder.decode("") + thisSite + StringDecoder.decode("") + siteSeq);
				return;
			}

			int accessLevel = siteAdmin.getACCESSLEVEL();
			request.setAttribute("uid", siteAdmin.getLOGIN());
			request.setAttribute("", siteAdmin.getPASSWORD());
			// Tests bit 4 of the level: 6 (2|4) gives 6&4=4 and selects the first value, while 2
			// gives 0 and selects the empty string.
			request.setAttribute(StringDecoder.decode(""), (accessLevel & 4) > 0 ? StringDecoder.decode("") : (""));
			// The sequence goes back to the form so that a later save updates this row instead of
			// inserting one.
			request.setAttribute(StringDecoder.decode(""), siteSeq);

			dispatchToJsp(StringDecoder.decode(""));
			return;
		} catch (NumberFormatException e) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	@Override
	public boolean handle() {
		String command;
		// A missing or blank command shows the list. After that the exact-match test runs first,
		// then the endsWith tests in order, and the first match wins; a command that matches none
		// produces no output.
		if ((command = request.getParameter(StringDecoder.decode(""))) == null || command.trim().length() == 0) {
			listSiteUsers();
		} else if (command.equals(StringDecoder.decode(""))) {
			saveSiteUser();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			forwardToPage();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			editSiteUser();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			confirmAction();
		} else if (command.endsWith(StringDecoder.decode(""))) {
			deleteSiteUser();
		}
		return false;
	}

	private void deleteSiteUser() {
		String siteSeq = request.getParameter(StringDecoder.decode(""));
		String siteName = SiteResolver.getInstance().getSiteName(request);
		try {
			ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
			// The row is deleted only when it exists and its site equals the current site,
			// ignoring case; otherwise nothing changes and the list is still shown.
			if (siteAdmin.fetchByPk(new Integer(siteSeq)) && siteAdmin.getSITENAME().equalsIgnoreCase(siteName)) {
				siteAdmin.delete();
			}
		} catch (NumberFormatException e) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
		listSiteUsers();
	}

	private void saveSiteUser() {
		String uid = request.getParameter("uid");
		String pw = request.getParameter("");
		// Only the presence of the parameter counts, so any value, even an empty one, grants the
		// extra bit.
		boolean cando = request.getParameter(StringDecoder.decode("")) != null;
		String siteSeq = request.getParameter(StringDecoder.decode(""));

		// Base level is 2; with the checkbox it becomes 2|4 = 6.
		int accessLevel = 2;

		if (cando) {
			accessLevel |= 4;
		}

		// Collects every validation message so that all problems are reported together.
		StringBuffer sb = new StringBuffer();
		if (uid == null || uid.trim().length() == 0) {
			sb.append(StringDecoder.decode(""));
		}
		if (uid != null && !Mailer.isValidEmail(uid)) {
			sb.append(StringDecoder.decode(""));
		}
		if (pw == null || pw.trim().length() == 0) {
			sb.append(StringDecoder.decode(""));
		}
		// When any check fails, nothing touches the database and the form is shown again.
		if (sb.length() > 0) {
			request.setAttribute(StringDecoder.decode(""), sb);
			forwardToPage();
			return;
		}

		ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
		String thisSite = SiteResolver.getInstance().getSiteName(request);
		// A blank sequence means a new row, which gets a creation time and a null site name when
		// the resolved site is blank.
		if (siteSeq == null || siteSeq.trim().length() == 0) {
			siteAdmin.setACCESSLEVEL(accessLevel);
			siteAdmin.setCREATEDON(new Timestamp(System.currentTimeMillis()));
			siteAdmin.setLOGIN(uid);
			siteAdmin.setPASSWORD(pw);
			siteAdmin.setSITENAME(thisSite.trim().length() == 0 ? null : thisSite);
			siteAdmin.insert();
		} else {
			try {
				// An update applies only to an existing row of the same site; CREATEDON and
				// SITENAME are left as stored.
				if (siteAdmin.fetchByPk(new Integer(siteSeq)) && siteAdmin.getSITENAME().equalsIgnoreCase(thisSite)) {
					siteAdmin.setACCESSLEVEL(accessLevel);
					siteAdmin.setLOGIN(uid);
					siteAdmin.setPASSWORD(pw);
					siteAdmin.post();
				}
			} catch (NumberFormatException e) {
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

	private void confirmAction() {
		String action = request.getParameter(StringDecoder.decode(""));
		// The yes URL carries the submitted action appended to the controller path, while the no
		// URL carries none.
		String yesUrl = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + action;
		String noUrl = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
		askQuestion(StringDecoder.decode(""), yesUrl, noUrl);
	}

}
