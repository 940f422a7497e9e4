/*
 * Loads and validates one template kept as a folder holding Template.meta, Header.jsp,
 * CenterBody.jsp and Footer.jsp, then renders those pages by replacing $SYN_VAR placeholders with
 * supplied variable values. loadTemplate reads the meta properties, runs the syntax and
 * required-token checks, and only then marks the instance loaded. getVariables and renderTemplate
 * both find placeholders with VAR_PATTERN and turn them into TemplateVariable objects through
 * parseVariable. For a non-local template, the header, body, footer, meta and resources getters
 * first call fetchFromServer, which runs once per instance, points folder at a local directory and
 * downloads the files there. backupMode switches the header, body and footer getters to the .bak
 * copies.
 */
package com.velronia.sradef.template;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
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
 * This class loads 1 and only 1 template. 
 * 
 */

public class TemplateFolder implements Comparable<TemplateFolder>{

	/**
	 * Keys read from Template.meta by loadTemplate; all four must be present and non-empty or the
	 * load fails.
	 */
	public static final String MAIN_CATEGORY = "MainCategory";
	public static final String SUB_CATEGORY = "SubCategory";
	public static final String DESCRIPTION = "Description";
	public static final String TEMPLATE_NAME = "TemplateName";
	
	/**
	 * Matches "$SYN_VAR(", then one character other than ')', then any run of characters up to but
	 * not including the next '$'. The match therefore ends just before a '$' or at the end of the
	 * content, and checkVariableSyntax relies on the '$' that follows.
	 */
	private static final String VAR_PATTERN = "\\$SYN_VAR\\([^\\)][^\\$]*";
	
	private File folder;              // Folder holding the template files
	/**
	 * Set by loadTemplate after every check passes, by loadFromBackup, or by setLocal(false);
	 * getVariables returns null while it is false.
	 */
	private boolean loaded = false;
	private String description;
	private String mainCategory;
	private String subCategory;
	private String templateName;
	private boolean backupMode;
	/**
	 * Defaults to true; when false, the file getters download the template before building their
	 * paths.
	 */
	private boolean local;
	/**
	 * Stops fetchFromServer from running more than once per instance.
	 */
	private boolean fetched;
	/**
	 * Filled by the failure paths of loadTemplate and loadFromBackup and read through
	 * getErrorMessage.
	 */
	private String errorMessage;
	
	public TemplateFolder(){
		backupMode = false;
		local = true;
		fetched = false;
	}
	
	
	/**
	 * No shown method clears the flag, so once set, the header, body and footer getters keep
	 * returning .bak files.
	 */
	public void enableBackupMode(){
		backupMode = true;
	}
	
	/**
	 * Returns false at the first match that is directly followed by a character other than '$',
	 * appending that match's text to errorMessage. A read failure appends the exception message
	 * and also returns false.
	 */
	private boolean checkVariableSyntax(File file, StringBuffer errorMessage){		
		String content;
		try {
			content = FileUtils.readFile(file);
			String pattern = unnamed.I.d("");
			List<RegexMatch> list = new ArrayList<RegexMatch>();
			RegexUtils.findAll(content, pattern, list);
			for (int index = 0; index < list.size(); index++){
				RegexMatch current = list.get(index);
				int end = current.getEnd();
				// A match that runs to the end of the content has no following character, so it is
				// skipped without an error.
				if (content.length() > end+1){
					if (content.charAt(end+1) == '$'){
						continue;
					}else{
						errorMessage.append(current.getText() + unnamed.I.d(""));
						return false;
					}
				}
			}
			return true;
		} catch (IOException e) {
			errorMessage.append(e.getMessage());
		}
		return false;
	}
	
	public String getMainCategory(){
		return mainCategory;
	}
	
	public String getDescription(){
		return description;
	}

	/**
	 * A local template yields a path relative to the controller path; otherwise the primary server
	 * is prepended. getPublicUrl builds the same string.
	 */
	public String getTemplateUrl(){
		if (local){
			return StaticConfig.getInstance().getControllerPath() + unnamed.I.d("") + getFolder().getName() ;
		}else{
			return SyncherClient.getPrimaryServer()  + StaticConfig.getInstance().getControllerPath() + unnamed.I.d("") + getFolder().getName();
		}
	}

	
	/*
	 * Appends a link for the given sub category to the content.
	 */
	private void appendCategoryLink(StringBuffer content, String systemPath, String name, String target, String subCategory, String pageCategory){
		
		// A blank page category becomes "Other", which matters only to the branch below that
		// requires "Restaurant".
		if (pageCategory == null || pageCategory.trim().length() == 0)
			pageCategory = "Other";

		// Sub-categories are compared case-insensitively. Each branch writes its own fixed link
		// shape around target and name and returns, so the first matching branch wins.
		if (subCategory.equalsIgnoreCase(unnamed.I.d(""))){
			content.append(unnamed.I.d("")).append(target).append(unnamed.I.d("")).append(name).append(unnamed.I.d(""));
			return;
		}
		
		else if (subCategory.equalsIgnoreCase(unnamed.I.d("")) || subCategory.equalsIgnoreCase(unnamed.I.d(""))){
			content.append(unnamed.I.d("")).append(target).append(unnamed.I.d("")).append(name).append(unnamed.I.d(""));
			return;
		}
		
		else if (subCategory.equalsIgnoreCase(unnamed.I.d("")) || subCategory.equalsIgnoreCase(unnamed.I.d("")) ||	subCategory.equalsIgnoreCase(unnamed.I.d("")) ){
			content.append(unnamed.I.d("")).append(target).append(unnamed.I.d("")).append(name).append(unnamed.I.d(""));
			return;
		}
		
		else if (subCategory.equalsIgnoreCase(unnamed.I.d(""))){
			content.append(unnamed.I.d("")).append(target).append(unnamed.I.d("")).append(name).append(unnamed.I.d(""));
			return;
		}
		
		else if (subCategory.equalsIgnoreCase(unnamed.I.d("")) || subCategory.equalsIgnoreCase(unnamed.I.d(""))){
			content.append(unnamed.I.d("")).append(target).append(unnamed.I.d("")).append(name).append(unnamed.I.d(""));
			return;
		}
		
		else if (subCategory.equalsIgnoreCase(unnamed.I.d("")) || subCategory.equalsIgnoreCase(unnamed.I.d(""))){
			content.append(unnamed.I.d("")).append(target).append(unnamed.I.d("")).append(name).append(unnamed.I.d(""));
			return;
		}
		
		else if ((subCategory.equalsIgnoreCase(unnamed.I.d("")) || subCategory.equalsIgnoreCase(unnamed.I.d(""))) && pageCategory.equals("Restaurant")){
			content.append(unnamed.I.d("")).append(target).append(unnamed.I.d("")).append(name).append(unnamed.I.d(""));
			return;
		}
		
		else{
			
			// The generic link has two forms chosen by a boolean application setting: one embeds
			// only subCategory, the other also prefixes systemPath.
			if (AppConfig.getInstance().getBooleanValue(unnamed.I.d(""))){
				content.append(unnamed.I.d("")).append(subCategory).append(unnamed.I.d("")).append(target).
				append(unnamed.I.d("")).append(name).append(unnamed.I.d(""));
				return;
			}else{
				content.append(unnamed.I.d("")).append(systemPath).append(unnamed.I.d("")).append(subCategory).append("").append(target).
				append(unnamed.I.d("")).append(name).append(unnamed.I.d(""));
				return;
			}
		}

	}

	public String getSubCategory(){
		return subCategory;
	}
	
	public void setFolder(File folder){
		this.folder = folder;
	}
	
	/**
	 * For a remote template the fetch runs first, because it can replace folder with the local
	 * download directory before the path is built.
	 */
	public File getHeaderFile(){
		if (!local)
			fetchFromServer();
		
		if (backupMode)
			return new File(folder.getPath() + FileUtils.SEPARATOR + "Header.bak");
		else
			return new File(folder.getPath() + FileUtils.SEPARATOR + "Header.jsp");
	}
	
	public boolean isLoaded(){
		return loaded;
	}

	/**
	 * An existing resources/extendedStyles.css is left untouched. A copy failure or a missing
	 * source is only logged, so loadTemplate still succeeds.
	 */
	private void copyExtendedStyles() {
		File destinationFile = new File(folder.getPath() + FileUtils.SEPARATOR + "resources/" + "extendedStyles.css");
		if (destinationFile.exists())
			return;

		File sourceFile = new File(StaticConfig.getInstance().getDataFolder() + unnamed.I.d("") + FileUtils.SEPARATOR + "extendedStyles.css");
		if (sourceFile.exists()){
			try {
				FileUtils.copyFile(sourceFile, destinationFile);
				LoggingFW.log(20000, this, unnamed.I.d("") + folder.getPath());
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}else{
			LoggingFW.log(40000, this, unnamed.I.d(""));
		}
			
	}
	
	
	public void setMainCategory(String mainCategory){
		this.mainCategory = mainCategory;
	}
	
	/**
	 * This methods checks that all necessary tokens exist in the given file.
	 */
	private boolean checkRequiredTokens(File file, StringBuffer errorMessage){
		// All four tokens are checked without stopping early, so errorMessage lists every missing
		// one; only a read error returns at once.
		boolean ok = true;
		String firstToken = unnamed.I.d("");
		String secondToken = unnamed.I.d("");
		String thirdToken = unnamed.I.d("");
		String fourthToken = unnamed.I.d("");
		
		try {
			String content = FileUtils.readFile(file);
			if (content.indexOf(firstToken)<0){
				errorMessage.append(unnamed.I.d("") + firstToken + unnamed.I.d(""));
				ok = false;
			}
			if (content.indexOf(secondToken)<0){
				errorMessage.append(unnamed.I.d("") + secondToken + unnamed.I.d(""));
				ok = false;
			}
			if (content.indexOf(thirdToken)<0){
				errorMessage.append(unnamed.I.d("") + thirdToken + unnamed.I.d(""));
				ok = false;
			}
			if (content.indexOf(fourthToken)<0){
				errorMessage.append(unnamed.I.d("") + fourthToken + unnamed.I.d(""));
				ok = false;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			errorMessage.append(e.getMessage());					
			return false;
		}				
		
		return ok;
	}
	
	
	public void setSubCategory(String subCategory){
		this.subCategory = subCategory;
	}
	
	public String getTemplateName(){
		return templateName;
	}

	public boolean isBackupMode(){
		return backupMode;
	}
	
	/**
	 * Marking a template remote sets loaded without any validation, since its files are fetched on
	 * demand. Setting it back to local does not reset loaded.
	 */
	public void setLocal(boolean isLocal){
		this.local = isLocal;
		if (!this.local)
			loaded = true;
	}
	
	public File getCenterBodyFile(){
		if (!local)
			fetchFromServer();
		
		if (backupMode)
			return new File(folder.getPath() + FileUtils.SEPARATOR + "CenterBody.bak");
		else
			return new File(folder.getPath() + FileUtils.SEPARATOR + "CenterBody.jsp");			
	}
	 
	/**
	 * All three .bak files must exist. On success, folder points at the given path and each .bak
	 * is copied over its .jsp. Copy errors are only logged, and the method still returns true and
	 * sets loaded.
	 */
	public boolean loadFromBackup(String folder) {
		File backFolder = new File(folder);
		File headerBakFile = new File(folder + FileUtils.SEPARATOR + "Header.bak");
		File footerBakFile = new File(folder + FileUtils.SEPARATOR + "Footer.bak");
		File cbodyBakFile = new File(folder+ FileUtils.SEPARATOR + "CenterBody.bak");
		
		if (!headerBakFile.exists() || !footerBakFile.exists() || !cbodyBakFile.exists()){	
			errorMessage =  "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists.";
			return false;
		}
			
		this.folder = backFolder;
		try {
			FileUtils.copyFile(headerBakFile, new File(folder +  FileUtils.SEPARATOR + "Header.jsp"));
			FileUtils.copyFile(footerBakFile, new File(folder +  FileUtils.SEPARATOR + "Footer.jsp"));
			FileUtils.copyFile(cbodyBakFile, new File(folder +  FileUtils.SEPARATOR + "CenterBody.jsp"));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		loaded = true;
		return true;
	}
	
	/**
	 * Strings of 11 characters or fewer are rejected. For example, "$SYN_VAR(ab)" has 12
	 * characters and substring(9, 11) gives "ab"; "$SYN_VAR(a)" has 11 and returns null.
	 */
	private TemplateVariable parseVariable(String variableTokenized) {
		if (variableTokenized == null || variableTokenized.length() <= 11)
			return null;
		
		// Strip the "$SYN_VAR(" prefix and the last character
		variableTokenized = variableTokenized.substring(9, variableTokenized.length()-1);
					
		TemplateVariable var = new TemplateVariable();						

		// TemplateVariable.parse decides validity; on failure the folder name and inner text are
		// logged and null is returned.
		if (var.parse(variableTokenized)){
			return var;
		}else{
			LoggingFW.log(40000, this, unnamed.I.d("") + folder.getName() + unnamed.I.d("") + variableTokenized);
		}
		
		return null;
	}
	
	public void setDescription(String description){
		this.description = description;
	}

	/**
	 * Copies the text between placeholder matches unchanged and writes a rendering for each match.
	 * If the file cannot be read, the method returns an empty string.
	 */
	public String renderTemplate(File file, List<TemplateVariable> variableValues, String pageCategory){
		StringBuffer sb = new StringBuffer(4096);
		String content = null;
		
		try {
			content = FileUtils.readFile(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + file.getAbsolutePath() + unnamed.I.d("") + e.getMessage(), e);
			return "";
		}
		
		List<RegexMatch> headerList = new ArrayList<RegexMatch>(10);
		RegexUtils.findAll(content, VAR_PATTERN, headerList);
		
		int srcIndex = 0;
		String sPath = StaticConfig.getInstance().getControllerPath();
		for (int headerIndex = 0; headerIndex < headerList.size(); headerIndex++){
			RegexMatch headerMatch = headerList.get(headerIndex);
				sb.append(content.substring(srcIndex, headerMatch.getStart()));
				// A placeholder whose parsed variable has no equal in variableValues produces no
				// output, but the text around it is still copied.
				TemplateVariable var = parseVariable(headerList.get(headerIndex).getText());
					
				if (var!=null){
					var = findVariable(var, variableValues);						
				}
				
				if (var != null){
					// The text falls back from value to default value to title. For example, value
					// "  ", default null and title "Home" give "Home".
					String text = var.getValue();
					if (text == null || text.trim().length() == 0)
						text = var.getDefaultValue();
					
					String title = var.getTitle();
					
					if (text == null || text.trim().length() == 0){
						text = title;
					}
					
					// An Anchor needs both non-empty text and a non-empty title. Text that starts
					// with a certain prefix is written as a direct link; any other text goes
					// through appendCategoryLink, with attribs passed as the target.
					if (var.getType().equals("Anchor") && text.length() > 0 && title.length() > 0) {
						String optionalTags= var.getOptionalTags();
						String attribs = "";
						if (optionalTags != null)
							attribs = unnamed.I.d("") + optionalTags + unnamed.I.d("");
						
						if (text.toLowerCase().startsWith(unnamed.I.d(""))) {
							sb.append(unnamed.I.d("")).append(text).append("").append(attribs)
							 .append(unnamed.I.d("")).append(text).append(unnamed.I.d(""));
						} else {
							appendCategoryLink(sb, sPath, text, attribs, var.getCategory(), pageCategory);
						}
					}else if (var.getType().equals("Image") && text.length() > 0){
						sb.append(unnamed.I.d("")).append(text).append(unnamed.I.d(""));
					}else if (var.getType().equals("Text") && text.length() > 0){
						sb.append(text);
					}
				}
				// Copying resumes at getEnd()+1 of the match, the same offset checkVariableSyntax
				// inspects.
				srcIndex = headerMatch.getEnd() + 1; 
		}
		
		// Appends whatever follows the last match, or the whole file when there are no matches.
		sb.append(content.substring(srcIndex));

		return sb.toString();
	}
		
	
	public boolean isLocal(){
		return local;
	}
	/**
	 * Checks run in order: meta file exists, required meta fields are set, header and footer
	 * variable syntax is valid, the three page files exist, and the header holds its required
	 * tokens. deleteFolderOnFailure removes the folder on most of these failures, but not on a
	 * syntax failure or a read error.
	 */
	public boolean loadTemplate(File folder, boolean deleteFolderOnFailure){

		File templateFile = new File(folder.getPath() + FileUtils.SEPARATOR + "Template.meta");
		if (!templateFile.exists()){
			LoggingFW.log(30000, this, unnamed.I.d("") + folder.getName() + unnamed.I.d(""));
			// Delete the folder
			if (deleteFolderOnFailure)
				FileUtils.deleteFolder(folder);

			return false;
		}

		Properties prop = new Properties();
		try {
			FileReader fr = new FileReader(templateFile);
			prop.load(fr);
			fr.close();
			templateName = prop.getProperty(TEMPLATE_NAME);
			mainCategory = prop.getProperty(MAIN_CATEGORY);
			subCategory = prop.getProperty(SUB_CATEGORY);
			description = prop.getProperty(DESCRIPTION);
		
			// folder is assigned before validation, so it still points here when a later check
			// fails.
			this.folder = folder;
					
			if (templateName == null || mainCategory == null 
					|| subCategory == null || description == null 
					|| templateName.length() == 0|| mainCategory.length() == 0 
					|| subCategory.length() == 0|| description.length() == 0){
				
				LoggingFW.log(30000, this, unnamed.I.d("") + folder.getName() + unnamed.I.d(""));
				errorMessage = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty.";
				// Delete the folder
				if (deleteFolderOnFailure)
					FileUtils.deleteFolder(folder);
				
				return false;
			}				
			
			// Now check the syntax validity of the variables in the header and footer
			StringBuffer sb = new StringBuffer();
			boolean valid = checkHeaderFooter(folder.getPath(), sb);
			if (!valid){
				LoggingFW.log(40000, this, unnamed.I.d("") + folder.getPath() + unnamed.I.d("") + sb.toString());
				errorMessage = unnamed.I.d("") + sb.toString();
				return false;
			}
			
			// Everything is ok. Now let's check the existence of other necessary files
			File headerFile = new File(folder.getPath() + FileUtils.SEPARATOR + "Header.jsp");
			File footerFile = new File(folder.getPath() + FileUtils.SEPARATOR + "Footer.jsp");
			File cbodyFile = new File(folder.getPath() + FileUtils.SEPARATOR + "CenterBody.jsp");
									
			if (!headerFile.exists() || !footerFile.exists() || !cbodyFile.exists()){
				LoggingFW.log(30000, this, unnamed.I.d("") + folder.getName() + unnamed.I.d(""));
				errorMessage = unnamed.I.d("") + folder.getName() + unnamed.I.d("");
			
            
				
				// If the files do not exist, there is no way to load it	
				if (deleteFolderOnFailure)
					FileUtils.deleteFolder(folder);
				
				return false;
			}
			
			// Then check the header for the necessary tokens
			StringBuffer sbHeader = new StringBuffer();
			boolean validHeader = checkRequiredTokens(headerFile, sbHeader);
	        if (!validHeader) {
	        	LoggingFW.log(30000, this, unnamed.I.d("") + folder.getPath() + unnamed.I.d("") + headerFile.getName() + unnamed.I.d("") + sbHeader.toString());

	        	errorMessage = unnamed.I.d("") + headerFile.getName() + unnamed.I.d("") + sbHeader.toString();
	        	
	        	// Delete the folder
	        	if (deleteFolderOnFailure)
	        		FileUtils.deleteFolder(folder);
	        	
	        	return false;					        	
	        }
				
			
			// Copy the extended style sheet into the resources folder
			copyExtendedStyles();
			// loaded becomes true only after every check has passed and the styles copy has been
			// attempted.
			loaded = true;
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + folder.getName() + unnamed.I.d("") + e.getMessage(), e);
			return false;
		}					
		
		return true;
	}
	
	
	// This method checks that there are no syntax errors in the header and footer
	private boolean checkHeaderFooter(String folder, StringBuffer sb) {
		// Both files are always checked. The result depends only on whether anything was appended
		// to sb, not on the booleans returned by checkVariableSyntax.
		File headerFile = new File(folder + FileUtils.SEPARATOR + "Header.jsp");
		File footerFile = new File(folder + FileUtils.SEPARATOR + "Footer.jsp");
		
		
		checkVariableSyntax(headerFile, sb);
		checkVariableSyntax(footerFile, sb);
		
		if (sb.length()==0)
			return true;
		else
			return false;
	}


	/**
	 * Returns the first list element equal to variable under TemplateVariable.equals; a null or
	 * empty list gives null.
	 */
	private TemplateVariable findVariable(TemplateVariable variable, List<TemplateVariable> variables) {
		if (variables == null || variables.size() == 0)
			return null;
		
		for (int index = 0; index < variables.size(); index++){
				if (variables.get(index).equals(variable))
					return variables.get(index);
		}
		
		return null;
	}

	
	/**
	 * Concatenates header, body and footer, so a remote template is fetched here. Duplicates are
	 * dropped through contains, keeping the first occurrence in file order. Returns null when the
	 * template is not loaded or a file cannot be read.
	 */
	public List<TemplateVariable> getVariables(){
		if (!loaded)
			return null;
		try {
			String content = FileUtils.readFile(getHeaderFile()) + unnamed.I.d("") + FileUtils.readFile(getCenterBodyFile()) + unnamed.I.d("") + FileUtils.readFile(getFooterFile());
			// Now parse for variables. 
			
			
			
			List<RegexMatch> headerList = new ArrayList<RegexMatch>(10);
			RegexUtils.findAll(content, VAR_PATTERN, headerList);

			List<TemplateVariable> variables = new ArrayList<TemplateVariable>(10);
			for (int index = 0; index < headerList.size(); index++){
				TemplateVariable var = parseVariable(headerList.get(index).getText());
				if (var!=null && !variables.contains(var)){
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
	 * Redirects folder to a local directory built from a system property, keeping the same folder
	 * name. It then writes the four fetched texts and downloads each listed resource into
	 * resources/.
	 */
	private void fetchFromServer(){
		if (fetched)
			return;
		
		folder = new File(System.getProperty(unnamed.I.d(""), "") + FileUtils.SEPARATOR + unnamed.I.d("") + FileUtils.SEPARATOR +  folder.getName());
		if (!folder.exists())
			folder.mkdirs();
			
		String sourceFetchTemplateUrl = SyncherClient.getPrimaryServer()  + StaticConfig.getInstance().getControllerPath() + unnamed.I.d("") + folder.getName();
		try {
			String attributes = FileUtils.prepareUrl(sourceFetchTemplateUrl);
			List<String> resources = new ArrayList<String>(20);
			StringBuffer header = new StringBuffer();
			StringBuffer footer = new StringBuffer();
			StringBuffer cbody = new StringBuffer();
			StringBuffer meta = new StringBuffer();
			new SyncherClient().fetchTemplateDetails(attributes, header, footer, cbody, meta, resources);
			
			FileUtils.writeToFile(new File(folder.getPath() + FileUtils.SEPARATOR + "Header.jsp"), header.toString());
			FileUtils.writeToFile(new File(folder.getPath() + FileUtils.SEPARATOR + "Footer.jsp"), footer.toString());
			FileUtils.writeToFile(new File(folder.getPath() + FileUtils.SEPARATOR + "CenterBody.jsp"), cbody.toString());
			FileUtils.writeToFile(new File(folder.getPath() + FileUtils.SEPARATOR + "Template.meta"), meta.toString());
			File resourcesfolder = new File(folder.getPath() + FileUtils.SEPARATOR + "resources/");
			if (!resourcesfolder.exists())
				resourcesfolder.mkdirs();
			
			for (int index = 0; index < resources.size(); index++){
				String fileLocationUrl = SyncherClient.getPrimaryServer() + resources.get(index);
				// The resource's relative path is the text after the last '='. For example,
				// "...?file=img/logo.png" gives "img/logo.png".
				String filePath = fileLocationUrl.substring(fileLocationUrl.lastIndexOf('=') + 1);
				String targetPath = folder.getPath() + FileUtils.SEPARATOR + "resources/" + filePath;
				// A path that resolves outside resources/ is logged and skipped rather than
				// downloaded.
				if (!isInsideFolder(resourcesfolder, new File(targetPath))){
					LoggingFW.log(30000, this, "Skipping resource outside of the resources folder: " + filePath);
					continue;
				}
				com.velronia.commons.net.httpclient.FileDownloader.download(targetPath, fileLocationUrl);
			}
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		// Set even after a VelroniaException, so a failed fetch is not retried on later getter
		// calls.
		fetched = true;
	}
	
	/**
	 * Canonical paths resolve ".." segments before the comparison. Adding the separator keeps a
	 * sibling such as "resources2" from passing as a prefix match. An IOException counts as
	 * outside.
	 */
	private boolean isInsideFolder(File base, File file){
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	public File getFolder(){
		return folder;
	}
	

	// The following algorithm will add a new template first, and older ones later
	@Override
	public int compareTo(TemplateFolder oFolder) {
		// Orders by the number after the first '_', largest first. For example, "shop_12" against
		// "shop_7" gives -1, so shop_12 sorts first. Names without '_' sort after names with one.
		// A non-numeric suffix falls back to modification time, newest first.
		String me = folder.getName();
		String him = oFolder.folder.getName();
		int myIndex = me.indexOf('_');
		int himIndex = him.indexOf('_');
		
		// both second names do not exist
		if (myIndex == -1 && himIndex == -1){
			return 0;
		}else if (myIndex == -1){
			return 1;
		}else if (himIndex == -1){
			return -1;
		}
		
		try{
			int mySuffix = Integer.parseInt(me.substring(myIndex+1));
			int hisSuffix = Integer.parseInt(him.substring(himIndex+1));
			
			if (mySuffix > hisSuffix)
				return -1;
			else
				return 1;
		}catch(Exception e){
			// Fall back to the modification time of the folders
			if (folder != null && oFolder.folder != null){
				if (folder.lastModified() > oFolder.folder.lastModified())
					return -1;
				else
					return 1;
			}			
		}
		
		return 0;
	}

	public void setTemplateName(String templateName){
		this.templateName = templateName;
	}


	public File getFooterFile() {
		if (!local)
			fetchFromServer();

		if (backupMode)	
			return new File(folder.getPath() + FileUtils.SEPARATOR + "Footer.bak");
		else
			return new File(folder.getPath() + FileUtils.SEPARATOR + "Footer.jsp");
	}


	/**
	 * Fetches first for remote templates, like the other file getters.
	 */
	public File getTemplateMetaFile() {
		if (!local)
			fetchFromServer();			
		return new File(folder.getPath() + FileUtils.SEPARATOR + "Template.meta");
	}

	
	public File getResourcesFolder(){
		if (!local)
			fetchFromServer();
		return new File(folder.getPath() + FileUtils.SEPARATOR + "resources/");
	}

	
	/**
	 * Builds the same string as getTemplateUrl.
	 */
	public String getPublicUrl() {
		if (local){
			return StaticConfig.getInstance().getControllerPath() + unnamed.I.d("") + getFolder().getName() ;
		}	else{
			return SyncherClient.getPrimaryServer()  + StaticConfig.getInstance().getControllerPath() + unnamed.I.d("") + getFolder().getName();
		}
	}


	public String getErrorMessage() {
		return errorMessage;
	}


}
