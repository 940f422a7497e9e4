/*
 * Resolves a category from a request value that is either its numeric id or its name, then
 * collects its child categories for one page and renders a category tree, handing both to a JSP.
 * handle reads the two request values, showCategories parses the page number and resolves the
 * category and site name, and listChildCategories sets the request attributes and dispatches. When
 * the site is host based the site name comes from the request; otherwise it stays null.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.StringDecoder;

/**
 * 
 * Displays a category, looked up by id or by name, and its child categories.
 *
 */

public class DisplayCategories extends BaseRequestHandler {

    private void listChildCategories(ExCATEGORY category, 
    		int pageNumber, 
            String siteName, 
            String categoryName)
    {
        ArrayList list = new ArrayList(100);
        
        // A name was given but nothing matched it, so an empty list is shown without collecting
        // children.
        if (category == null && categoryName != null && categoryName.length() > 0)
        {
            request.setAttribute (StringDecoder.decode(""), list);
            request.setAttribute( StringDecoder.decode(""), "");
            dispatchToJsp(StringDecoder.decode(""));
            return;
        }
        
        PageRenderer pr = new PageRenderer ();
        if (pr.collectCategories (dbConnection, list, category, pageNumber, siteName,
                categoryName ) == false)
        {
            displayInternalServerError();
            return;
        }

        // Reached with a null category only when the name is empty, so the description attribute
        // is blank.
        if (category == null) {
        	request.setAttribute(StringDecoder.decode(""),
        			"");
        }
        else {
        	request.setAttribute(StringDecoder.decode(""),
        			category.getDESCRIPTION());
        }
        request.setAttribute (StringDecoder.decode(""), list);
        String html = pr.renderCategoryTree(dbConnection, category, categoryName, siteName);

        request.setAttribute( StringDecoder.decode(""), html );
        
        dispatchToJsp(StringDecoder.decode(""));
        
    }
    
    private void showCategories(String catDessc, String catIdStr)
    {
        int catId;
        
        try
        {
            // This is parsed before the name is checked, so a bad page number is reported even
            // when the name is missing.
            catId = Integer.parseInt(catIdStr);
        }
        catch (NumberFormatException nfe)
        {
            displayError (StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        if (catDessc == null) {
            displayError (StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        
        String siteName = null;
        if (StaticConfig.getInstance().isHostBased()) { // for virtual sites
            siteName = SiteTemplates.getInstance().getSiteName(request);
            // An empty site name is passed on as null, the same as in the non-host-based case.
            if (siteName.length() == 0) {
        		siteName = null;
            }
        }
        
        /**
         * A numeric value is looked up as the category id, anything else
         * as the category name.
         */
        ExCATEGORY category = null;
        
        try
        {
        	// Only a numeric value parses, for example "12" fetches the row with key 12. A failed
        	// fetch leaves the category null, which listChildCategories then treats as no match.
        	int catIdInt = Integer.parseInt(catDessc);
            category = new ExCATEGORY (dbConnection);
            if (category.fetchByPk(catIdInt) == false)
            {
                category = null;
            }
        }
        catch (NumberFormatException nfe)
        {
            // Any non-numeric value, such as "News", is looked up by name within the site instead.
            PageRenderer pr = new PageRenderer ();
            category = pr.findCategoryByName(dbConnection, catDessc, siteName);
        }
        catch (SQLException se)
        {
            LoggingFW.log(40000, this, se.getMessage(), se);
            displayInternalServerError();
            return;          
        }
        listChildCategories (category, catId, siteName, catDessc);
    }

    /**
     * Main entry point.
     */
    @Override
    public boolean handle() 
    {

        String catDesc = request.getParameter(StringDecoder.decode(""));
        String catId = request.getParameter(StringDecoder.decode(""));
        if (catId == null) {
            catId = StringDecoder.decode("");
        }
        
        showCategories(catDesc, catId);
        
        return true;
    }

}
