/*
 * Reapplies the current site's template in steps, reusing the questionnaire flow inherited from
 * AddNewSite. With no mode it shows the first step page. One mode validates and loads the template
 * folder, exports it for the site, stores a SiteBase holder and the TemplateFolder in the session,
 * and shows the first variable questionnaire. Another mode saves the submitted variables and shows
 * the next questionnaire. The session attributes newSiteDataHolder and currentTemplateObject link
 * the steps, so the questionnaire step depends on startReapplicationProcess having run earlier in
 * the same session.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.menu.SiteBase;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.util.SiteManager;

import java.util.List;

import unnamed.StringDecoder;

public class ReapplyTemplate extends AddNewSite {
    
    /* (non-Javadoc)
     * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
     */
    @Override
    public boolean handle() {
        
        String mode = request.getParameter( StringDecoder.decode( "" ) );
        
        // The default site check runs before the mode is read, so even the first step page is
        // never shown for the default site.
        if ( checkForDefaultSite() )
            return true;
        
        if ( mode == null || mode.trim().length() == 0 ) {
            displayFirstStep();
            
        } else if ( mode.equals( StringDecoder.decode( "" ) ) ) {
            startReapplicationProcess();
            
        } else if ( mode.equals( StringDecoder.decode( "" ) ) ){
            handleQuestionaire( StringDecoder.decode( "" ) );            
        }
        
        return true;
    }
    
    protected void handleQuestionaire( String errorType ) {
        
        // The holder is placed in the session by startReapplicationProcess. If it is missing, for
        // example after the session expired, an error is shown instead.
        SiteBase holder = (SiteBase) request.getSession().getAttribute( "newSiteDataHolder" );
        if ( holder == null ) {
            displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
            return;
        }
        request.setAttribute( StringDecoder.decode( "" ), worker.getSitePath() );
        
        // Take care of the variables that were already passed for modification ...
        String replacementType = saveModifiedVariables( holder );
        
        boolean stillMoreVariables = false;
        // The type returned by saveModifiedVariables picks the next questionnaire: Text gives kind
        // 1 and Anchor gives kind 2. Any other type leaves stillMoreVariables false and finishes
        // the process.
        if ( replacementType.equals( "Text" ) )
            stillMoreVariables= displayVariableQuestionaire( holder, 1 );
        else if ( replacementType.equals( "Anchor" ) )
            stillMoreVariables= displayVariableQuestionaire( holder, 2 );

        // When no variables remain, the process ends with the errorType message and the
        // NoCachePlease session flag is removed.
        if ( !stillMoreVariables ) {            
            displayError( StringDecoder.decode( "" ), errorType );
            request.getSession().removeAttribute( "NoCachePlease" );
            return;
        }
    }
    
    
    protected void startReapplicationProcess() {
        
        TemplateFolder folder = new TemplateFolder();
        folder.load();
        
        // The base URL is the fixed htdocs/webapps/ROOT/ prefix plus the site's base path.
        // validate must pass on it before anything is exported or stored.
        String baseUrl = "htdocs/webapps/ROOT/" + SiteManager.getInstance().getBasePath( request );
        if ( !folder.validate( baseUrl ) ) {
            LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + folder.getError() );
            displayError( StringDecoder.decode( "" ), folder.getError() );
            return;
        }
        
        ExSITE site = SiteManager.getInstance().getCurrentSite( request );
        String siteName = site.getSITENAME();
        String siteCategory = site.getSITECATEGORY();
        List templateElements = folder.getFiles();
        
        SiteBase holder = new SiteBase();
        holder.setLabel( baseUrl );
        holder.setEntries( templateElements );
        holder.setPath( siteName );
        holder.setFolder( siteCategory );
        
        // The template is exported for the site's name and category first. After that the holder
        // and folder are stored so later questionnaire requests can find them.
        SiteManager.getInstance().exportTemplate( siteName, siteCategory, folder, templateElements, false );
        request.getSession().setAttribute( "newSiteDataHolder", holder );
        request.getSession().setAttribute( "currentTemplateObject", folder );
        request.setAttribute( StringDecoder.decode( "" ), worker.getSitePath() );
        // Kind 0 asks the first questionnaire, and later rounds use kind 1 or 2 from
        // handleQuestionaire.
        displayVariableQuestionaire( holder, 0 );
    }

    @Override
    protected String saveModifiedVariables( SiteBase holder ) { 
        // Reads the submitted values into the holder, then writes the site back using the folder
        // saved in the session at the start of the process.
        TemplateFolder template = (TemplateFolder) request.getSession().getAttribute( "currentTemplateObject" );
        String replacementType = saveModifiedVariablesFromRequest( holder );
        SiteManager.getInstance().exportSite( holder, template );
        return replacementType;
    }

    protected boolean checkForDefaultSite() {
        // When isDefaultSite2 is true, an error is shown and true is returned so that handle
        // stops.
        if ( SiteManager.getInstance().isDefaultSite2( request ) ) {
            displayError( StringDecoder.decode( "" ),
                    StringDecoder.decode( "" ) );
            return true;
        }
        
        return false;
    }
    
    protected void displayFirstStep() {
        dispatchToJsp( StringDecoder.decode( "" ) );
    }
}
