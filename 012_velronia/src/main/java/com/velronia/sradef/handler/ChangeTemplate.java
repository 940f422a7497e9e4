/*
 * Swaps the template of an existing site over several requests, picking the step from the "st"
 * parameter. With no step it shows a confirmation page, and "goa" or "np" show the template
 * gallery. Step "2" builds a new site definition, deletes the resources listed for the old
 * template and copies the new template's images. It then stores the definition and template in the
 * session and starts the variable questionnaire, which step "3" finishes with a success message.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.site.SiteDefinition;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateCache;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * This class enables the user to change template for an existing page.
 */
public class ChangeTemplate extends ReapplyTemplate {

   /**
    * Delete all previously set images and resources from the destination folder.
    */
   protected void deleteOlderFilesFromResourcesFolder() {

      // Names are appended with no separator added, so the profile directory string must supply
      // any trailing separator.
      String prefix = "htdocs/webapps/ROOT/" + SiteManager.getInstance().getProfileDirectory( request);
      File resourceListFile = new File( prefix + "TemplateResources.txt" );
      
      // The list file does not exists
      if( !resourceListFile.exists() ) return;
      // Each line is a file name relative to resources/ under the same prefix. A failed delete is
      // ignored, and a read error is logged and ends the loop, so files already removed stay
      // removed.
      try {
         FileReader reader = new FileReader( resourceListFile );
         LineNumberReader lnr = new LineNumberReader( reader );
         String line = null;
         while( ( line = lnr.readLine() ) != null ) {
            File f = new File( prefix + "resources/" + line );
            f.delete();
         } // while
         
      } // try
      catch (IOException e) {
         LoggingFW.log( 40000, this, e.getMessage(), e );
      }
   }

   protected void displayStepOne() {
      dispatchToJsp( "ChangeTemplateConfirmation.jsp" );
   }

   @Override
   public boolean handle() {
      
      // Go back if the default site selector is active
      if( checkForDefaultSite() ) return true;
      
      // Set the flag in session
      request.getSession().setAttribute( "NoCachePlease", "true");
      // This is set before the step is chosen, so every step's response carries it.
      response.setHeader( "Cache-Control", "no-cache, must-revalidate" );

      // Both null and empty go to step one, and the comparisons are case-sensitive, so "NP"
      // matches no branch and no page is dispatched.
      String subTask = request.getParameter( "st");
      if( subTask == null || subTask.equals( "" ) ) {
         displayStepOne();
      } else if( subTask.equals( "goa" ) || subTask.equals( "np" ) ) {
        request.setAttribute( "nextOpp", worker.getCurrentOperation() );
        displayTemplates( null );        
      } else if( subTask.equals( "2" ) ) {
         startChangingProcess();
      } else if( subTask.equals( "3" ) ) {
         handleQuestionaire( "A new template has been applied successfully" );
      }      
      return true;
   }

   /**
    * Runs only when "tname" is present; an empty value is not rejected.
    */
   protected void startChangingProcess() {
      
      SiteDefinition newSiteDataHolder = new SiteDefinition();

      String templateName = request.getParameter( "tname");
      if( templateName == null ) {
         displayError( "Incomplete request", "Your request did not contain a mandatory field. Cannot continue.");
         return;
      }
      String suffixDirectory = SiteManager.getInstance().getHostedSiteName( request);

      newSiteDataHolder.setTemplateName( request.getParameter( "tname") );
      newSiteDataHolder.setHostedSiteName( suffixDirectory );
      newSiteDataHolder.setSiteDirectory( SiteManager.getInstance().getSite( request).getSiteDirectory() );

      // Clean up the older resources folder
      deleteOlderFilesFromResourcesFolder();
      
      // Get the template to prepare the questionaire
      Template t = TemplateCache.getInstance().findTemplateByName( newSiteDataHolder.getSiteDirectory() );
      // The variables read from the template feed both the image copy and the questionnaire.
      newSiteDataHolder.setVariables( t.getVariables() );
      
      // Now copy all the images to the suffix folder
      SiteManager.getInstance().copyTemplateImages( newSiteDataHolder.getSiteName(), newSiteDataHolder.getHostName(), newSiteDataHolder.getSiteDirectory(), newSiteDataHolder.getVariables() );

      // Save the template data holder in session 
      request.getSession().setAttribute( "newSiteDataHolder", newSiteDataHolder );
      // Both values outlive this request, since step "3" arrives as a separate request.
      request.getSession().setAttribute( "currentTemplateObject", t );
      request.setAttribute( "nextOpp", worker.getCurrentOperation() );
      // The questionnaire starts at index 0. A false result falls through to the log entry and an
      // internal server error page.
      if( displayVariableQuestionaire( newSiteDataHolder, 0) ) return;

      LoggingFW.log( 40000, this, "Trying to add a new site, but it seems that the questionnaire method returned false. ", new Throwable() );
      displayInternalServerError();
   }

}
