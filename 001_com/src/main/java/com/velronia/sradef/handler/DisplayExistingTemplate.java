package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.util.SiteManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Displays all the templates in order.
 *
 */
public class DisplayExistingTemplate extends ServletHelperBase {
	
	protected static final int IMAGES_PER_PAGE = 9;
	
	/**
	 * Clears the session attributes when the request is not for the current
	 * site and displays the templates for the current page.
	 */
	public boolean handle(){
		
		if (!SiteManager.getInstance().isCurrentSite(request, dbConnection)){
			PageIncludeProcessor.clearSessionAttributes(request);
		}	
		
		displayTemplates(worker.getPageName());
		
		return true;
	}
	
	
	
	/**
	 * Sets the navigation controls that are displayed at the bottom of the 
	 * page.
	 * 
	 * @param curPage	The current page being displayed
	 * @param totPages	The total number of pages
	 * @param allImages	The number of images. This is used just to find out
	 * if the total number of pages are 0 or 1.
	 */
	protected void setPageNavigation(int curPage, int totPages, int allImages){
		
		// No navigation
		if (totPages == 0 || (totPages == 1 && allImages % IMAGES_PER_PAGE == 0)){
			request.setAttribute(StringDecoder.decode(""), "");
			return;
		}
		
		String firstUrl, lastUrl, prevUrl, nextUrl;
		
		String baseUrl =  StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + worker.getPageId();
		
		firstUrl = baseUrl + StringDecoder.decode("");
		lastUrl = baseUrl + StringDecoder.decode("") + totPages + StringDecoder.decode("");
		
		if (curPage == totPages){
			nextUrl = StringDecoder.decode("");
		} else {
			nextUrl = baseUrl + StringDecoder.decode("") + (curPage+1) + StringDecoder.decode("");		
		}
		
		if (curPage == 0){
			prevUrl = StringDecoder.decode("");
		} else {
			prevUrl = baseUrl + StringDecoder.decode("") + (curPage-1) + StringDecoder.decode("");		
		}

		int startPage, endPage;
		endPage = startPage = 0;
		
		if (curPage <= 5){
			startPage = 0;
		} else {
			startPage = curPage-5;
		}
		endPage = startPage + 10;
		
		int i;
		StringBuffer links = new StringBuffer(4096);
		links.append(firstUrl).append(StringDecoder.decode("")).append(prevUrl);
		for (i=startPage; i<endPage; i++){
			links.append(StringDecoder.decode(""));
			if (i > totPages){
				links.append((i+1));
			} else {
				links.append(baseUrl + StringDecoder.decode("") + i + StringDecoder.decode("") + (i+1) + StringDecoder.decode(""));
			}
		}//for
		links.append(StringDecoder.decode("")).append(nextUrl).append(StringDecoder.decode("")).append(lastUrl);
		request.setAttribute(StringDecoder.decode(""), links.toString());
	}//setPageNavigation
	
	
	protected void displayTemplates(String prefix) {
		
		String sortBy = StringDecoder.decode("");
		String pageNum = request.getParameter("");
		int curPageNum = 0;
		if (pageNum != null && FileUtil.isNumeric(pageNum)){
			curPageNum = Integer.parseInt(pageNum);
		}
		
		// Category name
		String catName = request.getParameter(StringDecoder.decode(""));
		
		if (catName == null){
			catName = (String) request.getSession().getAttribute(StringDecoder.decode(""));
			if (catName == null){
				catName = StringDecoder.decode("");
			}
		}

		List<TemplateFolder> totTemplates;
		
		if (catName.equals(StringDecoder.decode(""))){
			totTemplates = TemplateManager.getInstance().findByPrefix(prefix);
		} else {
			totTemplates = TemplateManager.getInstance().findByKeyAndPrefix(prefix, catName);	
		}
		//Save the category name as default
		request.getSession().setAttribute(StringDecoder.decode(""),catName);
		
		// Get the page count
		int pages = totTemplates.size()/IMAGES_PER_PAGE;
		if (curPageNum > pages){
			curPageNum = pages;
		}
		
		// Go to the first template of the page
		int startIdx = IMAGES_PER_PAGE * curPageNum;

		// Collect the templates of the page
		List<TemplateFolder> displayTemplates = new ArrayList<TemplateFolder>(IMAGES_PER_PAGE);
		
		TemplateFolder template;
		
		int i=0;
		while (i<IMAGES_PER_PAGE && startIdx < totTemplates.size()){
			template = (TemplateFolder)totTemplates.get(startIdx++);
			LoggingFW.log(20000, this, StringDecoder.decode("") + template.getName());
			displayTemplates.add(template);			
			i++;
		}//while
		
		// Category names 
		request.setAttribute(StringDecoder.decode(""), 
				TemplateManager.getInstance().buildSelectHtml(catName==null?"":catName));	
		request.setAttribute(StringDecoder.decode(""), worker.getPageId());
		
		//*************************************
		// Display task
		//*************************************
		request.setAttribute("", displayTemplates);
						
		setDisplayAttribute();		

		setPageNavigation(curPageNum,pages,totTemplates.size());
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	
		dispatchToJsp(StringDecoder.decode(""));
	}//displayTemplates
	
	protected void setDisplayAttribute(){
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));	
	}//setDisplayAttribute
	
}//DisplayExistingTemplate
