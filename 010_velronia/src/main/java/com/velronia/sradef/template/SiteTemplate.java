package com.velronia.sradef.template;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.webservice.SyncherClient;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A website template stored in a directory.
 * 
 * Depending on the server, templates can be in three formats. 
 * 
 * 1. Local template -- This template is located in the local directory
 * 2. Backup template -- This is the same directory as #1 but the Header, Footer and CenterBody come from the .bak files
 * 3. Remote template -- This format is similar to the local one but the template will be fetched from the primary server.
 * 
 *
 */
public class SiteTemplate implements Comparable<SiteTemplate> {

	private boolean loaded = false;
	
	private boolean backupMode = false;
	
	private File templateDir;
	private String templateName;
	private String mainCategory;
	private String subCategory;
	private String description;

	// if the template points to files stored in templateDir, this is true. Otherwise, it points to a remote location.
	private boolean local = true;

	public static final String TEMPLATE_NAME_KEY = "TemplateName";
	public static final String MAIN_CATEGORY_KEY = "MainCategory";
	public static final String SUB_CATEGORY_KEY = "SubCategory";
	public static final String DESCRIPTION_KEY = "Description";

	/*
	 * If the template is located remotely, this indicates whether the template has been
	 * fetched from remote location. In case of remote template, the initially it is false. 
	 * Gets converted to true, the first time, when the template is fetched.
	 */
	private boolean fetched = false;

	public void setMainCategory(final String mainCategory) { this.mainCategory = mainCategory; }
	
	/**
	 * Method to validate the syntax of the header and footer template files. Problems found
	 * are appended to errors.
	 * @param pathToTemplate
	 * @param errors
	 * @return true if no problems were found
	 */
	private boolean validateHeaderFooter (final String pathToTemplate, final StringBuffer errors) {
		final File headerFile = new File (pathToTemplate + FileUtil.PATH_SEPARATOR + "Header.jsp");
		final File footerFile = new File (pathToTemplate + FileUtil.PATH_SEPARATOR + "Footer.jsp");
		
		this.checkVariableSyntax(headerFile, errors);
		this.checkVariableSyntax(footerFile, errors);
		
		if (errors.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create an empty object
	 */
	public SiteTemplate () {
		
	}
	
	/**
	 * When you want to use the backup file on the fly, you can set that flag. After that, when you 
	 * ask for the header or footer content, it will return the backup. Note that, the loadTemplate()
	 * method will not load the files from the backup. To load the backup, use restoreBackup()
	 */
	public void enableBackup () {
		this.backupMode = true;
	}
	
	/**
	 * Fetches the files of a remote template from the primary server. Runs only once.
	 */
	private void fetchTemplate() {
		if (fetched) {
			return;
		}
		
		// Fetch the files associated with this template.
		final String path = System.getProperty(unnamed.G.L(""), "") + FileUtil.PATH_SEPARATOR + 
				unnamed.G.L("") + FileUtil.PATH_SEPARATOR + templateDir.getName();
		templateDir = new File (path);
		
		if (!templateDir.exists()) {
			templateDir.mkdirs();
		}
		
		// fetch all the files in templateDir
		// Create a sub-folder called resources and fetch everything the downloadable content

		final String urlOfFilesContainer = SyncherClient.getPrimaryServer() + StaticConfig.getInstance().getControllerPath() + 
					unnamed.G.L("") + templateDir.getName();

		try {
			final String url = FileUtil.encodeUrl(urlOfFilesContainer);

			// Get the header and footer data and files
			final List<String> resources = new ArrayList<String> (20);
			final StringBuffer headerContent = new StringBuffer();
			final StringBuffer footerContent = new StringBuffer();
			final StringBuffer centerBodyContent = new StringBuffer();
			final StringBuffer metaFileContents = new StringBuffer();
			
			final SyncherClient syncherClient = new SyncherClient();
			syncherClient.fetchTemplateDetails( url, headerContent, footerContent, centerBodyContent, metaFileContents, resources );
			
			// Header
			FileUtil.writeFile(new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "Header.jsp"), headerContent.toString() );
			// Footer
			FileUtil.writeFile(new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "Footer.jsp"), footerContent.toString() );
			// Center body file
			FileUtil.writeFile(new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "CenterBody.jsp"), centerBodyContent.toString() );
			// Meta file
			FileUtil.writeFile(new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "Template.meta"), metaFileContents.toString() );
		
			// Resources folder
			final File resourcesDir = new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "resources/");
			if (!resourcesDir.exists()) {
				resourcesDir.mkdirs();
			}
		
			// the local file name is the part of the resource URL after the last '='
			for (int index = 0, count = 0; count < resources.size(); index++, count++) {
				final String file =  SyncherClient.getPrimaryServer() + resources.get( index );
				final String temp = file.substring (file.lastIndexOf('=') + 1);
				if (!isInsideDir(resourcesDir, new File (resourcesDir, temp))) {
					LoggingFW.log(30000, this, "Skipping resource outside the resources folder: " + temp);
					continue;
				}
				HttpDownloader.downloadFile(templateDir.getPath() + 
						FileUtil.PATH_SEPARATOR + "resources/" + temp, file );
			}
		
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
				
		fetched = true;
		
	}

	private static boolean isInsideDir (final File dir, final File file) {
		try {
			final String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Makes sure that the given file contains the required markers. Every missing marker is
	 * appended to errors.
	 * @param file
	 * @param errors
	 * @return
	 */
	private boolean checkRequiredMarkers (final File file, final StringBuffer errors) {
		boolean success = true;

		/* What we expect */
		final String n1 = unnamed.G.L("");
		final String n2 = unnamed.G.L("");
		final String n3 = unnamed.G.L("");
		final String n4 = unnamed.G.L("");
		
		try {
			final String fileContents = FileUtil.readFile(file);
			
			if (fileContents.indexOf(n1) < 0) {
				errors.append(unnamed.G.L("") + n1 + unnamed.G.L(""));
				success = false;
			}
			
			if (fileContents.indexOf(n2) < 0) {
				errors.append(unnamed.G.L("") + n2 + unnamed.G.L(""));
				success = false;
			}

			if (fileContents.indexOf(n3) < 0) {
				errors.append(unnamed.G.L("") + n3 + unnamed.G.L(""));
				success = false;
			}
			
			if (fileContents.indexOf(n4) < 0) {
				errors.append(unnamed.G.L("") + n4 + unnamed.G.L(""));
				success = false;
			}
			
			return success;
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			errors.append(e.getMessage());
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Loads the template from the directory.
	 * 
	 * @param dir
	 * @param deleteOurPatternOnError when this flag is true, if the template cannot be loaded, its directory is deleted.
	 * @return true if successful. Otherwise, false.
	 */
	public boolean loadTemplate (final File dir, final boolean deleteOurPatternOnError ) {
		
		final File metaFile = new File (dir.getPath() + FileUtil.PATH_SEPARATOR + "Template.meta");
		if (!metaFile.exists()) {
			LoggingFW.log(30000, this,
			unnamed.G.L("") + dir.getName() + unnamed.G.L("") );
			if (deleteOurPatternOnError) {
				FileUtil.deleteDirectory(dir);
			}
			return false;
			
		}
		
		final Properties properties = new Properties();
		
		try {
			final FileReader fileReader = new FileReader(metaFile);
			properties.load(fileReader);
			fileReader.close();
			
			templateName = properties.getProperty(TEMPLATE_NAME_KEY);
			mainCategory = properties.getProperty(MAIN_CATEGORY_KEY);
			subCategory = properties.getProperty(SUB_CATEGORY_KEY);
			description = properties.getProperty(DESCRIPTION_KEY);
			templateDir = dir;
			
			if (templateName == null || mainCategory == null || subCategory == null || description == null ||
					templateName.length() == 0 || mainCategory.length() == 0 || subCategory.length() == 0 || description.length() == 0) {
				LoggingFW.log(30000, this,
						unnamed.G.L("") + dir.getName() + unnamed.G.L("") );
				errorMessage = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty.";
				if (deleteOurPatternOnError) {
					FileUtil.deleteDirectory(dir);
				}
				return false;
			}
			
			/* Verify the syntax of the header and footer files */
			final StringBuffer errors = new StringBuffer();
			if (!validateHeaderFooter(dir.getPath(), errors)) {
				LoggingFW.log(40000, this, unnamed.G.L("") + dir.getPath() + unnamed.G.L("") + errors.toString());
				errorMessage = unnamed.G.L("") + errors.toString();  
				return false;
			}
			
			/*
			 * Check for the existence of the template files 
			 */
			
			final File header = new File (dir.getPath() + FileUtil.PATH_SEPARATOR + "Header.jsp");
			final File footer = new File (dir.getPath() + FileUtil.PATH_SEPARATOR + "Footer.jsp");
			final File centerBody = new File (dir.getPath() + FileUtil.PATH_SEPARATOR + "CenterBody.jsp");
			if (!header.exists() || !footer.exists() || !centerBody.exists()) {
				LoggingFW.log(30000, this,
						unnamed.G.L("") + dir.getName() + unnamed.G.L("") );
				errorMessage = unnamed.G.L("") + dir.getName() + unnamed.G.L("");
				if (deleteOurPatternOnError) {
					FileUtil.deleteDirectory(dir);
				}
				return false;
			}
						
			/*
			 * Check for the required marker 
			 */
			
			final StringBuffer contextMarkers = new StringBuffer();
			if (!this.checkRequiredMarkers(header, contextMarkers)) {
				LoggingFW.log(30000, this,
						unnamed.G.L("") + dir.getPath() + unnamed.G.L("") + header.getName() + unnamed.G.L("") + contextMarkers.toString());
				errorMessage = unnamed.G.L("") + header.getName() + unnamed.G.L("") + contextMarkers.toString();
				if (deleteOurPatternOnError) {
					FileUtil.deleteDirectory(dir);
				}
				return false;
			}
			/*
			 * Make sure the template has an extendedStyles.css in its resources folder
			 */
			this.copyDefaultStylesheet();
			loaded = true;
            return true;
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + dir.getName() + unnamed.G.L("") + e.getMessage(), e);
		}

		return false;
	}

	
	public File getFooterFile() {
		if (!local) {
			this.fetchTemplate();
		}
		 
		if (this.backupMode) {
			return new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "Footer.bak");
		} else {
			return new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "Footer.jsp");
		}
	}

	public String getSubCategory() { return subCategory; }

	/**
	 * Gets the HTML of the template after parsing.
	 * @param file
	 * @param items
	 * @param currentCategory is the currently selected category. If you pass an empty string or null, you will get the HTML for "Other" category
	 * @return
	 */
	public String renderTemplate (final File file, final List<TemplateItem> items, final String currentCategory) {
		final StringBuffer html = new StringBuffer (4096);
		
		String content = null;
		try {
			content = FileUtil.readFile(file);
		} catch (IOException e) {
			LoggingFW.log (40000, this, unnamed.G.L("") + file.getAbsolutePath() + unnamed.G.L("") + e.getMessage(), e);
			return ""; 
		}
		
		final List<RegexMatch> templateTags = new ArrayList<RegexMatch> (10);
		
        RegexUtils.findAll(content, "\\$SYN_VAR\\([^\\)][^\\$]*", templateTags);		
		int end = 0, start = 0;
		
		String controllerPath = StaticConfig.getInstance().getControllerPath();
		
		for (int index = 0, count = 0; count < templateTags.size(); index++, count++) {
			RegexMatch tag = templateTags.get(index);
			start = tag.getStart();
			html.append(content.substring (end, start) );
			TemplateItem item = this.parseTag(templateTags.get(index).getText()); 

			if (item != null) {
				item = this.findTag(item, items);
			}

			if (item != null) {
				String label = item.getLabel();
				if (label == null || label.trim().length() == 0) {
					label = item.getDefaultLabel();
				}
				String url = item.getUrl();
				if (label == null || label.trim().length() == 0) {
					label = url;
				}
				
				if (item.getType().equals("Anchor") && label.length() > 0 && url.length() > 0) {

					// notes
					String notes = item.getNotes();
					if (notes == null) {
						notes = "";
					} else {
						notes = " " + notes + " ";
					}

					if (label.toLowerCase().startsWith(unnamed.G.L(""))) {
						html.append(unnamed.G.L("") + label + "" + notes + unnamed.G.L("") + label + unnamed.G.L(""));
					} else {
						appendTagHtml(html, controllerPath, label, notes, item.getOption(), currentCategory);
						
					}
					
				} else if (item.getType().equals("Image") && label.length() > 0) {
					html.append(unnamed.G.L("") + label + unnamed.G.L(""));
					
				} else if (item.getType().equals("Text") && label.length() > 0) {
					html.append( label );
				}
				
			}
			
			end = tag.getEnd() + 1;
		}
		
		html.append( content.substring(end));
		
		return html.toString();
	}
	
	private void appendTagHtml(final StringBuffer html, final String controllerPath, final String label, final String notes, String option, 
			final String currentCategory) {

		// If an empty field is passed, it should be replaced with the "Other" keyword.
		String category = currentCategory;
		if (category == null || category.trim().length() == 0) {
			category = "Other";
		}
		
		if (option.equalsIgnoreCase(unnamed.G.L(""))) {

			html.append(unnamed.G.L("") + notes + unnamed.G.L("") + label + unnamed.G.L(""));

		} else if (option.equalsIgnoreCase(unnamed.G.L("")) || option.equalsIgnoreCase(unnamed.G.L(""))) { 

			html.append(unnamed.G.L("") + notes + unnamed.G.L("") + label + unnamed.G.L(""));
			
		} else if (option.equalsIgnoreCase(unnamed.G.L("")) || option.equalsIgnoreCase(unnamed.G.L(""))
				|| option.equalsIgnoreCase(unnamed.G.L(""))) {

			html.append(unnamed.G.L("") + notes + unnamed.G.L("") + label + unnamed.G.L(""));

		} else if (option.equalsIgnoreCase(unnamed.G.L(""))) {

			html.append(unnamed.G.L("") + notes + unnamed.G.L("") + label + unnamed.G.L(""));

		} else if (option.equalsIgnoreCase(unnamed.G.L("")) || option.equalsIgnoreCase(unnamed.G.L(""))) {

			html.append(unnamed.G.L("") + notes + unnamed.G.L("") + label + unnamed.G.L(""));

		} else if (option.equalsIgnoreCase(unnamed.G.L("")) || option.equalsIgnoreCase(unnamed.G.L(""))) {

			html.append(unnamed.G.L("") + notes + unnamed.G.L("") + label + unnamed.G.L(""));

		} else if (
				(option.equalsIgnoreCase(unnamed.G.L("")) || option.equalsIgnoreCase(unnamed.G.L("")))
				&& category.equals("Restaurant")) {
			
			html.append(unnamed.G.L("") + notes + unnamed.G.L("") + label + unnamed.G.L(""));
		
		} else if (AppConfig.getInstance().getBooleanValue(unnamed.G.L("")) ) {
			html.append(unnamed.G.L("") + option + unnamed.G.L("") + notes + unnamed.G.L("") + label + unnamed.G.L(""));
		
		} else {
			
			html.append(unnamed.G.L("") + controllerPath + unnamed.G.L("") + option + "" + notes + 
					unnamed.G.L("") + label + unnamed.G.L(""));
		
		}

	}
	

	private String errorMessage;
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * 
	 * Restores the template by copying Header.bak, Footer.bak and CenterBody.bak over the
	 * matching .jsp files.
	 *
	 * @return
	 */
	public boolean restoreBackup(final String pathToBackup) {
		final File folder = new File (pathToBackup);
		final File headerBak = new File (pathToBackup + FileUtil.PATH_SEPARATOR + "Header.bak");
		final File footerBak = new File (pathToBackup + FileUtil.PATH_SEPARATOR + "Footer.bak");
		final File centerBodyBak = new File (pathToBackup + FileUtil.PATH_SEPARATOR + "CenterBody.bak");
		
		if (!headerBak.exists() || !footerBak.exists() || !centerBodyBak.exists()) {
			errorMessage = "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists." ;
			return false;
		}

		templateDir = folder;
		try {
			FileUtil.copyFile(headerBak, new File (pathToBackup + FileUtil.PATH_SEPARATOR + "Header.jsp"));
			FileUtil.copyFile(footerBak, new File (pathToBackup + FileUtil.PATH_SEPARATOR + "Footer.jsp"));
			FileUtil.copyFile(centerBodyBak, new File (pathToBackup + FileUtil.PATH_SEPARATOR + "CenterBody.jsp"));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		loaded = true;
        return true;
		
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void setDescription(final String description) { this.description = description; }

	public File getHeaderFile() {
		if (!local) {
			this.fetchTemplate();
		}

		if (this.backupMode) {
			return new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "Header.bak");
		} else {
			return new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "Header.jsp");
		}
	}

	public void setSubCategory(final String subCategory) { this.subCategory = subCategory; }

	public File getTemplateDir () { return this.templateDir; }

	private TemplateItem findTag( final TemplateItem item, final List<TemplateItem> templateItems ) {
		if (templateItems == null || templateItems.size() == 0) {
			return null;
		}

		for (int index = 0, count = 0; count < templateItems.size(); index++, count++) {
			if (templateItems.get(index).equals(item)){
				return templateItems.get(index);
			}
		}

		return null;
	}

	/**
	 * Template folders are named like template_5 and are ordered by the number after the first underscore,
	 * higher numbers first. Folders without an underscore come last. If the part after the underscore is not
	 * numeric, the more recently modified folder comes first.
	 */
	@Override
	public int compareTo(final SiteTemplate o) {
		
		String myTemplateName = this.templateDir.getName();
		String oTemplateName = o.templateDir.getName();
		
		int myIndex = myTemplateName.indexOf ('_');
		int oIdx = oTemplateName.indexOf ('_');
		
		// -- if folder names do not contain _, it does not make sense to sort them anyway. Return equal.
		if (myIndex == -1 && oIdx == -1) {
			return 0;
		}
		if (myIndex == -1) {
			return 1;
		}
		if (oIdx == -1) {
			return -1;
		}
		
		int x1 = 0, x2 = 0;
		try {
			x1 = Integer.parseInt ( myTemplateName.substring(myIndex + 1));
			x2 = Integer.parseInt ( oTemplateName.substring(oIdx + 1));
		} catch (Exception e) {
			// Perhaps not a numeric. The more recently modified folder comes first.
			if (this.templateDir != null && o.templateDir != null) {
				if (this.templateDir.lastModified() > o.templateDir.lastModified()) {
					return -1;
				} else {
					return 1;
				}
			}
			return 0;
		}
		
		
		// Give preference to the higher number.
		if (x1 > x2) {
			return -1;
		} else {
			return 1;
			
		}
		
		
	}
	
	private TemplateItem parseTag( final String tag ) {
		if (tag != null && tag.length() > 11) {
			String debugStr = tag;

			int end = tag.length() - 1;
			debugStr = debugStr.substring( 9, end );
			
			final TemplateItem item = new TemplateItem();
			if (item.parse(debugStr)) {
				return item;
			} else {
				LoggingFW.log(40000, this, unnamed.G.L("") + templateDir.getName() + unnamed.G.L("") + debugStr);
							
			}
		}
		
		return null;
		
		
	}

	private static final String SYN_VAR_PATTERN = "\\$SYN_VAR\\([^\\)][^\\$]*";
	public List<TemplateItem> getTemplateTags() {

		if (!loaded) {
			return null;
		}

		List<RegexMatch> headerTags = null;

		String headerTagsString, footerTagsString, centerDivTagsString;

		try {
			headerTagsString = FileUtil.readFile(this.getHeaderFile());
			centerDivTagsString = FileUtil.readFile(this.getCenterBodyFile());
			footerTagsString = FileUtil.readFile(this.getFooterFile());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}
		
		final String allTagsString = headerTagsString + " " + centerDivTagsString + " " + footerTagsString;
		
		// get all matches of the pattern
		headerTags = new ArrayList<RegexMatch> (10);
		RegexUtils.findAll(allTagsString, SYN_VAR_PATTERN, headerTags);
		
		final List<TemplateItem> allTagsList = new ArrayList<TemplateItem> (10);

		TemplateItem tag = null;
		for (int index = 0, count = 0; count < headerTags.size(); index++, count++) {
			tag = parseTag(headerTags.get(index).getText());
			if (tag != null && !allTagsList.contains(tag)) {	// --- skip tags that were already collected
				allTagsList.add(tag);
			}
		}
		
		return allTagsList;
	}
	
	
	/**
	 * Get the URL of the template
	 * @return
	 */
	public String getTemplateUrl() {
		if (!local) {
			return SyncherClient.getPrimaryServer() + StaticConfig.getInstance().getControllerPath() + unnamed.G.L("") +
				this.getTemplateDir().getName();
		} else {
			return StaticConfig.getInstance().getControllerPath() + unnamed.G.L("") + this.getTemplateDir().getName();
		}
		
	}

	public String getMainCategory() { return mainCategory; } 
	
	/**
	 * Get the URL of the container for the template. The URL may be fetched remotely or from local
	 * @return
	 */
	public String getTemplateLocation() {
		if (local) {
			return StaticConfig.getInstance().getControllerPath() + unnamed.G.L("") + this.getTemplateDir().getName();
		} else {
			return SyncherClient.getPrimaryServer() + StaticConfig.getInstance().getControllerPath() + unnamed.G.L("") + this.getTemplateDir().getName();
		}
	}

	
	public boolean isUsingBackup () {
		return this.backupMode;
	}
	
	public File getTemplateMetaFile() {
		if (!local) {
			this.fetchTemplate();
		}
		return new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "Template.meta");
	}
	
	/*
	 * Copies the default extendedStyles.css into the resources folder of the template when the template has none.
	 */
	private void copyDefaultStylesheet() {
		
		// Does the extendedStyles.css file exist?
		final File cssFile = new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "resources/" + "extendedStyles.css" );
		if (cssFile.exists()) {
		
			return;
		}

		final File defaultCss = new File (StaticConfig.getInstance().getDataFolder() + unnamed.G.L("") + FileUtil.PATH_SEPARATOR + "extendedStyles.css" );
		if (defaultCss.exists() ) {
			try {
				FileUtil.copyFile(defaultCss, cssFile);
				LoggingFW.log(20000, this, unnamed.G.L("") + this.templateDir.getPath());
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} else {
			LoggingFW.log(40000, this, unnamed.G.L(""));
		}
		
	}
	
	
	public File getResourcesDir() { 
		if (!local) {
			this.fetchTemplate();
		}
		return new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "resources/" );		
	}

	public void setTemplateName(String name) { this.templateName = name; }
	public boolean isLocal() { 
		return local; 
	} 
	
	public File getCenterBodyFile() {
		if (!local) {
			this.fetchTemplate();
		}

		if (this.backupMode) {
			return new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "CenterBody.bak");
		} else {
			return new File (templateDir.getPath() + FileUtil.PATH_SEPARATOR + "CenterBody.jsp");
		}
	}
	
	public void setLocal (final boolean local) { this.local = local;
	
		// -- a remote template counts as loaded
		if (!this.local) {
			this.loaded = true;
		}
	}
		
	private boolean checkVariableSyntax (final File file, final StringBuffer errors) {
		try {
			final String fileContents = FileUtil.readFile(file);
			
			final String patternNumber = unnamed.G.L(""); 

			final List<RegexMatch> tags = new ArrayList<RegexMatch> (10);
			RegexUtils.findAll(fileContents, patternNumber, tags);
			int end;
			for (int index = 0, count = 0; count < tags.size(); index++, count++) {
				RegexMatch tag = tags.get(index);
				end = tag.getEnd() + 1;
				if (fileContents.length() >= end) {
					char ch = fileContents.charAt(end);
					if (ch != '$') {
						errors.append(tag.getText() + unnamed.G.L(""));
						return false;
					}
				}
			}
			return true;
			
		} catch (IOException e) {
			errors.append(e.getMessage());
			return false;
		}
		
	}

	public String getDescription() { return description; }
	public void setTemplateDir(File templateDir) { this.templateDir = templateDir; }
	public String getTemplateName() { return templateName; }


}
