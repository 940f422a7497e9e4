package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.newsite.PageModel;
import com.velronia.sradef.api.RequestHook;
import com.velronia.sradef.deploy.ListenerRegistry;
import com.velronia.sradef.deploy.PageLookup;
import com.velronia.sradef.template.TemplateItem;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.DirectoryCopier;
import com.velronia.sradef.util.SiteUtils;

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
 * Handles requests from anonymous users to create a new site
 * 
 */
public class AddNewSite extends DisplayExistingTemplate {

	public static final String NEW_CUST_HOLDER_VARIABLE = "";

	/**
	 * Saves the file items of the page model stored in session as pages of the
	 * new site, inserts the default categories, refreshes the page lookup,
	 * sends the welcome mail and applies the site settings.
	 */
	private void publishPages() {
		/*
		 * Get model stored in session
		 */
		PageModel originalModel = (PageModel) request.getSession().getAttribute("");
		if (originalModel == null) {
			return;
		}
		if (originalModel.getPath().equals(""))
			return;
		List items = originalModel.getItems();
		/*
		 * Insert rows in PAGE Table
		 */
		TemplateItem item;
		// attach some content to the center page
		String modificationContent = SiteUtils.getInstance().readCenterBody(originalModel.getPath());
		for (int idx = 0; idx < items.size(); idx++) {
			item = (TemplateItem) items.get(idx);
			if (item.getName().equals("")) {
				// This is a file
				String linkTarget = item.getLinkTarget();
				if ((linkTarget == null) || (linkTarget.trim().length() == 0)) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + item.toString() + StringDecoder.decode(""));
					continue;
				}
				// If the file name does not have the following prefixes save it
				// in the Page table
				if (!linkTarget.startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode(""))
						&& !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode(""))
						&& !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode(""))
						&& !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode("")) && !linkTarget.toLowerCase().startsWith(StringDecoder.decode(""))) {

					PageManager.saveNewPage(dbConnection, originalModel.getPath(), StringDecoder.decode("") + originalModel.getPath() + StringDecoder.decode("") + item.getUrl(), "", "", modificationContent, "", linkTarget, 0);
				}
			}
		}
		insertDefaultCategories(originalModel.getPath());
		PageLookup.getInstance().refresh(originalModel.getPath());
		sendWelcomeMail(originalModel);
		applySiteSettings();
	}

	@Override
	protected void setDisplayAttribute() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/**
	 * Insert default categories for this site
	 * 
	 * @param _catName
	 * @param _siteName
	 */
	private void insertCategory(String _catName, String _siteName) {
		ExCATEGORY category = new ExCATEGORY(dbConnection);
		category.setDESCRIPTION(_catName);
		category.setSITENAME(_siteName);
		category.setPARENTID(new Integer(-1));
		category.setPARENTTREE("");
		try {
			category.insert();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Creates the site chosen by the user using the page model stored in
	 * session.
	 * 
	 * Inserts rows into the tables SITE, SITEADMIN and DOMAINS, copies the
	 * template resources and the site files, and then shows the first variable
	 * questionaire.
	 */
	private void createSite() {
		boolean siteExists = false;
		/*
		 * Get model stored in session
		 */
		PageModel modifiedModel = (PageModel) request.getSession().getAttribute("");
		if (modifiedModel == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		if (request.getParameter(StringDecoder.decode("")) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		modifiedModel.setTitle(request.getParameter(StringDecoder.decode("")));
		ExSITE site = new ExSITE(dbConnection);
		try {
			siteExists = site.fetchByPk(modifiedModel.getPath());
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		if (!siteExists) {
			/*
			 * Insert a row in table SITE
			 */
			site.setCREATEDON(new Timestamp(System.currentTimeMillis()));
			site.setDefaultSite(false);
			site.setDIRNAME(modifiedModel.getPath());
			site.setSITENAME(modifiedModel.getPath());
			site.setSITECATEGORY(modifiedModel.getMessage());
			site.setSTATUS("");
			// Expire the site in 30 days
			site.setEXPDATE(new Timestamp(System.currentTimeMillis() + 2592000000L));
			try {
				ListenerRegistry.getInstance().fireSiteRemoved(site.getSITENAME(), true, dbConnection, request);
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			if (!site.insert()) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				displayInternalServerError();
				return;
			}
		}
		/*
		 * Copy all files that come with the template selected by user
		 */
		modifiedModel.setItems(TemplateRegistry.getInstance().findTemplateByName(modifiedModel.getTitle()).getItems());
		SiteUtils.getInstance().copyTemplateResources(modifiedModel.getPath(), modifiedModel.getMessage(), modifiedModel.getTitle(), modifiedModel.getItems());
		/*
		 * Copy master resources such as images, CSS, JS files
		 */
		DirectoryCopier copyIt = new DirectoryCopier();
		try {
			copyIt.copySite(site);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		if (!siteExists) {
			/*
			 * Insert a row in table SITEADMIN
			 */
			ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
			siteAdmin.setACCESSLEVEL(6);
			siteAdmin.setCREATEDON(new Timestamp(System.currentTimeMillis()));
			siteAdmin.setLOGIN(modifiedModel.getStatus());
			siteAdmin.setPASSWORD(modifiedModel.getHeading());
			siteAdmin.setSITENAME(site.getSITENAME());
			if (!siteAdmin.insert()) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				displayInternalServerError();
				return;
			}
			/*
			 * Insert a row in table DOMAINS
			 */
			ExDOMAINS domain = new ExDOMAINS(dbConnection);
			domain.setSITENAME(site.getSITENAME());
			domain.setHOSTNAME(site.getSITENAME() + StringDecoder.decode(""));
			domain.insert();
			domain.setSITENAME(site.getSITENAME());
			domain.setHOSTNAME(StringDecoder.decode("") + site.getSITENAME() + StringDecoder.decode(""));
			domain.insert();
			try {
				ListenerRegistry.getInstance().fireSiteRemoved(site.getSITENAME(), false, dbConnection, request);
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
		/*
		 * Store the site in session
		 */
		request.getSession().setAttribute("", site);
		if (displayVariableQuestionaire(modifiedModel, 0)) {
			return;
		}
		LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
		displayInternalServerError();
	}

	/**
	 * Display a questionaire based on the value of the level parameter.
	 * 
	 * @param modifiedModel
	 * @param level
	 * @return true if a user must be shown a form to continue filling out, or
	 *         false if there are no more variable values to fill out, so the
	 *         caller can proceed further.
	 */
	protected boolean displayVariableQuestionaire(PageModel modifiedModel, int level) {
		// See if we can find the modifications for this site from file
		loadTemplateVariablesFromFile();

		if ((level == 0) && (modifiedModel.countMatching("") > 0)) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), modifiedModel.getItems());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		// If we make it here, we had no variables.. Go to next stage.
		if ((level <= 1) && (modifiedModel.countMatching("") > 0)) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), modifiedModel.getItems());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		// If we make it here, we had no variables.. Go to next stage.
		if ((level <= 2) && (modifiedModel.countMatching("") > 0)) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), modifiedModel.getItems());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		return false;
	}

	/**
	 * Verify if the signup form is filled out properly
	 */
	private boolean validateSignupForm() {
		boolean result = true;
		ExSITE site = new ExSITE(dbConnection);
		String path = request.getParameter(StringDecoder.decode(""));
		String email = request.getParameter(StringDecoder.decode(""));
		String pass = request.getParameter("");
		StringBuffer sb = new StringBuffer();
		// Assemble all error messages in this..
		sb.append(StringDecoder.decode(""));
		if (!FileUtil.isValidFolderName(path)) {
			sb.append(StringDecoder.decode(""));
			path = "";
			result = false;
		}
		String targetPathLowerCase = path.toLowerCase();
		if (result) {
			if (targetPathLowerCase.equalsIgnoreCase(StringDecoder.decode("")) || targetPathLowerCase.equalsIgnoreCase(StringDecoder.decode("")) || targetPathLowerCase.equalsIgnoreCase(StringDecoder.decode(""))) {
				sb.append(StringDecoder.decode(""));
				targetPathLowerCase = "";
				result = false;
			}
		}
		if ((email == null) || !Mailer.isValidEmail(email)) {
			sb.append(StringDecoder.decode(""));
			email = "";
			result = false;
		}
		if ((pass == null) || (pass.length() < 4) || (pass.length() > 20)) {
			sb.append(StringDecoder.decode(""));
			pass = "";
			result = false;
		}
		// Check db
		try {
			if (result && site.fetchByPk(targetPathLowerCase)) {
				if (site.getSTATUS().equals("")) {
					// REMOVE IT...
					site.cascadeDelete();
				} else {
					sb.append(StringDecoder.decode(""));
					result = false;
				}
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			request.setAttribute("", StringDecoder.decode(""));
			return false;
		}
		sb.append(StringDecoder.decode(""));
		if (result) {
			PageModel validModel = new PageModel();
			validModel.setStatus(email);
			validModel.setHeading(pass);
			validModel.setPath(targetPathLowerCase);
			validModel.setMessage(request.getParameter(StringDecoder.decode("")) == null ? "" : request.getParameter(StringDecoder.decode("")));
			request.getSession().setAttribute("", validModel);
		} else {
			request.setAttribute(StringDecoder.decode(""), targetPathLowerCase);
			request.setAttribute(StringDecoder.decode(""), email);
			request.setAttribute("", pass);
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) == null ? "" : request.getParameter(StringDecoder.decode("")));
			request.setAttribute("", sb.toString());
		}
		return result;
	}

	/**
	 * Shows the signup form.
	 */
	private void showSignupForm() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * This is called when the user has confirmed/modified the values of the
	 * variables.
	 * 
	 * @param modifiedModel
	 * @return the folder name parameter of the request
	 */
	protected String saveModifiedVariablesFromRequest(PageModel modifiedModel) {
		TemplateItem item;
		String foldername = request.getParameter(StringDecoder.decode(""));
		Enumeration enumeration = request.getParameterNames();
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			String item_value = request.getParameter(name);
			item = modifiedModel.findItem(name);
			if (item != null) {
				item.setLabel(item_value);
			}
		}
		// Save in a file so user does not have to type it over again for this
		// session
		saveTemplateVariablesToFile();
		return foldername;
	}

	@Override
	public boolean handle() {
		String cmd = request.getParameter(StringDecoder.decode(""));
		if ((cmd == null) || (cmd == "")) {
			showSignupForm();
		} else {
			if (cmd.equals("")) {
				// They have entered site path, email, & password
				if (!validateSignupForm()) {
					showSignupForm();
				} else {
					// This is new.. They have not picked a template
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					displayTemplates(null);
				}
			} else if (cmd.equals(StringDecoder.decode(""))) {
				// They have picked a template.. Clone it...
				createSite();
			} else if (cmd.equals(StringDecoder.decode(""))) {
				handleQuestionaire();
			} else if (cmd.equals(StringDecoder.decode(""))) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				displayTemplates(null);
			}
		}
		return true;
	}

	protected String getTemplateVariableFileName(String folderName) {
		StringBuffer sb = new StringBuffer();
		sb.append(SiteUtils.getInstance().withPrefix(folderName));
		sb.append(FileUtil.FILE_SEPARATOR);
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected void displayLastStep() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void insertDefaultCategories(String siteName) {
		insertCategory(StringDecoder.decode(""), siteName);
		insertCategory(StringDecoder.decode(""), siteName);
		insertCategory(StringDecoder.decode(""), siteName);
	}

	private void sendWelcomeMail(PageModel originalModel) {
		String sSubject = new StringBuffer(StringDecoder.decode("")).append(originalModel.getPath()).toString();
		try {
			String mailBody = FileUtil.readFileAsString(new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("")));
			Hashtable variables = new Hashtable(11);
			variables.put(StringDecoder.decode(""), originalModel.getPath());
			variables.put(StringDecoder.decode(""), originalModel.sessionKey(request));
			variables.put(StringDecoder.decode(""), originalModel.sessionToken(request));
			variables.put(StringDecoder.decode(""), originalModel.getStatus());
			// Perform global search and replace
			mailBody = FileUtil.replaceVariables(mailBody, variables, StringDecoder.decode(""));
			Mailer mailer = getMailer();
			mailer.setFromAddress(StringDecoder.decode(""));
			mailer.setFromName(StringDecoder.decode(""));
			mailer.sendMail(originalModel.getStatus(), "", "", sSubject, mailBody, true);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

	}

	protected void handleQuestionaire() {
		PageModel originalModel;
		originalModel = (PageModel) request.getSession().getAttribute("");
		String folderName = saveModifiedVariables(originalModel);
		boolean hackIt_MustStay = false;
		if (folderName.equals("")) {
			hackIt_MustStay = displayVariableQuestionaire(originalModel, 1);
		} else if (folderName.equals("")) {
			hackIt_MustStay = displayVariableQuestionaire(originalModel, 2);
		}
		if (!hackIt_MustStay && originalModel.getPath().equals("")) {
			// All done..
			displayLastStep();
			return;
		}
		// Populate for final step
		if (!hackIt_MustStay) {
			// Store these values for use by the caller
			request.setAttribute(StringDecoder.decode(""), originalModel.sessionKey(request));
			request.setAttribute(StringDecoder.decode(""), originalModel.sessionToken(request));
			request.setAttribute(StringDecoder.decode(""), originalModel.getStatus());
			/*
			 * Now that customization is complete, activate the folder by
			 * setting the status.
			 */
			ExSITE site = new ExSITE(dbConnection);
			try {
				if (site.fetchByPk(originalModel.getPath())) {
					site.setSTATUS("");
					site.post();
				}
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			displayLastStep();
			publishPages();
		}
	}

	/**
	 * Persist the variable values of the MODEL in the site's template variable
	 * file.
	 */
	protected void saveTemplateVariablesToFile() {
		PageModel originalModel;

		originalModel = (PageModel) request.getSession().getAttribute("");
		List items = originalModel.getItems();
		String foldername = originalModel.getPath();
		Properties p = new Properties();
		for (int idx = 0; idx < items.size(); idx++) {
			p.put(((TemplateItem) items.get(idx)).getUrl(), ((TemplateItem) items.get(idx)).getLabel());
		}
		String filename = getTemplateVariableFileName(foldername);
		try {
			FileWriter fos = new FileWriter(filename);
			p.store(fos, StringDecoder.decode("") + FileUtil.formatDateTime(System.currentTimeMillis()));
			fos.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	private void applySiteSettings() {
		try {
			RequestHook afterAction = (RequestHook) request.getSession().getAttribute("");
			PageModel originalModel = (PageModel) request.getSession().getAttribute("");
			if ((afterAction == null) || (originalModel == null)) {
				return;
			}
			Properties additiveProperties = new Properties();
			additiveProperties.put(StringDecoder.decode(""), originalModel.getPath());
			afterAction.afterAction(dbConnection, request, additiveProperties);
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Load the variable values persisted by a previous session from the site's
	 * template variable file.
	 */
	protected void loadTemplateVariablesFromFile() {
		PageModel originalModel;

		originalModel = (PageModel) request.getSession().getAttribute("");
		List items = originalModel.getItems();
		String foldername = originalModel.getPath();
		File file = new File(getTemplateVariableFileName(foldername));
		if (!file.exists()) {
			return;
		}
		Properties p = new Properties();
		try {
			FileReader fis = new FileReader(file);
			p.load(fis);
			fis.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}
		String value;
		// Note that the value is stored in the modifiedModel.
		for (int idx = 0; idx < items.size(); idx++) {
			value = p.getProperty(((TemplateItem) items.get(idx)).getUrl(), "");
			if (value == null) {
				continue;
			}
			if (value.length() <= 0) {
				continue;
			}
			((TemplateItem) items.get(idx)).setDescription(value);
		}
	}

	/**
	 * This is called when the user has confirmed/modified the values of the
	 * variables.
	 * 
	 * @param originalModel
	 * @return the folder name parameter of the request
	 */
	protected String saveModifiedVariables(PageModel originalModel) {
		String folderName = saveModifiedVariablesFromRequest(originalModel);
		SiteUtils.getInstance().writeSiteTemplateWithFlag(originalModel, false);
		return folderName;
	}
}
