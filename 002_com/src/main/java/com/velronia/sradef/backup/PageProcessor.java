package com.velronia.sradef.backup;

import com.velronia.util.security.ThreatMonitor;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;
import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;
import com.velronia.sradef.api.MediaConstants;
import com.velronia.sradef.records.DefaultPersistentRecord;
import com.velronia.sradef.records.Document2;
import com.velronia.sradef.records.TreeList;
import com.velronia.sradef.records.UpdatableRecord;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.site.SiteSettings;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Renders cached pages by expanding the tags found in them and manages the
 * cached page files and their older versions.
 */
public class PageProcessor implements MediaConstants
{
	
	public static final String noText = "";
	public static final String noValue = "";
	public static final String noLabel = "";
	public static final String noPrefix = "";
	
	public static final int maxVersions = Integer.parseInt( System.getProperty(
			StringDecoder.decode(""), StringDecoder.decode("")));
	
	public static final String noName = "";
	public static final String noSuffix = "";
	public static final String separator = "";
	
	/**
	 * Loads the entries related to the given record into the list. Modes 1 and 2
	 * query by the record's relation, mode 3 by its base; modes 2 and 3 also add
	 * the entries of the tree.
	 * 
	 * @param conn
	 * @param list receives the entries
	 * @param baseUd record whose entries are loaded, may be null
	 * @param flags the mode, 1, 2 or 3
	 * @return false for an unknown mode or a database error
	 */
	public boolean loadEntries( Connection conn, List<SiteSettings> list, UpdatableRecord baseUd, int flags, 
			String ref, String domain)
	{
		
		boolean success = false;
		
		String base;
		String relation;
		
		if( baseUd == null)
		{
			base = "";
			relation = StringDecoder.decode("");
		}
		else
		{
			base = baseUd.getName() + StringDecoder.decode("") + baseUd.getId();
			relation = baseUd.getId().toString();
		}
		
		String refTid = StringDecoder.decode("") + refAsUtid( ref) + StringDecoder.decode("");
		
		try
		{
			int countTotal;
			DefaultPersistentRecord pr = new DefaultPersistentRecord( conn);
			
			long ts = System.currentTimeMillis();
			
			switch( flags)
			{
				case 1:
				case 2:
				{
					countTotal = pr.query( StringDecoder.decode("") + relation + refTid + StringDecoder.decode(""));
					
					break;
				}

				case 3:
				{
					countTotal = pr.query( StringDecoder.decode("") + base + StringDecoder.decode("") +
								refTid + StringDecoder.decode(""));

					break;
				}
				
				default:
				{
					LoggingFW.log( 40000, this, StringDecoder.decode(""));
					return false;
				}
			}
			
			long timeTaken = System.currentTimeMillis() - ts;
			
			if( timeTaken > 10000)
				LoggingFW.log( 40000, this, StringDecoder.decode("") + base + 
						StringDecoder.decode("") + refTid );
			
			if( countTotal > 0)
				collectEntries( list, pr);
			
			if( flags == 2 || flags == 3)
			{
				TreeList tree = new TreeList( conn);
				int countTree = tree.query( StringDecoder.decode("") + base + StringDecoder.decode(""));
				
				if( countTree > 0)
					do
					{
						SiteSettings ss = new SiteSettings();
						ss.setEnabled( true);
						ss.setDescription( base);
						ss.setSiteName( tree.current().getName());
						ss.setDomain( tree.current().getName());
						ss.setHomePath( ServerConfig.getInstance().getLastVersion() + StringDecoder.decode("") + 
								tree.current().getId() + StringDecoder.decode("") + flags);
						list.add( ss);
					}
					while( tree.next());
			}
			
			success = true;
		}
		catch( SQLException e)
		{
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		
		return success;
		
	}
	
	/**
	 * Moves the file into the versions directory under a name with a time stamp,
	 * after removing the oldest versions.
	 */
	public void archiveFile( String fileName, String refId)
	{
		File dirVersion = new File( fileName, "");
		if( ! dirVersion.exists())
			dirVersion.mkdirs();
		
		pruneOldVersions( fileName, refId, dirVersion);
		
		File source = new File( fileName, refId); 
		File destination = new File( dirVersion, refId + StringDecoder.decode("") + System.currentTimeMillis());
		source.renameTo( destination);
	}
	
	public static void main( String a[])
	{
		String s = StringDecoder.decode("");
		PageProcessor p = new PageProcessor();
		String tid = p.keyForVersion( s, 0);
		
		String ln = p.fileNameFor( tid, true);
		System.out.println( ln);
	}
	
	/**
	 * When recursive is false the level starts above the recursion limit, so the
	 * page is returned without expanding its tags.
	 */
	public String renderPageWithMode( Connection conn, Document2 doc,
			boolean recursive, HttpServletRequest request, String mode)
	{
		String pageBuffer = renderPage( conn, doc, 
				recursive ? 0 : 10000,
				request, mode);
		return pageBuffer;
	}
	
	private String renderPage( Connection conn, Document2 doc, int counter, HttpServletRequest request, String mode)
	{
		String pageBuffer;
		String dir = getCacheDirectory( doc.getCategory());
		
		try
		{
			if( mode == null || mode.trim().length() == 0)
				pageBuffer = FileUtils.readTextFile( dir + doc.getRank() + StringDecoder.decode(""));
			else
				pageBuffer = readCachedPage( doc.getCategory(), doc.getRank().intValue(), mode);
			
			pageBuffer = renderRecursive( conn, pageBuffer, counter, doc.getCategory(), doc.getRank().intValue(), request);
		}
		catch( IOException e)
		{ 
			LoggingFW.log( 40000, this, StringDecoder.decode("") + doc.getRank(), e);
			pageBuffer = "";
		}
		
		return pageBuffer;
	}
	
	private String renderReferences( Connection conn, String pageBuffer, String domain, HttpServletRequest rq)
	{
		int startPos;
		int matchCount, counter;
		List <MatchResult> mrs = new ArrayList <MatchResult> (10);
		String tag;
		
		if( ( matchCount = RegexUtils.findAll( pageBuffer, 
				StringDecoder.decode(""), mrs)) == 0)
			return pageBuffer;
		
		// Allocate a buffer by adding 4K to the template page
		StringBuffer pageBufferEx = new StringBuffer( pageBuffer.length() + 4096 );
		
		// Start position is the beginning of the page
		startPos = 0;
		
		for( counter = 0; counter < mrs.size(); counter ++)
		{
			MatchResult mr = (MatchResult) mrs.get( counter);
			tag = mr.getText();
			
			tag = RegexUtils.firstMatch( tag, StringDecoder.decode("") );
			
			if( tag == null || tag.length() <= 2)
				continue;
			
			tag = tag.substring( 1, tag.length() - 1);
			String replacement = render( conn, tag, rq);

			pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()) );
			pageBufferEx.append( replacement);
			startPos = mr.getEnd();
		}
		
		// add the remaining
		pageBufferEx.append( pageBuffer.substring( startPos));
		
		return pageBufferEx.toString();
	}
	
	/**
	 * Wraps a non-empty refId for use in a query.
	 * @param refId
	 * @return
	 */
	
	/**
	 * Quotes a value for the SQL text it is put into: single quotes are doubled.
	 */
	public static String normalize( String value)
	{
		return value == null ? "" : value.replace( "'", "''");
	}

	public static String refAsUtid( String refId)
	{
		if( refId != null && refId.trim().length() != 0)
			return StringDecoder.decode("") + refId + "";
		
		return StringDecoder.decode("");
	}
	
	public String resolveCacheDir( String ref, boolean local, HttpServletRequest rq)
	{
		String dir = ServerConfig.getInstance().resolveLibraryPath( local) + StringDecoder.decode("");
		
		// If site is configured in SSL mode and requests are being made from a site other
		// than the root site, then use a different caching mechanism
		boolean isDerivedSite = ServerConfig.getInstance().isSslEnabled() && ! WebSiteManager.getInstance().isRootSite( rq); 
		
		if( isDerivedSite)
		{
			String resourcesUrlLocal = WebSiteManager.getInstance().getResourcesUrl( rq);
			String url;
			if( ref.equals( ""))
				url = resourcesUrlLocal = WebSiteManager.getInstance().getResourcesUrl( rq);
			else
				url = resourcesUrlLocal = WebSiteManager.getInstance().getDownloadUrl( rq);
			
			if( resourcesUrlLocal != null && url.length() > 0)
				dir += url;
		}
		else if( ref.equals( ""))
			dir += SettingsRegistry.getInstance().getString( 
					StringDecoder.decode("")) + 
					StringDecoder.decode("");
		else
			dir += "";
		
		File file = new File( dir);
		if( ! file.exists())
			file.mkdirs();
		
		// For local use, return the absolute directory
		if( local )
			return file.getAbsolutePath() + FileUtils.FILE_SEPARATOR;
		
		if( isDerivedSite)
		{
			if( ref.equals( ""))
				return "";
			else
				return "";
		}
		else
		{
			if( ref.equals( ""))
				return SettingsRegistry.getInstance().getString( 
					StringDecoder.decode(""))
					+ StringDecoder.decode("");
			else
				return StringDecoder.decode("");
		}
	}
	
	/**
	 * Looks up the record for ref, by numeric id or else by name, and renders
	 * the list of its entries.
	 * 
	 * @param conn
	 * @param ref Name or the numeric id
	 * @param rq
	 */
	
	public String render( Connection conn, String ref, HttpServletRequest rq)
	{
		String mode = null;
		
		UpdatableRecord u = null;
		if( ref == null)
			return StringDecoder.decode("");
		
		if( ServerConfig.getInstance().isSslEnabled())
		{
			mode = WebSiteManager.getInstance().getSiteId( rq);
			
			if( mode.length() == 0)
				mode = null;
		}
		
		try
		{
			int id = Integer.parseInt( ref);
			u = new UpdatableRecord( conn);
			if( ! u.loadById( id))
				u = null;
		}
		catch( NumberFormatException e)
		{
			u = findUnit( conn, ref, mode);
		}
		catch( SQLException e)
		{
			LoggingFW.log( 40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		}
		
		return renderList( conn, u, ref, mode);
	}
	
	/**
	 * Returns the cache directory for the given entity type, creating it if needed.
	 * The returned path ends with the file separator.
	 * 
	 * @param entityType
	 * @return
	 */
	public String getCacheDirectory( String entityType)
	{
		// Get the default server config directory
		String dir = ServerConfig.getInstance().getLogFileName();
		
		if( entityType != null && entityType.length() > 0)
			dir += FileUtils.FILE_SEPARATOR + "" + 
				FileUtils.FILE_SEPARATOR + entityType;
		
		File dirF = new File( dir);
		if( ! dirF.exists())
			dirF.mkdirs();
		
		if( ! dirF.exists())
			LoggingFW.log( 40000, this, StringDecoder.decode("") + dir);
		
		dir = dirF.getAbsolutePath();
		dir += FileUtils.FILE_SEPARATOR;
		
		return dir;
	}

	public String readCachedPage( String refId, int version, String siteId){
		
		String f = getCacheDirectory( refId) + "" + 
						FileUtils.FILE_SEPARATOR + version + StringDecoder.decode("") + siteId;
			
		try{
			return FileUtils.readTextFile( f);
		}
		catch( IOException e){
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		
		return StringDecoder.decode("");
	}
	
	/**
	 * Lists the stored versions of the page with the given id.
	 */
	public List<PageVersion> listVersions( String siteId, int refId)
	{
		List<PageVersion> list = new ArrayList<PageVersion>();
		String dir = getCacheDirectory( siteId);
		File dirVersion = new File( dir + "");
		if( ! dirVersion.exists())
			return list;
		
		String prefix = refId + StringDecoder.decode("");
		FileNameFilter fi = new FileNameFilter( true);
		fi.addIncludePattern( prefix + StringDecoder.decode(""));
		
		File files[] = dirVersion.listFiles( fi);
		for( int counter = 0; counter < files.length; counter ++)
			list.add( new PageVersion( files[ counter].getName()));
		
		return list;
	}
	
	public static void clearAttributes( HttpServletRequest rq)
	{
		rq.getSession().removeAttribute( "");
		rq.getSession().removeAttribute( "");
	}

	public UpdatableRecord findUnit( Connection conn, String name, String primary)
	{
		UpdatableRecord u = new UpdatableRecord( conn);
		
		try{
			if( ! u.loadByKey( name, primary))
				u = null;
		}
		catch( SQLException e)
		{
			LoggingFW.log( 40000, this, e.getMessage(), e);
			return null;
		}
		
		return u;
	}

	private void collectEntries( List<SiteSettings> entries, DefaultPersistentRecord pr)
	{
		do
		{
			SiteSettings ss = new SiteSettings();
			ss.setEnabled( false);
			ss.setDescription( pr.current().getDescription());
			ss.setDomain( pr.current().getDomain());
			ss.setSiteName( pr.current().getSiteName());
			ss.setHomePath( pr.current().getHomePath());
			entries.add( ss);
		}
		while( pr.next());
	}
	
	/**
	 * Lists the entries associated with the specified record.
	 * Returns an empty string if the entries could not be loaded.
	 * 
	 * @param conn 
	 * @param primary
	 * @param ref
	 * @return
	 */
	
	public String renderList( Connection conn, UpdatableRecord primary, String ref, String siteId)
	{
		List<SiteSettings> entries = new ArrayList<SiteSettings>();
		if( ! loadEntries( conn, entries, primary, 3, siteId, ref))
			return "";
		
		StringBuffer sb = new StringBuffer();
		String last = "";
		boolean disabledEntries = false;
		for( int counter = 0; counter < entries.size(); counter ++)
		{
			SiteSettings ss = (SiteSettings) entries.get( counter);
			if( ss.isEnabled())
			{
				disabledEntries = true;
				continue;
			}
			
			String current = ss.getDescription() + ss.getDomain();
			if( ! last.equals( current))
			{
				if( last.length() > 0)
					sb.append( StringDecoder.decode(""));
				
				if( last.length() == 0)
							sb.append( StringDecoder.decode("") + ss.getDomain() + 
									StringDecoder.decode("") );
				else
					sb.append( StringDecoder.decode("") + ss.getDomain() + 
								StringDecoder.decode("") );
				
				last = current;
			}
			
			sb.append( StringDecoder.decode("") + 
						ss.getHomePath() + StringDecoder.decode("") +
						ss.getSiteName() + StringDecoder.decode("") );
			
		}
		
		sb.append( StringDecoder.decode(""));
		if( disabledEntries)
			sb.append( StringDecoder.decode(""));
			
		for( int counter = 0; counter < entries.size(); counter ++)
		{
			SiteSettings ss = (SiteSettings) entries.get( counter);
			if( ! ss.isEnabled())
				continue;
			
			sb.append( StringDecoder.decode("") + 
					ss.getHomePath() + StringDecoder.decode("") +
					ss.getSiteName() + StringDecoder.decode("") );
		}
		
		return sb.toString();
	}
	
	public int versionOf( File f)
	{
		return FileUtils.toInt( f.getName(), 0);
	}

	/**
	 * Returns the Document for a given refId, looked up by numeric id or else by
	 * name within the domain. Returns null if none matches.
	 * 
	 * @param conn
	 * @param refId
	 * @return
	 */
	public Document2 findPage( Connection conn, String refId, String domain)
	{
		Document2 doc = new Document2( conn);
		boolean success = false;
		
		try
		{
			if( FileUtils.isNumeric( refId))
			{
				if( doc.loadById( Integer.parseInt( refId)))
				{
					if( doc.getCategory() == null)
						success = domain == null || domain.isEmpty(); 
					else
						success = doc.getCategory().equalsIgnoreCase( domain);
				}
			}
			
			if( ! success && refId.length() <= 50 && refId.length() > 0)
			{
				if( doc.findRecord( refId, domain))
					success = true;
			}
			
			if( ! success)
				return null;
		}
		catch( SQLException e)
		{
			LoggingFW.log( 40000, this, StringDecoder.decode("") + refId, e);
			return null;
		}
		
		return doc;
	}
	
	/**
	 * Expands all tags in the page. Above recursion level 50 the page is
	 * returned unchanged.
	 * @param conn
	 * @param pageBuffer
	 * @param recursionLevel
	 * @param refId
	 * @param version
	 * @return
	 */
	public String renderRecursive( Connection conn, String pageBuffer, int recursionLevel, 
			String refId, int version, HttpServletRequest req)
	{
		if( recursionLevel > 50)
			return pageBuffer;
		
		pageBuffer = applyRequestAttributes( pageBuffer, req);
		pageBuffer = applySessionAttributes( pageBuffer, req);
		
		pageBuffer = requestKey( pageBuffer, req);
		
		pageBuffer = renderIncludes( conn, pageBuffer, recursionLevel, refId, req);
		
		pageBuffer = applyConditionalBlocks( conn, pageBuffer, recursionLevel, refId, req);
		
		pageBuffer = renderReferences( conn, pageBuffer, refId, req);
		
		pageBuffer = fileNameFor( pageBuffer, false);
		pageBuffer = fileNameFor( pageBuffer, true);
		
		pageBuffer = keyForVersion( pageBuffer, version);
		
		pageBuffer = applyParameters( pageBuffer, req, true); // from attributes
		pageBuffer = applyParameters( pageBuffer, req, false);
		
		pageBuffer = expandProperties( pageBuffer);
		
		pageBuffer = expandVariables( pageBuffer, req);
		
		pageBuffer = configKey( pageBuffer, req);

		return pageBuffer;
	}
	
	private String expandProperties( String pageBuffer)
	{
		int startPos;
		int matchCount, counter;
		List <MatchResult> mrs = new ArrayList <MatchResult> (10);
		String tag;
		
		if( ( matchCount = RegexUtils.findAll( pageBuffer, 
				StringDecoder.decode(""), mrs)) == 0)
			return pageBuffer;
		
		// Allocate a buffer by adding 4K to the template page
		StringBuffer pageBufferEx = new StringBuffer( pageBuffer.length() + 4096 );
		
		// Start position is the beginning of the page
		startPos = 0;
		for( counter = 0; counter < mrs.size(); counter ++)
		{
			MatchResult mr = (MatchResult) mrs.get( counter);
			tag = mr.getText();
			
			tag = RegexUtils.firstMatch( tag, StringDecoder.decode("") );
			
			if( tag == null || tag.length() <= 2)
				continue;
			
			tag = tag.substring( 1, tag.length() - 1);
			
			String vv = PropertyStore.getInstance().getProperty( tag); 
			
			pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()) );
			pageBufferEx.append( vv);
			startPos = mr.getEnd();
		}
		
		// add the remaining
		pageBufferEx.append( pageBuffer.substring( startPos));
		
		return pageBufferEx.toString();
	}
	
	private String expandVariables( String pageBuffer, HttpServletRequest rq)
	{
		int startPos;
		int matchCount, counter;
		List <MatchResult> mrs = new ArrayList <MatchResult> (10);
		String tag;
		
		if( ( matchCount = RegexUtils.findAll( pageBuffer, 
				StringDecoder.decode(""), mrs)) == 0)
			return pageBuffer;
		
		// Allocate a buffer by adding 4K to the template page
		StringBuffer pageBufferEx = new StringBuffer( pageBuffer.length() + 4096 );
		
		// Start position is the beginning of the page
		startPos = 0;
		for( counter = 0; counter < mrs.size(); counter ++)
		{
			MatchResult mr = (MatchResult) mrs.get( counter);
			tag = mr.getText();
			
			tag = RegexUtils.firstMatch( tag, StringDecoder.decode("") );
			
			if( tag == null || tag.length() <= 2)
				continue;
			
			tag = tag.substring( 1, tag.length() - 1);
			Tokenizer tk = new Tokenizer( tag, StringDecoder.decode(""));
			if( tk.countTokens() < 1)
				continue;
			
			int fieldLength = 72;
			try
			{
				if( tk.countTokens() >= 2)
					fieldLength = Integer.parseInt( tk.getToken( 1));
			}
			catch( NumberFormatException e)
			{
				// keep the default length
			}
			
			String vv = VariableStore.getInstance().getValue( tk.getToken( 0), fieldLength); 
			
			pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()) );
			pageBufferEx.append( vv);
			startPos = mr.getEnd();
		}
		
		// add the remaining
		pageBufferEx.append( pageBuffer.substring( startPos));
		
		return pageBufferEx.toString();
	}

	/**
	 * Stores the name/value pair of each matching tag as a request attribute
	 * and removes the tag from the page.
	 * 
	 * @param pageBuffer
	 * @return
	 */
	private String applyRequestAttributes( String pageBuffer, HttpServletRequest rq)
	{
		int startPos;
		int matchCount, counter;
		List <MatchResult> mrs = new ArrayList <MatchResult> (10);
		String tag;
		
		if( ( matchCount = RegexUtils.findAll( pageBuffer, 
				StringDecoder.decode(""), mrs)) == 0)
			return pageBuffer;
		
		// Allocate a buffer by adding 4K to the template page
		StringBuffer pageBufferEx = new StringBuffer( pageBuffer.length() + 4096 );
		
		// Start position is the beginning of the page
		startPos = 0;
		for( counter = 0; counter < mrs.size(); counter ++)
		{
			MatchResult mr = (MatchResult) mrs.get( counter);
			tag = mr.getText();
			
			tag = RegexUtils.firstMatch( tag, StringDecoder.decode("") );
			
			if( tag == null || tag.length() <= 2)
				continue;
			
			tag = tag.substring( 1, tag.length() - 1);
			Tokenizer tk = new Tokenizer( tag, StringDecoder.decode(""));
			if( tk.countTokens() == 2)
			{
				rq.setAttribute( tk.getToken( 0).trim(), tk.getToken( 1).trim());
				pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()) );
				startPos = mr.getEnd();
			}
		}
		
		// add the remaining
		pageBufferEx.append( pageBuffer.substring( startPos));
		
		return pageBufferEx.toString();
	}

	/**
	 * Stores the name/value pair of each matching tag as a session attribute
	 * and removes the tag from the page.
	 * 
	 * @param pageBuffer
	 * @return
	 */
	private String applySessionAttributes( String pageBuffer, HttpServletRequest rq)
	{
		int startPos;
		int matchCount, counter;
		List <MatchResult> mrs = new ArrayList <MatchResult> (10);
		String tag;
		
		if( ( matchCount = RegexUtils.findAll( pageBuffer, 
				StringDecoder.decode(""), mrs)) == 0)
			return pageBuffer;
		
		// Allocate a buffer by adding 4K to the template page
		StringBuffer pageBufferEx = new StringBuffer( pageBuffer.length() + 4096 );
		
		// Start position is the beginning of the page
		startPos = 0;
		for( counter = 0; counter < mrs.size(); counter ++)
		{
			MatchResult mr = (MatchResult) mrs.get( counter);
			tag = mr.getText();
			
			tag = RegexUtils.firstMatch( tag, StringDecoder.decode("") );
			
			if( tag == null || tag.length() <= 2)
				continue;
			
			tag = tag.substring( 1, tag.length() - 1);
			Tokenizer tk = new Tokenizer( tag, StringDecoder.decode(""));
			if( tk.countTokens() == 2)
			{
				rq.getSession().setAttribute( tk.getToken( 0).trim(), tk.getToken( 1).trim());
				pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()) );
				startPos = mr.getEnd();
			}
		}
		
		// add the remaining
		pageBufferEx.append( pageBuffer.substring( startPos));
		
		return pageBufferEx.toString();
	}
	
	/**
	 * Replaces the matching tags with the list of keys from the monitor.
	 * 
	 * @param pageBuffer
	 * @return
	 */
	private String configKey( String pageBuffer, HttpServletRequest rq)
	{
		StringBuffer sb = new StringBuffer();
		
		List keys = ThreatMonitor.getInstance().getKeys();
		for( int counter = 0; counter < keys.size(); counter ++)
			sb.append( (String) keys.get( counter)).append( StringDecoder.decode(""));
		
		pageBuffer = replaceTags( pageBuffer, StringDecoder.decode(""), sb.toString());
		
		return pageBuffer;
	}
	
	private String fileNameFor( String pageBuffer, boolean generator)
	{
		String key = generator ? StringDecoder.decode("") : StringDecoder.decode("");
		String value = generator ? FileUtils.formatTimestamp( System.currentTimeMillis()) : FileUtils.formatDate( System.currentTimeMillis());
		pageBuffer = replaceTags( pageBuffer, key, value);
		
		return pageBuffer;
	}

	private String keyForVersion( String pageBuffer, int version)
	{
		pageBuffer = replaceTags( pageBuffer, StringDecoder.decode(""), String.valueOf( version));
		
		return pageBuffer;
	}
	
	private String applyParameters( String pageBuffer, HttpServletRequest rq, boolean attribute)
	{
		int startPos;
		int matchCount, counter;
		List <MatchResult> mrs = new ArrayList <MatchResult> (10);
		String tag;
		
		if( attribute)
			matchCount = RegexUtils.findAll( pageBuffer, StringDecoder.decode(""), mrs);
		else
			matchCount = RegexUtils.findAll( pageBuffer, StringDecoder.decode(""), mrs);
		
		if( matchCount == 0)
			return pageBuffer;
		
		// Allocate a buffer by adding 4K to the template page
		StringBuffer pageBufferEx = new StringBuffer( pageBuffer.length() + 4096 );
		
		// Start position is the beginning of the page
		startPos = 0;
		for( counter = 0; counter < mrs.size(); counter ++)
		{
			MatchResult mr = (MatchResult) mrs.get( counter);
			tag = mr.getText();
			
			tag = RegexUtils.firstMatch( tag, StringDecoder.decode("") );
			
			if( tag == null || tag.length() <= 2)
				continue;
			
			tag = tag.substring( 1, tag.length() - 1);
			
			String vv = attribute ? ( String) rq.getAttribute( tag)
					: rq.getParameter( tag); 
			
			if( vv == null)
				vv = "";
			
			pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()) );
			pageBufferEx.append( vv);
			startPos = mr.getEnd();
		}
		
		// add the remaining
		pageBufferEx.append( pageBuffer.substring( startPos));
		
		return pageBufferEx.toString();
	}

	/**
	 * Replaces the matching tags with listings of the request attributes and of
	 * the session attribute names.
	 * 
	 * @param pageBuffer
	 * @return
	 */
	private String requestKey( String pageBuffer, HttpServletRequest rq)
	{
		StringBuffer sb = new StringBuffer();
		String attr;
		Enumeration en;
		for( en = rq.getAttributeNames(); en.hasMoreElements(); )
		{
			attr = (String) en.nextElement();
			sb.append( StringDecoder.decode("")).append( attr).append( StringDecoder.decode(""))
			.append( rq.getAttribute( attr)).append( StringDecoder.decode(""));
		}
		
		pageBuffer = replaceTags( pageBuffer, StringDecoder.decode(""), sb.toString());

		sb = new StringBuffer();
		for( en = rq.getSession().getAttributeNames(); en.hasMoreElements(); )
		{
			attr = (String) en.nextElement();
			sb.append( StringDecoder.decode("")).append( attr).append( StringDecoder.decode(""))
			.append( rq.getAttribute( attr)).append( StringDecoder.decode(""));
		}
		
		pageBuffer = replaceTags( pageBuffer, StringDecoder.decode(""), sb.toString());

		return pageBuffer;
	}

	public String replaceTags( String pageBuffer, String matchingExpression, String value)
	{
		List <MatchResult> mrs = new ArrayList <MatchResult> (10);
		
		int matchCount = RegexUtils.findAll( pageBuffer, matchingExpression, mrs);
		if( matchCount == 0)
			return pageBuffer;
		
		int startPos;
		int counter;
		
		// Allocate a buffer by adding 4K to the template page
		StringBuffer pageBufferEx = new StringBuffer( pageBuffer.length() + 4096 );
		
		// Start position is the beginning of the page
		startPos = 0;
		for( counter = 0; counter < mrs.size(); counter ++)
		{
			MatchResult mr = (MatchResult) mrs.get( counter);
			
			pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()) );
			pageBufferEx.append( value);
			
			startPos = mr.getEnd();
			
		}
			
		// add the remaining
		pageBufferEx.append( pageBuffer.substring( startPos));
		
		return pageBufferEx.toString();
	}
	
	/**
	 * Each matching tag names a page, a request attribute and a value. The page
	 * is rendered in place of the tag if the attribute has that value; otherwise
	 * the tag is removed.
	 * 
	 * @param pageBuffer
	 * @return
	 */
	private String applyConditionalBlocks( Connection conn, String pageBuffer, int level, 
			String refId, HttpServletRequest rq)
	{
		int startPos;
		int matchCount, counter;
		List <MatchResult> mrs = new ArrayList <MatchResult> (10);
		String tag;
		
		if( ( matchCount = RegexUtils.findAll( pageBuffer, 
				StringDecoder.decode(""), mrs)) == 0)
			return pageBuffer;
		
		// Allocate a buffer by adding 4K to the template page
		StringBuffer pageBufferEx = new StringBuffer( pageBuffer.length() + 4096 );
		
		// Start position is the beginning of the page
		startPos = 0;
		for( counter = 0; counter < mrs.size(); counter ++)
		{
			MatchResult mr = (MatchResult) mrs.get( counter);
			tag = mr.getText();
			tag = tag.substring( 17, tag.length() - 1);
			Tokenizer tk = new Tokenizer( tag, StringDecoder.decode(""));
			if( tk.countTokens() != 3)
				continue;

			String refIdTarget = tk.getToken( 0);
			String var = tk.getToken( 1).trim();
			String cond = tk.getToken( 2).trim(); 
			
			if( refIdTarget == null || refIdTarget.length() <= 2)
				continue;

			Document2 doc = findPage( conn, refIdTarget, refId);
			
			boolean match = rq.getAttribute( var) != null && 
					rq.getAttribute( var).equals( cond);
			
			// Following is allowed only if target variable is "null"
			match = match || ( cond.equalsIgnoreCase( StringDecoder.decode("")) 
					&& rq.getAttribute( var) == null);
			
			if( doc == null || ! match)
			{
				pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()));
				startPos = mr.getEnd();
				continue;
			}
			
			String vv = renderPage( conn, doc, level + 1, rq, null);
			
			pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()) );
			pageBufferEx.append( vv);
			startPos = mr.getEnd();
		}
		
		// add the remaining
		pageBufferEx.append( pageBuffer.substring( startPos));
		
		return pageBufferEx.toString();
	}
	
	private String renderIncludes( Connection conn, String pageBuffer, int counter, String refId, HttpServletRequest rq)
	{
		int startPos;
		int matchCount;
		String text;
		String tag;
		
		List <MatchResult> mrs = new ArrayList <MatchResult> (10);
		if( ( matchCount = RegexUtils.findAll( pageBuffer, 
				StringDecoder.decode(""), mrs)) == 0)
			return pageBuffer;
		
		// Allocate a buffer by adding 4K to the template page
		StringBuffer pageBufferEx = new StringBuffer( pageBuffer.length() + 4096 );
		
		// Start position is the beginning of the page
		startPos = 0;
		for( int templateCounter = 0; templateCounter < mrs.size(); templateCounter ++)
		{
			MatchResult mr = (MatchResult) mrs.get( templateCounter);
			text = mr.getText();
			
			tag = RegexUtils.firstMatch( text, StringDecoder.decode("") );
			
			if( tag == null || tag.length() <= 2)
				continue;
			
			// chop off the beginning and ending braces
			tag = tag.substring( 1, tag.length() - 1);

			Document2 doc = findPage( conn, tag, refId);
			if( doc == null)
			{
				LoggingFW.log( 30000, this, StringDecoder.decode("") + text);
				// do not apply this one and leave the tag in the page as-is
				continue;
			}
			
			String pageContent = renderPage( conn, doc, counter + 1, rq, null);
			
			pageBufferEx.append( pageBuffer.substring( startPos, mr.getStart()) );
			pageBufferEx.append( pageContent);
			startPos = mr.getEnd();
		}
		
		// add the remaining
		pageBufferEx.append( pageBuffer.substring( startPos));
		
		pageBuffer = pageBufferEx.toString();
		
		return pageBuffer;
	}
	
	/**
	 * Writes the page into the cache directory, archiving the previous copy.
	 */
	public void writePage( int refId, String pageBuffer, String siteId)
	{
		if( pageBuffer == null)
			pageBuffer = StringDecoder.decode("");
		
		String dir = getCacheDirectory( siteId);
		String fileName = dir + refId + StringDecoder.decode("");
		
		archiveFile( dir, refId + StringDecoder.decode(""));
		FileUtils.writeFile( new File( fileName), 
				pageBuffer);
		
	}
	
	private void pruneOldVersions( String dir, String refId, File dirVersion)
	{
		List list;
		FileNameFilter fi = new FileNameFilter( true);
		fi.addIncludePattern( StringDecoder.decode("") + refId + StringDecoder.decode(""));
		
		File files[] = dirVersion.listFiles( fi);
		
		if( files.length <= ( maxVersions - 1))
			return;
		
		list = new ArrayList();
		for( int counter = 0; counter < files.length; counter ++)
		{
			String fileName = files[ counter].getName();
			Long left = null;
			try
			{
				left = new Long( fileName.substring( refId.length() + 1));
				list.add( left);
			}
			catch( NumberFormatException e)
			{
				LoggingFW.log( 40000, this, StringDecoder.decode("") 
						+ fileName + StringDecoder.decode("") +
						refId + StringDecoder.decode("") +
						e.getMessage(), e);
			}
		}
		
		Collections.sort( list);
		
		int toDelete = list.size() - ( maxVersions - 1);
		for( int counter = 0; counter < toDelete; counter ++)
		{
			File f = new File( dirVersion, refId + StringDecoder.decode("") + list.get( counter));
			f.delete();
		}
	}

	/**
	 * @param oldrefId
	 * @param newrefId
	 * 
	 * @return true if done and false otherwise.
	 */
	public boolean copyVersion( int oldrefId, String newrefId, String siteId)
	{
		String dir = getCacheDirectory( siteId);
		String det = oldrefId + StringDecoder.decode("");
		File fileOld = new File( dir + det);
		File fileNew = new File( dir + "" 
				+ FileUtils.FILE_SEPARATOR + det + 
				StringDecoder.decode("") + newrefId);
		
		if( fileNew.exists())
		{
			try{ 
				FileUtils.writeFile( fileOld, FileUtils.readFileAsString( fileNew));
			}
			catch( IOException e)
			{
				LoggingFW.log( 40000, this, e.getMessage(), e);
				return false;
			}
			return true;
		}
		else
			LoggingFW.log( 40000, this, StringDecoder.decode(""));
		
		return false;
	}

	public boolean deleteCached( String cached, String dirId)
	{
		String dir = getCacheDirectory( dirId);
		String det = cached + StringDecoder.decode("");
		File f = new File( dir + det);
		
		return f.delete();
	}
	
	public void deleteDirectory( String refId)
	{
		String dir = getCacheDirectory( refId);
		FileUtils.deleteDirectory( new File( dir));
	}
	
}
