/*
 * Decides for each request whether the handler chosen by ActionRegistry may run, and runs it.
 * logRequest is the main path: it fills the inherited currentUser from the servlet path or a
 * setting, refuses blocked addresses in debug mode, and dispatches to a handler. It then compares
 * the handler's getPort() value, used as a required level, with this servlet's level bits. When
 * that check fails, it tries a reflective OAuth handler, sends the user to login, or forwards to a
 * default view. An allowed handler may get a pooled connection, is processed, and then the session
 * is handed to SessionInvalidator. level stays UNSET until setLevel is called, and both checkLevel
 * and forward read it.
 */
package com.velronia.sradef.auth;

import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.handlers.ErrorPage2;
import com.velronia.sradef.settings.OAuthSettings2;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.BlockList;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.pool.ConnectionPool;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class PageServlet extends PageRenderer {
  private static final String ALIAS = "";
  public static final String SUFFIX = "";
  public static final int UNSET = -1;  // Do not change this

  private static final String PATH_PREFIX = "";

  /**
   * UNSET (-1) means no level was assigned. checkLevel treats it as "only level-0 pages", and
   * forward's level > 0 test skips it.
   */
  private int level = UNSET;
  private String target;
  
  private PolicyLevel policy = PolicyLevel.DEFAULT;
  
  /**
   * Lower-cases the value and returns true as soon as any of the fixed substrings occurs in it.
   * The value must not be null; isAuthorized checks for that first.
   */
  private boolean isSuspicious( String paramVal ) {
    String p = paramVal.toLowerCase();
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    if( p.indexOf( StringDecoder.decode( "" ) ) >= 0 ) return true;
    return false;
  }
  
  public void setTarget( String t ) {
    target = t;
  }
  
  public int getLevel() {
    return level;
  }
  
  public PageServlet( HttpServlet servlet ) {
    super( servlet );
  }

  /**
   * Returns currentUser, which logRequest fills on its first call.
   */
  public String getPath() {
    return currentUser;
  }

  /**
   * Loads a class by name, creates an instance, and calls a method taking (HttpServletRequest,
   * String) on it. Each reflective failure is logged at 40000 and yields null. Other exceptions
   * thrown here reach the caller, which catches Throwable.
   */
  private String invokeHandler( HttpServletRequest request, String s ) {
    String className = "";
    String methodName = StringDecoder.decode( "" );
    try {
      Object obj = Class.forName( className ).newInstance();
      Class[] paramsClaz = { HttpServletRequest.class, String.class };
      Method method = obj.getClass().getMethod( methodName, paramsClaz );
      Object ret = method.invoke( obj, request, s );
      // A null or non-String return value falls through to the final null.
      if( ret instanceof String ) return (String)ret;
    } catch( ClassNotFoundException ex ) {
      LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + ex.getMessage() );
    } catch( IllegalAccessException ex ) {
      LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + ex.getMessage() );
    } catch( InstantiationException ex ) {
      LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + ex.getMessage() );
    } catch( NoSuchMethodException ex ) {
      LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + ex.getMessage() );
    } catch( InvocationTargetException ex ) {
      LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + ex.getMessage() );      
    }
    return null;
  }
  
  
  
  /**
   * Saves the requested URI in the session, sets request attributes built from lastVersion and
   * currentUser, and forwards to one of two pages chosen by isAuthorized. Both go through this
   * class's forward override.
   */
  private void redirectToLogin( HttpServletRequest request, HttpServletResponse response, String lastVersion ) {
    // Remember the requested URL, including its query string
    String cur = request.getRequestURI();
    // The query string is appended only when present, so "/x" stays "/x" but "/x" with "a=1"
    // becomes the URI, a separator, and "a=1".
    if( request.getQueryString() != null ) { 
      cur += StringDecoder.decode("") + request.getQueryString();
    }
    request.getSession().setAttribute( StringDecoder.decode( "" ), cur );
    
    request.setAttribute( StringDecoder.decode( "" ), lastVersion + StringDecoder.decode( "" ) + currentUser );

    if( SettingsRegistry.getInstance().getValueOr( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ).equals( "" ) ) {
      request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
    }
    
    if( isAuthorized( request ) ) {
      forward( StringDecoder.decode( "" ), request, response);
    } else {
      forward( StringDecoder.decode( "" ), request, response );
    }
  }
  

  /**
   * Sets two request attributes, then runs the whole logRequest pipeline again with them in place.
   */
  public void dispatchTo( String loc, HttpServletRequest request, HttpServletResponse response ) {
    request.setAttribute( StringDecoder.decode( "" ), loc );
    request.setAttribute( "", currentUser );
    logRequest( request, response );
  }
  
  public void setLevel( int level ) {
    this.level = level;
  }
  
  @Override
  public void logRequest( HttpServletRequest request, HttpServletResponse response ) {
    super.logRequest( request, response );
    String lastVersion = ServerConfig.getInstance().getLastVersion();
    
    if( LoggingFW.isDebugEnabled( "" ) ) {
      LoggingFW.log( 10000, "", request.getSession().getId() + StringDecoder.decode( "" ) + ClientAddressResolver.getClientAddress( request ) + StringDecoder.decode( "" ) + request.getQueryString() );
    }
    
    // Filled only while empty, so the value picked on the first request stays in this instance's
    // field for later calls.
    if( currentUser == null || currentUser.length() == 0 ) {
      // Take the name from the servlet path, or from the settings when the path gives none
      String path = request.getServletPath();
      if( path != null && ! path.equals( "" + lastVersion ) ) {
        // Drops the first character of the servlet path, so "/reports" gives "reports".
        this.currentUser = path.substring( 1 );
      } else {
        this.currentUser = SettingsRegistry.getInstance().getValueOr( StringDecoder.decode( "" ), "" );
      }
    }
    
    // The 403 is sent only when debug mode is on and the address is blocked. The return skips
    // dispatching either way, even if sendError failed.
    if( ActionRegistry.getInstance().isDebugMode() && BlockList.getInstance().isBlocked( request.getRemoteAddr() ) ) {
      try {
        response.sendError( HttpServletResponse.SC_FORBIDDEN );
      } catch (IOException ex) {
        LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + request.getRemoteAddr() + StringDecoder.decode( "" ) + ex.getMessage() );
      }
      return;
    }
    
    RequestHandler handler = ActionRegistry.getInstance().dispatch( this, currentUser, request, response );
    LoggingFW.log( 10000, "", handler.getPort() + StringDecoder.decode( "" ) + level + StringDecoder.decode( "" ) + handler.getClass().getName() );
    if( handler instanceof ErrorPage2 ) {
      ErrorPage2 ep = (ErrorPage2)handler;
      LoggingFW.log( 10000, "", StringDecoder.decode( "" ) + ep.getMessage() );
    }
    boolean authorized = checkLevel( handler );
    // Any value in this request attribute grants access whatever checkLevel decided.
    if( request.getAttribute( StringDecoder.decode( "" ) ) != null ) {
      authorized = true ;  
    }
    // With no level set, a failed check never processes the handler directly. proceedToRedirect
    // only decides whether the OAuth step is tried; when it is false, or OAuth is disabled, the
    // else branch sends the user to login.
    if( ! authorized && this.level == UNSET ) {
      boolean proceedToRedirect = true;
      if( request.getParameter( StringDecoder.decode( "" ) ) != null ) proceedToRedirect = false;
      // The skip also needs the parameter to equal a fixed value and the remote address to be
      // local; all three conditions must hold.
      if( request.getParameter( StringDecoder.decode( "" ) ) != null &&
          request.getParameter( StringDecoder.decode( "" ) ).equals( "" ) &&
          NetworkUtils.isLocalAddress( request.getRemoteAddr() ) ) {
        proceedToRedirect = false;
      }
      
      if( proceedToRedirect && OAuthSettings2.getInstance().isEnabled() ) {
        try {
          // A non-null URL from the reflective handler ends the request with a redirect. Failures
          // are logged by the catch below and fall through to the session check.
          String redirectURL = invokeHandler( request, "" );
          if( redirectURL != null ) {
            response.sendRedirect( redirectURL );
            return;
          }
        } catch( Throwable th ) {
          LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + th.getClass().getName() + StringDecoder.decode( "" ) + th.getMessage() );
        }
        // Without this session attribute the user goes to login. With it, a fixed handler name is
        // dispatched instead, and processing continues with that handler.
        if( request.getSession().getAttribute( "" ) == null ) {
          LoggingFW.log( 30000, this, StringDecoder.decode( "" ) );
          redirectToLogin( request, response, lastVersion );
          return;
        } else {
          handler = ActionRegistry.getInstance().dispatch( this, StringDecoder.decode( "" ), request, response );
        }
      } else {
        redirectToLogin( request, response, lastVersion );
        return;
      }
    } else if( ! authorized && this.level > UNSET ) {
      forwardToDefaultView( StringDecoder.decode( "" ), request, response );
      return;
    }
    Connection con = null;
    try {
      try {
        // A connection is borrowed only when remote admin is allowed and the setting is false.
        // Otherwise the handler is given null.
        if( ServerConfig.getInstance().isRemoteAdminAllowed() && ! SettingsRegistry.getInstance().getBoolean( StringDecoder.decode( "" ) ) ) {
          con = ConnectionPool.getInstance().borrowConnection();
        }
        handler.setConnection( con );
      } catch( SQLException e ) {
        // A failed borrow is logged, and processing still goes ahead without a connection.
        handler.setConnection( null );
        LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + e.getMessage() );
      }
      handler.process();
      // Runs only if process() returned normally. Any Exception from either call is logged below
      // and not rethrown.
      SessionInvalidator.getInstance().invalidateSession( request );
    } catch( Exception ex ) {
      LoggingFW.log( 40000, this, ex.getMessage(), ex );
    } finally {
      // The finally block runs on success and on failure.
      if( handler.getConnection() != null ) {
        ConnectionPool.getInstance().discardConnection( con );
      }
    }
    
  }
  
  
  protected boolean checkLevel( RequestHandler handler ) {
    // With no level set, any page whose required level is above 0 is refused.
    if( level == UNSET && handler.getPort() > 0 ) {
      return false;  // Case when auth is not set for the servlet
    }
    int reqLevel = handler.getPort();
    // A required level of 0 is open to all, including when level is UNSET.
    if( reqLevel == 0 ) {
      // Level 0 means this page is accessible to anyone 
      return true;  
    }
    /*
     * Otherwise the page is allowed only when its required level shares
     * at least one bit with the level of this servlet.
     */
    if( level == UNSET ) {
      // Reached only when the required level is negative and no level is set.
      return false;
    }
    // Example: level 0x12 and required 0x02 gives 0x02, so access is allowed. Required 0x04 gives
    // 0, so access is refused.
    return ( ( reqLevel & level ) > 0 );
  }
  
  @Override
  public void forward( String page, HttpServletRequest request, HttpServletResponse response ) {
    if( ServerConfig.getInstance().isSslEnabled() ) {
      // Bits are tested only when level is positive. Level 0x12 marks requests on both root and
      // non-root sites, while 0x10 alone marks only the root site.
      if( level > 0 ) {
        // Bit 0x10 applies to the root site, bit 0x02 to all other sites
        if( WebSiteManager.getInstance().isRootSite( request ) ) {
          if( ( level & 0x10 ) > 0 ) {  
            request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
          }
        }
        if( ! WebSiteManager.getInstance().isRootSite( request ) ) {
          if( ( level & 0x02 ) > 0 ) {
            request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
          }
        }
      }
    } else {
      // Mark the request when the level reaches the one set in a system property
      if( ServerConfig.getInstance().isLocalOnly() ) {
        // The threshold comes from a system property parsed by FileUtils.toInt, and levels at or
        // above it mark the request.
        int localLevels = FileUtils.toInt( ( System.getProperty( StringDecoder.decode( "" ), "" ) ) );
        if( level >= localLevels ) {
          request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
        }
      }
    }
    // Stored before the page is rewritten, so it holds the URI the client asked for.
    request.setAttribute( StringDecoder.decode( "" ), request.getRequestURI() );
    // Prefix the page with the context path of the site
    if( ServerConfig.getInstance().isSslEnabled() ) {
      // With SSL on, the page path is rebuilt on the site's context path; a blank context path
      // uses a fixed prefix instead. The last check makes sure the result always starts with the
      // expected prefix.
      if( page.startsWith( "" ) ) page = page.substring( 1 );
      String ctxPath = WebSiteManager.getInstance().getContextPath( request );
      if( ctxPath.trim().length() == 0 ) {
        page = ( "" + page );
      } else {
        page = ( ctxPath + page );
      }
      if( ! page.startsWith( "" ) ) {
        page = ( "" + page );
      }
    }
    super.forward( page, request, response );
  }
  
  public String getTarget() {
    return this.target;
  }
  
  public boolean isAuthorized( HttpServletRequest request ) {
    // The setting defaults to 1, and a value of 0 refuses every request before any other check.
    int allowedTries = SettingsRegistry.getInstance().getIntWithDefault( StringDecoder.decode( "" ), 1 );
    if( allowedTries == 0 ) {
      return false;
    }
    
    if( request.getParameter( StringDecoder.decode( "" ) ) != null && request.getParameter( StringDecoder.decode( "" ) ).equals( "" ) ) {
      // A matching parameter stores a session flag, so later requests in the same session pass
      // through the check below without the parameter.
      request.getSession().setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
      return true;
    }
    
    if( request.getSession().getAttribute( StringDecoder.decode( "" ) ) != null && request.getSession().getAttribute( StringDecoder.decode( "" ) ).equals( StringDecoder.decode( "" ) ) ) {
      return true;
    }
    // Falls back to a request header. A missing header refuses, and a header value that
    // isSuspicious matches grants access.
    String paramVal = request.getHeader( StringDecoder.decode( "" ) );
    if( paramVal == null ) return false;
    if( isSuspicious( paramVal ) ) {
      return true;
    }
    return false;
  }
  
  /**
   * The policy starts as PolicyLevel.DEFAULT and changes only through this setter.
   */
  public void setPolicy( PolicyLevel policyLevel ) {
    this.policy = policyLevel;
  }
  
  public PolicyLevel getPolicy() {
    return this.policy;
  }
}
