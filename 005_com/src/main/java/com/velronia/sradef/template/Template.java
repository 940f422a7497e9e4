package com.velronia.sradef.template;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.webservice.SyncherClient;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A template has 1) name 2) main category 3) sub category 4) description and 5)
 * template files all stored in a directory.
 */
public class Template implements Comparable<Template> {
	// Keys of the values stored in Template.meta
	public static final String DESCRIPTION_KEY = "Description";
	public static final String MAIN_CATEGORY_KEY = "MainCategory";
	public static final String SUB_CATEGORY_KEY = "SubCategory";
	public static final String TEMPLATE_NAME_KEY = "TemplateName";

	private String templateName;

	private String mainCategory;

	private String subCategory;

	private String description;

	private File templateDir;

	private boolean loaded = false;
	private String errorMessage;

	private static final String SYN_VAR_PATTERN = "\\$SYN_VAR\\([^\\)][^\\$]*";

	// An instance of a template is either local or fetched from the online server
	private boolean local;

	// In backup mode the .bak copies of header, footer and body are served.
	private boolean backupMode = false;

	private boolean fetched;

	public Template() {
		this.local = true;
		this.fetched = false;
	}

	/**
	 * Appends a link to the buffer, formatted according to its linkType.
	 */
	private void appendLink(StringBuffer buffer, String controllerPath, String variableValue, String title, String linkType, String category) {
		if (category == null || category.trim().length() == 0) {
			category = "Other";
		}

		if (linkType.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			buffer.append(StringDecoder.xorDecode(""))
				.append(title)
				.append(StringDecoder.xorDecode(""))
				.append(variableValue)
				.append(StringDecoder.xorDecode(""));

		} else if (linkType.equalsIgnoreCase(StringDecoder.xorDecode("")) || linkType.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			buffer.append(StringDecoder.xorDecode(""))
				.append(title)
				.append(StringDecoder.xorDecode(""))
				.append(variableValue)
				.append(StringDecoder.xorDecode(""));

		} else if (linkType.equalsIgnoreCase(StringDecoder.xorDecode("")) || linkType.equalsIgnoreCase(StringDecoder.xorDecode("")) || linkType.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			buffer.append(StringDecoder.xorDecode(""))
				.append(title)
				.append(StringDecoder.xorDecode(""))
				.append(variableValue)
				.append(StringDecoder.xorDecode(""));

		} else if (linkType.equalsIgnoreCase(StringDecoder.xorDecode(""))) {

			buffer.append(StringDecoder.xorDecode(""))
				.append(title)
				.append(StringDecoder.xorDecode(""))
				.append(variableValue)
				.append(StringDecoder.xorDecode(""));

		} else if (linkType.equalsIgnoreCase(StringDecoder.xorDecode("")) || linkType.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			buffer.append(StringDecoder.xorDecode(""))
				.append(title)
				.append(StringDecoder.xorDecode(""))
				.append(variableValue)
				.append(StringDecoder.xorDecode(""));

		} else if (linkType.equalsIgnoreCase(StringDecoder.xorDecode("")) || linkType.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			buffer.append(StringDecoder.xorDecode(""))
				.append(title)
				.append(StringDecoder.xorDecode(""))
				.append(variableValue)
				.append(StringDecoder.xorDecode(""));

		} else if ((linkType.equalsIgnoreCase(StringDecoder.xorDecode("")) || linkType.equalsIgnoreCase(StringDecoder.xorDecode(""))) && category.equals("Restaurant")) {
			buffer.append(StringDecoder.xorDecode(""))
				.append(title)
				.append(StringDecoder.xorDecode(""))
				.append(variableValue)
				.append(StringDecoder.xorDecode(""));

		} else if (AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode(""))) {
			buffer.append(StringDecoder.xorDecode(""))
				.append(linkType)
				.append(StringDecoder.xorDecode(""))
				.append(title)
				.append(StringDecoder.xorDecode(""))
				.append(variableValue)
				.append(StringDecoder.xorDecode(""));

		} else {
			buffer.append(StringDecoder.xorDecode(""))
				.append(controllerPath)
				.append(StringDecoder.xorDecode(""))
				.append(linkType)
				.append("")
				.append(title)
				.append(StringDecoder.xorDecode(""))
				.append(variableValue)
				.append(StringDecoder.xorDecode(""));

		}

	}

	/**
	 * Returns true if there is no $SYN_VAR(...) errors; false otherwise
	 */
	private boolean checkVariables(File fil, StringBuffer errorMessages) {
		try {

			// Make a matcher out of the kwd string
			String kwd = CommonUtil.readFile(fil);
			String pattern = StringDecoder.xorDecode("");

			List<RegexMatch> matches = new ArrayList<RegexMatch>();
			RegexUtil.findAll(kwd, pattern, matches);

			for (int i = 0; i < matches.size(); i++) {
				RegexMatch mtc = matches.get(i);

				// This var needs a $ right at the end
				int indx = mtc.getEnd() + 1;
				if (kwd.length() >= indx) {
					if (kwd.charAt(indx) != '$') {
						errorMessages.append(mtc.getGroup() + StringDecoder.xorDecode(""));
						return false;
					}
				}
			}

		} catch (IOException de) {
			errorMessages.append(de.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Validates the Header and Footer.jsp and makes sure that the variables
	 * used therein are not malformed and have associated $ with it. For
	 * example, $SYN_VAR(...)$ and not $SYN_VAR(...)s
	 * 
	 * @return true - if no validation errors; false otherwise.
	 */
	private boolean validateHeaderFooter(String templateDir, StringBuffer errorMessages) {

		File header1 = new File(templateDir + CommonUtil.SEPARATOR + "Header.jsp");
		File footer1 = new File(templateDir + CommonUtil.SEPARATOR + "Footer.jsp");

		// Check the the $SYN_VAR elements are all terminated properly with $ (dollar) e.g. use of $SYN_VAR(...)$
		checkVariables(header1, errorMessages);
		checkVariables(footer1, errorMessages);

		if (errorMessages.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if the kwd File has the required markers
	 */
	private boolean checkRequiredMarkers(File fil, StringBuffer errorMessages) {

		boolean encountedMissing = false;

		String hdrStartString = StringDecoder.xorDecode("");
		String hdrEndString = StringDecoder.xorDecode("");

		String ftrStartString = StringDecoder.xorDecode("");
		String ftrEndString = StringDecoder.xorDecode("");

		try {
			String kwd = CommonUtil.readFile(fil);

			int indx = kwd.indexOf(hdrStartString);
			if (indx < 0) {
				errorMessages.append(StringDecoder.xorDecode("") + hdrStartString + StringDecoder.xorDecode(""));
				encountedMissing = true;
			}

			indx = kwd.indexOf(hdrEndString);
			if (indx < 0) {
				errorMessages.append(StringDecoder.xorDecode("") + hdrEndString + StringDecoder.xorDecode(""));
				encountedMissing = true;
			}

			indx = kwd.indexOf(ftrStartString);
			if (indx < 0) {
				errorMessages.append(StringDecoder.xorDecode("") + ftrStartString + StringDecoder.xorDecode(""));
				encountedMissing = true;
			}

			indx = kwd.indexOf(ftrEndString);
			if (indx < 0) {
				errorMessages.append(StringDecoder.xorDecode("") + ftrEndString + StringDecoder.xorDecode(""));
				encountedMissing = true;
			}

		} catch (IOException de) {
			LoggingFW.log(40000, this, de.getMessage(), de);

			errorMessages.append(de.getMessage());
			return false;
		}

		if (encountedMissing) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Loads and validates the template using following steps 1) makes sure
	 * that Template.meta exists and has all required fields 2) checks if
	 * variables in Header and Footer are terminated properly 3) makes sure that
	 * all required files exist and 4) checks if the Header contains the
	 * required markers.
	 */
	public boolean load(File templateDir, boolean deleteOnFailure) {
		// Make sure that Template.meta exists
		File meta = new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Template.meta");

		if (!meta.exists()) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + templateDir.getName() + StringDecoder.xorDecode(""));

			if (deleteOnFailure) {
				CommonUtil.deleteDirectory(templateDir); // Bye bye
			}
			return false;
		}

		// Parse Template.meta
		Properties props = new Properties();

		try {
			FileReader fr = new FileReader(meta);
			props.load(fr);
			fr.close();

			templateName = props.getProperty(TEMPLATE_NAME_KEY);
			mainCategory = props.getProperty(MAIN_CATEGORY_KEY);
			subCategory = props.getProperty(SUB_CATEGORY_KEY);
			description = props.getProperty(DESCRIPTION_KEY);

			this.templateDir = templateDir;

			// Basic integrity check for the meta file
			if ((templateName == null) || (mainCategory == null) || (subCategory == null) || (description == null) || (templateName.length() == 0)
					|| (mainCategory.length() == 0) || (subCategory.length() == 0) || (description.length() == 0)) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + templateDir.getName() + StringDecoder.xorDecode(""));

				errorMessage = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty.";

				if (deleteOnFailure) {
					CommonUtil.deleteDirectory(templateDir); // Bye bye
				}
				return false;
			}

			// Check Header and Footer
			StringBuffer errorMessages = new StringBuffer();
			boolean headFootGood = validateHeaderFooter(templateDir.getPath(), errorMessages);
			if (!headFootGood) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + templateDir.getPath() + StringDecoder.xorDecode("") + errorMessages.toString());
				errorMessage = StringDecoder.xorDecode("") + errorMessages.toString();
				return false;
			}

			// Make sure that Header.jsp, Footer.jsp and CenterBody.jsp exist
			File kwdFile = new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Header.jsp");

			if (!kwdFile.exists() || !new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Footer.jsp").exists()
					|| !new File(templateDir.getPath() + CommonUtil.SEPARATOR + "CenterBody.jsp").exists()) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + templateDir.getName() + StringDecoder.xorDecode(""));

				errorMessage = StringDecoder.xorDecode("") + templateDir.getName() + StringDecoder.xorDecode("");
				if (deleteOnFailure) {
					CommonUtil.deleteDirectory(templateDir); // Bye bye
				}
				return false;
			}

			// Check if the Header.jsp has required markers
			StringBuffer errorMsgs = new StringBuffer();
			boolean markersFound = checkRequiredMarkers(kwdFile, errorMsgs);

			if (!markersFound) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + templateDir.getPath() + StringDecoder.xorDecode("") + kwdFile.getName() + StringDecoder.xorDecode("") + errorMsgs.toString());

				errorMessage = StringDecoder.xorDecode("") + kwdFile.getName() + StringDecoder.xorDecode("") + errorMsgs.toString();
				if (deleteOnFailure) {
					CommonUtil.deleteDirectory(templateDir); // Bye bye
				}
				return false;
			}

			// Check resources/extendedStyles.css and copy from global repository if missing
			copyExtendedStyles();

		} catch (IOException de) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + templateDir.getName() + StringDecoder.xorDecode("") + de.getMessage(), de);

			return false;
		}

		loaded = true;
		return true;
	}

	private void copyExtendedStyles() {
		File f1 = new File(templateDir.getPath() + CommonUtil.SEPARATOR + "resources/" + "extendedStyles.css");
		if (f1.exists()) {
			return; // We are fine.
		}

		// copy extendedStyles.css
		File f2 = new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode("") + CommonUtil.SEPARATOR + "extendedStyles.css");
		if (f2.exists()) {
			try {
				CommonUtil.copyFile(f2, f1);

				// Put a log entry saying that we have copied the global default extendedStyles file
				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + templateDir.getPath());

			} catch (IOException ioe) {
				LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			}

		} else {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
		}

	}

	/**
	 * Returns the list of $SYN_VAR() elements
	 * 
	 * @return List of ArchiveEntry2 objects OR null if template could not be
	 *         loaded
	 */
	public List<ArchiveEntry2> getVariables() {
		if (!loaded) {
			return null;
		}

		// Read in header then body then footer
		try {
			String kwd = CommonUtil.readFile(getHeaderFile()) + " " + CommonUtil.readFile(getCenterBodyFile()) + " " + CommonUtil.readFile(getFooterFile());

			// Make a matcher out of the kwd string
			List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
			RegexUtil.findAll(kwd, SYN_VAR_PATTERN, matches);

			List<ArchiveEntry2> list = new ArrayList<ArchiveEntry2>(10);

			for (int i = 0; i < matches.size(); i++) {
				RegexMatch mtc = matches.get(i);
				String dec = mtc.getGroup();
				ArchiveEntry2 ent = this.parseVariable(dec);

				if (ent != null) {
					if (!list.contains(ent)) {
						list.add(ent);
					}
				}
			}

			return list;

		} catch (IOException de) {
			LoggingFW.log(40000, this, de.getMessage(), de);
		}

		return null;

	}

	/**
	 * Renders the file by replacing every $SYN_VAR(...) element with the
	 * value of the matching entry in sv.
	 *
	 * @param sv
	 *            List of ArchiveEntry2 values for the variables encountered in
	 *            the render process
	 */
	public String render(File inptFl, List<ArchiveEntry2> sv, String category) {

		// Target StringBuffer
		StringBuffer compositeFile = new StringBuffer(4096);

		try {
			String srcData = null;
			srcData = CommonUtil.readFile(inptFl);

			// Construct a list of $SYN_VAR(...)
			List<RegexMatch> list = new ArrayList<RegexMatch>(10);
			RegexUtil.findAll(srcData, SYN_VAR_PATTERN, list);

			int lastPtr = 0;

			String controllerPath = StaticConfig.getInstance().getControllerPath();
			for (int i = 0; i < list.size(); i++) {
				RegexMatch mtchPt = list.get(i);

				// We are good with the startString
				compositeFile.append(srcData.substring(lastPtr, mtchPt.getStart()));

				// Now find the tree node (in sv) which matches parseVariable (mtchPt.getGroup())
				ArchiveEntry2 archiveEntry = parseVariable(list.get(i).getGroup()); // archiveEntry is KEY
				ArchiveEntry2 sourceEntry = null;

				if (archiveEntry != null) {
					sourceEntry = findInList(archiveEntry, sv);
				}

				// Okay, let's append and see what happens
				String variableValue = null;
				String url = null;
				String title = null;

				if (sourceEntry != null) {
					if ((sourceEntry.getText() != null) && (sourceEntry.getText().trim().length() != 0)) {
						variableValue = sourceEntry.getText();

					} else {
						variableValue = sourceEntry.getAltText();
					}

					url = sourceEntry.getUrl();

					// A work around for the case when the variable only contains a URL
					if ((variableValue == null) || (variableValue.trim().length() == 0)) {
						variableValue = url;
					}

					if (sourceEntry.getType().equals("Anchor") && (variableValue.length() > 0) && (url.length() > 0)) {
						title = sourceEntry.getTitle();

						if (title == null) {
							title = "";
						} else {
							title = " " + title + " ";
						}

						if (variableValue.toLowerCase().startsWith(StringDecoder.xorDecode(""))) {

							compositeFile.append(StringDecoder.xorDecode(""))
								.append(variableValue)
								.append("")
								.append(title)
								.append(StringDecoder.xorDecode(""))
								.append(variableValue)
								.append(StringDecoder.xorDecode(""));

						} else {

							appendLink(compositeFile, controllerPath, variableValue, title, sourceEntry.getLinkType(), category);
						}

					} else if (sourceEntry.getType().equals("Image") && (variableValue.length() > 0)) {
						compositeFile.append(StringDecoder.xorDecode(""))
							.append(variableValue)
							.append(StringDecoder.xorDecode(""));

					} else if (sourceEntry.getType().equals("Text") && (variableValue.length() > 0)) {
						compositeFile.append(variableValue);

					}
				}

				lastPtr = mtchPt.getEnd() + 1;
			}

			// Append ending text to the buffer
			compositeFile.append(srcData.substring(lastPtr));

		} catch (IOException de) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + inptFl.getAbsolutePath() + StringDecoder.xorDecode("") + de.getMessage(), de);

			return "";
		}

		return compositeFile.toString();
	}

	/**
	 * Parse the passed in variableName and construct ArchiveEntry2 object.
	 */
	private ArchiveEntry2 parseVariable(String variableName) {

		ArchiveEntry2 archEntr = null;
		if ((variableName == null) || (variableName.length() <= 11)) {
			return null;
		}

		// Chop the parts
		variableName = variableName.substring(9, variableName.length() - 1);
		archEntr = new ArchiveEntry2();
		if (!archEntr.parse(variableName)) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + templateDir.getName() + StringDecoder.xorDecode("") + variableName);
			archEntr = null;
		}

		return archEntr;
	}

	/**
	 * Marks the template as local or as fetched from the server. A template
	 * that is not local counts as loaded and its files are fetched on first
	 * access. To see how this changes the file layout on disk read
	 * "getHeaderFile()"
	 */
	public void setLocal(boolean value) {
		this.local = value;
		if (!this.local) {
			this.loaded = true;
		}
	}

	private void fetchFromServer() {
		if (this.fetched) {
			return;
		}

		// Organize the details (Header.jsp, Footer.jsp, CenterBody.jsp, resources/*) 
		templateDir = new File(System.getProperty(StringDecoder.xorDecode(""), "") + CommonUtil.SEPARATOR + StringDecoder.xorDecode("") + CommonUtil.SEPARATOR + templateDir.getName());

		// Create template folder name
		if (!templateDir.exists()) {
			templateDir.mkdirs();
		}

		// Fetch the template details
		String url2 = SyncherClient.getPrimaryServer() + StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("") + templateDir.getName();

		try {
			String resp = CommonUtil.readUrl(url2);

			// Now break the downloaded response into header, footer, body, meta data and resource list and write them out
			List<String> resourceIdList = new ArrayList<String>(20);
			StringBuffer headerBuff = new StringBuffer();
			StringBuffer footerBuff = new StringBuffer();
			StringBuffer bodyBuff = new StringBuffer();
			StringBuffer metaBuff = new StringBuffer();

			SyncherClient wsc = new SyncherClient();
			wsc.fetchTemplateDetails(resp, headerBuff, footerBuff, bodyBuff, metaBuff, resourceIdList);

			// Write out Header.jsp
			CommonUtil.writeFile(new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Header.jsp"), headerBuff.toString());

			// Write out Footer.jsp
			CommonUtil.writeFile(new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Footer.jsp"), footerBuff.toString());

			// Write out CenterBody.jsp
			CommonUtil.writeFile(new File(templateDir.getPath() + CommonUtil.SEPARATOR + "CenterBody.jsp"), bodyBuff.toString());

			// Write out Template Meta file
			CommonUtil.writeFile(new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Template.meta"), metaBuff.toString());

			// Create resource directory
			File resDir = new File(templateDir.getPath() + CommonUtil.SEPARATOR + "resources/");
			if (!resDir.exists()) {
				resDir.mkdirs();
			}

			for (int i = 0; i < resourceIdList.size(); i++) {
				String resourceUrl = SyncherClient.getPrimaryServer() + (String) resourceIdList.get(i);
				String resourceName = resourceUrl.substring(resourceUrl.lastIndexOf('=') + 1);
				if (!isInsideDir(resDir, new File(resDir, resourceName))) {
					LoggingFW.log(40000, this, "Skipping resource outside the resources folder: " + resourceName);
					continue;
				}
				HttpDownloader.download(templateDir.getPath() + CommonUtil.SEPARATOR + "resources/" + resourceName, resourceUrl);
			}

		} catch (VelroniaException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
		}

		this.fetched = true;
	}

	private static boolean isInsideDir(File dir, File fil) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return fil.getCanonicalPath().startsWith(base);
		} catch (IOException ioe) {
			return false;
		}
	}

	public File getTemplateDir() {
		return templateDir;
	}

	/**
	 * Set template directory on this object. This would typically happen when
	 * object is being populated with values from disk. The same object can then
	 * be used for generating templates (i.e. Preview etc...).
	 */
	public void setTemplateDir(File templateDir) {
		this.templateDir = templateDir;
	}

	public File getFooterFile() {
		// Fetch files from server if needed
		if (!this.local) {
			fetchFromServer();
		}

		// If we are in backup mode, use "XXXXX.bak"
		if (this.backupMode) {
			return new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Footer.bak");
		}

		return new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Footer.jsp");
	}

	public File getHeaderFile() {
		// Fetch files from server if needed
		if (!this.local) {
			fetchFromServer();
		}

		// If we are in backup mode, use "XXXXX.bak"
		if (this.backupMode) {
			return new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Header.bak");
		}

		return new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Header.jsp");
	}

	public File getCenterBodyFile() {
		// Fetch files from server if needed
		if (!this.local) {
			fetchFromServer();
		}

		// If we are in backup mode, use "XXXXX.bak"
		if (this.backupMode) {
			return new File(templateDir.getPath() + CommonUtil.SEPARATOR + "CenterBody.bak");
		}

		return new File(templateDir.getPath() + CommonUtil.SEPARATOR + "CenterBody.jsp");
	}

	public File getMetaFile() {
		// Fetch files from server if needed
		if (!this.local) {
			fetchFromServer();
		}

		return new File(templateDir.getPath() + CommonUtil.SEPARATOR + "Template.meta");
	}

	public File getResourcesDir() {
		// Fetch files from server if needed
		if (!this.local) {
			fetchFromServer();
		}

		return new File(templateDir.getPath() + CommonUtil.SEPARATOR + "resources/");
	}

	/**
	 * Returns the URL of the hosted template OR URL to the local webservice
	 * which can render the template.
	 */
	public String getTemplateUrl() {
		if (local) {
			return StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("") + getTemplateDir().getName();

		} else {
			return SyncherClient.getPrimaryServer() + StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("") + getTemplateDir().getName();
		}
	}

	/**
	 * Returns the URL to preview the template.
	 */
	public String getPreviewUrl() {
		if (local) {
			return StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("") + getTemplateDir().getName();

		} else {
			return SyncherClient.getPrimaryServer() + StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("") + getTemplateDir().getName();
		}
	}

	// Getters and setters
	public String getMainCategory() {
		return mainCategory;
	}

	public void setMainCategory(String mainCategory) {
		this.mainCategory = mainCategory;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isLocal() {
		return local;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Tries loading the main backups (including CenterBody) by copying them
	 * over the .jsp files.
	 */
	public boolean loadBackup(String templateDir) {
		File head = new File(templateDir + CommonUtil.SEPARATOR + "Header.bak");
		File foot = new File(templateDir + CommonUtil.SEPARATOR + "Footer.bak");
		File ctbody = new File(templateDir + CommonUtil.SEPARATOR + "CenterBody.bak");
		if (!head.exists() || !foot.exists() || !ctbody.exists()) {
			errorMessage = "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists.";
			return false;
		}
		this.templateDir = new File(templateDir);

		try {
			CommonUtil.copyFile(head, new File(templateDir + CommonUtil.SEPARATOR + "Header.jsp"));
			CommonUtil.copyFile(foot, new File(templateDir + CommonUtil.SEPARATOR + "Footer.jsp"));
			CommonUtil.copyFile(ctbody, new File(templateDir + CommonUtil.SEPARATOR + "CenterBody.jsp"));

		} catch (IOException t) {
			LoggingFW.log(40000, this, t.getMessage(), t);
		}

		loaded = true; // We don't care if backup load was good or bad as of now
		return true;
	}

	public boolean isBackupMode() {
		return backupMode;
	}

	public void enableBackupMode() {
		this.backupMode = true;
	}

	/**
	 * Returns the ArchiveEntry2 from the list which matches the passed in
	 * entry "nm"
	 */
	private ArchiveEntry2 findInList(ArchiveEntry2 nm, List<ArchiveEntry2> nodeList) {

		if ((nodeList == null) || (nodeList.size() == 0)) {
			return null;
		}

		for (int i = 0; i < nodeList.size(); i++) {
			ArchiveEntry2 ve = (ArchiveEntry2) nodeList.get(i);

			if (ve.equals(nm)) {
				return ve;
			}
		}

		return null;
	}

	// Directories whose names have a numeric suffix after '_' are put on top of the list,
	// higher numbers first.
	@Override
	public int compareTo(Template temp) {
		String thisKey = templateDir.getName();
		String otherKey = temp.templateDir.getName();

		int indx = thisKey.indexOf('_');
		int indx2 = otherKey.indexOf('_');

		// Neither name has a suffix
		if ((indx == -1) && (indx2 == -1)) {
			return 0;
		}

		if (indx == -1) {
			return 1;
		}

		if (indx2 == -1) {
			return -1;
		}

		try {

			int val1 = Integer.parseInt(thisKey.substring(indx + 1));
			int val2 = Integer.parseInt(otherKey.substring(indx2 + 1));

			if (val1 > val2) {
				return -1;
			} else {
				return 1;
			}

		} catch (Exception e) {
		}

		// The suffix is not a number; newer directories go first
		if ((templateDir == null) || (temp.templateDir == null)) {
			return 0;
		} else {
			if (templateDir.lastModified() > temp.templateDir.lastModified()) {
				return -1;
			} else {
				return 1;
			}
		}
	}
}
