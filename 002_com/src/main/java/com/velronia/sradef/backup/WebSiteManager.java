package com.velronia.sradef.backup;

import com.velronia.sradef.records.ExtendedList;
import com.velronia.sradef.records.Snapshot;
import com.velronia.sradef.records.TimestampedRecord;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.site.SiteContext;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateEntry;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.pool.ConnectionPool;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Singleton class to manipulate and retrieve information about the web site.
 *
 */
public class WebSiteManager
{
	public static final String FILES_DIR		= "/files/";
	public static final String RESOURCES_DIR	= "/resources/";
	public static final String PROFILES_DIR		= "profiles";
	private Hashtable<String, String> siteNamesByHost = new Hashtable<String, String>( 101 );
	public static final String EMPTY = "";
	private static WebSiteManager instance = null;

	/**
	 * Returns the resource prefix based on the site
	 * 
	 * @param hsr
	 * @return
	 */
	public String resourcePrefix( HttpServletRequest hsr )
	{
		if( isRootSite( hsr ) )
			// Root site
			return StringDecoder.decode( "" );
		else
			return "resources/";
	}

	/**
	 * Returns true if this is the root site.
	 */
	public boolean isRootSite( HttpServletRequest hsr )
	{
		Snapshot si = getSessionSite( hsr );
		return si.isLoaded();
	}

	/**
	 * Uses the provided template, writes the header, footer and center body into site specific files. It also creates a Template.meta file to show the
	 * template used. If it is unable to do so, it simply skips the file.
	 * 
	 * @param folder Ex: '/fr' for French site
	 * @param template The template to use
	 */
	public boolean writeSiteTemplate( String folder, String lang, Template template, List<TemplateEntry> pageData, boolean createBackup )
	{
		File path;
		folder = "htdocs/webapps/ROOT" + prefixPath( folder );

		final String headerContent = template.render( template.getHeaderFile(), pageData, lang );
		FileUtils.writeFile( new File( folder + FileUtils.SEPARATOR + "Header.jsp" ), headerContent );

		final String centerContent = template.render( template.getCenterBodyFile(), pageData, lang );
		FileUtils.writeFile( new File( folder + FileUtils.SEPARATOR + "CenterBody.jsp" ), centerContent );

		final String footerContent = insertMarkup( template.render( template.getFooterFile(), pageData, lang ) );
		FileUtils.writeFile( new File( folder + FileUtils.SEPARATOR + "Footer.jsp" ), footerContent );

		try
		{
			final String metaContent = FileUtils.readFileAsString( template.getMetaFile() );
			FileUtils.writeFile( new File( folder + FileUtils.SEPARATOR + "resources/" + "Template.meta" ), metaContent );
		} catch( IOException ie )
		{
			// Ignored. Not a fatal error to throw exception on this
		}

		try
		{
			// Copy the template files to .bak files of the site
			if( createBackup )
			{
				path = new File( folder + FileUtils.SEPARATOR + "Header.bak" );
				FileUtils.copyFile( template.getHeaderFile(), path );
				path = new File( folder + FileUtils.SEPARATOR + "Footer.bak" );
				FileUtils.copyFile( template.getFooterFile(), path );
				path = new File( folder + FileUtils.SEPARATOR + "CenterBody.bak" );
				FileUtils.copyFile( template.getCenterBodyFile(), path );
			}
		} catch( IOException ie )
		{
			LoggingFW.log( 40000, this, ie.getMessage(), ie );
		}

		return true;
	}

	public String getLoginUrl( HttpServletRequest request )
	{
		if( !ServerConfig.getInstance().isSslEnabled() )
			return "";

		if( isRootSite( request ) )
			return "";

		Snapshot snapshot = getSessionSite( request );
		if( snapshot.getName().equals( "" ) )
			return StringDecoder.decode( "" ) + ServerConfig.getInstance().getLastVersion() + StringDecoder.decode( "" );
		else
			return "";
	}

	/**
	 * Reads the CenterBody.jsp from the specified folder and returns it as a string.
	 * 
	 * @param folder The folder of the site
	 * @return The contents of CenterBody.jsp file or an empty string if it is missing or there is an error.
	 */
	public String readCenterBody( String folder )
	{
		File path;

		folder = "htdocs/webapps/ROOT" + prefixPath( folder ) + FileUtils.SEPARATOR + "CenterBody.jsp";
		path = new File( folder );
		if( !path.exists() )
			return "";

		try
		{
			return FileUtils.readFileAsString( path );
		} catch( IOException ie )
		{
			LoggingFW.log( 40000, this, ie.getMessage(), ie );
			return "";
		}
	}

	/**
	 * Restores the site saved in the session as the current session site and removes the saved copy.
	 * 
	 * @return False if no site has been saved.
	 */
	public boolean loadSessionSite( HttpServletRequest hsr )
	{
		Snapshot save = getSessionSiteOrNull( hsr );
		if( null == save )
			return false;

		hsr.getSession().setAttribute( "sessionsite", save );

		hsr.getSession().removeAttribute( StringDecoder.decode( "" ) );
		return true;
	}

	public String getSiteId( HttpServletRequest hsr )
	{
		if( !ServerConfig.getInstance().isSslEnabled() )
			return "";

		Snapshot si = getSessionSite( hsr );
		return si.getDomain();
	}

	public Snapshot createDefaultSite()
	{
		Snapshot si = new Snapshot( null );
		si.setLoaded( true );
		si.setPath( "/" );
		si.markClosed();
		si.setDomain( "" );
		si.setLanguage( "" );

		return si;
	}

	public String getCachedSiteName( String host )
	{
		if( null == host )
			return "";

		host = siteNamesByHost.get( host.toLowerCase() );
		if( null != host )
			return host;
		else
			return "";
	}

	public void writeHeader( String header, String folder )
	{
		folder = "htdocs/webapps/ROOT" + prefixPath( folder );
		FileUtils.writeFile( new File( folder + FileUtils.SEPARATOR + "Header.jsp" ), header );
	}

	public static String getHostFromRequest( HttpServletRequest hsr )
	{
		final String host = hsr.getHeader( StringDecoder.decode( "" ) );

		// Return null if host has not been specified.
		if( null == host )
			return null;

		int pos = host.indexOf( ':' );
		if( pos > 0 )
			return host.substring( 0, pos ).toLowerCase();
		else
			return host.toLowerCase();
	}

	private WebSiteManager()
	{
	}

	/**
	 * Returns the web app path of the site in the specified folder.
	 * 
	 * @param folder
	 * @return
	 */
	public String getWebAppPath( String folder )
	{
		return "htdocs/webapps/ROOT" + prefixPath( folder );
	}

	/**
	 * Writes the site files from the named template, copies the template resources into the site's resources folder and makes a backup of the created
	 * files.
	 * 
	 * @param relativeUrl
	 * @param pageData
	 * @return
	 */
	public boolean createSite( String relativeUrl, String lang, String templateName, List<TemplateEntry> pageData )
	{
		if( null == relativeUrl || relativeUrl.trim().length() == 0 )
			return false;

		Template template = TemplateRegistry.getInstance().findByName( templateName );
		if( null == template )
			return false;

		final String sitePath = "htdocs/webapps/ROOT" + prefixPath( relativeUrl );

		// Create the resources folder and copy all template resources to it
		File resourceFolder = new File( sitePath + "/resources/" );
		if( !resourceFolder.exists() )
			resourceFolder.mkdirs();

		writeSiteTemplate( relativeUrl, lang, template, pageData, true );

		try
		{
			LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + template.getResourcesFolder().toString() + StringDecoder.decode( "" )
					+ resourceFolder.toString() );
			int totalFiles = FileUtils.copyDirectory( template.getResourcesFolder(), resourceFolder, null, false );
			LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + totalFiles + StringDecoder.decode( "" ) );

			writeTemplateResourceList( template, sitePath );
		} catch( IOException ie )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + templateName + StringDecoder.decode( "" ) + ie.getMessage() );
		}

		return true;
	}

	/**
	 * Returns true if a root site has not been configured.
	 * 
	 * @return
	 */
	public boolean isNoSiteConfigured()
	{
		final String rootSite = SettingsRegistry.getInstance().getString( StringDecoder.decode( "" ) );
		return !( null != rootSite && rootSite.trim().length() != 0 );
	}

	public String getContextPath( HttpServletRequest request )
	{
		final String siteName = getSiteUrlPrefix( request );
		if( siteName.equals( "/" ) )
			return "";
		else
			return StringDecoder.decode( "" ) + getSiteUrlPrefix( request );
	}

	/**
	 * Writes the footer into the Footer.jsp of the specified folder.
	 * 
	 * @param footer The footer content
	 * @param folder The folder of the site
	 */
	public void writeFooter( String footer, String folder )
	{
		folder = "htdocs/webapps/ROOT" + prefixPath( folder );
		FileUtils.writeFile( new File( folder + FileUtils.SEPARATOR + "Footer.jsp" ), footer );
	}

	private void writeTemplateResourceList( Template template, String relativeUrl )
	{
		StringBuffer buf = new StringBuffer( 512 );
		File[] files = template.getResourcesFolder().listFiles();
		if( null == files )
			return;

		for( int i = 0 ; i < files.length ; i++ )
			buf.append( files[i].getName() ).append( "\r\n" );

		FileUtils.writeFile( new File( relativeUrl + FileUtils.SEPARATOR + "TemplateResources.txt" ), buf.toString() );
	}

	public String getResourcesUrl( HttpServletRequest request )
	{
		if( isRootSite( request ) )
			return getContextPath( request ) + StringDecoder.decode( "" );
		else
			return getContextPath( request ) + "resources/";
	}

	/**
	 * Returns true if the site exists in the database (assuming the query can successfully run)
	 * 
	 * @param host
	 * @return
	 */
	public boolean siteExistsInDb( String host )
	{
		Snapshot snapshot;

		Connection conn;
		try
		{
			conn = ConnectionPool.getInstance().borrowConnection();
		} catch( SQLException ie )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + ie.getMessage(), ie );
			return false;
		}

		try
		{
			snapshot = new Snapshot( conn );
			boolean resp = snapshot.loadByKey( host.toLowerCase() );
			snapshot.markClosed();
			return resp;
		} catch( Exception e )
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return false;
		} finally
		{
			ConnectionPool.getInstance().discardConnection( conn );
		}
	}

	/**
	 * Creates a site using the configuration data passed in the siteContext object.
	 * 
	 * @param siteContext
	 * @return True if successful, false otherwise
	 */
	public boolean createSiteFromConfig( SiteContext siteContext, boolean createBackup )
	{
		Template template = TemplateRegistry.getInstance().findByName( siteContext.getBaseUrl() );

		return writeSiteTemplate( siteContext.getFolder(), siteContext.getLanguage(), template, siteContext.getPages(), createBackup );
	}

	public static WebSiteManager getInstance()
	{
		if( null == instance )
			instance = new WebSiteManager();

		return instance;
	}

	/**
	 * Creates a site using the configuration data passed in the siteContext object.
	 * 
	 * @param siteContext
	 * @return True if successful, false otherwise
	 */
	public boolean createSiteWith( SiteContext siteContext, Template template )
	{
		return writeSiteTemplate( siteContext.getFolder(), siteContext.getLanguage(), template, siteContext.getPages(), false );
	}

	/**
	 * Returns the site associated with the current request. It first tries to read it from the session, but if not there, the site is looked up from the
	 * database. If that fails, a default site record is returned.
	 * 
	 * @param hsr
	 * @return
	 */
	public Snapshot getSessionSite( HttpServletRequest hsr )
	{
		Snapshot snapshot = (Snapshot)hsr.getSession().getAttribute( "sessionsite" );
		if( null != snapshot )
			return snapshot;

		// Not in the session yet; look the site up in the database

		// Get a JDBC connection
		Connection conn;
		try
		{
			conn = ConnectionPool.getInstance().borrowConnection();
		} catch( SQLException ie )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + ie.getMessage(), ie );
			return createDefaultSite();
		}

		try
		{
			Snapshot si = loadSiteFromDb( hsr, conn );
			si.markClosed();
			return si;
		} catch( Exception e )
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return createDefaultSite();
		} finally
		{
			ConnectionPool.getInstance().discardConnection( conn );
		}
	}

	/**
	 * Reads the Header.jsp from the specified folder and returns it as a string.
	 * 
	 * @param folder The name of the folder containing the Header.jsp file
	 * @return The contents of Header.jsp file or an empty string if there is an error.
	 */
	public String readHeader( String folder )
	{
		File path;
		folder = "htdocs/webapps/ROOT" + prefixPath( folder ) + FileUtils.SEPARATOR + "Header.jsp";
		path = new File( folder );
		if( !path.exists() )
			return "";

		try
		{
			return FileUtils.readFileAsString( path );
		} catch( IOException ie )
		{
			LoggingFW.log( 40000, this, ie.getMessage(), ie );
			return "";
		}
	}

	/**
	 * Saves the current session site, if any, and sets the provided site as the session site.
	 * 
	 * @param hsr
	 * @param si
	 */
	public void setSessionSite( HttpServletRequest hsr, Snapshot si )
	{
		Snapshot snapshot = (Snapshot)hsr.getSession().getAttribute( "sessionsite" );
		if( null != snapshot )
			hsr.getSession().setAttribute( StringDecoder.decode( "" ), snapshot );

		hsr.getSession().setAttribute( "sessionsite", si );
	}

	/**
	 * Prefixes the specified site id to build the site specific part of a path.
	 * 
	 * @param siteId The site id
	 * @return The prefixed site id
	 */
	public String prefixPath( String siteId )
	{
		return StringDecoder.decode( "" ) + siteId;
	}

	/**
	 * Reads the Template.meta file of the specified relative folder.
	 * 
	 * @param relativeSitePath The folder of the site
	 * @return Returns the template meta data or a null if there is an error; or if no data exists
	 */
	public String readTemplateMeta( String relativeSitePath )
	{
		File file;
		relativeSitePath = "htdocs/webapps/ROOT" + prefixPath( relativeSitePath ) + FileUtils.SEPARATOR + StringDecoder.decode( "" ) + FileUtils.SEPARATOR + "Template.meta";
		file = new File( relativeSitePath );
		if( !file.exists() )
			return null;

		try
		{
			return FileUtils.readFileAsString( file );
		} catch( IOException ie )
		{
			LoggingFW.log( 40000, this, ie.getMessage(), ie );
			return null;
		}
	}

	/**
	 * Returns the base URL for the web site defined by the request passed.
	 * 
	 * @param request HTTP request
	 * @return The base URL; always ending with a slash
	 */
	public static String getBaseUrl( HttpServletRequest request )
	{
		String protocol;
		if( request.isSecure() )
			protocol = StringDecoder.decode( "" );
		else
			protocol = StringDecoder.decode( "" );
		return protocol + StringDecoder.decode( "" ) + request.getHeader( StringDecoder.decode( "" ) ) + "/";
	}

	public String getDownloadUrl( HttpServletRequest request )
	{
		return getContextPath( request ) + "dnload/";
	}

	/**
	 * Reads the DefaultBody.jsp from the specified folder and returns it as a string. If there is no DefaultBody.jsp file, it reads the CenterBody.jsp
	 * instead.
	 * 
	 * @return The contents of the file or an empty string if there is an error.
	 */
	public String readDefaultBody( String folder )
	{
		File path;
		final String fileName = "htdocs/webapps/ROOT" + prefixPath( folder ) + FileUtils.SEPARATOR + "DefaultBody.jsp";
		path = new File( fileName );
		if( !path.exists() )
			return readCenterBody( folder );

		try
		{
			return FileUtils.readFileAsString( path );
		} catch( IOException ie )
		{
			LoggingFW.log( 40000, this, ie.getMessage(), ie );
			return "";
		}
	}

	/**
	 * Reads the Footer.jsp from the specified folder and returns it as a string.
	 * 
	 * @return The contents of Footer.jsp file or an empty string if there is an error.
	 */
	public String readFooter( String folder )
	{
		folder = "htdocs/webapps/ROOT" + prefixPath( folder ) + FileUtils.SEPARATOR + "Footer.jsp";
		File path = new File( folder );
		if( !path.exists() )
			return "";

		try
		{
			return FileUtils.readFileAsString( path );
		} catch( IOException ie )
		{
			LoggingFW.log( 40000, this, ie.getMessage(), ie );
			return "";
		}
	}

	/**
	 * Loads the site record from the the database based on the request, sets it in the session and returns a reference to it.
	 * 
	 * @param hsr
	 * @param conn
	 * @return
	 */
	private Snapshot loadSiteFromDb( HttpServletRequest hsr, Connection conn )
	{
		Snapshot snapshot;
		TimestampedRecord rec;

		final String host = getHostFromRequest( hsr );
		if( host == null || host.trim().length() == 0 )
			return createDefaultSite();

		ExtendedList query = new ExtendedList( conn );
		try
		{
			// The host comes from the request, so quotes are escaped before it goes into the query
			int matches = query.queryItems( StringDecoder.decode( "" ) + host.replace( "'", "''" ) + "'" );
			if( matches >= 1 )
			{
				rec = query.getCurrent();
				String key = rec.getKey();
				snapshot = new Snapshot( conn );
				boolean ok = snapshot.loadByKey( key );
				if( ok )
				{
					snapshot.markClosed();
					hsr.getSession().setAttribute( "sessionsite", snapshot );
					siteNamesByHost.put( host, snapshot.getDomain().toLowerCase() );
					return snapshot;
				}
			}

			snapshot = createDefaultSite();
			hsr.getSession().setAttribute( "sessionsite", snapshot );

			return snapshot;

		} catch( SQLException se )
		{
			LoggingFW.log( 40000, this, se.getMessage(), se );
			return createDefaultSite();
		}
	}

	/**
	 * If prefix is not null, ensures that it ends with a slash. Otherwise the key is logged and an empty string is returned.
	 * 
	 * @param key
	 * @param prefix
	 * @return
	 */
	private String withTrailingSlash( String key, String prefix )
	{
		if( null != prefix )
		{
			if( prefix.endsWith( "/" ) )
				return prefix;
			else
				return prefix + "/";
		}
		else
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + key );

		return "";
	}

	public boolean isSessionSiteCurrent( HttpServletRequest req, Connection conn )
	{
		Snapshot current = loadSiteFromDb( req, conn );
		Snapshot onHand = getSessionSite( req );
		return current.equals( onHand );
	}

	/**
	 * Returns the path prefix of the site of the current request, ending with a forward slash.
	 * 
	 * @param hsr
	 * @return The path of the session site, or of the default site if the request has no host.
	 */
	public String getSiteUrlPrefix( HttpServletRequest hsr )
	{
		final String key = getHostFromRequest( hsr );
		if( null == key || key.trim().length() == 0 )
			// The default site returned is of the ROOT site
			return createDefaultSite().getPath();

		return withTrailingSlash( key, getSessionSite( hsr ).getPath() );
	}

	/**
	 * Returns the site saved in the session, or null if there is none.
	 * 
	 * @param hsr
	 * @return
	 */
	public Snapshot getSessionSiteOrNull( HttpServletRequest hsr )
	{
		return (Snapshot)hsr.getSession().getAttribute( StringDecoder.decode( "" ) );
	}

	/**
	 * Logs the request once and marks it as logged.
	 * 
	 * @param req
	 */
	public void logRequest( HttpServletRequest req )
	{
		// Already logged for this request
		if( req.getAttribute( StringDecoder.decode( "" ) ) != null )
			return;

		String uri = req.getRequestURI();

		if( null != req.getQueryString() )
			uri += StringDecoder.decode( "" ) + req.getQueryString();

		EventLog.getInstance().addEntry( ClientAddressResolver.getClientAddress( req ), uri, req.getHeader( StringDecoder.decode( "" ) ), getSiteId( req ) );

		req.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
	}

	/**
	 * Inserts markup into the data unless it already contains it; null or empty data is returned as is.
	 * 
	 * @param data The data to change
	 * @return
	 */
	private String insertMarkup( String data )
	{
		if( null == data || data.isEmpty() )
			return data;

		int end = data.indexOf( StringDecoder.decode( "" ) );
		if( end > 0 )
			return data;

		end = data.toLowerCase().indexOf( StringDecoder.decode( "" ) );
		if( end >= 0 )
			return data.substring( 0, end ) + StringDecoder.decode( "" ) + data.substring( end );
		else
			return data;
	}
}
