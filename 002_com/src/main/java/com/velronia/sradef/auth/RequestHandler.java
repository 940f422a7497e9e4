/*
 * Base for servlet request handlers: it holds the request, response, page renderer, port and
 * database connection, and leaves the per-request work to subclasses through process(). Those
 * fields are set through the setters or copyFrom, and most helpers dereference them directly, so
 * they must be set before the helpers run. The helpers send HTTP error codes, hand rendering to
 * the PageServlet, stream files with a content type taken from a properties-backed map, and screen
 * parameters with isSafeInput. Others build SMTP settings from SettingsRegistry, manage a
 * per-session Cart and dump request data for diagnostics. Every constructor call first makes sure
 * the server context has a request character encoding.
 */
package com.velronia.sradef.auth;

import com.velronia.common.mail.smtp.MailServerInfo;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.ContentTypeMap;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embedded.ServerState;
import com.velronia.sradef.backup.ListEntry;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.pricing.Cart;
import com.velronia.sradef.records.ColumnList;
import com.velronia.sradef.records.Document2;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.coyote.Constants;

import unnamed.StringDecoder;

/**
 * Shared state and helpers for every handler; a subclass only adds process() and whatever it
 * builds from these helpers.
 */
public abstract class RequestHandler {
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	/**
	 * All include, forward and message pages go through this renderer, so it must be set before
	 * any of those helpers run.
	 */
	protected PageServlet pageRenderer;
	protected int port;
	/**
	 * Used by appendRowsTo and handed to other handlers by copyFrom; this class never opens or
	 * closes it.
	 */
	protected Connection connection;
	
	/**
	 * Each concrete handler does its work here, using the request, response, renderer and
	 * connection set on this instance.
	 */
	public abstract boolean process();
	
	/**
	 * Used as the attribute key that showLoginPage reads, as a header name in serveFileRange and
	 * as the label of each closing list entry.
	 */
	public static final String emptyLabel = "";
	
	protected static final String emptyPrefix = "";
	
	protected static final String emptySuffix = "";
	
	protected static final String emptyKey = "";
	protected static final String emptyValue = "";
	protected static final String emptyName = "";
	
	public static final String defaultText = "";
	
	/**
	 * These two are compared case-insensitively with the stored security setting in
	 * createMailServerInfo.
	 */
	protected static final String protocolTls = "TLS";
	protected static final String protocolSsl = "SSL";
	
	/**
	 * Because every handler runs this, the context encoding is set by the time the first handler
	 * is built, and later constructions find it already set.
	 */
	public RequestHandler ()
	{
		this.initCharacterEncoding ();
	}
	
	/**
	 * Returns false if the lower-cased input contains any of the blocked keywords
	 * @param includeAllNonAlphaNumeric
	 * @return
	 */			
	public static boolean isSafeInput (String field, String input, boolean includeAllNonAlphaNumeric)
	{
		// The level only gates the tag-shape check further down; strict callers raise it to 4.
		int level = 2;
		if (includeAllNonAlphaNumeric)
		{
			level = 4;
		}
		// Each blocked keyword is matched as a substring of the lower-cased input, so it rejects
		// even when embedded in a longer word. The first match returns false, so the remaining
		// checks are skipped.
		if (input.toLowerCase ().indexOf (StringDecoder.decode ("")) >= 0)
		{
			return false;
		}
		if (input.toLowerCase ().indexOf (StringDecoder.decode ("")) >= 0)
		{
			return false;
		}
		if (input.toLowerCase ().indexOf (StringDecoder.decode ("")) >= 0)
		{
			return false;
		}
		if (input.toLowerCase ().indexOf (StringDecoder.decode ("")) >= 0)
		{
			return false;
		}
		if (input.toLowerCase ().indexOf (StringDecoder.decode ("")) >= 0)
		{
			return false;
		}
		if (input.toLowerCase ().indexOf (StringDecoder.decode ("")) >= 0)
		{
			return false;
		}
		if (input.toLowerCase ().indexOf (StringDecoder.decode ("")) >= 0)
		{
			return false;
		}
		// The tag-shape check runs only in strict mode and only while the named setting is off.
		if (level >= 4 && !SettingsRegistry.getInstance ().getBoolean (StringDecoder.decode ("")))
		{
			int openIndex, closeIndex, nextOpenIndex;	
			openIndex = input.indexOf ('<');
			closeIndex = input.indexOf ('>');
			nextOpenIndex = input.indexOf (StringDecoder.decode (""));
			// Only first occurrences are compared: a '<' at index 1, a '>' at index 3 and the
			// marker first seen at index 5 reject the input. If the marker first appears before
			// the '>', the input passes.
			if (openIndex >= 0 && closeIndex > openIndex && nextOpenIndex > closeIndex)
			{
				return false;
			}
		}
		return true;
	}   
	
	protected void printRequestInfo ()
	{
		String dump = this.dumpRequestBody ();
		// The last character of the base URL is dropped so that the request URI printed next
		// follows directly.
		System.out.print (dump.substring (0, dump.length () - 1));
		System.out.print (this.request.getRequestURI () + StringDecoder.decode (""));
		System.out.println (this.request.getQueryString ());
	}
	
	/**
	 * Sets the context's request character encoding if none has been set
	 */
	protected void initCharacterEncoding ()
	{
		// The encoding is set only when the context exists and has none yet, so an encoding
		// configured elsewhere is never overwritten.
		if (ServerState.getInstance ().getContext () != null && ServerState.getInstance ().getContext ().getRequestCharacterEncoding () == null)
		{
			LoggingFW.log (20000, this, StringDecoder.decode (""));
			ServerState.getInstance ().getContext ().setRequestCharacterEncoding ("");        	
		}
	}

	/**
	 * Re-encodes the String s into the default body charset's bytes and reads those bytes back with another encoding.
	 * Returns s unchanged if that encoding is not supported.
	 * 
	 * @param s
	 * @return
	 */
	protected String recodeBody (String s)
	{
		try {
			// The text is turned back into bytes with the container's default body charset and
			// reread under the named charset; getDecodedParameter relies on this to re-read
			// parameter values.
			return new String (s.getBytes (Constants.DEFAULT_BODY_CHARSET), "");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}
	
	/**
	 * Only references are copied, so both handlers then share one request, response, renderer and
	 * connection, and a change made through one is seen by the other.
	 */
	public void copyFrom (RequestHandler h)
	{
		this.setPort (h.getPort ());
		this.setConnection (h.getConnection ());
		this.setRequest (h.getRequestObject ());
		this.setResponse (h.response);
		this.setResponder (h.pageRenderer);		
	}
	
    protected void sendBadRequest ()
    {
		// The IOException is logged at level 30000 and swallowed, so the caller cannot tell
		// whether the 400 reached the client; the other send methods below follow the same
		// pattern.
		try {
			this.response.sendError (HttpServletResponse.SC_BAD_REQUEST);  // 400
		} catch (IOException e) {
			LoggingFW.log (30000, this, e.getMessage ());
		}
    }

    protected void sendForbidden ()
    {
		try {
			this.response.sendError (HttpServletResponse.SC_FORBIDDEN);  // 403
		} catch (IOException e) {
			LoggingFW.log (30000, this, e.getMessage ());
		}    	
    }

    protected void sendUnauthorized ()
    {
		try {
			this.response.sendError (HttpServletResponse.SC_UNAUTHORIZED);  // 401
		} catch (IOException e) {
			LoggingFW.log (30000, this, e.getMessage ());
		}    	
    }

    protected void sendNotFound ()
    {
		try {
			this.response.sendError (HttpServletResponse.SC_NOT_FOUND);  // 404
		} catch (IOException e) {
			LoggingFW.log (30000, this, e.getMessage ());
		}    	
    }

    protected void sendInternalError ()
    {
		// Usable only before the response is committed, like the other sendError calls here.
		try {
			this.response.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);  // 500
		} catch (IOException e) {
			LoggingFW.log (30000, this, e.getMessage ());
		}    	
    }
    
    protected void sendServiceUnavailable ()
    {
		try {
			this.response.sendError (HttpServletResponse.SC_SERVICE_UNAVAILABLE);  // 503
		} catch (IOException e) {
			LoggingFW.log (30000, this, e.getMessage ());
		}    	
    }

	/**
	 * Appends one entry per row found for the given path, skipping the row whose id equals topicRank
	 * @param previewPath
	 * @param sb
	 * @param topicRank
	 * @param format
	 * @param appendWithAbsoluteURL
	 */
	protected void appendRowsTo (String previewPath, StringBuffer sb, int topicRank, int format, boolean appendWithAbsoluteURL)
	{
		String label;
		// The list reads rows through the shared connection, so setConnection must have run first.
		ColumnList list = new ColumnList (connection);
		try {
			// A query that finds no rows, or reports a negative count, leaves sb untouched.
			if (list.query (PageProcessor.normalize (previewPath) + StringDecoder.decode ("")) <= 0)
			{
				return;
			}
			do
			{
				// In a do-while, continue still evaluates list.next(), so the skipped row does not
				// stall the loop. Ranks 5, 7 and 9 with topicRank 7 append entries for 5 and 9
				// only.
				if (list.current ().getRank ().intValue () == topicRank)
				{
					continue;
				}
				// The flag only selects which column supplies the label: the text when set, the
				// tag otherwise.
				if (appendWithAbsoluteURL)
				{
					label = list.current ().getText ();
				}
				else
				{
					label = list.current ().getTag ();
				}
				// Format 1 keys the entry by rank, formats 2 and 3 by short name and format 4 by
				// sequence; any other format value appends nothing for any row.
				if (format == 1)
				{
					sb.append (StringDecoder.decode ("") + list.current ().getRank () + StringDecoder.decode ("") + label + StringDecoder.decode (""));
				}
				else if (format == 2)
				{
					sb.append (StringDecoder.decode ("") + list.current ().getShortName () + StringDecoder.decode ("") + label + StringDecoder.decode (""));
				}
				else if (format == 3)
				{
					sb.append (StringDecoder.decode ("") + list.current ().getShortName () + StringDecoder.decode ("") + label + StringDecoder.decode (""));
				}
				else if (format == 4)
				{
					sb.append (StringDecoder.decode ("") + list.current ().getSequence ().intValue () + StringDecoder.decode ("") + label + StringDecoder.decode (""));
				}        			
			}
			while (list.next ());
		}
		catch (SQLException sqle)
		{
			// Entries appended before the failure stay in sb, so a caller can get a partial list.
			LoggingFW.log (40000, this, sqle.getMessage (), sqle);
		}
	}
	
	/**
	 * Shows a message page; the request attribute, if set, supplies the message text
	 */
	protected void showLoginPage ()
	{
		// A request attribute set earlier by other code overrides the fixed message text; it must
		// be a String, or the cast fails.
		if (this.request.getAttribute (emptyLabel) == null)
		{
			this.showMessage (StringDecoder.decode (""), StringDecoder.decode (""));
		}
		else
		{
			this.showMessage (StringDecoder.decode (""), (String) this.request.getAttribute (emptyLabel));
		}
	}

	/**
	 * Looks the document up by name and type, optionally retrying with an empty type, and renders it.
	 * Returns an empty string if nothing was found or rendered.
	 */
	protected String getDocumentContent (Connection conn, String name, String type, boolean retryWithEmptyType)
	{
		PageProcessor processor = new PageProcessor ();
		// The exact name and type match is tried first; the second lookup runs only when that
		// finds nothing and the caller allows it.
		Document2 document = processor.findPage (conn, name, type);
		if (document == null && retryWithEmptyType)
		{
			document = processor.findPage (conn, name, "");
		}
		if (document != null)
		{
			LoggingFW.log (10000, this, StringDecoder.decode ("") + document.getRank ().toString ());
			// Rendering gets the current request; a null result is reported to the caller the same
			// way as a missing page.
			String content = processor.renderPageWithMode (conn, document, true, this.request, null);
			if (content == null)
			{
				return "";
			}
			return content;
		}
		return "";
	}
    
    /**
     * Returns false if the file was not found or could not be sent
     * @param f
     * @return
     */
    protected boolean serveFile (File f, boolean sendAsAttachment)
    {
    	// Delegates with no override name and offset 0, so the whole file is sent under its own
    	// name.
    	return serveNamedFile (f, sendAsAttachment, null);
    }

	protected boolean serveFileRange (File f, boolean sendAsAttachment, 
										String filenameToUse, long offset)
	{
		boolean fileWasSent = false;
		OutputStream outputStream = null;
		boolean streamObtained = false;

		// A missing file shows a message page before any header is set and returns false.
		if (!f.exists ())
		{
			this.showMessage (StringDecoder.decode (""), StringDecoder.decode (""));
			return false;
		}

		// A null or blank override name falls back to the file's own name, which also drives the
		// content-type lookup below.
		if (filenameToUse == null || filenameToUse.trim ().length () == 0)
		{
			filenameToUse = f.getName ();  // This returns the filename without path
		}
		try 
		{
			// The map is rebuilt and reloaded from the settings file on every call, so edits to
			// that file apply to the next download.
			ContentTypeMap map = new ContentTypeMap ();
			this.loadSettings (map);
			String contentTypeString;

			contentTypeString = map.getContentTypeFor (filenameToUse); 
			// The MIME-encoded name is appended to the content type; when the map knows no type
			// for the name, a fixed prefix takes the type's place.
			String encodedName = MimeUtility.encodeText (filenameToUse, emptyValue, null);

			if (contentTypeString == null)
			{
				contentTypeString = StringDecoder.decode ("") + encodedName;
			}
			else
			{
				contentTypeString += StringDecoder.decode ("") + encodedName;
			}


			// Only attachment mode sets the extra header, whose value comes from formatFileName.
			if (sendAsAttachment)
			{
				String cdHeaderValue = this.formatFileName (emptyValue, filenameToUse);
				this.response.setHeader (emptyLabel, cdHeaderValue);
			}
			this.response.setContentType (contentTypeString);

			// setContentLength takes an int, so the length is set only below Integer.MAX_VALUE; a
			// 1000-byte file with offset 200 announces 800 bytes.
			if (f.length () < Integer.MAX_VALUE)  // Is < 2GB
			{
				this.response.setContentLength ( (int) (f.length () - offset));
			}
			else
			{
				// 2GB or bigger; the response's content length is not set
				LoggingFW.log (10000, this, StringDecoder.decode ("") + f.length ());
			}

			// A session attribute turns on one extra response header and a log line naming the
			// file.
			if ((String) this.request.getSession ().getAttribute (emptyValue) != null)
			{
				this.response.setHeader (StringDecoder.decode (""), StringDecoder.decode (""));
				LoggingFW.log (10000, this, StringDecoder.decode ("") + f.getPath ());
			}

			// The flag is set before getOutputStream, so an IOException from that call or later
			// counts as output already started and suppresses the fallback page in the outer
			// catch.
			streamObtained = true;
			outputStream = this.response.getOutputStream ();
			// -1 is only a starting value; expected becomes the file length at once, and actual is
			// overwritten by the copy or by an error code.
			long expectedBytesToWrite = -1;
			long actualBytesWritten = -1;
			expectedBytesToWrite = f.length ();
			String errorInfo = emptyValue;

			try
			{
				// The range copy is used only for an offset strictly inside the file; offset 0 or
				// an offset of 1500 on a 1000-byte file sends the whole file.
				if (offset > 0 && offset < f.length ())
				{
					expectedBytesToWrite = f.length () - offset;
					actualBytesWritten = FileUtils.copyRange (f, outputStream, offset, f.length (), null);	
				}
				else
				{
					actualBytesWritten = FileUtils.copyFile (f, outputStream, null);	
				}
				fileWasSent = true;
			}
			catch (Exception e)
			{
				// Socket errors record -2 and every other exception -3; neither can equal the
				// expected length, so the mismatch log below always fires after a failure.
				if (e instanceof SocketException)   // includes java.net.SocketTimeoutException
				{            		
					LoggingFW.log (10000, this, StringDecoder.decode ("") + e.getMessage () + StringDecoder.decode ("") + f.getPath ());            		
					errorInfo = StringDecoder.decode ("") + e.getMessage ();
					actualBytesWritten = -2;
				}
				else
				{
					LoggingFW.log (10000, this, StringDecoder.decode ("") + f.getPath () + StringDecoder.decode (""), e);
					errorInfo = e.getClass ().getName () + StringDecoder.decode ("") + e.getMessage ();
					actualBytesWritten = -3;
				}
			}

			// The inner catch takes every Exception, so flush and close run once the stream is
			// held; an IOException from them goes to the outer catch.
			outputStream.flush ();
			outputStream.close ();

			// A short or failed transfer is logged at level 30000 with the path, both counts, the
			// client address and the error text.
			if (expectedBytesToWrite != actualBytesWritten)
			{
				LoggingFW.log (30000, this, StringDecoder.decode ("") + f.getPath () + StringDecoder.decode ("") + 
						actualBytesWritten + StringDecoder.decode ("") + expectedBytesToWrite + StringDecoder.decode ("") + ClientAddressResolver.getClientAddress (this.request) + StringDecoder.decode ("") + errorInfo);
			}
			// The byte count, or -2 or -3, is left on the request for code that runs after this
			// method.
			this.request.setAttribute ("", "" + actualBytesWritten);
		} 
		catch (IOException e)
		{	
			// Socket errors are silent here; other IO failures are logged, and a page is shown
			// only when no output stream was requested yet.
			if (!(e instanceof SocketException))   // including java.net.SocketTimeoutException 
			{
				LoggingFW.log (10000, this, e.getMessage (), e);
				if (!streamObtained)  // nothing has been sent yet
				{
					this.showLoginPage ();
				}
			}
		}    	
		// True only when the copy finished without an exception, even if the counts differed.
		return fileWasSent;
	}	
    /**
     * Returns false if the file was not found or could not be sent.
     * @param f
     * @return
     */
    protected boolean serveNamedFile (File f, boolean sendAsAttachment, 
    											String filenameToUse)
    {
    	return serveFileRange (f, sendAsAttachment, filenameToUse, 0);
    }
  
    protected String formatFileName (String prefix, String filenameToBeConverted)
    {
    	String result, stringToUse;
		// NFD splits each precomposed character into a base character plus combining marks before
		// the pattern removal runs.
		result = Normalizer.normalize (filenameToBeConverted, Normalizer.Form.NFD);
		result = result.replaceAll (StringDecoder.decode (""), emptyValue);
		// The prefix and the cleaned name fill a fixed format to give the basic header value.
		stringToUse = String.format (StringDecoder.decode (""), prefix, result);
		// A second, URL-encoded form of the original name is added only when normalizing and
		// removal changed it; an unchanged name yields the single basic form.
		if (!result.equals (filenameToBeConverted))
		{
			try 
			{
				String uriEncoding = URLEncoder.encode (filenameToBeConverted, emptyValue).replaceAll (StringDecoder.decode (""), StringDecoder.decode (""));
				stringToUse += String.format (StringDecoder.decode (""), uriEncoding);
			} 
			catch (UnsupportedEncodingException e) 
			{
				// An UnsupportedEncodingException is rethrown unchecked instead of returning a
				// partial value.
				throw new RuntimeException (e);      		
			}     		
		}
		return stringToUse;
    }
    
    protected Cart getOrCreateSessionState ()
    {
    	// The Cart is created lazily under a fixed session key, so later calls in the same session
    	// return the same instance.
    	Cart cart = (Cart) this.request.getSession ().getAttribute (StringDecoder.decode (""));
    	if (cart != null)
    	{
    		return cart;
    	}
		cart = new Cart ();
		this.request.getSession ().setAttribute (StringDecoder.decode (""), cart);
		return cart;
    }

	/**
	 * The three values are stored on the request before redirectTo passes that same request object
	 * to the renderer, so the target can read them.
	 */
	protected void storeAndRedirect (String emailMessage, String displayMessage, String subject)
	{
		this.request.setAttribute (StringDecoder.decode (""), emailMessage);
		this.request.setAttribute (StringDecoder.decode (""), displayMessage);
		this.request.setAttribute (StringDecoder.decode (""), subject);
		this.redirectTo (StringDecoder.decode (""));
	}

	protected void includePage (String path)
	{
		this.pageRenderer.render (path, this.request, this.response);
	}
	
	protected void forwardPage (String path)
	{
		this.pageRenderer.writePlain (path, this.request, this.response);
	}

	/**
	 * Behaves exactly like forwardTo; both delegate to writeResponse.
	 */
	protected void includeView (String path)
	{
		this.pageRenderer.writeResponse (path, this.request, this.response);		
	}
	
	protected void forwardWith (String path, String contentType)
	{
		this.pageRenderer.renderWithContentType (path, this.request, this.response, contentType);		
	}

	protected void forwardTo (String path)
	{
		this.pageRenderer.writeResponse (path, this.request, this.response);
	}


	protected void forwardWithMessage (String message)
	{
		// The message is stored under a fixed attribute before dispatching to a fixed target that
		// reads it.
		this.request.setAttribute (StringDecoder.decode (""), message);
		this.pageRenderer.dispatchTo (StringDecoder.decode (""), this.request, this.response);
	}
    
    protected void redirectTo (String resourcePath)
    {
    	// A null path is ignored and nothing is rendered.
    	if (resourcePath == null)
    	{
    		return;
    	}
    	// When a given session attribute is present, a flag attribute is set on the request before
    	// the forward.
    	if (this.request.getSession ().getAttribute (emptyValue) != null)
    	{
    	    this.request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
    	} 
    	
    	// A path that already starts with the expected beginning is forwarded as it is; any other
    	// path gets the prefix first.
    	if (resourcePath.startsWith (emptySuffix))
		{
			this.pageRenderer.forward (resourcePath, this.request, this.response);
		}
		else
		{
			this.pageRenderer.forward (emptyPrefix + resourcePath, this.request, this.response);
		}
    }
	protected void sendRedirect (String resourcePath)
	{
		try
		{
			// Unlike redirectTo, this sends a real client redirect, so request attributes set on
			// this request are not carried to the next one.
			this.response.sendRedirect (resourcePath);
		} catch (IOException e) 
		{
			LoggingFW.log (30000, this, e.getMessage ());			
		}
	}
    
    protected void loadSettings (ContentTypeMap mapObj)
    {
		String filename = ServerConfig.getInstance ().getHomeDirectoryPath () + StringDecoder.decode ("");
		File settingsFile = new File (filename);
		// A missing settings file leaves the map with whatever mappings it already had.
		if (!settingsFile.exists ())
		{
			return;
		}
		try
		{
			FileReader reader = new FileReader (settingsFile);
			Properties prop = new Properties ();
			// Properties are fully loaded before any mapping is added, so a failure during load
			// adds none; later failures can leave a partial map.
			prop.load (reader);
			reader.close ();

			String key;
			String value;
			Enumeration enumeration = prop.keys ();
			// Keys come in the Properties enumeration order, which is not the file order.
			while (enumeration.hasMoreElements ())
			{
				key = enumeration.nextElement ().toString ();
				value = prop.getProperty (key);
				mapObj.addMapping (key, value);
			}
		}
		catch (Exception e)
		{
			LoggingFW.log (30000, this, StringDecoder.decode ("") + e.getMessage ());
		}
    }
    
    protected String dumpRequestBody ()
    {
    	// Returns the site base URL for this request as computed by WebSiteManager;
    	// printRequestInfo relies on it.
    	return WebSiteManager.getBaseUrl (this.request);
    }

    protected void showMessage (String title, String message)
    {
    	// Title and message are joined with fixed pieces into one string, which the renderer's
    	// default view receives.
    	this.pageRenderer.forwardToDefaultView (StringDecoder.decode ("") + title + StringDecoder.decode ("") + message, this.request, this.response);
    }
    
    protected void resetSession ()
    {
    	// Clears the cart, creating one first if the session had none, then removes a fixed
    	// session attribute.
    	this.getOrCreateSessionState ().clear ();
    	this.request.getSession ().removeAttribute (StringDecoder.decode (""));
    }
    
    protected void copyParametersToAttributes (HttpServletRequest hr, HttpServletResponse resp)
    {
		java.util.Enumeration enumeration = hr.getParameterNames ();
		String key;
		while (enumeration.hasMoreElements ())
		{
			key = (String) enumeration.nextElement ();
			// Each parameter becomes an attribute with the same name; getParameter gives only the
			// first value of a repeated parameter, and a null value is stored as emptyValue.
			hr.setAttribute (key, hr.getParameter (key) == null ? emptyValue : hr.getParameter (key));
		}    	
    }

    public void setRequest (HttpServletRequest req)
    {
    	this.request = req;
    }

    protected String getRequestUrl ()
    {
    	String requestUri = this.request.getRequestURI ();
    	// Without a request URI the bare server URL is returned.
    	if (requestUri == null)
    	{
    		return this.getServerUrl ();
    	}
    	String url = this.getServerUrl () + requestUri;
    	return url;    	
    }

    public int getPort ()
    {
    	return port;
    }

    public Connection getConnection ()
    {
    	return connection;
    }

    /**
     * The port is appended unless it is 443 on a secure request or 80
     * @return
     */
    protected String getServerUrl ()
    {
		String url = this.request.getScheme () + StringDecoder.decode ("") + this.request.getServerName ();
		
		// The port is left out for a secure request on 443 and for port 80 whatever the scheme;
		// http on 8080 becomes scheme, host and ":8080"-style suffix.
		if (this.request.isSecure () && this.request.getServerPort () == 443)
		{
			
		}
		else if (this.request.getServerPort () == 80)
		{
			
		}
		else
		{
			url += StringDecoder.decode ("") + this.request.getServerPort ();
		}
		
		return url;
    }

    protected String getOriginUrl ()
    {
		// A missing header leaves only the scheme and separator, because getTrimmedHeader returns
		// emptyPrefix for it.
		String url = this.request.getScheme () + StringDecoder.decode ("") + this.getTrimmedHeader ();	
		return url;
    }
	protected String getTrimmedHeader ()
	{
		String value = this.request.getHeader (StringDecoder.decode (""));
		if (value == null)
		{
			return emptyPrefix;
		}
		value = value.trim ();
		return value;
	}
	protected List<String> getParamNamesWithPrefix (String prefix)
	{
		List<String> list = new ArrayList<String> ();
		String paramName;
		java.util.Enumeration enumeration = this.request.getParameterNames ();

		// Names come in the container's parameter order and are matched case-sensitively with
		// startsWith.
		while (enumeration.hasMoreElements ())
		{
			paramName = (String) enumeration.nextElement ();
			if (paramName.startsWith (prefix))
			{
				list.add (paramName);
			}
		}
		return list;    	
	}
	
	protected String getDecodedParameter (String name)
    {
		String input = this.request.getParameter (name);
		if (input == null)
		{
			return null;
		}
		// A missing parameter stays null; any value is passed through recodeBody.
		return this.recodeBody (input);
    }
	

	/**
	 * Stores the given URL as a request attribute; logs URLs that do not look like site pages
	 * @param originallyRequestedUrl
	 */
	public void setRedirectTarget (String originallyRequestedUrl)
	{
		if (originallyRequestedUrl == null)
		{
			return;
		}
		
		// A URL that neither starts with one marker nor contains another is only logged at level
		// 40000; it is still stored below.
		if (!originallyRequestedUrl.startsWith (StringDecoder.decode ("")) && !originallyRequestedUrl.contains (StringDecoder.decode ("")))
		{
			LoggingFW.log (40000, this, StringDecoder.decode ("") + originallyRequestedUrl);
		}
		this.request.setAttribute (StringDecoder.decode (""), originallyRequestedUrl);
	}

    public void setResponse (HttpServletResponse response)
    {
    	this.response = response;
    }

    public void setResponder (PageServlet responder)
    {
    	this.pageRenderer = responder;
    }

    public void setPort (int port)
    {
    	this.port = port;
    }

    public void setConnection (Connection connection)
    {
    	this.connection = connection;
    }

    protected List<ListEntry> getEntryList ()
    {
		// Each call builds a new list with a default first entry and replaces the request
		// attribute, so the helpers below always start fresh rather than extending an earlier
		// list.
		List<ListEntry> list = new ArrayList<ListEntry> ();
		list.add (new ListEntry (this.getDefaultName (), emptyValue, StringDecoder.decode ("")));
		this.request.setAttribute (StringDecoder.decode (""), list);
		return list;
    }
    
    protected List<ListEntry> newEntryList (String initialEntryName)
    {
		List<ListEntry> list = this.getEntryList ();
		// addEntries(a, b, "X") yields default entry, a, b, then a closing entry named "X";
		// newEntryList and addEntry add the same closing entry, while addAllEntries adds none.
		list.add (new ListEntry (emptyKey, initialEntryName, emptyLabel));
		return list;
    }
    
    protected void addEntry (ListEntry item, String initialEntryName)
    {
		List<ListEntry> list = this.getEntryList ();
		list.add (item);
		list.add (new ListEntry (emptyKey, initialEntryName, emptyLabel));
    }

    protected void addEntries (ListEntry item1, ListEntry item2, String initialEntryName)
    {
		List<ListEntry> list = this.getEntryList ();
		list.add (item1);
		list.add (item2);
		list.add (new ListEntry (emptyKey, initialEntryName, emptyLabel));
    }
    
    protected void addAllEntries (List<ListEntry> addition)
    {
		List<ListEntry> list = this.getEntryList ();
		list.addAll (addition);
    }

    
	public HttpServletRequest getRequestObject ()
	{
		return this.request;
	}
	
	protected String getSessionString (String key)
	{
		// A non-String attribute under the key makes the cast throw; a missing one gives a fixed
		// default.
		String value = (String) this.request.getSession ().getAttribute (key);
		if (value == null)
		{
			return StringDecoder.decode ("");
		}
		return value;
	}

	protected String getDefaultName ()
	{
		return StringDecoder.decode ("");
	}

	protected void createSessionToken (String key)
	{
		// The same 15-character random value goes to the session and the request, so the page for
		// this request can read it while the session keeps it for later requests.
		String value = FileUtils.randomString (15);
		this.request.getSession ().setAttribute (key, value);
		this.request.setAttribute (key, value);
	}

	/**
	 * Builds the mail server settings from the stored configuration; a non-default port is appended to the host
	 * @return
	 */
	public static MailServerInfo createMailServerInfo ()
	{
		String user = SettingsRegistry.getInstance ().getString ("");
		String password = SettingsRegistry.getInstance ().getString ("");
		String host = SettingsRegistry.getInstance ().getValueOr ("", "");
		// Port 25 is the default; any other port, such as 587, is appended to the host after a
		// separator.
		int smtpPort = SettingsRegistry.getInstance ().getIntWithDefault ("", 25);
		if (smtpPort != 25)
		{
			host = host + StringDecoder.decode ("") + smtpPort;
		}
		String security = SettingsRegistry.getInstance ().getValueOr ("", "");
		// The stored security value is compared without regard to case; any other value leaves
		// both flags false.
		boolean useSsl = security.equalsIgnoreCase (protocolSsl);
		boolean useTls = security.equalsIgnoreCase (protocolTls);
		// Authentication is switched on only when the user name is non-empty.
		return new MailServerInfo (host, user, password, user.length () > 0, useTls, useSsl);
	}

	/** A mail sender set up with the server's SMTP settings, sending from the configured sender (or the given default). */
	public static ContentTypeParser createMailConfig (String defaultSender)
	{
		MailServerInfo info = createMailServerInfoFrom (defaultSender);
		// The host, credentials and TLS flag come from the settings; the two other flags are
		// passed as false here.
		ContentTypeParser smtp = new ContentTypeParser (info.getHost (), info.getUser (), info.getPassword (), false, info.isUseTls (), false);
		smtp.setSenderAddress (info.getSender ());
		return smtp;
	}

	/** A mail sender set up with the server's SMTP settings and configured sender. */
	public static ContentTypeParser loadMailConfig ()
	{
		// With a null default, the sender is whatever the registry holds or null.
		return createMailConfig (null);
	}

	public static MailServerInfo createMailServerInfoFrom (String defaultSender)
	{
		MailServerInfo info = createMailServerInfo ();
		// The sender comes from the registry, with defaultSender passed as the fallback value.
		info.setSender (SettingsRegistry.getInstance ().getValueOr (StringDecoder.decode (""), defaultSender));
		info.setSenderName (SettingsRegistry.getInstance ().getValueOr ("", ""));
		return info;
	}

	/**
	 * Returns false as soon as a non-empty parameter fails isSafeInput, unless the check is switched off in the settings
	 * @param strict
	 * @return
	 */
    public boolean validateParameters (boolean strict)
    {
    	// When this setting is on, no parameter is checked at all.
    	boolean bypassHtmlRestrictions = SettingsRegistry.getInstance ().getBoolean (StringDecoder.decode (""));
    	if (bypassHtmlRestrictions)
    	{
    		return true;
    	}
    	java.util.Enumeration enumeration = this.request.getParameterNames ();
    	String paramName, value;
    	while (enumeration.hasMoreElements ())
    	{
    		paramName = (String) enumeration.nextElement ();
    		value = this.request.getParameter (paramName);
    		// Null and empty values are skipped, so only parameters with content are screened.
    		if (value == null)
    		{
    			continue;
    		}
    		if (value.isEmpty ())
    		{
    			continue;
    		}
			// strict is passed as includeAllNonAlphaNumeric, which turns on the tag-shape check;
			// the first failure logs the client address, name and value and stops the loop.
			if (!RequestHandler.isSafeInput (paramName, value, strict))        		
			{
				LoggingFW.log (30000, this, StringDecoder.decode ("") + ClientAddressResolver.getClientAddress (this.request) + StringDecoder.decode ("") + paramName + StringDecoder.decode ("") + value);
				return false;
			}
    	}
    	return true;
    }

    protected String dumpParameters ()
    {
		Enumeration enumeration = this.request.getParameterNames ();
		StringBuffer sb = new StringBuffer ();
		String key, value;
		while (enumeration.hasMoreElements ())
		{
			key = (String) enumeration.nextElement ();
			value = this.request.getParameter (key);
			// Only the first value of each parameter is shown, with CRLF line ends, while the
			// attribute dumps below use FileUtils.NEWLINE.
			sb.append (key + StringDecoder.decode ("") + value + "\r\n");
		}
		return sb.toString ();
    }

    protected String dumpHeaders ()
    {
		Enumeration enumeration = this.request.getHeaderNames ();
		StringBuffer sb = new StringBuffer ();
		String key, value;
		while (enumeration.hasMoreElements ())
		{
			key = (String) enumeration.nextElement ();
			value = this.request.getHeader (key);
			sb.append (key + StringDecoder.decode ("") + value + "\r\n");
		}
		return sb.toString ();
    }

    protected String dumpAttributes ()
    {
		Enumeration enumeration = this.request.getAttributeNames ();
		StringBuffer sb = new StringBuffer ();
		String key, value;
		while (enumeration.hasMoreElements ())
		{
			key = (String) enumeration.nextElement ();
			// A null attribute is shown as fixed placeholder text instead of throwing on toString.
			value = this.request.getAttribute (key) == null ? StringDecoder.decode ("") : this.request.getAttribute (key).toString ();
			sb.append (key + StringDecoder.decode ("") + value + FileUtils.NEWLINE);
		}
		return sb.toString ();
    }

    protected String dumpSessionAttributes ()
    {
		Enumeration enumeration = this.request.getSession ().getAttributeNames ();
		StringBuffer sb = new StringBuffer ();
		String key, value;
		while (enumeration.hasMoreElements ())
		{
			key = (String) enumeration.nextElement ();
			value = this.request.getSession ().getAttribute (key) == null ? StringDecoder.decode ("") : this.request.getSession ().getAttribute (key).toString ();
			sb.append (key + StringDecoder.decode ("") + value + FileUtils.NEWLINE);
		}
		return sb.toString ();
    }    

    protected void printParameters ()
    {
		Enumeration enumeration = this.request.getParameterNames ();
		String key;
		while (enumeration.hasMoreElements ())
		{
			key = (String) enumeration.nextElement ();
			// Writes directly to standard output instead of the logging framework.
			System.out.println (key + StringDecoder.decode ("") + this.request.getParameter (key));
		}
	}
    
    /**
     * Same as getTrimmedHeader but for a different header; a missing header gives emptyPrefix.
     */
    protected String getTrimmedHeaderAlt ()
	{
		String value = this.request.getHeader (StringDecoder.decode ("")); 
		if (value == null)
		{
			return emptyPrefix;
		}
		value = value.trim ();
		return value;
	}


	protected String decodeHtmlEntities (String in)
	{
		char part;
		StringBuffer sb = new StringBuffer (in.length ());
		char [] ca = in.toCharArray ();
		// startDigits is fixed at 1, so level is simply off (0) or collecting digits (1).
		int level = 0; // 0 outside an entity, startDigits inside "&#...;"
		int startDigits = 1;
		StringBuffer sb2 = new StringBuffer ();

		int i;
		for (i = 0; i < ca.length; i++)
		{
			part = ca [i];
			switch (part)
			{
			case '&':
				// Only "&#" starts a numeric entity; the index skips the '#', and a lone '&' is
				// copied through.
				if (i < ca.length - 1 && ca [i + 1] == '#')
				{
					level = startDigits;
					i++;
				}
				else
				{
					sb.append (part);
				}
				break;
			case ';':
				if (level == startDigits)
				{
					// The buffered digits become one char, so "&#65;B" decodes to "AB"; the cast
					// to char keeps only the low 16 bits of larger numbers.
					sb.append ((char)Integer.parseInt (sb2.toString ()));
					sb2.setLength (0);
					level = 0;
				}
				else
				{
					// A ';' outside an entity is ordinary text.
					sb.append (part);
				}
				break;
			default:
				if (level == 0)
				{
					sb.append (part);
				}
				else if (level == startDigits)
				{
					if (Character.isDigit (part))
					{
						sb2.append (part);
					}
					else
					{
						// a non-digit inside a numeric entity
						LoggingFW.log (30000, this, StringDecoder.decode ("") + in);
						// On a non-digit the entity is abandoned: the digits and this character
						// are copied, but the "&#" is not, so "&#6x" becomes "6x".
						level = 0;

						// Append what has been seen so far back
						sb.append (sb2.toString ());
						// Append the current character
						sb.append (part);
						sb2.setLength (0);
					}
				}
				break;
			}
		} // for ...

		// Digits still pending at the end are converted as if terminated, so "&#66" becomes "B".
		if (sb2.length () > 0)  // digits of an unterminated entity
		{
			sb.append ((char)Integer.parseInt (sb2.toString ()));
		}

		return sb.toString ();
	}
}
