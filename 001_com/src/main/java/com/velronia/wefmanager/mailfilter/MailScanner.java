/*
 * Receives mail through up to three embedded SMTP servers and decides, for each message, whether
 * to forward it unchanged or to pull its attachments out first and forward a rewritten copy.
 * storeMessage hands each received file to a background thread running processMessageFile. That
 * method checks size and licensing, may call scanFile to extract attachments into a timestamped
 * work directory, and then passes the original or rewritten file to deliverMessage, which queues
 * it on MailSpool. There are two extraction paths: parseMimeFile splits on MIME boundaries and
 * rebuilds the file itself, and scanMimeFile uses MailAttachmentProcessor. Both fill a ScanResult
 * whose status, files and rewrittenFile decide delivery. The singleton, the blocked-address set
 * loaded at construction and the three server fields are shared state; startScanners must run
 * before mail can arrive.
 */
package com.velronia.wefmanager.mailfilter;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.net.mail.MailAttachmentProcessor;
import com.velronia.commons.net.mail.AttachmentSet;
import com.velronia.commons.net.mail.RecipientVerifier;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.server.LogBroadcaster;
import com.velronia.commons.util.net.smtp.server.LogSink;
import com.velronia.commons.util.net.smtp.server.SmtpHandler;
import com.velronia.commons.util.net.smtp.server.SmtpServer;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.HexCodec;
import com.velronia.commons.util.AcceptFilter;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.util.PathUtil;
import com.velronia.wefmanager.util.DataFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jvnet.mimepull.BoundaryLocator;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

import unnamed.StringDecoder;

/**
 * Implements both the SMTP callback contract and the log listener contract, so getInstance can
 * register the same object with LogBroadcaster and server log lines reach logInfo, logError and
 * reportError.
 */
public class MailScanner implements SmtpHandler, LogSink {
	public static final String EMPTY = "";  //$NON-NLS-1$
	private static MailScanner instance = null;
	/**
	 * Filled once by the private constructor; lookupMailbox checks each sender's lower-cased,
	 * trimmed address against it, so an entry matches only if it is stored in that form.
	 */
	private Set<String> blockedAddresses = new HashSet<String>();
	private SmtpServer primaryScanner;
	/**
	 * A random 10-character value fixed for the life of the JVM. getSeparatorLine puts it into
	 * every header that buildHeader adds, and deliverMessage refuses any message already holding
	 * that line, so a message relayed back to this process is not processed twice. After a restart
	 * the value changes, and older tagged messages are no longer recognised.
	 */
	private static final String separator = FileUtil.randomString(10);
	private SmtpServer tertiaryScanner;
	private static String hostName;
	private static final Object lock = "";
	private SmtpServer secondaryScanner;
	static {
		try {
			// Resolved once at class load for use in buildHeader; if the local lookup fails the
			// header gets an empty host name instead of the load failing.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			hostName = EMPTY;
		}
	}
	@Override
	public boolean isAcceptingMail() {
		if ( AppConfig.getInstance().getBooleanValue("")) {//$NON-NLS-1$
			// Returns true only when the config flag is set and the system property exists and
			// equals the expected string; a missing property yields false rather than a
			// NullPointerException.
			if ( System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode(""))	.equals(StringDecoder.decode(""))) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			} else {
				return false;
			}
		}
		return  false;
	}
	public static MailScanner getInstance() {
		// Lazy creation with no locking; the first call also triggers
		// TempDirCleanupTask.getInstance() and registers the new instance as a log listener, so
		// both happen once for each instance created here.
		if (instance == null ) {
			instance = new MailScanner();
			TempDirCleanupTask.getInstance();
			LogBroadcaster.getInstance().addListener(instance);
		}
		return instance;
	}
	public long computeExpiryTime() {
		// The configured number of days, default 7, is converted to milliseconds and added to now:
		// 7 × 86,400,000 = 604,800,000 ms. The long literal keeps the product from overflowing
		// int.
		return System.currentTimeMillis() + AppConfig.getInstance().getIntValue("", 7) * 86400000L;
	}
	@Override
	public boolean checkCredentials(String user, String password) {
		// A positive result from checkUser counts as success. Otherwise the user and password are
		// checked against the external verifier, but only when both its host is non-empty and its
		// port is positive.
		boolean status = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(user, password, null) > 0; 
		if (!status ) {
			String host = AppConfig.getInstance().getStringValue("", EMPTY); //$NON-NLS-1$
			int port = AppConfig.getInstance().getIntValue("", 0); //$NON-NLS-1$
			if ( host.isEmpty() == false && port > 0 ) {
				status = RecipientVerifier.getInstance().verifyAddress(user, password);
			}
		}
		return status;
	}
	private void loadBlockedAddresses() {
		File f = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")); //$NON-NLS-1$
		// A missing file leaves the blocked set empty, so no sender is blocked.
		if ( f.exists() == false ) {
			return;
		}
		FileUtil.loadLines(blockedAddresses, f, true);
	}
	public File createWorkDirectory(long timestamp) {
		// The folder name is the timestamp with a random number from FileUtil.randomInt(100,
		// 10000000) appended, for example expiry 1700000000000 and rand 4521 giving
		// "17000000000004521", which keeps concurrent scans apart. The directory is returned even
		// if mkdirs fails.
		int rand =FileUtil.randomInt( 100, 10000000);
		File directory =  new File( DataFolders.getInstance().getFolderPath(1) + FileUtil.FILE_SEPARATOR + timestamp +EMPTY+ rand + FileUtil.FILE_SEPARATOR) ;
		directory.mkdirs();
		return directory;			
	}
	/**
	 * Returns true only when a non-empty redirect list exists and either no pattern is configured
	 * or at least one recipient matches a pattern; in that case the original file is also sent to
	 * the redirect list.
	 */
	private boolean processIfMatched(File originalMessgeFile, String user, List<String> recipients ) {
		if ( originalMessgeFile.exists() == false ) {
			return false; 
		}
		// Read the redirect settings and match the recipients against the configured patterns
		File accountFile = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("") );
		if ( accountFile.exists() == false ) {
			return false;
		}
		Properties props = FileUtil.loadProperties(accountFile);
		String redirect = props.getProperty(""); 
		if ( redirect == null || redirect.length() == 0 ) {
			return false;
		}
		String regexp = props.getProperty(StringDecoder.decode(""));
		if ( regexp != null && regexp.length() > 0 ) {
			boolean matchFound = false ;
			TokenHolder ap = new TokenHolder( regexp, StringDecoder.decode("")); //$NON-NLS-1$
			for (int i=0; i<ap.getCount(); i++) {
				// Patterns are lower-cased and trimmed, but recipients are passed to RegexUtils as
				// they are, so case in recipient addresses can affect matching.
				String pattern = ap.getArgument(i).toLowerCase().trim();
				for (int j=0; j<recipients.size(); j++) {
					String re = recipients.get(j);
					if ( RegexUtils.matches(re, pattern )) {
						matchFound = true;
						// This break only leaves the recipient loop; the pattern loop keeps
						// running, but once matchFound is true it is never reset.
						break;
					}
				}
			}
			if ( matchFound == false ) {
				return false;
			}
		}
		List<String>rec = FileUtil.splitToList(redirect);
		
		// original is null here, so deliverMessage sends the file as it is to every redirect
		// address and never consults matchesRule for them.
		deliverMessage( originalMessgeFile, null, user, StringDecoder.decode(""), rec );
		return true; 
	}
	private boolean scanAttachments(File originalMessgeFile, File temporaryWorkDirectory, long expiryTime, String simpleSender, ScanResult scanResult, MailAttachmentProcessor maProcessor, List <String> attachments, AttachmentSet attachmentSet ) throws IOException, MessagingException {
		List<File> scanTargets = new ArrayList<File>();
		for ( int i =0; i<attachments.size(); i++) {
			// files is filled with the attachment paths inside the work directory before
			// extraction, so the report built on the next line names them.
			scanResult.files.add(new File(temporaryWorkDirectory, attachments.get(i)));
		}
		// Index 0 is the HTML text and index 1 the plain text from buildTemplatedTexts; mode 1
		// inserts both, while the other path only uses the HTML one.
		String fileNames[] = buildNotificationTexts( scanResult, temporaryWorkDirectory, expiryTime, simpleSender, StringDecoder.decode(""), ""); //$NON-NLS-1$
		File rewrittenTarget = null;
		boolean quoteAsHtml = AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")); //$NON-NLS-1$
		
		if ( AppConfig.getInstance().getBooleanValue("")) {
			System.setProperty(StringDecoder.decode(""), "");  //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if ( attachmentSet.getMode() == 1 ) {
			rewrittenTarget = maProcessor.extractAndRebuild(originalMessgeFile, temporaryWorkDirectory, scanTargets, fileNames[0], fileNames[1], quoteAsHtml, true );
		} else {
			rewrittenTarget = maProcessor.saveAttachments(originalMessgeFile, temporaryWorkDirectory, scanTargets, fileNames[0], true, attachmentSet );
		}
		// A null result means nothing was rewritten: modified stays false and the caller forwards
		// the original message.
		if ( rewrittenTarget == null ) {
			scanResult.status = ScanResult.STATUS_NO_ATTACHMENTS;
			return false;
		}
		scanResult.modified = true;
		scanResult.status = ScanResult.STATUS_REWRITTEN;
		scanResult.rewrittenFile = rewrittenTarget;
		return true;
	}
	/**
	 * Reads the first value of one header as a Content-Disposition and takes its parameter; if
	 * that gives nothing, it parses the first value of another header as a ContentType. With
	 * decoded set, MimeUtility.decodeText turns RFC 2047 encoded words into plain text. Parse and
	 * charset errors are logged and return null, which parseMimeFile treats as no file name, so
	 * that part stays in the message.
	 */
	private String getPartFileName( MIMEPart part, boolean decoded) {
		String result = null;
		List<String> headers = null ;
		try { 
			String sHeaderVlue = "";  //$NON-NLS-1$
			headers = part.getHeader( sHeaderVlue ); //$NON-NLS-1$
			if ( headers != null && headers.size() != 0 ) {
				ContentDisposition cd =  new ContentDisposition(headers.get(0)); 
				result = cd.getParameter(""); //$NON-NLS-1$
			}
			if ( result == null && (headers = part.getHeader("")) != null && headers.size() != 0 ) { //$NON-NLS-1$
				ContentType ct = new ContentType( headers.get(0));
				result = ct.getParameter(""); //$NON-NLS-1$
			}
			if ( result != null && decoded ) {
				result = MimeUtility.decodeText(result);	
			}
			return result;
		} catch (ParseException me) {
			LoggingFW.log(40000 , this, StringDecoder.decode("") + me.getMessage() ); //$NON-NLS-1$
		} catch (UnsupportedEncodingException uee) {
			LoggingFW.log(40000 , this, StringDecoder.decode("") + uee.getMessage() ); //$NON-NLS-1$
		}
		return null;
	}
	private String getHeaderValue( String headerName , MIMEPart part ) {
		// Returns the first value of the header, or null when the header is absent or has no
		// values.
		List<String> headers = null ;
		headers = part.getHeader(headerName);
		if ( headers == null ) {
			return null;  
		} 
		if ( headers.size() > 0 ) {
			return headers.get(0);
		}
		return null;
	}
	/**
	 * Each line is hex-decoded into bytes and written to a temp file, which then replaces the
	 * original by delete and rename. readLine strips line terminators, so the decoded bytes of
	 * each line are simply concatenated. FileReader uses the platform charset.
	 */
	private void rewriteFileEncoded( File file ) throws IOException {
		FileReader fr = new FileReader(file);
		LineNumberReader lnr = new LineNumberReader(fr);
		File tmp = File.createTempFile(EMPTY, null);
		FileOutputStream fos = new FileOutputStream(tmp);
		String line = null ;
		while ( (line = lnr.readLine()) != null ) {
			byte b[] = com.velronia.commons.util.HexCodec.decode(line.toCharArray());
			fos.write(b);
		}
		fos.close();
		fr.close();
		// If the delete or the rename fails it is only logged and the method returns normally, so
		// the caller cannot tell whether the file was replaced.
		if ( file.delete() == false ) {
			LoggingFW.log( 40000 , this, StringDecoder.decode("") + file.getAbsolutePath()); //$NON-NLS-1$
		}
		if ( tmp.renameTo(file) == false ) {
			LoggingFW.log( 40000 , this, StringDecoder.decode("") + tmp.getAbsolutePath() + StringDecoder.decode("") + file.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	/**
	 * Loads the HTML and text templates from the config folder; a template that is missing,
	 * unreadable or blank is replaced by a built-in default that is also written back, so the next
	 * call reads it from disk. Both templates are filled from one token table holding the scan
	 * report, the attachment list and the formatted expiry. Returns {html, text}, and callers rely
	 * on that order.
	 */
	public String[] buildTemplatedTexts(String baseScanReport, long expiry,   List<String> oringalAttachments ){
	//Build the filter summary
		File htmlThemeFile = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));  //$NON-NLS-1$
		File textThemeFile = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")); //$NON-NLS-1$
		String htmlTemplate = null;
		if ( htmlThemeFile.exists() ){
			try {
				htmlTemplate = FileUtil.readFile(htmlThemeFile);
			} catch (IOException e) {
				LoggingFW.log(40000 , this,  e.getMessage() );
			}
		}
		if ( htmlTemplate == null || htmlTemplate.trim().length() == 0 ) {
			htmlTemplate = StringDecoder.decode("");
			FileUtil.writeFile(htmlThemeFile, htmlTemplate);
		}
		String textTemplate = null;
		if ( textThemeFile.exists() ){
			try {
				textTemplate = FileUtil.readFile(textThemeFile);
			} catch (IOException e) {
				LoggingFW.log(40000 , this,  e.getMessage() );
			}
		}
		if ( textTemplate == null || textTemplate.trim().length() == 0 ) {
			textTemplate = StringDecoder.decode("");
			FileUtil.writeFile(textThemeFile, textTemplate);
		}
		
		Hashtable<String, String> tokens = new Hashtable<String, String>();
		tokens.put(StringDecoder.decode(""), baseScanReport );
		tokens.put(StringDecoder.decode(""), StringDecoder.decode("") + FileUtil.join(oringalAttachments,StringDecoder.decode("")));  //$NON-NLS-1$
		tokens.put(StringDecoder.decode(""), FileUtil.formatDate(expiry));
		htmlTemplate = FileUtil.replaceTokens(htmlTemplate, tokens, StringDecoder.decode("")); //$NON-NLS-1$
		//Substitute the attachment list for the text template
		String fa = FileUtil.join(oringalAttachments,StringDecoder.decode(""));  //$NON-NLS-1$
		// Overwrites the attachment-list token with a differently joined list before the text
		// template is filled. The names are still the HTML-escaped ones from getFileNames(true),
		// so "a&b.pdf" appears as "a&amp;b.pdf" in the text too.
		tokens.put(StringDecoder.decode(""), StringDecoder.decode("") + fa);
		textTemplate = FileUtil.replaceTokens(textTemplate, tokens, StringDecoder.decode("")); //$NON-NLS-1$
		return new String[]{htmlTemplate, textTemplate};
	}
	/**
	 * Runs of CR, space and tab become one space, and LF is dropped without ending the run. For "a
	 * \r\n b": 'a' is kept, ' ' becomes a space, '\r' is skipped, '\n' is dropped, the second ' '
	 * is skipped and 'b' is kept, giving "a b". previousIsWhite only ever holds 0 or 1.
	 */
	public String collapseWhitespace(String text) {
		int previousIsWhite= 0;
		StringBuffer f = new StringBuffer();
		for ( int i =0; i<text.length(); i++) {
			switch  ( text.charAt(i) ) {
			case 0x0D:
			case ' ':
			case '\t':
				if ( previousIsWhite == 0 ) {
					f.append( ' ');
					previousIsWhite++;
				}
				break;
			case 0x0A:
				// Line feeds are dropped
				break;
			default:
				f.append(  text.charAt(i) );
				previousIsWhite = 0;
				break;
			}
		}
		return f.toString();
	}
	@Override
	public void logInfo(String message) {
		// Logged at level 10000 with an empty string as the source.
		LoggingFW.log( 10000 , "", message); //$NON-NLS-1$
	}
	/**
	 * Reads the redirect properties again on every call, and deliverMessage calls it once per
	 * recipient. Returns true at the first pattern that matches and false when the file or the
	 * pattern property is missing.
	 */
	private boolean matchesRule( String recipient ) {
		File redir = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")); //$NON-NLS-1$
		if ( redir.exists() == false ) {
			return false;
		}
		Properties props = FileUtil.loadProperties(redir);
		String regexp = props.getProperty(StringDecoder.decode(""));  //$NON-NLS-1$
		if ( regexp == null || regexp.length() == 0 ) {
			return false;
		}
		boolean matchFound = false;
		TokenHolder ap = new TokenHolder( regexp, StringDecoder.decode("")); //$NON-NLS-1$
		for (int i=0; i<ap.getCount(); i++) {
			String pattern = ap.getArgument(i).toLowerCase().trim();
			if ( RegexUtils.matches(recipient, pattern )) {
				matchFound = true;
				break;
			}
		}
		return matchFound;
	}
	/**
	 * Splits the raw message with mimepull, using the boundary found by BoundaryLocator. Each part
	 * that has a file name resolving inside the work directory is moved there, hex-decoded when a
	 * header has the expected value, and marked for removal. If at least one part was moved,
	 * rebuildMimeFile writes a new message without those parts. Any exception ends in
	 * STATUS_ERROR.
	 */
	private ScanResult parseMimeFile(File originalMessageFile, File temporaryWorkDirectory, long expiryTime, String simpleSender ) {
		ScanResult scanResult = new ScanResult();
		try {
			if ( originalMessageFile.exists() == false ) {
				scanResult.status = ScanResult.STATUS_NOT_FOUND;
				return scanResult;
			}
			BoundaryLocator locator = new BoundaryLocator();
			String boundary = locator.extractBoundary(originalMessageFile);
			if ( boundary == null || boundary.length() == 0 ) {
				scanResult.status = ScanResult.STATUS_NO_BOUNDARY;
				return scanResult;
			}
			InputStream ins = new FileInputStream( originalMessageFile );
			MIMEConfig mc = new MIMEConfig();
			mc.setParseEagerly(true);
			MIMEMessage mmes = new MIMEMessage( ins, boundary, mc );
			List<MIMEPart> parts = mmes.getAttachments();
			if ( parts == null || parts.size() == 0 ) {
				scanResult.status = ScanResult.STATUS_NO_ATTACHMENTS;
				return scanResult;
			}
			// Entry i matches part i in the order mimepull returns them: 1 keeps the part in the
			// rebuilt message and 0 drops it. rebuildMimeFile maps entries to parts by counting
			// boundary lines.
			int retainAttachment[] = new int[parts.size()];
			for ( int i =0; i<parts.size(); i++ ) {
				retainAttachment[i]=1;
				String partFileName = getPartFileName(parts.get(i), true);
				String encValue = getHeaderValue("", parts.get(i));  //$NON-NLS-1$
				File partLocation = null;
				if ( partFileName != null && partFileName.length() > 0 ) {
					partLocation = new File(temporaryWorkDirectory, partFileName);
				}
				// A name such as "../x" resolves outside the work directory, fails this check, and
				// the part is closed and kept in the message instead of being written.
				if ( partLocation != null && isInsideDirectory(temporaryWorkDirectory, partLocation) ) {
					// moveTo writes the part's content to the file; the part is closed straight
					// after, before any hex rewrite of the file.
					parts.get(i).moveTo(partLocation);
					parts.get(i).close();
					if ( encValue != null && encValue.equalsIgnoreCase("") ) { //$NON-NLS-1$
						rewriteFileEncoded( partLocation );
					}
					retainAttachment[i]=0;
					scanResult.modified = true;
					scanResult.files.add(partLocation);
				} else {
					parts.get(i).close();
				}
			}
			ins.close();
			// modified is true only if at least one part was moved out, so a message whose parts
			// are all unnamed or resolve outside is reported unchanged and forwarded as it is.
			if ( scanResult.modified ) {
				File rewrittenFile = rebuildMimeFile( originalMessageFile, retainAttachment, boundary, scanResult, temporaryWorkDirectory, expiryTime, simpleSender );
				scanResult.status = ScanResult.STATUS_REWRITTEN;
				scanResult.rewrittenFile = rewrittenFile;
				return scanResult;
			} else {
				scanResult.status = ScanResult.STATUS_UNCHANGED;
				return scanResult;
			}
		} catch (Exception e ) {
			LoggingFW.log(40000 , this, e.getMessage() );
		}
		scanResult.status = ScanResult.STATUS_ERROR ;
		return scanResult;
	}
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
	 * separator stops a sibling such as /data/1234 from passing for the base /data/123.
	 */
	private boolean isInsideDirectory( File base, File candidate ) throws IOException {
		String basePath = base.getCanonicalPath();
		if ( !basePath.endsWith(File.separator) ) {
			basePath = basePath + File.separator;
		}
		return candidate.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * A message goes through unchanged only if it is both licensed and smaller than
	 * getMaxFileSize; unlicensed messages are always scanned, and a file of exactly the maximum
	 * size is also scanned. When the scan rewrote the message, recipients get the rewritten file,
	 * and the original is passed along for recipients that match a redirect rule. The original
	 * must still exist for the redirect step, so it is deleted last. The return value is ignored
	 * by storeMessage's thread.
	 */
	private String processMessageFile( String user, String domain, List<String> recipients, File file ){
		if ( file.exists() == false ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath() ); //$NON-NLS-1$
			return StringDecoder.decode(""); //$NON-NLS-1$
		}
		boolean licensed = new LicenseChecker().isUserAuthorized(domain, recipients);
		if ( false == licensed ) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + domain);			 //$NON-NLS-1$
		}
		if ( file.length() < getMaxFileSize() && licensed ) {
			deliverMessage(file, null, user, domain, recipients); //Small enough: forward the file as is
		} else {
			ScanResult sr = scanFile(user, file);
			if ( sr.modified == false ) {
				deliverMessage(file, null, user, domain, recipients); //Just forward the file as is. Data must have been clean.
			} else {
				deliverMessage(sr.rewrittenFile, file, user, domain, recipients); //Recipients will get "rewritten" replacement message. Original will be deleted
				sr.rewrittenFile.delete();
			}
		}
		processIfMatched( file, user, recipients); //Look if this account needs to redirected to someone else
		//Delete the original copy
		LoggingFW.log(10000, this, StringDecoder.decode("") + file.getName() + StringDecoder.decode("")+ file.length()); //$NON-NLS-1$ //$NON-NLS-2$
		file.delete();
		return null;
	}
	@Override
	public String lookupMailbox(String remoteAddr, String host, String userName) {
		if ( AppConfig.getInstance().getBooleanValue("") ) {
			return null;
		}
		String userPart = MailUtils.extractAddress(userName);
		if ( userPart != null && userPart.length() > 0 ) {
		    if ( blockedAddresses.contains(userPart.toLowerCase().trim())) {
		    	return null; 
		    }
		}
		if ( remoteAddr != null && remoteAddr.trim().length() != 0 ) {
			return null;
		}
		String host2 = AppConfig.getInstance().getStringValue("", EMPTY ); //$NON-NLS-1$
		int port = AppConfig.getInstance().getIntValue( "", 0); //$NON-NLS-1$
		int method = AppConfig.getInstance().getIntValue( "", 0); //$NON-NLS-1$
		// Verification only runs for method 0 or 1, with method 1 passing true as the last
		// argument of verifyBySmtp.
		if ( host2.isEmpty() == false && port > 0  && (method == 0 || method == 1) ) {
			try {
				boolean matchFound = RecipientVerifier.getInstance().verifyBySmtp(userName, EMPTY, (method==1) );
				if ( matchFound ) {
					return null;
				}
			} catch (VelroniaException se ) {
				LoggingFW.log(30000, this,  StringDecoder.decode("") + se.getMessage());			 //$NON-NLS-1$
			}
		}
		return StringDecoder.decode("");  //$NON-NLS-1$
	}
	/**
	 * Hands the file names and work directory to PathUtil.scanFiles. On VelroniaException it logs
	 * and returns an empty string, so the templates receive an empty report rather than null.
	 */
	private String runScan( String files[], File targetDirectory, long expiryTime, String simpleSender, String realFrom, String subject ) {
		String baseScanReport = null;
		try {
			String params = PathUtil.getInstance().scanFiles(realFrom, targetDirectory.getAbsolutePath(), files, false, true, expiryTime, simpleSender, subject, EMPTY, EMPTY, EMPTY, false );
			baseScanReport = params;
		} catch (VelroniaException se) {
			LoggingFW.log( 40000, this, se.getMessage(), se);
			baseScanReport = "";
		}
		return baseScanReport; 
	}
	/**
	 * Batch run: every file in a fixed directory that passes the filter goes through scanMimeFile
	 * with an expiry 10,000,000 ms (about 2.8 hours) ahead. The result is printed, and each
	 * rewritten file is moved into the collection directory under the original file's name. It
	 * then writes an empty text file and exits the JVM.
	 */
	public static void main(String[] args) {
		File pathOfFiles = new File( StringDecoder.decode(""));  //$NON-NLS-1$
		AcceptFilter af = new com.velronia.commons.util.AcceptFilter();
		af.addInclude(StringDecoder.decode("")); //$NON-NLS-1$
		File epicLibrary[] = pathOfFiles.listFiles(af);
		File collectionPoint = new File( StringDecoder.decode("")); //$NON-NLS-1$
		for ( int i=0; i<epicLibrary.length; i++ ){
			long et = System.currentTimeMillis() + 10000000L ;
			ScanResult sr = getInstance().scanMimeFile(epicLibrary[i], collectionPoint, et, EMPTY  );
			System.out.println(StringDecoder.decode(""));
			System.out.println( StringDecoder.decode("") + epicLibrary[i].getAbsolutePath() ); //$NON-NLS-1$
			System.out.println(sr.toString());
			File toRenameTo = new File(collectionPoint, epicLibrary[i].getName());
			if ( sr.modified && sr.status==ScanResult.STATUS_REWRITTEN ){ 
				sr.rewrittenFile.renameTo(toRenameTo);
			}
		}
		FileUtil.prepareFile(StringDecoder.decode(""));		 //$NON-NLS-1$
		FileUtil.writeText(StringDecoder.decode(""), EMPTY);		 //$NON-NLS-1$
		System.exit(0);
	}
	@Override
	public boolean isAuthRequired() {
		// Always true, so every session on these servers is asked for credentials, which
		// checkCredentials then validates.
		return true;
	}
	@Override
	public String storeMessage(String remoteAddr,String host, String userName, List<String> recipients, String localFileName, byte[] auth) {
		// new String uses the platform charset to turn the auth bytes into the path.
		final File file = new File( new String(auth));
		// The message file path arrives in the auth bytes
		final ArrayList<String> copy = new ArrayList<String>(recipients.size());
		copy.addAll(recipients);
		LoggingFW.log( 10000 , this, StringDecoder.decode("") + file.length() + StringDecoder.decode("") + FileUtil.formatSize(file.length()));		 //$NON-NLS-1$ //$NON-NLS-2$
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				// The handler's host is passed as processMessageFile's user argument and userName
				// as its domain argument. Each message gets its own thread, and storeMessage
				// returns without waiting for it.
				processMessageFile(host, userName, copy, file);		
			}
		};
		new Thread(thread).start();
		return null; //We already processed it. Don't save it anywhere.
	}
	private MailScanner() {
		// The set is loaded only here, and the singleton is never replaced in this code, so edits
		// to the file are not picked up while the process runs.
		loadBlockedAddresses();
	}
	/**
	 * A null list is logged and returns null. The target directory is the parent of the last file,
	 * so all files are expected to share one directory.
	 */
	public String scanFileBatch(List<File> files, long expiryTime, String reportingAddress ) {
		if ( files == null ) {
			LoggingFW.log(40000 , this, StringDecoder.decode(""));  //$NON-NLS-1$
			return null;
		}
		File targetDirectory = null;
		String[] fileNames = new String[files.size()];
		for (int i=0; i<files.size(); i++) {
			fileNames[i] = files.get(i).getName();
			targetDirectory = files.get(i).getParentFile();
		}
		//Run the scanner
		String baseResults =  runScan( fileNames, targetDirectory, expiryTime, reportingAddress, StringDecoder.decode(""), "" ); //$NON-NLS-1$ //$NON-NLS-2$ 
		return baseResults;  
	}
	
	/**
	 * This routine builds the Header to be inserted in front of the message .eml stream
	 * @return String, containing the Header 
	 */
	private String buildHeader( String message, boolean alternate){
		MailDateFormat mdf = new MailDateFormat();
		String dateStr = mdf.format( new Date(System.currentTimeMillis()) );
		String outcome =  EMPTY ; //$NON-NLS-1$
		
		// alternate is true when deliverMessage sees a blank domain, and only then is the extra
		// text added after the separator line.
		if ( alternate ) {
			outcome =  StringDecoder.decode( "" ); //$NON-NLS-1$
		}
		
		// Built as a prefix, the user, the local host name, an RFC 822 date from MailDateFormat,
		// CRLF and the separator line, so deliverMessage can later recognise messages it has
		// already handled.
		String header =  StringDecoder.decode("")  +message + StringDecoder.decode("") //$NON-NLS-1$ //$NON-NLS-2$
		+  hostName + StringDecoder.decode("") + dateStr + "\r\n" //$NON-NLS-1$
		 + getSeparatorLine() + outcome;
		return header; 
	}
	@Override
	public void logError(String message) {
		// Logged at level 10000, the same level as logInfo, whereas reportError uses 40000.
		LoggingFW.log( 10000 , EMPTY, message);
	}
	/**
	 * Builds one extra MIME part: the boundary line, two fixed header lines, a blank line and the
	 * HTML report. rebuildMimeFile appends it after the kept parts.
	 */
	private String buildReport(String boundary, ScanResult scanResult, File temporaryWorkDirectory, long expiryTime, String simpleSender ){

		String fileNames[] = buildNotificationTexts( scanResult, temporaryWorkDirectory, expiryTime, simpleSender,StringDecoder.decode(""), ""); //$NON-NLS-1$
		String CR_LF = "\r\n"; //$NON-NLS-1$
		String report = EMPTY + boundary + CR_LF + StringDecoder.decode("")  + CR_LF ; //$NON-NLS-1$ //$NON-NLS-2$
		report += StringDecoder.decode("")  + CR_LF; //$NON-NLS-1$
		report += CR_LF +fileNames[0] + CR_LF; 
		return report;
	}
	/**
	 * Does nothing when the config flag is set. Otherwise a new thread zips the whole work
	 * directory into a temp file and moves the zip next to the directory under a name with
	 * ARCHIVE_PREFIX and the current milliseconds. Failures are only logged, and the directory
	 * itself is not removed here.
	 */
	private void archiveInBackground(final File source ) {
		if ( AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) ) { //$NON-NLS-1$
			return;
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try{
					File destination = new File(source.getAbsolutePath() + EMPTY + PathUtil.ARCHIVE_PREFIX + System.currentTimeMillis() + StringDecoder.decode(""));			 //$NON-NLS-1$ //$NON-NLS-2$
					File tmp = TempFiles.getInstance().createTempFile(StringDecoder.decode(""));	 //$NON-NLS-1$
					ZipUtil.zipFolder( source.getAbsolutePath(), tmp.getAbsolutePath());
					FileInspector.getInstance().moveFile(tmp, destination );
					LoggingFW.log(20000, this, StringDecoder.decode("") + source); //$NON-NLS-1$
				} catch( Exception e ) {
					LoggingFW.log(40000, lock,  StringDecoder.decode("") + source + StringDecoder.decode("") + e.getMessage());			 //$NON-NLS-1$
				}
			}
		};
		new Thread(task).start();
	}
	public void startScanners() {
		// Each of the three servers starts only if its port setting is positive; the default of -1
		// leaves it off. A blank interface address is passed as null rather than as an empty
		// string.
		int primaryPort = AppConfig.getInstance().getIntValue("", -1); //$NON-NLS-1$
		if ( primaryPort > 0 ) {
			String nicAddress = AppConfig.getInstance().getStringValue("");
			if ( nicAddress.trim().length() == 0 ) {
				nicAddress = null;
			}
			primaryScanner = new SmtpServer(); 
			// Authentication is turned off on the primary server only when the setting exists and
			// is false; if it is not configured, the server keeps its default.
			if ( AppConfig.getInstance().isConfigured("") && AppConfig.getInstance().getBooleanValue("") == false) {
				primaryScanner.setAuthEnabled(false);
			}
			primaryScanner.startOnAddress(primaryPort, nicAddress, this);
		}
		int secondaryPort = AppConfig.getInstance().getIntValue("", -1); //$NON-NLS-1$
		if ( secondaryPort > 0 ) {
			String nicAddress = AppConfig.getInstance().getStringValue("");
			if ( nicAddress.trim().length() == 0 ) {
				nicAddress = null;
			}
			secondaryScanner = new SmtpServer(); 
			secondaryScanner.startOnAddress(secondaryPort, nicAddress, this);
		}
		int tertiaryPort = AppConfig.getInstance().getIntValue("", -1); //$NON-NLS-1$
		if ( tertiaryPort > 0 ) {
			String nicAddress = AppConfig.getInstance().getStringValue("");
			if ( nicAddress.trim().length() == 0 ) {
				nicAddress = null;
			}
			// Only the tertiary server is built with the boolean constructor flag.
			tertiaryScanner = new SmtpServer(true); 
			tertiaryScanner.startOnAddress(tertiaryPort, nicAddress, this);
		}
	}
	@Override
	public void reportError(String message) {
		LoggingFW.log( 40000 , this, message);
	}
	/**
	 * Loads the message and drops it, with a log entry, when its text is blank or already contains
	 * the separator line. Otherwise it prepends a new header through replaceHeaders and queues the
	 * message for each recipient. When an original is given, recipients matching a redirect rule
	 * get the original instead, through a recursive call with original null, so the recursion
	 * stops after one level.
	 */
	private void deliverMessage(File valid, File original, String user, String domain,  List<String> recipients) {
		RawMessage rm = null;
		try {
			rm = new RawMessage( valid );
		} catch (IOException e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			return;
		}
		
		String text = rm.getText();
		if ( text == null || text.trim().length() == 0 ) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + user ); //$NON-NLS-1$
			return;
		}
		//Message already carries our separator line: skip it to avoid looping
		if ( text.indexOf( getSeparatorLine().trim()) >= 0 ) {
			LoggingFW.log(30000, this,  StringDecoder.decode("") + user +StringDecoder.decode("") + text ); //$NON-NLS-1$
			return;
		}
		String header = buildHeader( user, domain == null || domain.trim().length() == 0 );
		text = header + text;
		rm.replaceHeaders(text);
		for ( int i = 0; i<recipients.size(); i++) {
			String dest = recipients.get(i);
			// Each recipient is checked separately, so one message can go out as the rewritten
			// copy to some recipients and as the original to others.
			if ( original != null && matchesRule( dest) ) {
				ArrayList<String> target = new ArrayList<String>();
				target.add(dest);
				deliverMessage(original, null, user, domain, target);
			} else {
			MailSpool.getInstance().queueMessage( rm,dest);
			}
		}
	}
	/**
	 * A null file returns a ScanResult with status 0 and modified false, which makes
	 * processMessageFile forward the message unchanged. Otherwise it creates a work directory,
	 * runs one of the two extraction paths chosen by a config flag, and archives the work
	 * directory in the background, including after errors.
	 */
	public ScanResult scanFile(String simpleSender, File originalMessgeFile ) {
		if ( originalMessgeFile == null ) { //No file to scan
			return new ScanResult(); //Return an empty packet
		}
        LoggingFW.log(10000, lock, StringDecoder.decode(""));			 //$NON-NLS-1$
		long expiry = computeExpiryTime();
		File collectionPoint = createWorkDirectory(expiry);
		LoggingFW.log(10000, lock, StringDecoder.decode("")  + expiry + StringDecoder.decode("") + collectionPoint);			 //$NON-NLS-1$
		// Runs after createWorkDirectory has already called mkdirs on a path inside the same data
		// folder.
		DataFolders.getInstance().ensureFolder(1);
		ScanResult scanResult = null;
		if ( AppConfig.getInstance().getBooleanValue(StringDecoder.decode("") ) ) {
			LoggingFW.log( 10000 , lock, StringDecoder.decode(""));			 //$NON-NLS-1$
			scanResult = getInstance().parseMimeFile( originalMessgeFile, collectionPoint, expiry, simpleSender);
		} else {
			LoggingFW.log( 10000 , lock, StringDecoder.decode(""));		 //$NON-NLS-1$
			scanResult = getInstance().scanMimeFile(originalMessgeFile, collectionPoint, expiry, simpleSender);
		}
		LoggingFW.log( 10000 , lock, StringDecoder.decode("")); //$NON-NLS-1$
		archiveInBackground(collectionPoint);
		LoggingFW.log( 10000 , lock, scanResult.modified ? StringDecoder.decode("") : StringDecoder.decode("")); 				 //$NON-NLS-1$ //$NON-NLS-2$
		return scanResult;
	}
	/**
	 * processAttachments lists the attachment names and fills attachmentSet. With no names the
	 * message is UNCHANGED; otherwise scanAttachments sets status, modified and rewrittenFile. An
	 * exception anywhere sets STATUS_ERROR.
	 */
	private ScanResult scanMimeFile(File originalMessageFile, File temporaryWorkDirectory, long expiryTime, String simpleSender ) {
		ScanResult scanResult = new ScanResult();
		try {
			if ( originalMessageFile.exists() == false ) {
				scanResult.status = ScanResult.STATUS_NOT_FOUND;
				return scanResult;
			}
			MailAttachmentProcessor maProcessor = new MailAttachmentProcessor();
			List <String>attachments = new ArrayList<String>();
			AttachmentSet attachmentSet = new AttachmentSet();
			maProcessor.processAttachments(originalMessageFile, attachments, attachmentSet );
			if ( attachments.size() == 0 ) {
				scanResult.status = ScanResult.STATUS_UNCHANGED;
				return scanResult;
			}
			scanAttachments( originalMessageFile, temporaryWorkDirectory, expiryTime, simpleSender, scanResult, maProcessor, attachments, attachmentSet );
			return scanResult;
		} catch (Exception e ) {
			LoggingFW.log(40000 , this, e.getMessage() );
		}
		scanResult.status = ScanResult.STATUS_ERROR ;
		return scanResult;	
	}
	/**
	 * Only the file names, not the paths, are passed to runScan together with the work directory.
	 * The report is then put into the templates along with the HTML-escaped names.
	 */
	private String[] buildNotificationTexts(ScanResult scanResult, File temporaryWorkDirectory, long expiryTime, String simpleSender, String realFrom, String subject) {
		String[] filesToScan = new String[scanResult.files.size()];
		for ( int i=0; i<filesToScan.length; i++) {
			filesToScan[i] = scanResult.files.get(i).getName(); 
		}
		String baseScanReport = runScan( filesToScan, temporaryWorkDirectory, expiryTime, simpleSender, realFrom, subject );
		List<String> fileNames = scanResult.getFileNames(true);
		String[] buffers = buildTemplatedTexts(baseScanReport, expiryTime, fileNames );
		return buffers;
	}  
	/**
	 * Falls back to 5,242,880 bytes (5 × 1024 × 1024) when the configured value parses to a
	 * negative number.
	 */
	public long getMaxFileSize() {  
		long max = -1;
		String sMax = AppConfig.getInstance().getStringValue("", EMPTY); //$NON-NLS-1$
		max = FileUtil.parseSize(sMax);
		if ( max < 0 ) {
			max = 5242880L;
		}
		return max;
	}
	/**
	 * Copies the original line by line and counts lines that exactly equal the boundary. From a
	 * dropped part's boundary line up to the next boundary line nothing is written, the boundary
	 * line included. For example, retain {1,0,1} keeps the first and third parts and omits the
	 * second. Lines before the first boundary (index -1) are always written.
	 */
	private File rebuildMimeFile( File originalMessageFile, int retainAttachment[], String boundary, ScanResult scanResult, File temporaryWorkDirectory, long expiryTime, String simpleSender ) throws IOException {
		FileReader fr = new FileReader(originalMessageFile);
		LineNumberReader lnr = new LineNumberReader(fr);
		File rebuiltMimeFile = File.createTempFile(StringDecoder.decode(""), null); //$NON-NLS-1$
		FileOutputStream fos = new FileOutputStream( rebuiltMimeFile );
		String crlf = "\r\n"; //$NON-NLS-1$
		String line = null;
		boolean writeLine = true;
		int mimeIndex = -1;
		while ( (line = lnr.readLine()) != null ) {
			if ( line.equals(EMPTY + boundary) ) {
				mimeIndex++;
				if ( ( mimeIndex < retainAttachment.length ) && retainAttachment[mimeIndex] == 0) {
					writeLine = false;
				} else {
					writeLine = true; 		
				}
			}
			if ( writeLine )  {
				// Every line is written with CRLF whatever its original ending, using the platform
				// charset.
				fos.write(line.getBytes());
				fos.write(crlf.getBytes());
			}
			
		}
		fr.close();
		String report = buildReport( boundary, scanResult, temporaryWorkDirectory, expiryTime, simpleSender );
		// The report part is written after all copied lines, followed by a fixed string, the
		// boundary and CRLF.
		byte[] reporData = (report + StringDecoder.decode("")  + boundary +EMPTY + crlf ).getBytes();
		fos.write(reporData);
		fos.close();
		// Only removes the temp file at JVM exit if it still exists; processMessageFile deletes it
		// sooner, after delivery.
		rebuiltMimeFile.deleteOnExit();
		return rebuiltMimeFile;
	}
	private String getSeparatorLine() {
		// deliverMessage trims this line before searching, so a CRLF change in a relayed copy
		// still matches.
		return StringDecoder.decode("") + separator + "\r\n";
	}
	/**
	 * Returns an empty string for a null or empty list. The files are wrapped in a new ScanResult
	 * and scanned in the first file's directory, and only the HTML text is returned.
	 * recipientAddress goes into runScan's realFrom argument.
	 */
	public String scanFilesWithOptions(List<File> files, String senderAddress, String recipientAddress, String subject) {
		if ( files == null || files.size() == 0 ) {
			return "";  
		}
		ScanResult sr = new ScanResult();
		for ( int i = 0; i < files.size(); i++) {
			sr.files.add(files.get(i));
		}
		long expiryTime = computeExpiryTime();
		String notificationTexts[]  = buildNotificationTexts( sr, files.get(0).getParentFile(), expiryTime, senderAddress, recipientAddress, subject );
		return notificationTexts[0];
	}
	public void shutdownScanners() {
		// Stops only the servers that startScanners created; the fields stay set after stop.
		if ( primaryScanner != null ) {
			primaryScanner.stop();
		}
		if ( secondaryScanner!= null ) {
			secondaryScanner.stop();
		}
		if ( tertiaryScanner != null ) {
			tertiaryScanner.stop();
		}
	}
	/**
	 * status holds one of the STATUS codes below. modified means at least one part was extracted
	 * or the message was rewritten, and rewrittenFile is set together with STATUS_REWRITTEN.
	 * scanAttachments fills files even when modified stays false.
	 */
	static class ScanResult{
		static final int STATUS_NONE = 0;
		static final int STATUS_NOT_FOUND = 1;
		static final int STATUS_NO_BOUNDARY = 2;
		static final int STATUS_NO_ATTACHMENTS = 3;
		static final int STATUS_ERROR = 4;
		static final int STATUS_REWRITTEN = 5;
		static final int STATUS_UNCHANGED = 6;
		public int status = 0 ;
		public File rewrittenFile = null; 
		List<File> files = new ArrayList<File>(10);
		public boolean modified =false ;
		@Override
		public String toString(){
			String crlf = "\r\n";
			StringBuffer sb = new StringBuffer( );
			// A rewritten result lists the new file and every extracted file; any other modified
			// result prints just the status code, and an unmodified result prints a fixed line.
			if ( modified ) {
				if  ( status == STATUS_REWRITTEN ) {
					sb.append( StringDecoder.decode("")).append( rewrittenFile.getAbsolutePath() ).append( crlf);  //$NON-NLS-1$
					for ( int i=0; i<files.size(); i++ ) { 
						sb.append( StringDecoder.decode("")).append( files.get(i).getAbsolutePath() ).append( crlf); //$NON-NLS-1$
					}
				} else {
					sb.append(StringDecoder.decode(""))		.append( status ); //$NON-NLS-1$
				}
			} else {
				sb.append(StringDecoder.decode("")); //$NON-NLS-1$
			}
			return sb.toString();
		}
		
		/** 
		 * This routine returns the names of the collected attachment files
		 * @param needEncoded if set to true, HTML-escaped file names will be returned  
		 * @return the list of file names
		 */
		public List<String> getFileNames( boolean needEncoded ){
			List<String> fileNames = new ArrayList<String>();
			if ( files != null ) {
				for ( int i =0; i<files.size(); i++ ) {
					if ( needEncoded ) {
						// commons-lang escapes HTML entities, so "a&b.pdf" becomes "a&amp;b.pdf".
						fileNames.add(StringEscapeUtils.escapeHtml(files.get(i).getName()));
					}  else {
						fileNames.add(files.get(i).getName());
					}
				}
			} else {
				return fileNames;
			}
			return fileNames;
		}
	}
}
