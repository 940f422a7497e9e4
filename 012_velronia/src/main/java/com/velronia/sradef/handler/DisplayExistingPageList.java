/*
 * Lists stored pages sorted by a key chosen in the request and remembered in the session.
 * Host-based installations restrict the query with a filter built from the hosted site name.
 * Otherwise the always-true " 1 = 1 " clause is used, so the ORDER BY suffix can be appended the
 * same way in both cases. A database error shows an internal server error page instead of the
 * list.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.PageListHolder;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.PageContentProcessor;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;

/**
 * Display all the existing pages
 */
public class DisplayExistingPageList extends WorkerHandler {

   @Override
   public boolean handle() {
      String sortBy = request.getParameter( "sortby");

      // Retrieve page entries from database
      PageListHolder existingPages = new PageListHolder( dbConnection );

      try {

         // This where clause is necessary for partitioned, host based, page directories
         String siteIdentityClause = null;
         if( StaticConfig.getInstance().isHostBased() ) {
            String site = SiteManager.getInstance().getHostedSiteName( request);
            siteIdentityClause = PageContentProcessor.buildSiteNameFilter( site);
         }
         else {
            siteIdentityClause = " 1 = 1 ";
         }

         
         // The order comes from the parameter first, then the session, then "sname".
         if( sortBy == null ) {
            sortBy = (String)request.getSession().getAttribute( "ExistingPageListSortOrder");
            if( sortBy == null ) sortBy = "sname";
         }
         
         // Remember
         request.getSession().setAttribute( "ExistingPageListSortOrder", sortBy);
         
         // "sname" sorts by short name, "lastmodified" puts the newest first and "subject" sorts
         // by subject. Any other value, such as "foo", sorts by ID and is still stored in the
         // session.
         if( sortBy.equals( "sname" ) ) existingPages.load( siteIdentityClause + " order by SHORTNAME" );
         else if( sortBy.equals( "lastmodified" ) ) existingPages.load( siteIdentityClause + " order by LASTMODIFIED desc" );
         else if( sortBy.equals( "subject" ) ) existingPages.load( siteIdentityClause + " order by SUBJECT");
         else existingPages.load( siteIdentityClause + " order by ID" );         
      } catch( SQLException se ) {
         LoggingFW.log( 40000, this, se.getMessage(), se );
         displayInternalServerError();         
         return true;
      }
      request.setAttribute( "existingPages", existingPages );
      
      dispatchToJsp( "ExistingPageListHolder.jsp");      
      return true;
   }
}
