package com.velronia.sradef.handler;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.sradef.registry.OperationRegistry;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.PageContentProcessor;
import com.velronia.sradef.util.SiteManager;

/**
 * Displays the content management system menu
 */
public class ContentManagementSystem extends WorkerHandler {

   @Override
   public boolean handle() {

      if( !SiteManager.getInstance().isSameSite( request, dbConnection ) ) PageContentProcessor.clearSiteSession( request );
      
      // Extended options need a host based installation and the 0x200 authorization bit
      if( StaticConfig.getInstance().isHostBased() && ( worker.getAuthorizationLevel() & 0x200 ) == 0x200 ) request.setAttribute( "extendedOptions", "true" );
      else request.setAttribute( "extendedOptions", "false" );
      
      NetworkUtils.setHelpLink( request, "TipAdminMenu.tip" );
      
      // Register all custom apps, so that the *.jsp file can render all registered custom apps
      request.setAttribute( "customApps", OperationRegistry.getInstance().getCustomApps() );
      request.setAttribute( "showTabs", "true" );
      
      dispatchToJsp( "CMSMenu.jsp" );      
      return true;
   }

}
