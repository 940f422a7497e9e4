package com.velronia.sradef.template;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.match.MatchLocation;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.remote.TemplateListSyncer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Template implements Comparable {

	private File		directory;
	private String		templateName, mainCategory, subCategory, description, errorMessage;
	private boolean		loaded = false, useBackup = false, synced = true, fetched = false;

	public final int compareTo(Object object) {
		return compareVersions((Template) object);
	}

	/**
	 * Returns -1, if the comparison is in favor of this Template
	 * 0, if they are the same version
	 * 1, compTemplate is the latest version.
	 *
	 * @param compTemplate
	 * @return int -1, 0 or 1
	 */
	private int compareVersions(final Template compTemplate) {

		String dirName 		= directory.getName();
		String compDirName	= compTemplate.directory.getName();
		int pos1			= dirName.indexOf('_');
		int pos2			= compDirName.indexOf('_');

		// A and B without version stamp - treat them as same
		if( pos1 == -1 && pos2 == -1 ){
			return 0;
		}

		if(pos1 == -1){
			return 1;
		} else if(pos2 == -1){
			return -1;
		}

		try {
			return ( Integer.parseInt(dirName.substring(pos1 + 1)) > Integer.parseInt(compDirName.substring(pos2 + 1)) )? -1 : 1;

		} catch (Exception e) {
			if(directory == null || compTemplate.directory == null){
				return 0;
			} else {
				return (directory.lastModified() > compTemplate.directory.lastModified())? -1 : 1;
			}
		}
	}

	/**
	 * Makes sure that the Header.jsp has the following lines
	 * <%@page import="com.velronia.sradef.util.HostProfileManager, com.velronia.sradef.config.*"%>
	 * <%@ include file="HeaderVariables.jsp" %>
	 * <%@ include file="CommonHead.jsp" %>
	 * <%@ include file="EditorBar.jsp" %>
	 *
 	 * @param input1
	 * @return true if all essential instructions are correctly included in the jsp file.
	 */
	private boolean validateHeader(final File input1, final StringBuffer error){

 		final String LINE_TO_MATCH1 = "<%@page import=\"com.velronia.sradef.util.HostProfileManager, com.velronia.sradef.config.*\"%>";
		final String LINE_TO_MATCH2 = "<%@ include file=\"HeaderVariables.jsp\" %>";
 		final String LINE_TO_MATCH3 = "<%@ include file=\"CommonHead.jsp\" %>";
		final String LINE_TO_MATCH4 = "<%@ include file=\"EditorBar.jsp\" %>";
 		boolean returnValue = true;

		try {

			final String fileContent = TGlob.getFileContents(input1);
			if( fileContent.indexOf(LINE_TO_MATCH1) < 0 ) {
				error.append("Header.jsp file MUST contain a line that reads<br><code>" + LINE_TO_MATCH1 + "</code>");
				returnValue = false;
			}

			if( fileContent.indexOf(LINE_TO_MATCH2) < 0 ) {
				error.append("Header.jsp file MUST contain a line that reads<br><code>" + LINE_TO_MATCH2 + "</code>");
				returnValue = false;
			}

			if( fileContent.indexOf(LINE_TO_MATCH3) < 0 ) {
				error.append("Header.jsp file MUST contain a line that reads<br><code>" + LINE_TO_MATCH3 + "</code>");
				returnValue = false;
			}

			if( fileContent.indexOf(LINE_TO_MATCH4) < 0 ) {
				error.append("Header.jsp file MUST contain a line that reads<br><code>" + LINE_TO_MATCH4 + "</code>");
				returnValue = false;
			}

			return returnValue;

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			error.append(e.getMessage());
		}

		return false;
	}

	/**
	 * A variable MUST be followed by an additional dollar sign. This function will ascertain that each variable has a dollar sign
	 * at the end (not necessarily at the beginning).
	 *
	 * @param input1
	 * @return boolean true if the variables are good, false otherwise
	 */
	private static boolean validateVariables(final File input1, final StringBuffer error){

		try {

			final String fileContent			= TGlob.getFileContents(input1);
			final String TARGET_VARIABLE_REGEX 	= "\\$SYN_VAR\\([^\\)]*";
			final List list1			= new ArrayList();

			NetworkUtils.findAllMatches(fileContent, TARGET_VARIABLE_REGEX, list1);

			for( int i = 0; i < list1.size(); i++){
				final MatchLocation locationObj	= (MatchLocation) list1.get(i);
				final int pos		= locationObj.getEnd() + 1;

				// if the character following this variable is not a dollar sign then that is an error
				if( fileContent.length() < pos || fileContent.charAt(pos) == '$'){
					// Good
				} else {
					error.append(locationObj.getText() + ") does not appear to end in a Dollar sign.");
					return false;
				}

			}
			return true;

		} catch(IOException e){
			error.append(e.getMessage());
			return false;
		}
	}
	
	
	/**
	 * String variableStr should contain a delimited list, pipe (|) delimited, that has,
	 * Type, Name, Alternate Text, Link, Attributes.
	 *
	 * Type - Anchor or Text
	 * Name - Name of the variable (name appearing between $SYN_VAR())
	 * Alternate Text - The actual text that will appear as a replacement
	 * Link - Where to go when this is clicked. Only necessary for Anchor type vars.
	 * Attributes - HTML attribute(s) for this anchor or variable, such as STYLE="....". This will be included as it is.
	 *
	 * @param variableStr
	 * @return the parsed variable, or null if it could not be parsed
	 */
	private TemplateVariable parseVariable(final String variableStr) {

		if( variableStr != null && variableStr.length() > 11) {

			final String nameBlockStr = variableStr.substring(9, variableStr.length() - 1);

			// parse the variables
			TemplateVariable variable1 = new TemplateVariable();
			if( variable1.parse(nameBlockStr) ){
				return variable1;
			}

			LoggingFW.log(40000, this, "Error occurred reading a variable in " + directory.getName() + ". Variable = " + nameBlockStr );
		}
		return null;
	}

	private void syncFromServer() {

		// CRITICAL - This has to be done first
		if( fetched ){
			return;
		}

		directory = new File(System.getProperty("java.io.tmpdir", "") + TGlob.FILE_SEP + "localtmp.tmp" + TGlob.FILE_SEP + directory.getName());
		if( ! directory.exists() ){
			directory.mkdirs();
		}

		final String syncUrl 	= TemplateListSyncer.getSyncServerUrl() + StaticConfig.getInstance().getControllerPath() + "?operation=wsSiteSync&st=onetempl&tn=" + directory.getName();
		try {

			final String fileContent			= TGlob.fetchUrl(syncUrl);
			final List resourceLinksList	= new ArrayList(20);
			final StringBuffer headerSb		= new StringBuffer();
			final StringBuffer footerSb		= new StringBuffer();
			final StringBuffer bodySb		= new StringBuffer();
			final StringBuffer metaSb		= new StringBuffer();
			final TemplateListSyncer tls	= new TemplateListSyncer();

			tls.loadFromXml(fileContent, headerSb, footerSb, bodySb, metaSb, resourceLinksList);

			// Save some of the important contents now
			TGlob.saveToFile(new File(directory.getPath() + TGlob.FILE_SEP + "Header.jsp"), headerSb.toString() );
			TGlob.saveToFile(new File(directory.getPath() + TGlob.FILE_SEP + "Footer.jsp"), footerSb.toString());
			TGlob.saveToFile(new File(directory.getPath() + TGlob.FILE_SEP + "CenterBody.jsp"), bodySb.toString());
			TGlob.saveToFile(new File(directory.getPath() + TGlob.FILE_SEP + "Template.meta"), metaSb.toString());

			// Make sure that resources directory exists
			File resourcesDir = new File(directory.getPath() + TGlob.FILE_SEP + "resources/");
			if( ! resourcesDir.exists() ){
				resourcesDir.mkdirs();
			}

			// FETCH RESOURCES
			for( int i = 0; i < resourceLinksList.size(); i++ ){
				final String resourceUrl = TemplateListSyncer.getSyncServerUrl() + (String)resourceLinksList.get(i);
				// Save the file
				final String fileName = resourceUrl.substring(resourceUrl.lastIndexOf('=') + 1 );
				final String targetPath = directory.getPath() + TGlob.FILE_SEP + "resources/" + fileName;
				if( ! isWithinDirectory(resourcesDir, new File(targetPath)) ){
					LoggingFW.log(40000, this, "Resource " + fileName + " for template " + directory.getName() + " is outside the resources directory and was not saved.");
					continue;
				}
				TGlob.downloadFile( targetPath, resourceUrl );
			}

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		fetched = true;
	}

	private static boolean isWithinDirectory(final File baseDir, final File file) {
		try {
			final String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public final File getCenterBodyFile() {
		if( ! synced ){
			// A sync has been demanded, call sync. Within sync, if a file is fetched, just fetched flag will be set, which will not fetch 2nd time
			syncFromServer();
		}

		if( useBackup ){
			return new File(directory.getPath() + TGlob.FILE_SEP + "CenterBody.bak");
		} else {
			return new File(directory.getPath() + TGlob.FILE_SEP + "CenterBody.jsp");
		}
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final File getFooterFile() {
		if( ! synced ){
			syncFromServer();
		}

		if( useBackup ){
			return new File(directory.getPath() + TGlob.FILE_SEP + "Footer.bak");
		} else {
			return new File(directory.getPath() + TGlob.FILE_SEP + "Footer.jsp");
		}
	}

	public final File getHeaderFile() {
		if( ! synced ){
			syncFromServer();
		}
		if( useBackup ){
			return new File(directory.getPath() + TGlob.FILE_SEP + "Header.bak");
		} else {
			return new File(directory.getPath() + TGlob.FILE_SEP + "Header.jsp");
		}
	}

	public final File getResourcesDir() {
		if( ! synced ){
			syncFromServer();
		}
		return new File(directory.getPath() + TGlob.FILE_SEP + "resources/");
	}

	public final String getMainCategory() {
		return mainCategory;
	}

	public final File getMetaFile() {
		if( ! synced ){
			syncFromServer();
		}

		return new File(directory.getPath() + TGlob.FILE_SEP + "Template.meta");
	}

	public final File getDirectory() {
		return directory;
	}

	public final String getTemplateName() {
		return templateName;
	}

	/**
	 * Load this Template from backup as base file names <Template>.bak. Errors while copying are logged.
	 *
	 * @param fromDirectory1
	 * @return true if the backup files exist
	 */
	public final boolean restoreFromBackup(String fromDirectory1) {

		// This is directly pointing to the template
		final File dir1 = new File(fromDirectory1);

		//	Check to make sure that those files exist
		final File headerFile1 = new File(fromDirectory1 + TGlob.FILE_SEP + "Header.bak");
		final File footerFile1 = new File(fromDirectory1 + TGlob.FILE_SEP + "Footer.bak");
		final File bodyFile1   = new File(fromDirectory1 + TGlob.FILE_SEP + "CenterBody.bak");

		if( headerFile1.exists() && footerFile1.exists() && bodyFile1.exists() ){
			directory = dir1;
		} else {
			errorMessage = "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists.";
			return false;
		}

		// Force them to be the current files
  		try {
			final File headerFile2 = new File(fromDirectory1 + TGlob.FILE_SEP + "Header.jsp");
			final File footerFile2 = new File(fromDirectory1 + TGlob.FILE_SEP + "Footer.jsp");
			final File bodyFile2   = new File(fromDirectory1 + TGlob.FILE_SEP + "CenterBody.jsp");

			TGlob.fileCopy(headerFile1, headerFile2);
			TGlob.fileCopy(footerFile1, footerFile2);
			TGlob.fileCopy(bodyFile1, bodyFile2);

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		// Mark it as loaded
		this.loaded = true;

		return true;
	}

	/**
	 * Loads a directory and its contents as an HTML template. An invalid template directory is removed.
	 *
	 * @param fromDirectory1
	 * @return true if the template was loaded
	 */
	public final boolean loadTemplate(File fromDirectory1, boolean recover) {

		// Check if there is a template file
		File metaDataFile = new File(fromDirectory1.getPath() + TGlob.FILE_SEP + "Template.meta" );

		// If the meta data file is missing, then do the following
		if( ! metaDataFile.exists() ){

			LoggingFW.log(30000, this, "The meta data file for template " + fromDirectory1.getName() +
					" is missing. Will remove it");

			File dir = fromDirectory1;
			TGlob.deleteDirectory(dir);
			return false;
		}

		Properties metaDataProps 	= new Properties();

		// At this step of execution, we know that the meta/description is present.
		try {

			FileReader fr	= new FileReader(metaDataFile);
			metaDataProps.load( fr );
			fr.close();

			// Initialize all template parameters
			templateName 	= metaDataProps.getProperty("TemplateName");
			mainCategory 		= metaDataProps.getProperty("MainCategory");
			subCategory 	= metaDataProps.getProperty("SubCategory");
			description 	= metaDataProps.getProperty("Description");
			directory 		= fromDirectory1;

			if( templateName == null || mainCategory == null || subCategory == null || description == null ||
				templateName.length() == 0 || mainCategory.length() == 0 || subCategory.length() == 0 || description.length() == 0 ){

				// Meta data file exists, however, some of the properties is not initialized correctly. Remove the template
				LoggingFW.log(30000, this, "The meta data file for template " + fromDirectory1.getName() + " is invalid");

				errorMessage = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty.";

				TGlob.deleteDirectory(fromDirectory1);
				return false;
			}

			// ValidateVariables
	   		StringBuffer error1 = new StringBuffer();
	   		String dir = fromDirectory1.getPath();
	   		File headerJspFile               	  = new File(dir + TGlob.FILE_SEP + "Header.jsp");
	   		File footerJspFile               	  = new File(dir + TGlob.FILE_SEP + "Footer.jsp");
			boolean tempBool                      = validateVariables( headerJspFile, error1 );
			tempBool &= validateVariables( footerJspFile, error1 );

			if( ! tempBool ){
				LoggingFW.log(40000, this, "Variable in template " + fromDirectory1.getPath() + " are not correct. " + error1.toString());
				errorMessage = "An error occurred in selecting this template. " + error1.toString();
				return false;
			}

			// At this point, we have a meta data file that has all properties - but, is there a header and a body as well?
			File headerFile = new File(fromDirectory1.getPath() + TGlob.FILE_SEP + "Header.jsp");
			File footerFile = new File(fromDirectory1.getPath() + TGlob.FILE_SEP + "Footer.jsp");
			File bodyFile   = new File(fromDirectory1.getPath() + TGlob.FILE_SEP + "CenterBody.jsp");

			if( ! headerFile.exists() || ! footerFile.exists() || ! bodyFile.exists() ){
				// Either Header, Footer or CenterBody file is missing. Remove the template

				LoggingFW.log(30000, this, "Either Header, Footer or CenterBody file is missing for " + fromDirectory1.getName() + " is invalid");

				errorMessage = "Either Header, Footer or CenterBody file is missing for " + fromDirectory1.getName() + " is invalid";

				TGlob.deleteDirectory(fromDirectory1);
				return false;
			}

			// Header file exists, but there may still be an error in the Header file
			StringBuffer error = new StringBuffer();
	   		if( ! validateHeader( headerFile, error ) ){

				LoggingFW.log(30000, this, "Error in template: " + fromDirectory1.getPath() + ". File: " + headerFile.getName() + ". " + error.toString());
				errorMessage = "Error in " + headerFile.getName() + ". " + error.toString() ;

				TGlob.deleteDirectory(fromDirectory1);
				return false;
			}

			// Special case - If extendedStyles.css does not exist, just rebuild it from templatePatch/extendedStyles.css
			if( ! new File(directory.getPath() + TGlob.FILE_SEP + "resources/extendedStyles.css").exists() ){

				// Well, does the patch file exist?
				File patchFile = new File( StaticConfig.getInstance().getDataFolder() + "templatePatch" + TGlob.FILE_SEP + "extendedStyles.css" );

				if( patchFile.exists() ){
					// YES
					try {

						TGlob.fileCopy(patchFile, new File(directory.getPath() + TGlob.FILE_SEP + "resources/extendedStyles.css") );

						// Say it
						LoggingFW.log(20000, this, "Patching template: " + directory.getPath() );

					} catch (IOException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);

						// Just ignore. It does not matter.
					}
				} else {
					LoggingFW.log(40000, this, "extendedStyles.css was not found in the templatePatch folder." );
				}
			}

			// Everything went OK. Set it to loaded
			this.loaded = true;

		} catch (IOException e) {
			LoggingFW.log(40000, this, "Could not load Template for " + fromDirectory1.getName() + ". " + e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Goes over header, Footer, and Center Body pages of the template and returns a list of TemplateVariable objects. IMPORTANT - This must be called AFTER
	 * the template has been loaded.
	 *
	 * @return the variables, or null if the template is not loaded or could not be read
	 */
	public final List getVariables() {
		if( ! loaded ){
			return null;
		}

		try {

			String content			= TGlob.getFileContents(getHeaderFile()) + " " + TGlob.getFileContents(getCenterBodyFile()) + " "  +  TGlob.getFileContents(getFooterFile());
			List locations 			= new ArrayList(10);
			final String REGEX  	= "\\$SYN_VAR\\([^\\)][^\\$]*";
			NetworkUtils.findAllMatches(content, REGEX, locations);

			List variables 	= new ArrayList(10);
			for( int i = 0; i < locations.size(); i++ ){
 				final TemplateVariable var = parseVariable( ((MatchLocation)locations.get(i)).getText() );
				if( var != null && ! variables.contains(var) ){
					variables.add(var);
				}
			}

			return variables;

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Replaces every variable in the input file with the value of the matching entry in variables
	 * and returns the resulting content.
	 *
	 * @param inputFile
	 * @param variables
	 * @param category
	 * @return the rendered content, or an empty string if the input file could not be read
	 */
	public final String renderTemplate(final File inputFile, final List /* TemplateVariable */ variables, String category) {

		final StringBuffer sb = new StringBuffer(4096);

		// Replace user variables and return
		String content = null;
		try {
			content = TGlob.getFileContents(inputFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Input file " + inputFile.getAbsolutePath() + " was not found. " + e.getMessage(), e);
			return "";
		}

		String TARGET_VARIABLE_REGEX 	= "\\$SYN_VAR\\([^\\)][^\\$]*";
		List locations 					= new ArrayList(10);
		NetworkUtils.findAllMatches(content, TARGET_VARIABLE_REGEX, locations);

		int startReplaceAt	= 0;
		final String cp		= StaticConfig.getInstance().getControllerPath();
		for(int i = 0; i < locations.size(); i++){

			MatchLocation locationObj	= (MatchLocation) locations.get(i);
			sb.append( content.substring(startReplaceAt, locationObj.getStart() ) );

 			// Now for each location, find out the TemplateVariable object
  			TemplateVariable userVar = parseVariable( ((MatchLocation)locations.get(i)).getText() );

  			if( userVar != null ){
  				userVar = findVariable( userVar, variables);
  			}

  			if( userVar != null ){

 				// if it starts with http, go for it
 				String resolvedLink = "", attribute = "";
 				String userTitle = userVar.getLink();
  				if( userTitle == null || userTitle.trim().length() == 0 ){
  					userTitle = userVar.getAlternateText();
   				}

   				String userLink = userVar.getKey();

 				if( userTitle == null || userTitle.trim().length() == 0 ){
 					userTitle = userLink;
 				}

 				if( userVar.getType().equals("Anchor") && userTitle.length() > 0 && userLink.length() > 0 ){

 					// HTML Link
  					if( userVar.getAttributes() == null){
  						attribute	= "";
  					} else {
  						attribute	= " " + userVar.getAttributes() + " ";
  					}

  					if( userTitle.toLowerCase().startsWith("http://")){
  						sb.append("<a href='" + userTitle + "'" + attribute + ">" + userTitle + "</a>" );
  					} else {
  						resolvedLink	= userVar.getResolvedLink();

  						if( category == null || category.trim().length() == 0 ){
  							category = "Other";
  						}

  						if( resolvedLink.equalsIgnoreCase("knowledgebase")) {
   							sb.append("<a href=\"KnowledgeBase.htm\"" + attribute + ">" + userTitle + "</a>" );
   						} else
   						if( resolvedLink.equalsIgnoreCase("forums") || resolvedLink.equalsIgnoreCase("forum")){
   							sb.append("<a href=\"forum\"" + attribute + ">" + userTitle + "</a>" );
   						} else
  						if( resolvedLink.equalsIgnoreCase("photo") || resolvedLink.equalsIgnoreCase("photos") || resolvedLink.equalsIgnoreCase("photoalbum")){
  							sb.append("<a href=\"photoalbum\"" + attribute + ">" + userTitle + "</a>" );
  						} else
  						// Special case "sitemap"
   						if( resolvedLink.equalsIgnoreCase("sitemap")) {
							sb.append("<a href=\"sitemap\"" + attribute + ">" + userTitle + "</a>" );
						} else
   						if( resolvedLink.equalsIgnoreCase("faq") || resolvedLink.equalsIgnoreCase("faqs")) {
							sb.append("<a href=\"FAQ.htm\"" + attribute + ">" + userTitle + "</a>" );
   						} else
   						if( resolvedLink.equalsIgnoreCase("event") || resolvedLink.equalsIgnoreCase("events")) {
							sb.append("<a href=\"events\"" + attribute + ">" + userTitle + "</a>" );
   						} else
   						if( (resolvedLink.equalsIgnoreCase("menu") || resolvedLink.equalsIgnoreCase("ordernow")) && category.equals("Restaurant")){
							sb.append("<a href=\"menu\"" + attribute + ">" + userTitle + "</a>" );
      					} else

   						// First check the mimicHtmlFiles
  						if( AppConfig.getInstance().getBooleanValue("mimicHtmlFiles") ){
  							sb.append("<a href='" + resolvedLink + ".htm'" + attribute + ">" + userTitle + "</a>" );

  						} else {
  							sb.append("<a href='" + cp + "?id=" + resolvedLink + "'" + attribute + ">" + userTitle + "</a>" );
  						}
  					}

 				} else if( userVar.getType().equals("Image") && userTitle.length() > 0 ){

 					// Image link
 					sb.append( "<img src='" + userTitle + "' />" );

 				} else if( userVar.getType().equals("Text") && userTitle.length() > 0 ){

 					sb.append(userTitle);
 				}
  			}

  			startReplaceAt	= locationObj.getEnd() + 1;
 		}

		// Do Append trick
 		sb.append( content.substring(startReplaceAt ) );

  		return sb.toString();
  	 }

	/**
	 * Returns the entry of list1 that equals var1, or null if there is none
	 *
	 * @param var1
	 * @param list1
	 * @return the matching entry or null
	 */
	private static TemplateVariable findVariable(final TemplateVariable var1, final List list1) {

		if( list1 == null || list1.size() == 0 ){
			return null;
		}

		for( int i = 0; i < list1.size(); i++ ){
			if( ((TemplateVariable)list1.get(i)).equals(var1) ){
				return (TemplateVariable)list1.get(i);
			}
		}
		return null;
	}

	public final void enableBackupMode(){
		useBackup = true;
	}

	public final void markForSync(boolean sync){
		synced = false;
		if( ! synced ){
			// Set it to loaded so that getVariables works; the files are fetched from the server on first access
			loaded = true;
		}
	}

	public final void setMainCategory(String mainCategory) {
		this.mainCategory = mainCategory;
	}

	public final void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public final void setDirectory(File file) {
		directory = file;
	}

	public final void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
}
