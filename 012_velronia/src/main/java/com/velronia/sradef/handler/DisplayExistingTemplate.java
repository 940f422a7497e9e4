package com.velronia.sradef.handler;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateCache;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.PageContentProcessor;
import com.velronia.sradef.util.SiteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the gallery of existing templates
 */
public class DisplayExistingTemplate extends WorkerHandler {

   protected static final int IMAGES_PER_PAGE = 9;
   
   protected void displayTemplates( String siteName ) {

      String startPage = request.getParameter( "p");
      String categoryName = request.getParameter( "categoryName");

      int sp = 0;
      if( startPage != null && TGlob.isValidInteger( startPage ))
         sp = Integer.parseInt( startPage );

      // If a category name is given then we filter the results on specified category
      // Otherwise we load from the entire collection
      if( categoryName == null ) {
         categoryName = (String)request.getSession().getAttribute( "FilteredCategoryName");
         if( categoryName == null ) categoryName = "ALL_CATEGORIES";
      }
      
      // Load the matching templates
      List allTemplates = null;
      if( categoryName.equals( "ALL_CATEGORIES" )) 
         allTemplates = TemplateCache.getInstance().findTemplatesByPrefix( siteName );
      else 
         allTemplates = TemplateCache.getInstance().findTemplatesInCategory( siteName, categoryName);

      // Save the selected category back into session
      request.getSession().setAttribute( "FilteredCategoryName", categoryName);
            
      int lastPage = allTemplates.size() / IMAGES_PER_PAGE;
      
      // Just display the last page if the incoming start page exceeds the bounds
      if( sp > lastPage ) sp = lastPage;

      // Display only enough images as specified by IMAGES_PER_PAGE
      List templates = new ArrayList( IMAGES_PER_PAGE );
      int pointer = sp * IMAGES_PER_PAGE;      
      for( int i=0; i<IMAGES_PER_PAGE && pointer < allTemplates.size(); i++, pointer++ ) {
         Template template = (Template)allTemplates.get( pointer );
         LoggingFW.log( 20000, this, "Adding: " + template.getTemplateName() );
         templates.add( template );
      }

      request.setAttribute( "categoryOptions", TemplateCache.getInstance().buildCategoryOptions( categoryName == null ? "" : categoryName ) );
      request.setAttribute( "currentOpp", worker.getCurrentOperation() );      
      request.setAttribute( "templates", templates);
      setDisplayAttribute();
      
      setPageNavigation( sp, lastPage, allTemplates.size());
      request.setAttribute( "imagePreviewStyle", "true");
      dispatchToJsp( "TemplateGallery.jsp");
   }

   @Override
   public boolean handle() {

      if( !SiteManager.getInstance().isSameSite( request, dbConnection ) ) PageContentProcessor.clearSiteSession( request );

      // Display all templates without asking any questions
      String name = worker.getCurrentUserName();
      displayTemplates( name);
      return true;
   }

   /**
    * Lets the gallery display the delete links
    */
   protected void setDisplayAttribute() {
      request.setAttribute( "displayDeleteLink", "yes");
   }

   /**
    * Generates the HTML that provides navigation for multiple results
    * 
    * @param sp Current page
    * @param lastPage Last page number
    * @param totalImages Total number of images being paged
    */
   protected void setPageNavigation( int sp, int lastPage, int totalImages) {

      if( lastPage == 0 || (lastPage == 1 && totalImages % IMAGES_PER_PAGE == 0 ) ) {
         request.setAttribute( "navigator", "" );
         return;
      }

      String startLink = "<a href='" + StaticConfig.getInstance().getControllerPath() + "?operation=" + worker.getCurrentOperation();

      // Generate navigational links      
      String hyperNext = startLink + "&st=np&p=" + (sp+1) + "'>Next</a>";      
      String nextPage = "Next";
      if( sp == lastPage ) nextPage = "Next";
      else nextPage = hyperNext;
      
      String hyperPrev = startLink + "&st=np&p=" + (sp-1) + "'>Previous</a>";      
      String prevPage = "Previous";
      if( sp == 0 ) {
         prevPage = "Previous";
      }
      else prevPage = hyperPrev;
      
      String hyperFirst = startLink + "&st=np&p=0'>First</a>";
      String hyperLast = startLink + "&st=np&p=" + lastPage + "'>Last</a>";

      int lowerPageLimit = 0;
      if( sp <= 5 ) lowerPageLimit = 0;
      else lowerPageLimit = sp - 5;      
      
      StringBuffer navigator = new StringBuffer( 4096 );
      navigator.append( hyperFirst ).append( " | ").append( prevPage);
      
      int i = lowerPageLimit;      
      for( ; i < lowerPageLimit + 10; i ++ ) {
         navigator.append( " ");

         if( i > lastPage ) navigator.append( i + 1);
         else navigator.append( startLink ).append( "&st=np&p=" ).append( i ).append( "'>" ).append( i + 1 ).append( "</a>" );        
      }

      navigator.append( " ").append(nextPage).append( " | " ).append( hyperLast);
      
      request.setAttribute( "navigator", navigator.toString() );
   }
}
