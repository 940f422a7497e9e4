package com.velronia.sradef.template;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.http.client.HttpClient;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;
import com.velronia.sradef.dump.DefinitionSync;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Encapsulates
 * - The folder corresponding to the template on disk
 * - Meta data about the template such as if backup files should be used for the template.
 * - Information about the template such as the name, category, etc.
 */

public class Template implements Comparable<Template> {
	
	/**
	 * Specifies the "Template Name" key in the data file that stores all meta data about the template
	 */
	public static final String TEMPLATE_NAME_KEY = "TemplateName";
	
	/**
	 * Specifies the "Main Category" key in the data file that stores all meta data about the template
	 */
	public static final String MAIN_CATEGORY_KEY = "MainCategory";
	
	/**
	 * Specifies the "Sub Category" key in the data file that stores all meta data about the template
	 */
	public static final String SUB_CATEGORY_KEY = "SubCategory";

	/**
	 * Specifies the "Description" key in the data file that stores all meta data about the template
	 */
	public static final String DESCRIPTION_KEY = "Description";
	
	private static final String SYN_VAR_PATTERN = "\\$SYN_VAR\\([^\\)][^\\$]*";

	/**
	 * Stores if this object is properly initialized.
	 * When false, the template files are generated from the definition source the first time they are needed.
	 */
	private boolean initialized;

	/**
	 * Record whether we have already generated the files or not for this template
	 */
	private boolean filesPrepared;

	private File folder;
	private String templateName;
	private String mainCategory;
	private String subCategory;
	private String description;

	/**
	 * Stores the last error that occurred. Used during validation of the template.
	 * This is useful for reporting back to the user what the error was so it can be corrected
	 */
	private String lastError;

	/**
	 * Stores the flag to notify that this template is using backup files for header, footer and center body files
	 */
	private boolean useBackups = false;

	/**
	 * Manages if the template has been properly loaded from disk or not
	 */
	private boolean loaded = false;

	public Template() {
		super();
		this.initialized = true;
		this.filesPrepared = false;
	}

	/**
	 * Generates the template files and downloads its resources into the template folder
	 */
	private void generateFiles() {
		if (filesPrepared) {
			return;
		}

		this.folder = new File(System.getProperty(StringDecoder.decode(""), "") + FileUtils.SEPARATOR + StringDecoder.decode("") + FileUtils.SEPARATOR + this.folder.getName());
		if (!this.folder.exists()) {
			this.folder.mkdirs();
		}
		String sourcePath = DefinitionSync.getBaseDirectory() + ServerConfig.getInstance().getLastVersion() +  StringDecoder.decode("") + this.folder.getName();
		try {
			String buffer =  FileUtils.readTextFile(sourcePath);
			List<String> resources = new ArrayList<String>(20);
			StringBuffer header = new StringBuffer();
			StringBuffer footer = new StringBuffer();
			StringBuffer centerBody = new StringBuffer();
			StringBuffer metadata = new StringBuffer();
			DefinitionSync ds = new DefinitionSync();
			ds.readHeaderFields(buffer, header, footer, centerBody, metadata, resources);

			FileUtils.writeFile(new File(folder.getPath() + FileUtils.SEPARATOR + "Header.jsp"), header.toString());
			FileUtils.writeFile(new File(folder.getPath() + FileUtils.SEPARATOR + "Footer.jsp"), footer.toString());
			FileUtils.writeFile(new File(folder.getPath() + FileUtils.SEPARATOR + "CenterBody.jsp"), centerBody.toString());
			FileUtils.writeFile(new File(folder.getPath() + FileUtils.SEPARATOR + "Template.meta"), metadata.toString());

			File resourcesFolder = new File(folder.getPath() + FileUtils.SEPARATOR + "resources/");
			if (!resourcesFolder.exists()) {
				resourcesFolder.mkdirs();
			}

			for (int i=0; i < resources.size(); i++) {
				String url = DefinitionSync.getBaseDirectory() + resources.get(i);
				String resourcePath = url.substring(url.lastIndexOf('=') + 1);
				HttpClient.checkFile(folder.getPath() + FileUtils.SEPARATOR + "resources/" + resourcePath, url);
			}
			
		} catch (java.io.IOException ece) {
			LoggingFW.log(40000, this, ece.getMessage(), ece);
		}
		
		this.filesPrepared = true;
	}

	/**
	 * @param value to set
	 */
	public void setTemplateName(String value) {
		this.templateName = value;
	}
	
	/**
	 * @param value to set
	 */
	public void setDescription(String value) {
		this.description = value;
	}
	
	/**
	 * @param value to set
	 */
	public void setMainCategory(String value) {
		this.mainCategory = value;
	}
	
	/**
	 * @return the main category to which this template belongs
	 */
	public String getMainCategory() {
		return this.mainCategory;
	}

	/**
	 * @param variable to be parsed to a {@link TemplateEntry}
	 * @return the {@link TemplateEntry} created from the variable. null otherwise
	 */
	private TemplateEntry parseVariable(String variable) {
		if (variable != null && variable.length() > 11) {
			// Take the $SYN_VAR( and ) part from the input variable, so the internal parsing can be done in a simplified manner
			variable = variable.substring(9, variable.length() - 1);
			TemplateEntry entry = new TemplateEntry();
			if (entry.parse(variable)) {
				return entry;
			}
			LoggingFW.log(40000, this, StringDecoder.decode("") + folder.getName() + StringDecoder.decode("") + variable);
		}
		return null;
	}

	/**
	 * @return true if the template files do not need to be generated
	 */
	public boolean isInitialized () {
		return this.initialized;
	}

	/**
	 * @return meta data file for this template
	 */
	public File getMetaFile() {
		if (!this.initialized) {
			this.generateFiles();
		}
		return new File(folder.getPath() + FileUtils.SEPARATOR + "Template.meta");
	}

	/**
	 * Returns the footer file for this template
	 * If the useBackups flag is set, returns the backup file. Otherwise returns the actual footer file.
	 * @return footer file for this template
	 */
	public File getFooterFile() {
		if (!this.initialized) {
			this.generateFiles();
		}
		if (this.useBackups) {
			return new File(folder.getPath() + FileUtils.SEPARATOR + "Footer.bak");
		}
		return new File(folder.getPath() + FileUtils.SEPARATOR + "Footer.jsp");
	}

	/**
	 * @return header file for this template
	 */
	public File getHeaderFile() {
		if (!this.initialized) {
			this.generateFiles();
		}
		if (this.useBackups) {
			return new File(folder.getPath() + FileUtils.SEPARATOR + "Header.bak");
		}
		return new File(folder.getPath() + FileUtils.SEPARATOR + "Header.jsp");
	}

	/**
	 * @return the location where the template is present on disk
	 */
	public File getFolder() {
		return this.folder;
	}

	/**
	 * Restores the header, footer and center body files in the given folder from their backup copies
	 * @param path folder of the template
	 * @return true if all backup files exist. false otherwise
	 */
	public boolean restoreFromBackup(String path) {
		File templateFolder = new File(path);
		File headerBackup = new File(path + FileUtils.SEPARATOR + "Header.bak");
		File footerBackup = new File(path + FileUtils.SEPARATOR + "Footer.bak");
		File centerBodyBackup = new File(path + FileUtils.SEPARATOR + "CenterBody.bak");
		if (headerBackup.exists() && footerBackup.exists() && centerBodyBackup.exists()) {
			this.folder = templateFolder;
			try {
				FileUtils.copyFile(headerBackup, new File(path + FileUtils.SEPARATOR + "Header.jsp"));
				FileUtils.copyFile(footerBackup, new File(path + FileUtils.SEPARATOR + "Footer.jsp"));
				FileUtils.copyFile(centerBodyBackup, new File(path + FileUtils.SEPARATOR + "CenterBody.jsp"));
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			}
			this.loaded = true;
			return true;
		}
		this.lastError = "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists.";
		return false;
	}

	/**
	 * @return resources folder of this template
	 */
	public File getResourcesFolder() {
		if (!this.initialized) {
			this.generateFiles();
		}
		return new File (this.folder.getPath() + FileUtils.SEPARATOR + "resources/");
	}

	/**
	 * @param value value to set
	 */
	public void setSubCategory(String value) {
		this.subCategory = value;
	}
	
	/**
	 * @return sub category of this template
	 */
	public String getSubCategory() {
		return this.subCategory;
	}
	
	/**
	 * @return description of this template
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * @return name of this template
	 */
	public String getTemplateName() {
		return this.templateName;
	}

	/**
	 * @return true if loaded from disk. false otherwise
	 */
	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * @return center body file for this template
	 */
	public File getCenterBodyFile() {
		if (!this.initialized) {
			this.generateFiles();
		}
		if (this.useBackups) {
			return new File(folder.getPath() + FileUtils.SEPARATOR + "CenterBody.bak");
		}
		return new File(folder.getPath() + FileUtils.SEPARATOR + "CenterBody.jsp");
	}

	/**
	 * Returns the list of {@link TemplateEntry}'s that match a $SYN_VAR expression
	 * @return list of {@link TemplateEntry} instances for this template.
	 */
	public List<TemplateEntry> getVariables() {
		if (!this.loaded) {
			return null;
		}
		try {
			String buf = FileUtils.readFileAsString(getHeaderFile()) + StringDecoder.decode("") + FileUtils.readFileAsString(getCenterBodyFile()) + StringDecoder.decode("") + FileUtils.readFileAsString(getFooterFile());
			List<MatchResult> tempMatches = new ArrayList<MatchResult> (10);
			RegexUtils.findAll(buf, SYN_VAR_PATTERN, tempMatches);
			
			List <TemplateEntry> entries = new ArrayList<TemplateEntry> (10);
			TemplateEntry tmp;
			for (int j=0; j <tempMatches.size(); j++) {
				tmp = parseVariable(tempMatches.get(j).getText());
				if (tmp != null && !entries.contains(tmp)) {
					entries.add(tmp);
				}
			}
			return entries;
		} catch (IOException ioe) {
			LoggingFW.log (40000, this, ioe.getMessage(), ioe);
			return null;
		}
	}

	/**
	 * Sets the initialization flag
	 * If the template is not initialized, the loaded flag is set to true as well, since its files are generated on demand.
	 * @param value to be set to flag
	 */
	public void setInitialized(boolean value) {
		this.initialized = value;
		if (!this.initialized) {
			this.loaded = true;
		}
	}

	/**
	 * Records the location on disk where the template can be found
	 * @param folder to set
	 */
	public void setFolder(File folder) {
		this.folder = folder;
	}

	/**
	 * Loads the template from the folder. The folder must have all the necessary markers for the template to be valid.
	 * If the template is not valid and deleteOnFailure is set, the folder is deleted from the file system in most cases
	 * @return true if everything goes fine. Otherwise false is returned
	 * @param deleteOnFailure should the folder be deleted if template creation fails 
	 */
	public boolean loadFromFolder(File folder, boolean deleteOnFailure) {
		File metaFile = new File(folder.getPath() + FileUtils.SEPARATOR + "Template.meta");
		if (!metaFile.exists()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") +folder.getName() + StringDecoder.decode(""));
			if (deleteOnFailure) {
				FileUtils.deleteDirectory(folder);
			}
			return false;
		} else {		
			// Check if the Template.meta file has necessary information or not
			Properties p = new Properties();
			try {
				FileReader reader = new FileReader (metaFile);
				p.load(reader);
				reader.close();
				
				this.templateName = p.getProperty(TEMPLATE_NAME_KEY);
				this.mainCategory = p.getProperty(MAIN_CATEGORY_KEY);
				this.subCategory = p.getProperty(SUB_CATEGORY_KEY);
				this.description = p.getProperty(DESCRIPTION_KEY);
				this.folder = folder;

				
				if (this.templateName == null || this.mainCategory == null || this.subCategory == null || this.description == null || this.templateName.length() == 0 || this.mainCategory.length() == 0 || this.subCategory.length() == 0 || this.description.length() == 0) {
					LoggingFW.log(30000, this, StringDecoder.decode("") +folder.getName() + StringDecoder.decode(""));
					this.lastError = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty.";
					if (deleteOnFailure) {
						FileUtils.deleteDirectory(folder);
					}
					return false;
				}
	
				// $SYN_VAR tags in the header and footer must be properly terminated
				StringBuffer hfErrors = new StringBuffer();
				if (!this.checkHeaderAndFooter(folder.getPath(), hfErrors)) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + folder.getPath() + StringDecoder.decode("") + hfErrors.toString());
					this.lastError = StringDecoder.decode("") + hfErrors.toString();
					return false;
				}
	
				File header = new File(folder.getPath() + FileUtils.SEPARATOR + "Header.jsp");
				File footer = new File(folder.getPath() + FileUtils.SEPARATOR + "Footer.jsp");
				File centerBody = new File(folder.getPath() + FileUtils.SEPARATOR + "CenterBody.jsp");
				if (!header.exists() || !footer.exists() || !centerBody.exists()) { 
					LoggingFW.log(30000, this, StringDecoder.decode("") +folder.getName() + StringDecoder.decode(""));
					this.lastError = StringDecoder.decode("") + folder.getName() + StringDecoder.decode("");
					if (deleteOnFailure) {
						FileUtils.deleteDirectory(folder);
					}
					return false;
				}
	
				// All the necessary files have been found. Check the required markers in the header
				StringBuffer errorList = new StringBuffer();
				if (!this.checkRequiredMarkers(header, errorList)) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + folder.getPath() + StringDecoder.decode("") + header.getName() + StringDecoder.decode("") + errorList.toString());
					this.lastError = StringDecoder.decode("") + header.getName() + StringDecoder.decode("") + errorList.toString();
					if (deleteOnFailure) {
						FileUtils.deleteDirectory(folder);
					}
					return false;
				}
				this.copyExtendedStyles();
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + folder.getName() + StringDecoder.decode("") + ioe.getMessage(), ioe);
				return false;
			}
			this.loaded = true;
		}
		return true;
	}
	
	/**
	 * Instructs this instance to use the backup version of the files
	 */
	public void enableBackupMode() {
		this.useBackups = true;
	}

	/**
	 * Copies extendedStyles.css from the home directory into the resources folder of this template if it is not there yet
	 */
	private void copyExtendedStyles() {
		File extended = new File (this.folder.getPath() + FileUtils.SEPARATOR + "resources/" + "extendedStyles.css");
		if (extended.exists()) {
			return; // nothing to be done
		}
		File rootLevel = new File (ServerConfig.getInstance().getHomeDirectory() + StringDecoder.decode("") + FileUtils.SEPARATOR + "extendedStyles.css");
		if (!rootLevel.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		} else {
			try {
				FileUtils.copyFile(rootLevel, extended);
				LoggingFW.log(20000, this, StringDecoder.decode("") + folder.getPath());
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			}
		}

	}

	/**
	 * Checks if the header and footer files of the specified path are valid. That is all the $SYN_VAR variables in the files really end with $
	 * @param path to check
	 * @return true if the template is valid or not
	 */
	private boolean checkHeaderAndFooter(String path, StringBuffer errors) {
		// Check the syntax of the markers
		File header = new File(path + FileUtils.SEPARATOR + "Header.jsp");
		File footer = new File(path + FileUtils.SEPARATOR + "Footer.jsp");

		this.checkVariableSyntax(header, errors);
		this.checkVariableSyntax(footer, errors);

		if (errors.length() == 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Checks the syntax of the $SYN_VAR's in the supplied file. Each match must be followed by a $
	 * @param file to check
	 * @param errors list of errors found
	 * @return true if everything is good. Otherwise false is returned
	 */
	private boolean checkVariableSyntax(File file, StringBuffer errors) {
		try {
			String buf = FileUtils.readFileAsString(file);
			String pattern = StringDecoder.decode("");
			List <MatchResult> matches = new ArrayList<MatchResult>();
			RegexUtils.findAll(buf, pattern, matches);
			int next;
			MatchResult match;
			for (int i=0; i < matches.size(); i++) {
				match = matches.get(i);
				next = match.getEnd() + 1;
				if (buf.length() >= next && buf.charAt(next) != '$') {
					errors.append(match.getText() + StringDecoder.decode(""));
					return false;
				}
			}
		} catch (IOException ioe) {
			errors.append(ioe.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if the required markers are available in the supplied file
	 * Ensures that the files have header and footer markers defined.
	 * @param file to check
	 * @return true if all are available
	 */
	private boolean checkRequiredMarkers(File file, StringBuffer errors) {
		boolean flag = true;
		String headerStartMarker = StringDecoder.decode("");
		String headerEndMarker = StringDecoder.decode("");
		String footerStartMarker = StringDecoder.decode("");
		String footerEndMarker = StringDecoder.decode("");
		
		try {
			String buf = FileUtils.readFileAsString(file);
			if (buf.indexOf(headerStartMarker) < 0) {
				errors.append(StringDecoder.decode("") + headerStartMarker + StringDecoder.decode(""));
				flag = false;
			}		
	
			if (buf.indexOf(headerEndMarker) < 0) {
				errors.append(StringDecoder.decode("") + headerEndMarker + StringDecoder.decode(""));
				flag = false;
			}		
			
			if (buf.indexOf(footerStartMarker) < 0) {
				errors.append(StringDecoder.decode("") + footerStartMarker + StringDecoder.decode(""));
				flag = false;
			}		
			
			if (buf.indexOf(footerEndMarker) < 0) {
				errors.append(StringDecoder.decode("") + footerEndMarker + StringDecoder.decode(""));
				flag = false;
			}
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			errors.append(ioe.getMessage());
			flag = false;
		}
		return flag;
	}

	/**
	 * Finds the matching item for the supplied item
	 * @param item to find
	 * @param items where matches must be found
	 * @return the matching TemplateEntry. null otherwise
	 */
	private TemplateEntry findMatchingItem (TemplateEntry item, List<TemplateEntry> items) {
		if (items == null || items.size() == 0) {
			return null;
		}
		for (int j=0; j < items.size(); j++) {
			if (items.get(j).equals(item)) {
				return items.get(j);
			}
		}
		return null;
	}
	
	/**
	 * Renders the input text with the supplied TemplateEntry info
	 * @param input to render
	 * @param items containing input text
	 * @param category name of the category to which this render belongs
	 * @return the rendered text, or an empty string if the input could not be read
	 */
	public String render(File input, List<TemplateEntry> items, String category) {
		StringBuffer output = new StringBuffer(1024 * 4);
		String buf;
		try {
			buf = FileUtils.readFileAsString(input);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + input.getAbsolutePath() + StringDecoder.decode("") + ioe.getMessage(), ioe);
			return "";
		}

		List <MatchResult> tempMatches = new ArrayList<MatchResult> (10);
		RegexUtils.findAll(buf, SYN_VAR_PATTERN, tempMatches);
		
		MatchResult match;
		int start = 0;
		TemplateEntry tmp;
		String urlValue = "";
		String fallback = "";
		TemplateEntry existing;
		String rootDir = ServerConfig.getInstance().getLastVersion();
		for (int j=0; j <tempMatches.size(); j++) {
			match = tempMatches.get(j);
			output.append(buf.substring(start, match.getStart()));
			tmp = parseVariable(tempMatches.get(j).getText());
			if (tmp != null) {
				existing = findMatchingItem(tmp, items);
			} else { 
				existing = null;
			}
			if (existing != null) {
				// Link itself is not provided, so fallback to next option
				if (existing.getUrl() == null || existing.getUrl().trim().length() == 0) {
					urlValue = existing.getFallback();
				} else {
					urlValue = existing.getUrl();
				}
				fallback = existing.getLabel();

				// Neither link nor fallback is provided, so use the label
				if (urlValue == null || urlValue.trim().length() == 0) { 
					urlValue = fallback;
				}
				if (existing.getType().equals("Anchor") && urlValue.length() > 0 && fallback.length() > 0) {
					String extra = existing.getExtra();
					String extraStuff = "";
					if (extra != null) {
						extraStuff = StringDecoder.decode("") + extra + StringDecoder.decode("");
					}
					if (urlValue.toLowerCase().startsWith(StringDecoder.decode(""))) {
						output.append(StringDecoder.decode("")).append(urlValue).append("").append(extraStuff).append(StringDecoder.decode("")).append(urlValue).append(StringDecoder.decode(""));
					} else {
						this.appendRenderedItem(output, rootDir, urlValue, extraStuff, existing.getLabel(), category);
					}
				} else {
					if (existing.getType().equals("Image") && urlValue.length() > 0) {
						output.append(StringDecoder.decode("")).append(urlValue).append(StringDecoder.decode(""));
					} else {
						if (existing.getType().equals("Text") && urlValue.length() > 0) {
							output.append(urlValue);
						} 
					}
				}
			} 
			start = match.getEnd() + 1;
		}
		
		output.append(buf.substring(start));
		return output.toString();
	}
	
	/**
	 * @param buffer to use for saving the results
	 * @param rootDir folder to use as root for the resources
	 * @param resourcePath (typically a link to the image on this web server or on the web)
	 * @param extraStuff (extra data to be appended to the anchor link)
	 * @param userLabel label to use for this resource
	 * @param catName category name to which this resource belongs
	 */
	private void appendRenderedItem(StringBuffer buffer, String rootDir, String resourcePath, String extraStuff, String userLabel, String catName) {
		if (catName == null || catName.trim().length() == 0) {
			catName = "Other";
		}
		if (userLabel.equalsIgnoreCase(StringDecoder.decode(""))) {
			buffer.append(StringDecoder.decode("")).append(extraStuff).append(StringDecoder.decode("")).append(resourcePath).append(StringDecoder.decode(""));
		} else if (userLabel.equalsIgnoreCase(StringDecoder.decode("")) || userLabel.equalsIgnoreCase(StringDecoder.decode(""))) {
			buffer.append(StringDecoder.decode("")).append(extraStuff).append(StringDecoder.decode("")).append(resourcePath).append(StringDecoder.decode(""));
		} else if (userLabel.equalsIgnoreCase(StringDecoder.decode("")) || userLabel.equalsIgnoreCase(StringDecoder.decode("")) || userLabel.equalsIgnoreCase(StringDecoder.decode(""))) {
			buffer.append(StringDecoder.decode("")).append(extraStuff).append(StringDecoder.decode("")).append(resourcePath).append(StringDecoder.decode(""));
		} else if (userLabel.equalsIgnoreCase(StringDecoder.decode(""))) {
			buffer.append(StringDecoder.decode("")).append(extraStuff).append(StringDecoder.decode("")).append(resourcePath).append(StringDecoder.decode(""));
		} else if (userLabel.equalsIgnoreCase(StringDecoder.decode("")) || userLabel.equalsIgnoreCase(StringDecoder.decode(""))) {
			buffer.append(StringDecoder.decode("")).append(extraStuff).append(StringDecoder.decode("")).append(resourcePath).append(StringDecoder.decode(""));
		} else if (userLabel.equalsIgnoreCase(StringDecoder.decode("")) || userLabel.equalsIgnoreCase(StringDecoder.decode(""))) {
			buffer.append(StringDecoder.decode("")).append(extraStuff).append(StringDecoder.decode("")).append(resourcePath).append(StringDecoder.decode(""));
		} else if ((userLabel.equalsIgnoreCase(StringDecoder.decode("")) || userLabel.equalsIgnoreCase(StringDecoder.decode(""))) && catName.equals("Restaurant")) {
			buffer.append(StringDecoder.decode("")).append(extraStuff).append(StringDecoder.decode("")).append(resourcePath).append(StringDecoder.decode(""));
		} else if (SettingsRegistry.getInstance().getBoolean(StringDecoder.decode(""))){
			buffer.append(StringDecoder.decode("")).append(userLabel).append(StringDecoder.decode("")).append(extraStuff).append(StringDecoder.decode("")).append(resourcePath).append(StringDecoder.decode(""));
		} else {
			buffer.append(StringDecoder.decode("")).append(rootDir).append(StringDecoder.decode("")).append(userLabel).append("").append(extraStuff).append(StringDecoder.decode("")).append(resourcePath).append(StringDecoder.decode(""));
		}
	}

	public String getLastError() {
		return this.lastError;
	}

	public boolean isUsingBackups() {
		return this.useBackups;
	}

	/*
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Template input) {
		String str1 = folder.getName();
		String str2 = input.folder.getName();

		int l1 = str1.indexOf('_');
		int l2 = str2.indexOf('_');

		if (l1 == -1 && l2 == -1) return 0;
		if (l1 == -1) return 1;
		if (l2 == -1) return -1;

		try {
			int num1 = Integer.parseInt(str1.substring(l1+1));
			int num2 = Integer.parseInt(str2.substring(l2+1));
			if (num1 > num2) return -1;
			else return 1;
		} catch (Exception e) {
			// Not numbered, compare by modification time instead
		}

		if (folder != null && input.folder != null) {
			if (folder.lastModified() > input.folder.lastModified()) return -1;
			return 1;
		}
		return 0;
	} 

	/**
	 * @return key of the template; prefixed by the base directory when the template is not initialized
	 */
	public String getTemplateKey() {
		if (this.initialized) {
			return ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("") + this.getFolder().getName();
		} 
		return DefinitionSync.getBaseDirectory() + ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("") + this.getFolder().getName();
	}

	/**
	 * @return location of the template; prefixed by the base directory when the template is not initialized
	 */
	public String getTemplateLocation() {
		if (this.initialized) {
			return ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("") + this.getFolder().getName();
		} 
		return DefinitionSync.getBaseDirectory() + ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("") + this.getFolder().getName();
	}

} // End of Template
