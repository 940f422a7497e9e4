package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.HtmlNormalizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.TreeStringBuilder;
import com.velronia.sradef.handler.webservice.ClientScriptConverter;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Page Manager is a class that provides methods to handle pages 
 * one at a time or in batches
 */
public class PageManager extends BaseRequestHandler {

	/**
	 * The maximum number of pages allowed during trial
	 */
	public static final int MAX_PAGES_DURING_TRIAL = 10;

	/**
	 * Saves the new page to the database and returns the new id. The returned value is
	 * -1 in case of failure 
	 *
	 * @param con
	 * @param siteName
	 * @param subject
	 * @param description
	 * @param keyword
	 * @param content
	 * @param categoryId
	 * @param shortName
	 * @param parentId
	 * @return
	 */
	public static int saveNewPage(Connection con, String siteName, String subject, String description,
			String keyword, String content, String categoryId, String shortName, int parentId) {

		ExMAPPING newPage = new ExMAPPING(con);

		newPage.setSUBJECT(subject);
		newPage.setKEYWORD(keyword);
		newPage.setDESCRIPTION(description);
		newPage.setCATID(new Integer(categoryId));
		newPage.setSHORTNAME(shortName);
		newPage.setPARENTID(new Integer(parentId));

		if (StaticConfig.getInstance().isHostBased()){
			if (siteName == null || siteName.length()==0){
				newPage.setSITENAME(null);
			}
			else{
				newPage.setSITENAME(siteName);
			}
		}
		else{
			newPage.setSITENAME(null);
		}
		
		if (!newPage.insert()) {
			// Meaning that insert failed
			return -1;
		}

		int pageId = newPage.getID();
		
		// Write the file
		PageRenderer r = new PageRenderer();
		r.writeVersionedFile(pageId, content, siteName);
		
		return pageId;
	}
	

	
	/**
	 * Shows an existing page in the page form
	 * @param siteName
	 * @param previewOnly If true, the display setting is taken from the request
	 */
	private void showPageForm(String siteName, boolean previewOnly){
		
		String sa_pageId = request.getParameter(StringDecoder.xorDecode(""));

		int pageId;
		try{
			pageId = Integer.parseInt(sa_pageId);
		}
		catch( NumberFormatException nfe){
			displayError(StringDecoder.xorDecode(""), 
						 StringDecoder.xorDecode(""));
			return;
		}
		
		ExMAPPING pageBean = new ExMAPPING(dbConnection);
		try {
			pageBean.fetchByPk(new Integer(pageId));
		}
		catch (NumberFormatException nfe){
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""), nfe);
			return;
		}
		catch (SQLException e) {
			LoggingFW.log(40000, 
						  this, 
						  new StringBuilder(StringDecoder.xorDecode(""))
							  .append(pageId).toString(), e);
			return;
		}
		
		
		if (!belongsToSite(siteName, pageBean)){
			displayError(StringDecoder.xorDecode(""), 
						 StringDecoder.xorDecode(""));
			return;
		}
		
		PageRenderer render = new PageRenderer();
		
		// The configured default is used unless the signed-in administrator has preferences
		String showSmallImageFirst = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""));
		ExSITEADMIN siteAdmin;
		if ((siteAdmin = (ExSITEADMIN) request.getSession().getAttribute(""))!=null){
			if (siteAdmin.getPreferences()!=null){
				showSmallImageFirst = siteAdmin.getPreferences().isShowSmallerImage() ? "" : ""; 
			}
		}
		if (previewOnly){
			showSmallImageFirst = request.getParameter(StringDecoder.xorDecode(""));
		}
		
		request.setAttribute("", pageId+"");
		request.setAttribute("", pageBean.getSUBJECT());
		request.setAttribute(StringDecoder.xorDecode(""), pageBean.getKEYWORD());
		request.setAttribute(StringDecoder.xorDecode(""), pageBean.getDESCRIPTION());
		request.setAttribute(StringDecoder.xorDecode(""), pageBean.getSHORTNAME());
		request.setAttribute(StringDecoder.xorDecode(""), showSmallImageFirst);

		String content = render.renderMapping(dbConnection, pageBean, false, request, null);
		
		// If the content has tags, the setting is switched over
		if (showSmallImageFirst.equals("")){
			if (containsTag(content)){
				showSmallImageFirst="";
				request.setAttribute(StringDecoder.xorDecode(""), showSmallImageFirst);
			}
		}
		
		if (showSmallImageFirst.endsWith("")){
			content = CommonUtil.unescapeContent(content);
		}
		
		request.setAttribute("", content);
		request.setAttribute(StringDecoder.xorDecode(""), siteName);

		TreeStringBuilder tree = new TreeStringBuilder(dbConnection);
		request.setAttribute(StringDecoder.xorDecode(""), tree.buildTreeFrom(pageBean.getCATID().intValue(), siteName));
		request.setAttribute(StringDecoder.xorDecode(""), buildPageOptions(siteName, pageBean));

		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	

	/**
	 * Finds all matches of the given pattern and returns their values
	 * @param source
	 * @param tag
	 * @return
	 */
	private List<String> findMatches(String source, String tag){
		List<String> list = new ArrayList<String>(10);
		List<RegexMatch> matches = new ArrayList<RegexMatch>(20);
		int foundElements = RegexUtil.findAll(source, tag, matches);

		for (int i =0;i<foundElements;i++){
			RegexMatch m = matches.get(i);
			try{
				list.add(m.getValue());
			}
			catch(NullPointerException e){
				// don't do anything
			}
		}

		return list;
	} 
		

	
	private void setPageFormAttributes(String subject, String shortName, String keyword, String description, String content, String categoryId, String parentId, String siteName, ExMAPPING pageBean){
		request.setAttribute("", parentId);
		request.setAttribute("", subject);
		request.setAttribute(StringDecoder.xorDecode(""), description);
		request.setAttribute(StringDecoder.xorDecode(""), keyword);
		request.setAttribute(StringDecoder.xorDecode(""), shortName);
		request.getSession().setAttribute("", content);
		request.setAttribute(StringDecoder.xorDecode(""), siteName);
		TreeStringBuilder tree = new TreeStringBuilder(dbConnection);
		request.setAttribute(StringDecoder.xorDecode(""), tree.buildTreeFrom(Integer.parseInt(categoryId), siteName));
		request.setAttribute(StringDecoder.xorDecode(""), buildPageOptions(siteName, pageBean));
		
	}
	
	/**
	 * Checks that the subject and the content of the page are present. If not, the form is
	 * shown again with an error message.
	 * @param subject Subject line of the page
	 * @param shortName Short name of the page
	 * @param siteName
	 * @param pageBean Page container object or NULL if none
	 * @return
	 */
	private boolean checkPageForm(String subject, String shortName, String siteName, ExMAPPING pageBean){
		
		String keyword = request.getParameter(StringDecoder.xorDecode(""));
		String desc = request.getParameter(StringDecoder.xorDecode(""));
		String content = request.getParameter(StringDecoder.xorDecode(""));
		String categoryId = request.getParameter(StringDecoder.xorDecode(""));
		String parentId = request.getParameter(StringDecoder.xorDecode(""));
		
		if (subject == null || subject.trim().length()==0){
			setPageFormAttributes(subject, shortName, keyword, desc, content, categoryId, parentId, siteName, pageBean);
			request.setAttribute("", 
								 StringDecoder.xorDecode(""));
			
			dispatchToJsp(StringDecoder.xorDecode(""));
			return false;
		}

		if (content == null || content.trim().length()==0){
			setPageFormAttributes(subject, shortName, keyword, desc, content, categoryId, parentId, siteName, pageBean);
			request.setAttribute("", 
								 StringDecoder.xorDecode(""));
			
			dispatchToJsp(StringDecoder.xorDecode(""));
			return false;
		}
		
		return true;
	}

	
	/**
	 * Delete a range of pages
	 * @param siteName
	 */
	private void deletePageRange(String siteName){
		
		PageRenderer render = new PageRenderer();
		String fromPageId = request.getParameter(StringDecoder.xorDecode(""));
		String toPageId = request.getParameter(StringDecoder.xorDecode(""));

		// Sanity check
		if (fromPageId==null){
			displayError(StringDecoder.xorDecode(""), 
					 StringDecoder.xorDecode(""));
			return;
		}
		if (toPageId==null){
			toPageId=fromPageId;
		}

		boolean success=true;
		int start = Integer.parseInt(fromPageId);
		int end = Integer.parseInt(toPageId);
		for (int startPageId= start;startPageId<=end;startPageId++){
			int code;
			if ((code=deletePage(render, siteName, startPageId+""))==-3){
				success = false;
				displayError(StringDecoder.xorDecode(""), 
							 StringDecoder.xorDecode(""));
				break;
			}
			if (code==-4){
				success = false;
				displayInternalServerError();
				break;
			}
		}
		if (success){
			worker.forwardTo(StringDecoder.xorDecode(""), request,
					 response);
		}
	}
	
	/**
	 * @param render
	 * @param siteName
	 * @param pageId
	 * @return 1 if the page was deleted
	 * @return -1 if page not belonging to this site
	 * @return -2 if page not found
	 * @return -3 invalid page id sent
	 * @return -4 database exception
	 */
	private int deletePage(PageRenderer render, String siteName, String pageId){
		ExMAPPING mapping = new ExMAPPING(dbConnection);
		try{
			if (mapping.fetchByPk(new Integer(pageId))){
				boolean belongsToThisSite = true;
				if (StaticConfig.getInstance().isHostBased()){
					// Unless the request comes from the default site, only pages of this site may be deleted
					if (!SiteTemplates.getInstance().isDefaultSite2(request)){
						belongsToThisSite=siteName.equals(mapping.getSITENAME());
					}
				}

				if (belongsToThisSite){
					// Delete the file too
					render.deleteFile(pageId, siteName);
					// Delete the record
					mapping.delete();
					return 1;
				}
				else{
					// This page does not belong to this site
					return -1;
				}
			}
			return -2;
		}catch(NumberFormatException e){
			return -3;
		}catch(SQLException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			return -4;
		}
	}
	
	/**
	 * Returns true if the page may be handled from the current site. Unless the request
	 * comes from the default site, only pages of this site are accepted.
	 * @param siteName
	 * @param mapping
	 * @return
	 */
	private boolean belongsToSite(String siteName, ExMAPPING mapping){
		if (StaticConfig.getInstance().isHostBased() && !SiteTemplates.getInstance().isDefaultSite2(request)){
			String pageSite = mapping.getSITENAME();
			if (siteName == null || siteName.length()==0){
				return pageSite == null || pageSite.length()==0;
			}
			return siteName.equals(pageSite);
		}
		return true;
	}
	
	/**
	 * Creates a the HTML for pulldown particularly for page list
	 * shown to the user.
	 * @return
	 */
	private String buildPageOptions(String siteName, ExMAPPING pageMapping){
		
		StringBuffer buffer = new StringBuffer();
		
		// Add the parent name here by looking up what's stored in the pageMapping
		int pageId;
		if (pageMapping==null){
			pageId = 0;
		}
		else{
			pageId = pageMapping.getID();
		}
		
		String parentName = StringDecoder.xorDecode("");
		
		if (pageId > 0){
			pageMapping = pageMapping.fetchParent();
			if (pageMapping!=null){
				parentName = new StringBuilder(StringDecoder.xorDecode("")).append(pageMapping.getID().toString()).append(StringDecoder.xorDecode("")).append(pageMapping.getTrimmedSubject()).append(StringDecoder.xorDecode("")).toString();
			}
		}
		
		buffer.append(parentName);
		
		this.fillPageOptions(siteName, buffer, pageId, 1, true);
		
		return buffer.toString();
	}
	
	/**
	 * Validates the content of the page. If it is rejected, an error message is shown
	 * @return
	 */
	private boolean checkPageLimit(){
		
		StringBuffer errorMessage =  new StringBuffer();

		errorMessage.append(StringDecoder.xorDecode(""));
		if (!validateContent(errorMessage)){
			
			// Generate attributes and dispatch
			request.setAttribute(StringDecoder.xorDecode(""), 
								 errorMessage.toString()+StringDecoder.xorDecode(""));
			dispatchToJsp(StringDecoder.xorDecode(""));
			return false;
		}
		else{
			return true;
		}
		
	}
	
	/**
	 * Generate an SEO friendly short-name for the page. The logic is like this...
	 * 1. If the short name is explicitly provided, then use that
	 * 2. If short name is not given and the subject has at least two words longer than
	 *    three characters, then concatenate up to three of them
	 * 3. Otherwise use the whole subject.
	 * 
	 * A number is appended if the name is already taken.
	 * 
	 * @param shortName Short name entered by the user
	 * @param subject If you only have the subject, it is used to generate the short name
	 * @param siteName Needed to differentiate pages based on site
	 * @return
	 */
	private String generateShortName(String shortName, String subject, String siteName){

		if (shortName==null){
			shortName = "";
		}
		
		shortName = CommonUtil.toSafeName(shortName, true);
		String seoName = shortName;

		if (seoName.length()==0){
			subject = CommonUtil.simplifyText(subject);
			TokenHolder map = new TokenHolder(subject, " ");
			
			StringBuffer buffer = new StringBuffer();
			int count=0;
			if (map.getTokenCount()>1){
				for (int i = 0;i<map.getTokenCount();i++){
					if (map.getTokenAt(i).length() > 3){
						count++;
						buffer.append(map.getTokenAt(i));
					}
					if(count > 2){
						break;
					}
				}
			}
			
			if (count<2){
				 shortName = CommonUtil.toSafeName(subject, true);
			}
			else{
				seoName = buffer.toString();
				shortName = seoName;
			}
		}
		
		if (shortName==null || shortName.isEmpty()){
			// If everything else fails
			shortName=StringDecoder.xorDecode("");
		}
		
		if (CommonUtil.isNumeric(shortName)){
			shortName = shortName + "";
		}

		// At this point we have the seo name
		seoName = shortName;
		int counter = 1;

		while(true){

			ExMAPPING mapping = new ExMAPPING(dbConnection);
			try {
				if (!mapping.fetchByShortName(seoName, siteName)){
					return seoName;
				}
				else{
					seoName = shortName+counter;
				}
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			
			counter++;
			if (counter > 10000) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(""), new Throwable());
				return shortName; // We give up here.
			}
		}
	}	
	
	/**
	 * Asks the user to confirm the deletion of a page
	 */
	private void confirmDelete(){
		String pageId;
		if ((pageId = request.getParameter(StringDecoder.xorDecode("")))!=null && pageId.length()!=0){
			String yesUrl = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath()))
					.append(StringDecoder.xorDecode("")).append(pageId).toString();
			String noUrl = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath()))
					.append(StringDecoder.xorDecode("")).toString();
			askQuestion(StringDecoder.xorDecode(""), yesUrl, noUrl);
			return;
		}
		displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	}
	
	/**
	 * Saves the changes of an existing page
	 * @param siteName
	 */
	private void updatePage(String siteName){
		String sa_pageId = request.getParameter(StringDecoder.xorDecode(""));
		int pageId;
		try{
			pageId = Integer.parseInt(sa_pageId);
		}
		catch(NumberFormatException nfe){
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return;
		}
		
		if (!checkPageLimit()){
			return;
		}
		
		String subject = request.getParameter(StringDecoder.xorDecode(""));
		String shortName = request.getParameter(StringDecoder.xorDecode(""));
		
		ExMAPPING mapping = new ExMAPPING(dbConnection);
		try{
			if (!mapping.fetchByPk(new Integer(pageId))){
				displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				return;
			}
		}
		catch(SQLException e){
			displayInternalServerError();
			return;
		}
		
		if (!belongsToSite(siteName, mapping)){
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return;
		}
		
		if (!checkPageForm(subject, shortName, siteName, mapping)){
			return;
		}
		
		int parentId;
		if (CommonUtil.isNumeric(request.getParameter(StringDecoder.xorDecode("")))){
			parentId = Integer.parseInt(request.getParameter(StringDecoder.xorDecode("")));
		}
		else{
			parentId = 0;
		}
		
		try{
			mapping.setSUBJECT(subject);
			if (!mapping.getSHORTNAME().equals(shortName)){
				mapping.setSHORTNAME(generateShortName(shortName, subject, siteName));
			}
			mapping.setCATID(Integer.parseInt(request.getParameter(StringDecoder.xorDecode(""))));
			mapping.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
			mapping.setPARENTID(new Integer(parentId));
			
			if (StaticConfig.getInstance().isHostBased()){
				if (siteName == null || siteName.length()==0){
					mapping.setSITENAME(null);
				}
				else{
					mapping.setSITENAME(siteName);
				}
			}
			else{
				mapping.setSITENAME(null);
			}
			mapping.post();
			
			String content = request.getParameter(StringDecoder.xorDecode(""));
			if (request.getParameter(StringDecoder.xorDecode("")).equals("")){
				content = ClientScriptConverter.removeFormatting(new HtmlNormalizer().normalize(content));
			}
			
			// Write the file
			new PageRenderer().writeVersionedFile(pageId, content, siteName);
			
			request.setAttribute(StringDecoder.xorDecode(""), sa_pageId);
			worker.forwardTo(StringDecoder.xorDecode(""), request, response);
			return;
		}
		catch(SQLException e){
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.xorDecode("")).append(pageId).toString(), e);
		}
		displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	}
	
	/**
	 * Returns the lower-cased reference with the pattern removed if it is rejected,
	 * otherwise null
	 * @param reference
	 * @return
	 */
	private String getRejectedReference(String reference){
		if (reference == null || reference.isEmpty()){
			return null;
		}
		reference = reference.toLowerCase();
		if (reference.indexOf(StringDecoder.xorDecode(""))==-1 && reference.indexOf(StringDecoder.xorDecode(""))==-1){
			return null;
		}
		reference = RegexUtil.removeAll(reference, StringDecoder.xorDecode(""));
		if (!reference.endsWith(StringDecoder.xorDecode("")) && !reference.endsWith(StringDecoder.xorDecode("")) && !reference.endsWith("")){
			return reference;
		}
		return null;
	}
	
	/**
	 * Creates a new page
	 * @param siteName
	 */
	private void createPage(String siteName){
		String subject = request.getParameter(StringDecoder.xorDecode(""));
		String description = request.getParameter(StringDecoder.xorDecode(""));
		String keyword = request.getParameter(StringDecoder.xorDecode(""));
		String content = request.getParameter(StringDecoder.xorDecode(""));
		String categoryId = request.getParameter(StringDecoder.xorDecode(""));
		String shortName = request.getParameter(StringDecoder.xorDecode(""));
		
		int parentId;
		if (CommonUtil.isNumeric(request.getParameter(StringDecoder.xorDecode("")))){
			parentId = Integer.parseInt(request.getParameter(StringDecoder.xorDecode("")));
		}
		else{
			parentId = 0;
		}
		
		if (!checkPageForm(subject, shortName, siteName, null)){
			return;
		}
		if (!checkPageLimit()){
			return;
		}
		
		if (request.getParameter(StringDecoder.xorDecode("")).equals("")){
			content = ClientScriptConverter.removeFormatting(new HtmlNormalizer().normalize(content));
		}
		
		String seoName = generateShortName(shortName, subject, siteName);
		int newPageId;
		if ((newPageId = saveNewPage(dbConnection, siteName, subject, description, keyword, content, categoryId, seoName, parentId)) > 0){
			request.setAttribute(StringDecoder.xorDecode(""), newPageId+"");
			worker.forwardTo(StringDecoder.xorDecode(""), request, response);
			return;
		}
		
		request.setAttribute("", StringDecoder.xorDecode(""));
		request.getSession().setAttribute("", content);
		request.setAttribute(StringDecoder.xorDecode(""), siteName);
	}
	
	/**
	 * Checks the references in the content of a trial site. Rejected references are
	 * appended to the error message.
	 * @param errorMessage May be null
	 * @return true if the content is accepted
	 */
	private boolean validateContent(StringBuffer errorMessage){
		ExSITE site = SiteTemplates.getInstance().getCurrentSite(request);
		if (site.isDefaultSite()){
			return true;
		}
		
		if (site.getSTATUS().equals("")){
			String content = request.getParameter(StringDecoder.xorDecode(""));
			List<String> list = findMatches(content, StringDecoder.xorDecode(""));
			List<String> list2 = findMatches(content, StringDecoder.xorDecode(""));
			boolean valid = true;
			
			for (int i = 0;i<list.size();i++){
				String reference;
				if ((reference = getRejectedReference(list.get(i)))!=null){
					if (errorMessage!=null){
						errorMessage.append(StringDecoder.xorDecode("")).append(reference).append(StringDecoder.xorDecode(""));
					}
					valid = false;
				}
			}
			
			for (int i = 0;i<list2.size();i++){
				String reference;
				if ((reference = getRejectedReference(list2.get(i)))!=null){
					if (errorMessage!=null){
						errorMessage.append(StringDecoder.xorDecode("")).append(reference).append(StringDecoder.xorDecode(""));
					}
					valid = false;
				}
			}
			return valid;
		}
		return true;
	}
	
	/**
	 * Saves the display preference either for the signed-in administrator or in the configuration
	 */
	private void savePreferences(){
		String value = request.getParameter(StringDecoder.xorDecode(""));
		ExSITEADMIN siteAdmin = (ExSITEADMIN) request.getSession().getAttribute("");
		if (value!=null && siteAdmin!=null && siteAdmin.getPreferences()!=null){
			siteAdmin.getPreferences().saveShowSmallerImage(value.equals(""), dbConnection, siteAdmin.getSAID());
			return;
		}
		if (value!=null && !value.equals("")){
			try{
				AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), value);
				return;
			}
			catch(InvalidInputException e){
				LoggingFW.log(40000, this, e.getMessage(), e);
				return;
			}
		}
	}
	
	/**
	 * Dispatches the request based on the action parameter
	 */
	@Override
	public boolean handle(){
		
		String doThis_Action  = request.getParameter(StringDecoder.xorDecode(""));
		String siteName = SiteTemplates.getInstance().getSiteName(this.request);
		
		if (doThis_Action==null){
			
			if (!canAddPage()){
				return true;
			}			
			
			// Generate form data
			showNewPageForm(siteName);
			return true;
		}
		
		if (doThis_Action.equals(StringDecoder.xorDecode(""))){
			createPage(siteName);
			savePreferences();
			return true;
		}
		else if (doThis_Action.equals(StringDecoder.xorDecode(""))){
			updatePage(siteName);
			savePreferences();
			return true;
		}
		else if (doThis_Action.equals(StringDecoder.xorDecode(""))){
			showPageForm(siteName, false);
			return true;
		}
		else if (doThis_Action.equals(StringDecoder.xorDecode(""))){
			confirmDelete();
			return true;
		}
		else if (doThis_Action.equals(StringDecoder.xorDecode(""))) {
			showPageForm(siteName, true);
			return true;
		}
		else if (doThis_Action.equals(StringDecoder.xorDecode(""))){
			deletePageRange(siteName);
			return true;
		}
		else{
			displayInternalServerError();
			return true;
		}
	}

	/**
	 * Makes sure that this site can
	 * add pages.
	 * @return
	 */
	private boolean canAddPage(){
		ExSITE site = SiteTemplates.getInstance().getCurrentSite(request);

		// A default site can add as many pages as the administrator chooses
		if(site.isDefaultSite()){
			return true;
		}

		// trial sites can add only limited number of pages
		if (site.getSTATUS().equals("")){
			int count = site.getPageCount(this.dbConnection);
			if (count >= PageManager.MAX_PAGES_DURING_TRIAL){
				// Dispatch to error screen
				dispatchToJsp(StringDecoder.xorDecode(""));
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Outputs true if the text contains a tag.
	 * @param text
	 * @return
	 */
	private boolean containsTag(String text){
		if (text == null){
			return false;
		}
		if (text.toLowerCase().indexOf(StringDecoder.xorDecode(""))>=0){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Show the new page form
	 * @param siteName
	 */
	private void showNewPageForm(String siteName){

		TreeStringBuilder tree = new TreeStringBuilder(dbConnection);
		request.setAttribute(StringDecoder.xorDecode(""), tree.buildTree(siteName));
		request.setAttribute(StringDecoder.xorDecode(""), buildPageOptions(siteName, null));
		if (request.getParameter(StringDecoder.xorDecode(""))!=null){
			request.setAttribute(StringDecoder.xorDecode(""), request.getParameter(StringDecoder.xorDecode("")));
		}
		
		String blockContent = SiteTemplates.getInstance().readDefaultBody(siteName);
		request.setAttribute("", blockContent);	// Content
		request.setAttribute(StringDecoder.xorDecode(""), siteName);
		request.setAttribute("", StringDecoder.xorDecode(""));

		dispatchToJsp(StringDecoder.xorDecode(""));
	}
}
