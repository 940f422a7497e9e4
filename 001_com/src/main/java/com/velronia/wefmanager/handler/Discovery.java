/*
 * Drives a discovery-registration wizard against a remote discovery host, whose URL comes from
 * AppConfig. The steps look up the public IP and its type, suggest a default domain from the host
 * name, check domain availability, register and unregister, and each remote reply is parsed as XML
 * through XmlConfig. Registration results are persisted in AppConfig, and the stored
 * wizard-complete flag decides in handle() which actions are reachable. The public-IP lookup is
 * cached in static fields shared by every instance.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.ScheduledDiscovery;

import unnamed.StringDecoder;

/**
 * Handler for the discovery wizard
 */

public class Discovery
         extends SynaManHandler
{
   private static final String className = "com.velronia.wefmanager.handler.Discovery";

   public static final String CV_DISCOVERY_ID = "discoveryID";

   /**
    * Shared static cache for getPublicIPType(); a lastFetchedTime of 0 means no lookup has
    * succeeded yet, so the freshness test fails.
    */
   public static String lastPublicIP    = "";
   public static long   lastFetchedTime = 0;

   public static String lastPublicIPType;

   public static final String CV_DISCOVERY_HOST = "DiscoveryHost";

   /**
    * @return discovery host from configuration if present; the default discovery host if not
    */
   public static String getDiscoveryHost()
   {
      // A CV_DISCOVERY_HOST entry in configuration overrides the built-in default host.
      return AppConfig.getInstance().getStringValue(CV_DISCOVERY_HOST,
                                                    "http://discovery-host.example/");
   }

   /**
    * @param ip
    *           stringBuf for putting the IP
    * @param ipType
    *           - type of the IP as reported by the discovery host
    * @return true if the discovery was successful; false otherwise
    */
   public static boolean getPublicIPType( StringBuffer ip, StringBuffer ipType )
   {
      // Two minutes, 120000 ms: a lookup stored at t=1,000,000 is reused while currTime stays
      // below 1,120,000.
      final long NEW_ENOUGH_TIME = 2 * 60 * 1000;
      long currTime = System.currentTimeMillis();
      String publicIP, status;
      boolean success;

      // if looked up IP is fresh enough, use it; otherwise do a fresh lookup
      if( lastFetchedTime > currTime - NEW_ENOUGH_TIME
          && (lastPublicIP != null && FileUtil.isValidIP( lastPublicIP )) )
      {
         // On a cache hit the stored IP and type are appended without any network call.
         ip.append( lastPublicIP );
         ipType.append( lastPublicIPType );
         return true;
      }

      String url =   getDiscoveryHost() + StringDecoder.decode( "" ) ;
      publicIP = "Unknown";
      status = "";

      try
      {
         // get the data from the discovery host
         LoggingFW.log( 10000, className,
                        StringDecoder.decode( "" ) );

         // An invalid XML reply returns false and leaves the cache untouched.
         String xml = FileUtil.fetchUrl( url );
         XmlConfig xc = new XmlConfig( xml );
         if( !xc.isValid() )
         {
            return false;
         }

         publicIP = xc.getValue( StringDecoder.decode( "" ) );
         status = xc.getValue( StringDecoder.decode( "" ) );

      }
      catch( VelroniaException sExp )
      {

         // On a VelroniaException publicIP stays "Unknown", so the check below returns false.
         LoggingFW.log( 40000, className, sExp.getMessage() );
      }

      // Success depends only on an IP value having been read; the status value is not checked.
      success = (!publicIP.equals( "Unknown" ));

      if( !success )
      {
         // nothing is valid
         return false;
      }

      // since we came here, the lookup was successful
      lastPublicIP = publicIP;
      // The cache is updated only after a successful lookup, so failures never replace a
      // previously good IP.
      lastPublicIPType = status;
      lastFetchedTime = System.currentTimeMillis();

      ip.append( publicIP );
      ipType.append( status );
      return true;
   }

   public static final String CV_DISCOVERY_DOMAIN = "discoveryDomain";

   public static final String CV_DISCOVERY_WIZ_COMPLETE = "discWizardCompleted";

   public static final String CV_DISCOVERY_PORT = "discoveryPort";

   private void register( String domain )
   {
      // get the port also along with it
      String outHttpPort = request.getHeader( StringDecoder.decode( "" ) );
      // The port defaults to 80 and is taken from the text after the first colon of a request
      // header, for example "host:8080" gives 8080; a colon at position 0 is ignored.
      int port = 80;

      if( outHttpPort.indexOf( ':' ) > 0 )
      {
         port = Integer.parseInt( outHttpPort.substring( outHttpPort.indexOf( ':' ) + 1 ) );
      }

      String mac = FileUtil.getMacAddress();

      // The URL carries this machine's MAC address, the detected port and the chosen domain.
      String url = getDiscoveryHost() + StringDecoder.decode( "" ) + mac + StringDecoder.decode( "" )
                   + port + StringDecoder.decode( "" ) + domain;

      try
      {

         // get the data from the discovery host
         String xml = FileUtil.fetchUrl( url );
         XmlConfig xc = new XmlConfig( xml );
         String status = xc.getValue( StringDecoder.decode( "" ) );
         String id = xc.getValue( StringDecoder.decode( "" ) );
         String message = xc.getValue( "message" );

         // On a successful status each of the four values is stored, falling back to
         // addConfigValue with its short flag when setConfigValue returns false, and only then is
         // the configuration saved.
         if( status.equals( StringDecoder.decode( "" ) ) )
         {
            // Store the registration
            if( !AppConfig.getInstance().setConfigValue( CV_DISCOVERY_ID, id ) )
            {
               AppConfig.getInstance().addConfigValue( CV_DISCOVERY_ID, id, (short) 1 );
            }

            if( !AppConfig.getInstance().setConfigValue( CV_DISCOVERY_WIZ_COMPLETE, StringDecoder.decode( "" ) ) )
            {
               AppConfig.getInstance().addConfigValue( CV_DISCOVERY_WIZ_COMPLETE, StringDecoder.decode( "" ),
                                                       (short) 4 );
            }

            if( !AppConfig.getInstance().setConfigValue( CV_DISCOVERY_DOMAIN, domain ) )
            {
               AppConfig.getInstance().addConfigValue( CV_DISCOVERY_DOMAIN, domain, (short) 1 );
            }

            if( !AppConfig.getInstance()
                          .setConfigValue( CV_DISCOVERY_PORT, Integer.toString( port ) ) )
            {
               AppConfig.getInstance().addConfigValue( CV_DISCOVERY_PORT, Integer.toString( port ),
                                                       (short) 2 );
            }

            // Save settings
            AppConfig.getInstance().saveConfig();

            // The domain page is dispatched before the scheduled discovery task runs.
            this.showDomain();

            // Run the scheduled discovery task
            ScheduledDiscovery.getInstance().runScheduledTask( false );

            return;
         }

         else if( status.equals( "false" ) )
         {
            this.displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" )
                                                                    + message );
            return;
         }

         this.displayInternalServerError();
      }
      catch( VelroniaException sExp )
      {
         LoggingFW.log( 40000, this, sExp.getMessage(), sExp );
         this.displayInternalServerError();
         return;
      }
      catch( InvalidInputException sExp )
      {
         LoggingFW.log( 40000, this, sExp.getMessage(), sExp );
         this.displayInternalServerError();
         return;
      }
   }

   private void showDomain()
   {
      // The stored domain is wrapped between two decoded strings to form the displayed value.
      String dom = StringDecoder.decode( "" )
                   + AppConfig.getInstance().getStringValue( CV_DISCOVERY_DOMAIN ) + StringDecoder.decode( "" ) ;
      request.setAttribute( StringDecoder.decode( "" ), dom );

      this.dispatchToJsp( StringDecoder.decode( "" ) );
   }

   @Override
   public boolean handle()
   {
      // The base handler runs before any wizard routing.
      super.handle();

      request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
      // Once the wizard is complete, only unregister or the domain view can be reached; otherwise
      // the wizard steps are offered and anything unmatched shows the start page.
      boolean discWizComplete = AppConfig.getInstance().getBooleanValue( CV_DISCOVERY_WIZ_COMPLETE );
      String action = request.getParameter( StringDecoder.decode( "" ) );

      if( discWizComplete )
      {
         if( action != null && action.equals( StringDecoder.decode( "" ) ) )
         {
            this.unregister();
         }
         else
         {
            this.showDomain();
         }

      }
      else
      {
         if( action != null && action.equals( StringDecoder.decode( "" ) ) )
         {
            this.checkForStaticDynamic();
         }
         else if( action != null && action.equals( StringDecoder.decode( "" ) ) )
         {
            this.showDefaultDomain();
         }
         else if( action != null && action.equals( StringDecoder.decode( "" ) ) )
         {
            this.checkDomainAvailability();
         }
         else if( action != null && action.equals( StringDecoder.decode( "" ) ) )
         {
            this.unregister();
         }
         else
         {
            this.showPage();
         }
      }

      return true;
   }

   /**
    * @return the http port suffix; empty if the port is 80 or no port is configured
    */
private String getHttpPortSuffix()
{
	// A missing or non-positive port becomes the sentinel 100000, which is above any real TCP
	// port, so the smaller valid port wins. For example, with httpPort -1 and httpPort2 8080 the
	// comparison is 100000 against 8080, giving a suffix built from 8080. Port 80 yields an empty
	// suffix.
	int httpPort = AppConfig.getInstance().getIntValue( "httpPort", -1);
	int httpPort2 = AppConfig.getInstance().getIntValue( "httpPort2", -1);
	if( httpPort <= 0)
	{
		httpPort = 100000;
	}
	if( httpPort2 <= 0)
	{
		httpPort2 = 100000;
	}
	
	if( httpPort == 100000 && httpPort2 == 100000)	// Both are invalid
	{
		return "";
	}
	if( httpPort < httpPort2)
	{
		return (httpPort == 80 ? "" : StringDecoder.decode( "") + httpPort);
	}
	else
	{
		return (httpPort2 == 80 ? "" : StringDecoder.decode( "") + httpPort2);
	}
}
   
   public void checkForStaticDynamic()
   {
      StringBuffer ip = new StringBuffer();
      StringBuffer ipType = new StringBuffer();
      // A failed lookup dispatches a separate JSP; on success the prefix, IP and port suffix are
      // combined and exposed along with the raw IP and its type.
      boolean ret = getPublicIPType( ip, ipType );
      if( !ret )
      {
         this.dispatchToJsp( StringDecoder.decode( "" ) );
      }
      else
      {
         String str = StringDecoder.decode( "" ) + ip.toString() + getHttpPortSuffix();
         request.setAttribute( StringDecoder.decode( "" ), str );
         request.setAttribute( StringDecoder.decode( "" ), ip.toString() );
         request.setAttribute( StringDecoder.decode( "" ), ipType.toString() );
         this.dispatchToJsp( StringDecoder.decode( "" ) );
      }
   }

   private void showDefaultDomain()
   {
      // Only the first host-name label is kept, so "server1.corp.local" becomes "server1"; a null
      // or blank host name falls back to a decoded default.
      String domName = NetworkUtil.getHostName();
      if( domName == null || domName.trim().length() == 0 )
      {
         domName = StringDecoder.decode( "" );
      }

      int pos = domName.indexOf( '.' );
      if( pos >= 0 )
      {
         domName = domName.substring( 0, pos );
      }

      String domainName = FileUtil.replace( domName, "", "" );

      request.setAttribute( StringDecoder.decode( "" ), domainName );
      this.dispatchToJsp( StringDecoder.decode( "" ) );
   }

   private void showPage()
   {
      this.dispatchToJsp( StringDecoder.decode( "" ) );
   }

   private void unregister()
   {
      // The variable mac holds the stored discovery domain, not a MAC address, and it is combined
      // with the stored id to build the unregister URL.
      String mac = AppConfig.getInstance().getStringValue( CV_DISCOVERY_DOMAIN );
      String id = AppConfig.getInstance().getStringValue( CV_DISCOVERY_ID );

      String url = getDiscoveryHost() + StringDecoder.decode( "" ) + mac + StringDecoder.decode( "" ) + id;

      try
      {

         // get the data from the discovery host
         String xml = FileUtil.fetchUrl( url );
         XmlConfig xc = new XmlConfig( xml );
         if( !xc.isValid() )
         {
            this.displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
            return;
         }
         String status = xc.getValue( StringDecoder.decode( "" ) );

         if( status.equals( StringDecoder.decode( "" ) ) )
         {

            // Clearing the domain and id and setting the wizard flag to "false" returns later
            // requests to the wizard steps in handle(); success is also reported through
            // displayError.
            AppConfig.getInstance().setConfigValue( CV_DISCOVERY_DOMAIN, "" );
            AppConfig.getInstance().setConfigValue( CV_DISCOVERY_ID, "" );
            AppConfig.getInstance().setConfigValue( CV_DISCOVERY_WIZ_COMPLETE, "" + false );
            AppConfig.getInstance().saveConfig();
          
            
            displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
         }
         else
         {
            // A non-success status leaves the configuration unchanged and is logged at level 40000
            // before the error page is shown.
            LoggingFW.log( 40000, this, StringDecoder.decode( "" ) );
            displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
         }

         return;
      }
      catch( VelroniaException sExp )
      {
         LoggingFW.log( 40000, this, sExp.getMessage(), sExp );
         displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
         return;
      }
      catch( InvalidInputException sExp )
      {
         LoggingFW.log( 40000, this, sExp.getMessage(), sExp );
         displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
         return;
      }

   }

   private void checkDomainAvailability()
   {
      String domain = request.getParameter( StringDecoder.decode( "" ) );
      // Null, blank, or inner-space domains are rejected, so "my host" fails while "  abc  "
      // passes, and the untrimmed value is what goes into the URL.
      if( domain == null || domain.trim().length() == 0 || domain.trim().indexOf( ' ' ) >= 0 )
      {
         request.setAttribute( StringDecoder.decode( "" ),
                               StringDecoder.decode( "" ) );
         this.showDefaultDomain();
         return;
      }

      String url = getDiscoveryHost() + StringDecoder.decode( "" ) + domain;

      try
      {
         // get the data from the discovery host
         String xml = FileUtil.fetchUrl( url );
         XmlConfig xc = new XmlConfig( xml );
         if( !xc.isValid() )
         {
            this.displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
            return;
         }
         String status = xc.getValue( "status" );

         // An available domain is registered immediately within the same request.
         if( status.equals( StringDecoder.decode( "" ) ) )
         {
            this.register( domain );
         }
         else
         {
            request.setAttribute( StringDecoder.decode( "" ),
                                  StringDecoder.decode( "" ) );
            this.showDefaultDomain();
         }
         return;
      }
      catch( VelroniaException sExp )
      {
         // A fetch or parse failure dispatches a JSP instead of an error page.
         dispatchToJsp( StringDecoder.decode( "" ) );
         return;
      }
   }
}
