package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.PageHelper;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.StringDecoder;

/**
 * DisplayCategories class is used to show list of categories to admin. And, on clicking
 * a category it shows the list of pages assigned to that category.
 * 
 */
public class DisplayCategories extends BaseRequestHandler
{
    /**
     * Displays the entries of the given category.
	 * 
	 * @param category
	 * @param parent_id
	 * @param site_name
	 * @param m_chosenPage
	 */
	private void displayCategoryTree(ExCATEGORY category, int parent_id, String site_name, String m_chosenPage) {
		ArrayList buffer = new ArrayList(100);

		if (category == null) {  // category.fetchByPk(c_id) returned false
			if (m_chosenPage != null && m_chosenPage.length() > 0) {
				request.setAttribute(StringDecoder.decode(""), buffer);
				request.setAttribute(StringDecoder.decode(""), "");
				dispatchToJsp(StringDecoder.decode(""));
				return;
			}
		}
		
		PageHelper helper = new PageHelper();
		if (!helper.loadCategoryEntries(dbConnection, buffer, category, parent_id, site_name, m_chosenPage)) {
			displayInternalServerError();
			return;
		}
		
		if (category == null)
		    request.setAttribute(StringDecoder.decode(""), "");
		else
		    request.setAttribute(StringDecoder.decode(""), category.getDESCRIPTION());
		
		request.setAttribute(StringDecoder.decode(""), buffer);
		
		String curTree = helper.buildCategoryPath(dbConnection, category, m_chosenPage, site_name);
		request.setAttribute(StringDecoder.decode(""), curTree);
	
		dispatchToJsp(StringDecoder.decode(""));
	}	
	
	/**
	 * Looks up the category and displays it.
	 * 
	 * @param c_id category id
	 * @param path_info path
	 */
	private void showCategory(String c_id, String path_info) {
		int parent_id;
		
		try {
			parent_id = Integer.parseInt(path_info);
		} catch (NumberFormatException e) {
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		if (c_id == null) {
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		String site_name = null;
		if (StaticConfig.getInstance().isHostBased()) {
			site_name = SiteManager.getInstance().getSiteName(request);				
	    	if (site_name.length() == 0)
	    		site_name = null;
		}

		ExCATEGORY category = null;
		try {
			// If the numeric id is supplied, then find the category using this id, else 
			// assume its the filename of the page whose category is being searched for.
			
			int ci = Integer.parseInt(c_id);
			category = new ExCATEGORY(dbConnection);
			if (!category.fetchByPk(ci))
				category = null;
		}
		catch (NumberFormatException e) {
			PageHelper helper = new PageHelper();
			category = helper.findCategoryForPage(dbConnection, c_id, site_name);
		}
		catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			this.displayInternalServerError();
			return;
		}
		
		this.displayCategoryTree(category, parent_id, site_name, c_id);
	}
	
	
	/**
	 * Shows the category given by the request parameters.
	 */
	@Override
	public boolean handle() {
		
		String c_id = request.getParameter(StringDecoder.decode(""));
		String path_info = request.getParameter(StringDecoder.decode(""));
		if (path_info == null)
		    path_info = StringDecoder.decode("");
		this.showCategory(c_id, path_info);
		return true;
	}
}
