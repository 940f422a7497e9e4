/*
 * Shows the links of one category given by "cid", which is either a numeric id loaded directly or
 * a value the page content processor resolves to a category. In host-based installations the
 * lookup and links are limited to the hosted site. An unknown non-empty "cid" gives an empty page.
 * Otherwise the processor loads up to "rcr" links, which defaults to 3, and renders the page URLs
 * for DisplayCategory.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.PageContentProcessor;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Displays the links of a category
 */
public class DisplayCategories extends WorkerHandler {

   @Override
   public boolean handle() {
      
      String catid_str = request.getParameter( "cid");
      String rcr_str = request.getParameter( "rcr");

      if( rcr_str == null ) rcr_str = "3";
         
      // "rcr" is parsed before "cid" is checked, so a non-numeric "rcr" such as "abc" is reported
      // first, as a missing parameter.
      int recordsToReturn = 3;
      try {
         recordsToReturn = Integer.parseInt( rcr_str );
      }
      catch( NumberFormatException n ) {
         displayError( "Incomplete request", "A required parameter is missing from the request." );
         return true;
      }

      if( catid_str == null ) {
         displayError( "Incomplete request", "A required parameter is missing from the request." );
         return true;
      }
      
      // If this site is being run by a site based installation then only show links
      // that belong to this site
      String siteName = null;
      if( StaticConfig.getInstance().isHostBased() ) {
         siteName = SiteManager.getInstance().getHostedSiteName( request);
         // An empty hosted name becomes null, so no site filter is applied.
         if( siteName.length() == 0 ) siteName = null;
      }
      
      // Process request
      PageContentProcessor p = null;
      ExCATEGORY parentCategory = null;
      try {
         int categoryId = Integer.parseInt( catid_str );
         parentCategory = new ExCATEGORY( dbConnection);
         // A false return from loadById is treated as not found.
         if( !parentCategory.loadById( categoryId )) 
            parentCategory = null;
      }
      catch( NumberFormatException e) {
         // The "cid" is not numeric, so let the processor find the category
         p = new PageContentProcessor();
         parentCategory = p.findCategory( dbConnection, catid_str, siteName );
      }
      catch( SQLException se ) {
         LoggingFW.log( 40000, this, se.getMessage(), se );
         displayInternalServerError();         
         return true;
      }
      
      // When cid is "", parsing throws and findCategory runs. If that returns null, this branch is
      // skipped because the length is 0, so the links load with a null parent and an empty header.
      if( parentCategory == null && catid_str != null && catid_str.length() > 0 ) {
         ArrayList pages = new ArrayList( 100 );
         request.setAttribute( "pages", pages );
         request.setAttribute( "catHeader", "" );
         dispatchToJsp( "DisplayCategory.jsp" );
         return true;
      }
      
      // A fresh processor is used no matter which lookup path ran.
      p = new PageContentProcessor();

      // Process request
      ArrayList pages = new ArrayList( 100 );
      if( !p.loadCategoryLinks( dbConnection, pages, parentCategory, recordsToReturn, siteName ) ) {
         displayInternalServerError();
         return true;
      }
      
      if( parentCategory == null ) request.setAttribute( "catHeader", "" );
      else request.setAttribute( "catHeader", parentCategory.getName() );
      
      request.setAttribute( "pages", pages );
      // Process request
      String pageUrls = p.renderCategoryLinks( dbConnection, parentCategory, catid_str, siteName );
      request.setAttribute( "pageUrls", pageUrls );

      dispatchToJsp( "DisplayCategory.jsp" );      
      return true;
   }

}
