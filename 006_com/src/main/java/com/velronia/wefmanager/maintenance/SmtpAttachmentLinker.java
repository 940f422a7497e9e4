/*
 * Accepts mail from up to three SMTP server handlers. For each spooled message, a worker thread
 * either delivers it unchanged or moves its attachments into a fresh output folder and delivers a
 * rewritten message that carries share-link text instead. processMessage hands the file path to
 * processAttachment, which calls processTarget; that picks either the MIME-part route
 * (extractMimeAttachments, rewriteMessage, buildReplyText) or the MailPartProcessor route
 * (extractArchive, processParts), and both build their link text through createLinkPair,
 * createShareLink and renderTemplates. deliverToRecipients builds the outgoing header and queues
 * one copy per recipient on MessageSpool. The class is a lazily created singleton that also serves
 * the handlers as log listener, recipient check and login check, and it holds the domain whitelist
 * and the handler references as shared state.
 */
package com.velronia.wefmanager.maintenance;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.net.mail.MailFileList;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.net.mail.MailPartProcessor;
import com.velronia.commons.net.mail.SmtpAddressChecker;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.fileio.FileInfoReport;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.server.LogBroadcaster;
import com.velronia.commons.util.net.smtp.server.LogListener;
import com.velronia.commons.util.net.smtp.server.SmtpListener;
import com.velronia.commons.util.net.smtp.server.SmtpServer;
import com.velronia.commons.util.regex.RegexMatcher;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.handler.PublicLinkViaHttpResult;
import com.velronia.wefmanager.util.AppPaths;
import com.velronia.wefmanager.util.DiagnosticsReport;
import com.velronia.wefmanager.util.LicenseManager2;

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

import org.jvnet.mimepull.BoundaryLocator;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

import unnamed.SimpleCodeObfuscation;

/**
 * Receives messages from the SMTP handlers, replaces their attachments with share links 
 * and delivers them to the recipients.
 */
public class SmtpAttachmentLinker implements SmtpListener, LogListener {
	
	// Status codes of an extraction result
	private static final int STATUS_MISSING_FILE   = 1;
	/**
	 * Set only by the MIME route, when BoundaryLocator finds no boundary in the message file.
	 */
	private static final int STATUS_NO_BOUNDARY    = 2;
	/**
	 * Set by the MIME route when the parser reports no parts, and by processParts when the
	 * splitter returns no file.
	 */
	private static final int STATUS_NO_ATTACHMENTS = 3;
	/**
	 * Set whenever an exception escapes an extraction step; the exception message is logged first.
	 */
	private static final int STATUS_ERROR          = 4;
	/**
	 * Only ever set together with a result file, so callers can rely on resultFile being present
	 * with this status.
	 */
	private static final int STATUS_EXTRACTED      = 5;
	/**
	 * Means the file was readable but nothing was taken out: either no part names were found or no
	 * named part could be saved.
	 */
	private static final int STATUS_EMPTY          = 6;
	
	/**
	 * Lower-case recipient domains that bypass the checks in checkRecipient; filled once by the
	 * constructor, so edits to the file need a new instance, which in practice means a restart.
	 */
	private Set<String> whitelist = new HashSet<String>();
	/**
	 * Handler references are kept only so that flushHandlers can stop them; initHandlers
	 * overwrites them without stopping earlier ones.
	 */
	private SmtpServer tertiaryHandler;
	/**
	 * Created on the first getInstance call and never reset.
	 */
	private static SmtpAttachmentLinker instance = null;
	/**
	 * Local host name written into every outgoing header by buildHeader; an empty string when the
	 * lookup fails in the static block.
	 */
	private static String hostName;
	private SmtpServer secondaryHandler;
	private SmtpServer primaryHandler;
	/**
	 * Ten random characters chosen once per run. Every header built in this run carries it through
	 * getBoundaryLine, which is how deliverToRecipients recognises bodies it has already
	 * rewritten. A body from an earlier run carries a different string and is not recognised.
	 */
	private static final String separator = FileUtils.randomString( 10 );
	/**
	 * Empty-string log source used where no instance is at hand, for example inside the archiving
	 * thread and in processTarget.
	 */
	private static final Object logSource;
	public static final String EMPTY = "";
	
	static {
		logSource = "";
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch ( UnknownHostException e ) {
			hostName = "";
		}
	}
	
	/**
	 * Header text placed before the body of each delivered message: fixed texts around the given
	 * name, this host's name and the current time in RFC 822 mail date form, then CRLF and the
	 * run-specific boundary line. When hasAttachments is true, one more fixed text follows the
	 * boundary line.
	 */
	private String buildHeader( String filename, boolean hasAttachments ) {
		MailDateFormat date = new MailDateFormat();		
		String dateStr = date.format( new Date( System.currentTimeMillis() ));
		String extra = EMPTY;
		if ( hasAttachments ) {
			extra = SimpleCodeObfuscation.decode("");
		}
		return new StringBuilder(SimpleCodeObfuscation.decode("")).append( filename ).append(SimpleCodeObfuscation.decode("")).
					append(hostName).append(SimpleCodeObfuscation.decode("")).
					append(dateStr).append( "\r\n" ).
					append( getBoundaryLine()).append( extra ).toString()	;
	}	
	
	/*
	 * Splits the message file into its parts inside the target folder and links them.
	 */
	private PublicLinkViaHttpResult extractArchive( File file, File targetFolder, long expiryTime, String sender ) {
		
		// MailPartProcessor route. describeParts fills the part names and the trigger-file list
		// from the file; an empty name list ends with STATUS_EMPTY, otherwise processParts does
		// the splitting and sets the status. Any exception, including one thrown from
		// processParts, is logged and becomes STATUS_ERROR.
		PublicLinkViaHttpResult result = new PublicLinkViaHttpResult();
		
		try {
			if ( !file.exists()) {
				result.status = STATUS_MISSING_FILE;
				return result;
			}
			
			MailPartProcessor splitter;
			splitter = new MailPartProcessor();
					
			List<String> names = new ArrayList<String>();
			MailFileList triggerFiles = new MailFileList();
			splitter.describeParts( file, names, triggerFiles );

			if ( names.size() == 0 ) {
				result.status = STATUS_EMPTY;
				return result;
			}
			processParts(file, targetFolder, expiryTime, sender, result, splitter, names, triggerFiles);
			return result;
		}
		catch ( Exception e ) {
			LoggingFW.log( 40000, this, e.getMessage());
			result.status = STATUS_ERROR;
			return result;
		}
	}
	
	/**
	 * Reads the properties file from the config folder on every call. The listed patterns are
	 * lower-cased and trimmed before matching, but the address is matched as given. A missing file
	 * or an empty property means no address is excluded. deliverToRecipients calls this with each
	 * recipient address.
	 */
	private boolean isExcludedSender( String sender ) {
		
		File f = new File( StaticConfig.getInstance().getConfigFolder(), SimpleCodeObfuscation.decode("") );
		if ( !f.exists()) return false;
		
		Properties props = FileUtils.loadProperties( f );
		String senders = props.getProperty( SimpleCodeObfuscation.decode("") );
		
		if ( senders == null || senders.length() == 0 )
			return false;
		
		Tokenizer pieces = new Tokenizer( senders, SimpleCodeObfuscation.decode(""));
		for ( int i=0; i<pieces.countTokens(); i++ ) {
			String pattern = pieces.getToken(i).toLowerCase().trim();
			if ( RegexMatcher.matches( sender, pattern )) 
				return true;
		}
		return false;
	}
	
	/**
	 * The first call also starts the TempFolderCleaner singleton and registers the instance with
	 * LogBroadcaster, so handler log events reach logEvent, logDebug and logMessage.
	 */
	public static SmtpAttachmentLinker getInstance() {

		if ( SmtpAttachmentLinker.instance == null ) {
			SmtpAttachmentLinker.instance = new SmtpAttachmentLinker();
			TempFolderCleaner.getInstance();
			LogBroadcaster.getInstance().addListener(SmtpAttachmentLinker.instance);
		}
		return SmtpAttachmentLinker.instance;
	}
	

	/*
	 * Copies the message without the extracted parts and appends the link text.
	 */
	private File rewriteMessage( File file, int []mask, String boundary, PublicLinkViaHttpResult result, File targetFolder, long expiryTime, String sender ) throws IOException {
		
		// Copies the message line by line and decides at each line equal to the boundary whether
		// the following section is kept; mask[k] refers to the section opened by the k-th such
		// line. Lines before the first boundary line are always kept. Example: with mask {1,0},
		// the first section is copied, the second is dropped together with its own boundary line,
		// and a third section is copied because index 2 lies past the mask. Lines are written with
		// CRLF in the platform's default charset.
		FileReader fileIn = new FileReader( file );
		LineNumberReader rdr = new LineNumberReader( fileIn );
		
		File fileOut = File.createTempFile( SimpleCodeObfuscation.decode(""), null );
		FileOutputStream wrt = new FileOutputStream( fileOut );
		String crlf = "\r\n";
		String line;
		boolean output = true;
		int savedPart = -1;
		while (( line = rdr.readLine()) != null ) {
			if ( line.equals( "" + boundary )) {
				savedPart++;
				output = savedPart >= mask.length || mask[ savedPart ] != 0;
			}
			if ( output ) {
				wrt.write( line.getBytes());
				wrt.write( crlf.getBytes());
			}
		}
		fileIn.close();
		// After the copied lines comes the link text from buildReplyText, then a fixed text and
		// the boundary again as the closing line.
		wrt.write( new StringBuilder( buildReplyText( boundary, result, targetFolder, expiryTime, sender ))
				.append(SimpleCodeObfuscation.decode("")).
				append( boundary ).append("").append( crlf).toString().getBytes());
		wrt.close();
		// The caller owns the temp file; deleteOnExit only covers the case where processAttachment
		// does not delete it first.
		fileOut.deleteOnExit();
		return fileOut;
	}
	
	/**
	 * Returns at once without waiting for the worker thread, so the SMTP session is not held while
	 * attachments are extracted and messages are delivered.
	 */
	@Override
	public String processMessage( String mailFrom, String rcptTo, String headers, List<String> recipients, String messageId, byte[] data ) {
		
		/*
		 * The data holds the path of the spooled message file.
		 */
		final File file = new File( new String(data));
		// The copy is taken before the thread starts, so later changes the caller makes to its
		// list do not reach the worker.
		final ArrayList<String> copy = new ArrayList<String> (recipients.size());		// So that we can pass on a truly final copy of recipients
		copy.addAll( recipients );
		
		LoggingFW.log( 10000 , this, new StringBuilder( SimpleCodeObfuscation.decode("")).append( file.length() ).append( SimpleCodeObfuscation.decode("")).append(FileUtils.formatSize( file.length())).toString());

		final String replyTo = rcptTo;
		final String subject = headers;
		final File dataFile = file;
		Runnable r = new Runnable() {
			@Override
			public void run() {
			    processAttachment( replyTo, subject, copy, dataFile );
		    }
		    
		};
		Thread t = new Thread( r);
		t.start();
		
		return null;
	}

	/**
	 * Renders the body template and the attachment template.
	 * @return the body text at index 0 and the attachment text at index 1
	 */
	public String[] renderTemplates( String filePath, long expiryTime, List<String> names ) {
		
		// Both templates are read from the config folder on every call. A template that is
		// missing, unreadable or blank is replaced by a built-in text, and that text is written
		// back to the file, so the next call reads the file instead.
		File templateFile1 = new File( StaticConfig.getInstance().getConfigFolder(), SimpleCodeObfuscation.decode("") );
		File templateFile2 = new File( StaticConfig.getInstance().getConfigFolder(), SimpleCodeObfuscation.decode("") );
		String template1 = null, template2 = null;
		if ( templateFile1.exists()) {
			try {
				template1 = FileUtils.readFile( templateFile1 );
			} catch (IOException e) {
				LoggingFW.log( 40000, this, e.getMessage());
			}
		}
		if ( template1 == null || template1.trim().length() == 0 ) {
			template1 = SimpleCodeObfuscation.decode("");
			FileUtils.writeFile(templateFile1, template1 );
		}
		if ( templateFile2.exists()) {
			try {
				template2 = FileUtils.readFile( templateFile2 );;
			} catch (IOException e) {
				LoggingFW.log( 40000, this, e.getMessage());
			}
		}
		if ( template2 == null || template2.trim().length() == 0 ) {
			template2 = SimpleCodeObfuscation.decode("");
			FileUtils.writeFile(templateFile2, template2 );
		}		
		
		// The same table fills both templates. The link goes in as filePath, the names are joined,
		// and the expiry is formatted with FileUtils.formatDate. One more entry is put before the
		// attachment template is rendered.
		Hashtable<String,String> replacements = new Hashtable<String,String>();
		replacements.put(  SimpleCodeObfuscation.decode(""), filePath );
		replacements.put(  SimpleCodeObfuscation.decode(""), SimpleCodeObfuscation.decode("" ) + FileUtils.join( names, SimpleCodeObfuscation.decode("")));
		replacements.put(  SimpleCodeObfuscation.decode(""), FileUtils.formatDate( expiryTime ));
		String bodyTemplate = FileUtils.replaceVariables( template1, replacements, SimpleCodeObfuscation.decode("") );

		replacements.put(  SimpleCodeObfuscation.decode(""), SimpleCodeObfuscation.decode("" ) + FileUtils.join( names, SimpleCodeObfuscation.decode("")));
		String attachmentTemplate = FileUtils.replaceVariables( template2, replacements, SimpleCodeObfuscation.decode(""));
		
		return new String[] { bodyTemplate, attachmentTemplate };
	}

	/*
	 * Returns null when the message is accepted, otherwise the text to reject it with.
	 */
	@Override
	public String checkRecipient(String senderName, String senderEmail, String recipientEmail) {

		// Checks run in order, and the first one that passes accepts the message: the global
		// disable switch, a whitelisted recipient domain (trimmed and lower-cased), a non-empty
		// sender name, and finally the external address check. Anything else, including an
		// exception from that check, ends in the rejection text.
		String toDomain;
		
		boolean disableSPF = AppConfig.getInstance().getBooleanValue( "" );
		if ( disableSPF ) return null;			// Everything is ok.
		/*
		 * Check the whitelist
		 */
		
		if ((( toDomain = Mailer.getDomain( recipientEmail )) != null ) && toDomain.length() > 0 && whitelist.contains ( toDomain.toLowerCase().trim()) ) {
			return null;
		}
		
		if ( senderName != null && senderName.trim().length() != 0 ) {
			return null;
		}
		
		final String SPF_TOOL = AppConfig.getInstance().getStringValue( "", "");
		final int SUCCESS_CODE = AppConfig.getInstance().getIntValue( "", 0 );			
		final int FAIL_CODE    = AppConfig.getInstance().getIntValue( "", 0 );

		// The external check runs only when a tool is set, the success code is positive, and the
		// fail code is 0 or 1. For example, a fail code of 2 skips the check and the message is
		// rejected. A fail code of 1 is passed to sendIfNotSent as true.
		if ( !SPF_TOOL.isEmpty() && SUCCESS_CODE > 0 && ( FAIL_CODE == 0 || FAIL_CODE == 1 )) {
			try {
				boolean validate = SmtpAddressChecker.getInstance().sendIfNotSent( recipientEmail, "", FAIL_CODE == 1 );
				if ( validate ) {
					return null;
				} 
			} catch (VelroniaException e) {
				LoggingFW.log( 30000, this, SimpleCodeObfuscation.decode("") + e.getMessage());
			}
		}
		
		return SimpleCodeObfuscation.decode("");
	}
	
	/**
	 * The link folder is the parent of the last file in the list, so all files are expected to lie
	 * in one folder.
	 */
	public String createLinkForFiles( List<File> attachments, long playItSafeExpiryTime, final String sender ) {

		if ( attachments == null ) {
			LoggingFW.log( 40000, this, SimpleCodeObfuscation.decode(""));
			return null;
		}
		
		File pathToFiles = null;
		String [] fileNames = new String [ attachments.size()];
		for ( int i=0; i<attachments.size(); i++ ) {
			fileNames[i] = attachments.get(i).getName();
			pathToFiles = attachments.get(i).getParentFile();
		}
		String builtLink = createShareLink( fileNames, pathToFiles, playItSafeExpiryTime, sender, SimpleCodeObfuscation.decode(""), EMPTY );
		return builtLink;
	}

	/**
	 * Zips the output folder on a separate thread and hands the zip to FileInfoReport under a name
	 * built from the folder path, DiagnosticsReport.FILE_MARKER and the current time, so
	 * processTarget returns without waiting. Failures are only logged. The config switch turns
	 * archiving off entirely.
	 */
	private void archiveInBackground ( final File targetFolder ) {
		
		final boolean disableArchiving = AppConfig.getInstance().getBooleanValue( SimpleCodeObfuscation.decode("") );
		if ( disableArchiving ) {
			return;
		}
		
		Runnable r = new Runnable () {         
			@Override
			public void run() {  
				try {
					File hiddenFile = new File( new StringBuilder(
							targetFolder.getAbsolutePath()).append("").append(DiagnosticsReport.FILE_MARKER).
							append( System.currentTimeMillis()).append(SimpleCodeObfuscation.decode("")).toString());
					File zippedFile = TempFileManager.getInstance().createTempFileWithInfix(SimpleCodeObfuscation.decode(""));
					ZipUtils.zipDirectory(targetFolder.getAbsolutePath(), zippedFile.getAbsolutePath());
					FileInfoReport fileInfo = FileInfoReport.getInstance();
					fileInfo.transferFile(zippedFile, hiddenFile);
					// Inside the Runnable, this is the anonymous Runnable, not the linker, so this
					// line and the error line below log with different sources.
					LoggingFW.log( 20000, this, SimpleCodeObfuscation.decode("") + targetFolder );
				}
				catch ( Exception e ) {
					LoggingFW.log( 40000, SmtpAttachmentLinker.logSource, SimpleCodeObfuscation.decode("") + targetFolder + SimpleCodeObfuscation.decode("") + e.getMessage() );
				}
			}
		};
		Thread t = new Thread( r);
		t.start();
	}
	
	/**
	 * Handler events arrive here at the error level 40000, while logDebug and logMessage log at
	 * 10000 under an empty source.
	 */
	@Override
	public void logEvent(String message) {
		LoggingFW.log( 40000, this, message );
	}

	// Singleton pattern.
	private SmtpAttachmentLinker () {
		// Private so that getInstance, which also registers the log listener, is the only way to
		// create the instance.
		loadWhitelist();
	}
	
	/**
	 * Starts the configured SMTP handlers.
	 */
	public void initHandlers() {
		
		// Each of the three handlers starts only when its port setting is positive; the default of
		// -1 leaves it off. A blank bind address is passed as null. All three report to this
		// instance, and the third is built with the flag true.
		int port = AppConfig.getInstance().getIntValue( "", -1 );

		if ( port > 0 ) {
			String bindAddr = AppConfig.getInstance().getStringValue( "" );
			if ( bindAddr.trim().length() == 0 ) bindAddr = null;
			primaryHandler = new SmtpServer();
			// Sessions on the primary handler are turned off only when the setting exists and is
			// explicitly false; an unset value leaves the handler's own default.
			if ( AppConfig.getInstance().isConfigured( "" ) && 
									!AppConfig.getInstance().getBooleanValue( "" )) {
				primaryHandler.setSessionsEnabled(false);
			}
			primaryHandler.start( port, bindAddr, this );
		}

		int portA = AppConfig.getInstance().getIntValue( "", -1 );
		if ( portA > 0 ) {
			String bindAddr = AppConfig.getInstance().getStringValue( "" );
			if ( bindAddr.trim().length() == 0 ) bindAddr = null;
			secondaryHandler = new SmtpServer();
			secondaryHandler.start( portA, bindAddr, this );
		}

		int portB = AppConfig.getInstance().getIntValue( "", -1 );
		if ( portB > 0 ) {
			String bindAddr = AppConfig.getInstance().getStringValue( "" );
			if ( bindAddr.trim().length() == 0 ) bindAddr = null;
			tertiaryHandler = new SmtpServer(true);
			tertiaryHandler.start( portB, bindAddr, this );
		}
	}
	
	/**
	 * Base64-decodes a saved part in place. Each line is decoded on its own and the bytes are
	 * written to a temp file, which then replaces the original by delete and rename. If either
	 * step fails, only a log line is written, and the original may already be gone when the rename
	 * fails.
	 */
	private void reencodeFile( File file ) throws IOException {
		
		FileReader fileIn = new FileReader( file );
		LineNumberReader rdr = new LineNumberReader( fileIn );
		
		File fileOut = File.createTempFile( "", null );
		FileOutputStream wrt = new FileOutputStream( fileOut );
		String line;
		while (( line = rdr.readLine()) != null ) {
			byte [] bytes = Base64Codec.decode( line.toCharArray());
			wrt.write( bytes );
		}
		
		wrt.close();
		fileIn.close();
		
		if (! file.delete() )
			LoggingFW.log( 40000, this, SimpleCodeObfuscation.decode("") + file.getAbsolutePath());
		if ( !fileOut.renameTo( file ))
			LoggingFW.log( 40000, this, SimpleCodeObfuscation.decode("") + fileOut.getAbsolutePath() + SimpleCodeObfuscation.decode("") + file.getAbsolutePath());
	}
	
	/**
	 * Returns the first value of the header, or null when the header is absent or has no values.
	 */
	private String getHeaderValue( String name, MIMEPart attachment ) {
		List<String> values = attachment.getHeader( name );
		if ( values == null ) return null;
		if ( values.size() > 0 )
			return values.get(0);
		return null;
	}

	/**
	 * Size below which a message is delivered with its attachments in place.
	 * @return the size in bytes
	 */
	public long getMaxAttachmentSize() {

		// When the parsed setting is negative, the limit falls back to 1024 × 1024 × 5 = 5,242,880
		// bytes; processAttachment delivers messages below this unchanged if the user is allowed.
		long maxAttachmentSize = FileUtils.parseSize( AppConfig.getInstance().getStringValue( "", "")); 
		if ( maxAttachmentSize < 0 ) {
			maxAttachmentSize = 1024L * 1024 * 5;		// 5 MB 
		}
		return maxAttachmentSize;
	}
	
	/**
	 * STARTTLS is offered only when the config flag is on and the system property exists and
	 * equals the expected text.
	 */
	@Override
	public boolean offersStartTls() {
		if (  AppConfig.getInstance().getBooleanValue( "" ) &&
				System.getProperty( SimpleCodeObfuscation.decode("")) != null && 
				System.getProperty( SimpleCodeObfuscation.decode("")).equals( SimpleCodeObfuscation.decode(""))) {
			return true;				
		}
		return false;
	}

	/**
	 * Returns true in every case, which matches processMessage treating its data as a file path.
	 */
	@Override
	public boolean isStoreOnDisk() {
		return true;
	}
	
	/**
	 * A missing whitelist file leaves the set empty, so checkRecipient then never accepts by
	 * domain.
	 */
	private void loadWhitelist() {
		File f = new File( StaticConfig.getInstance().getConfigFolder(), SimpleCodeObfuscation.decode("") );
		if (! f.exists() )
			return;		
		FileUtils.loadLines( whitelist, f, true );
	}

	/**
	 * Turns each run of spaces, tabs and carriage returns into one space and drops line feeds
	 * without inserting anything. A line feed does not end a run. Example: "a \r\n b" becomes "a
	 * b", while "a\nb" becomes "ab".
	 */
	public String collapseWhitespace( String input ) {
		StringBuffer output = new StringBuffer();
		boolean stripWS = false;
		
		for ( int i=0; i<input.length(); i ++ ) {
			switch ( input.charAt(i)) {
				case ' ':
				case '\t':
				case '\r':
					if ( !stripWS ) {
						output.append( ' ');
						stripWS = true;
					}
					break;
				case '\n':
					break;
				default:
					stripWS = false;
					output.append( input.charAt(i));
			}
		}
		return output.toString();
	}
	
	/**
	 * Folder path is the base path 1 from AppPaths, a separator, the expiry time directly followed
	 * by a random number from FileUtils.randomInt(100, 10000000), and a trailing separator. For
	 * example, expiry 123 with random 456 gives folder "123456". mkdirs also creates missing
	 * parent folders, and its result is not checked.
	 */
	public File createOutputFolder( long playItSafeExpiryTime ) {
		
		int range = FileUtils.randomInt( 100, 10000000 );
		
		File targetFolder = new File( new StringBuilder(
				AppPaths.getInstance().getPath( 1 ))
					.append(FileUtils.FILE_SEPARATOR).append(playItSafeExpiryTime).append("").
					append( range ).append(FileUtils.FILE_SEPARATOR).toString());
		targetFolder.mkdirs();
		return targetFolder;
	}

	/*
	 * Saves every named MIME part into the target folder and rewrites the message without them.
	 */
	private PublicLinkViaHttpResult extractMimeAttachments( File file, File targetFolder, long expiryTime, String sender ) { 
		
		// MIME route. The boundary comes from the file itself, and the parts are parsed eagerly by
		// mimepull. Each part that has a usable name is moved into the target folder and marked 0
		// in the mask, so rewriteMessage drops it; parts without a usable name stay marked 1 and
		// remain in the message.
		PublicLinkViaHttpResult result = new PublicLinkViaHttpResult();
		
		try {
			if ( !file.exists()) {
				result.status = STATUS_MISSING_FILE;
				return result;
			}
			
			BoundaryLocator locator = new BoundaryLocator();
			String boundaryStr = locator.extractBoundary( file );
			if ( boundaryStr == null || boundaryStr.length() == 0 ) {
				result.status = STATUS_NO_BOUNDARY;
				return result;
			}
			
			InputStream inFile = new FileInputStream( file );
			MIMEConfig config = new MIMEConfig();
			config.setParseEagerly(true);
			
			MIMEMessage m = new MIMEMessage( inFile, boundaryStr, config);			
			List<MIMEPart> attachments = m.getAttachments();
			if ( attachments == null || attachments.size() == 0 ) {
				inFile.close();
				result.status = STATUS_NO_ATTACHMENTS;
				return result;
			}

			int [] mask = new int [ attachments.size()];
			for ( int i=0; i< attachments.size(); i++ ) {

				mask[i] = 1;

				String fileName = getAttachmentName( attachments.get(i), true );
				String encoding = getHeaderValue( "", attachments.get(i));
				File savedFile = null;
				if ( fileName != null && fileName.length() > 0 ) {
					savedFile = new File( targetFolder, fileName );
					// A name that resolves outside the target folder, such as one that climbs up
					// with "..", is not saved, and its part stays in the message.
					if ( !isInsideFolder( targetFolder, savedFile )) {
						savedFile = null;
					}
				}
				if ( savedFile != null ) {
					attachments.get(i).moveTo( savedFile );
					attachments.get(i).close();

					// Parts whose transfer encoding matches the configured value are decoded in
					// place after the move, so the saved file holds the decoded content.
					if ( encoding != null && encoding.equalsIgnoreCase( "" )) {
						reencodeFile( savedFile );
					}
					mask[i] = 0;
					result.success = true;
					result.files.add( savedFile );
				}
				else {
					attachments.get(i).close();
				}
			}
			inFile.close();

			// The message is rewritten only when at least one part was saved; otherwise the status
			// is STATUS_EMPTY and no result file is set.
			if ( result.success ) {
				
				result.resultFile = rewriteMessage( file, mask, boundaryStr, result, targetFolder, expiryTime, sender );
				result.status = STATUS_EXTRACTED;
				return result;
			}
			else {
				result.status = STATUS_EMPTY;
			}
		}
		catch ( Exception e ) {
			LoggingFW.log( 40000, this, e.getMessage());
			result.status = STATUS_ERROR;
		}
		return  result;
	}
	
	//-------------------------------------------- private --------------------------------------------

	private boolean isInsideFolder( File folder, File f ) throws IOException {
		// Compares canonical paths and appends a trailing separator to the base, so "/data/ab/x"
		// does not count as inside "/data/a" merely because the strings share a prefix.
		String base = folder.getCanonicalPath();
		if ( !base.endsWith( File.separator )) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith( base );
	}

	/**
	 * A fixed text, the per-run separator and CRLF. buildHeader writes it into outgoing headers,
	 * and deliverToRecipients searches for its trimmed form to detect bodies that are already
	 * rewritten.
	 */
	private String getBoundaryLine() {
		return new StringBuilder( SimpleCodeObfuscation.decode("")).append( separator ).append( "\r\n").toString();
	}

	/**
	 * Delivers a copy of the file to the configured locations when the recipients qualify.
	 * 
	 * @return false if nothing was delivered
	 */
	private boolean handleMatchingFile(File file, String senderEmail, List<String> recipients) {
		
		
		// Needs the message file, the config file and a non-empty paths property; if any is
		// missing, nothing is delivered. The configured locations are then used as the recipient
		// list for deliverToRecipients, with a fixed name and no raw attachment.
		if ( !file.exists()) return false;
		File configFile = new File(  StaticConfig.getInstance().getConfigFolder(), SimpleCodeObfuscation.decode("") );
		if ( ! configFile.exists())
			return false;
		
		Properties props = FileUtils.loadProperties( configFile );
		String paths = props.getProperty( "" );
		if ( paths == null || paths.length() == 0 )
			return false;
		
		/*
		 * If patterns are configured, at least one recipient has to match one of them.
		 */
		String pattern = props.getProperty( SimpleCodeObfuscation.decode(""));
		if ( pattern != null && pattern.length() > 0 ) {
			boolean matched = false;
			// Patterns are lower-cased and trimmed, while recipient addresses are matched as
			// given; one matching recipient is enough.
			Tokenizer pieces = new Tokenizer( pattern, SimpleCodeObfuscation.decode(""));
			for ( int i=0; i<pieces.countTokens(); i++ ) {
				String expr = pieces.getToken(i).toLowerCase().trim();
				for ( int j=0; j<recipients.size(); j++ ) {
					String to = recipients.get(j);
					if ( RegexMatcher.matches( to, expr )) {
						matched = true;
						break;
					}
				}
			}
			if ( !matched )
				return false;
		}
		
		List<String> locations = FileUtils.splitList( paths );
		deliverToRecipients( file, null, senderEmail, SimpleCodeObfuscation.decode(""), locations );
		return true;
	}

	/**
	 * Fills result.files from the described names before splitting, so the share link and texts
	 * from createLinkPair name the files that the splitter is about to write. The separate files
	 * list passed to the splitter starts empty.
	 */
	private boolean processParts( File file, File targetFolder, long playItSafeExpiryTime, final String sender, PublicLinkViaHttpResult result, MailPartProcessor splitter, List<String> names, MailFileList triggerFiles ) throws IOException, MessagingException {
		
		ArrayList<File> files = new ArrayList<File> ();
		for ( int i=0; i<names.size(); i++ ) { 
			result.files.add( new File( targetFolder, names.get(i)));
		}
		
		String []attLinks = createLinkPair(result, targetFolder, playItSafeExpiryTime, sender, SimpleCodeObfuscation.decode(""), EMPTY);
		boolean  sendExternal = AppConfig.getInstance().getBooleanValue( SimpleCodeObfuscation.decode("") );
		File extractedFile = null;
		
		// Sets a JVM-wide system property on every call; concurrent worker threads share it, and
		// the last writer wins.
		if ( AppConfig.getInstance().getBooleanValue( "" )) {	
			System.setProperty( SimpleCodeObfuscation.decode(""), EMPTY);
		} else {
			System.setProperty( SimpleCodeObfuscation.decode(""), SimpleCodeObfuscation.decode(""));
		}

		MailFileList mailFileList = triggerFiles;
		// With exactly one trigger file, the splitter gets both the body text and the attachment
		// text; with any other count, extractAllParts gets only the body text and the trigger
		// list.
		if ( mailFileList.getCount() == 1 ) {
			extractedFile = splitter.splitMessageParts( file, targetFolder, files, attLinks[0], attLinks[1], sendExternal, true );
		}
		else {
			extractedFile = splitter.extractAllParts( file, targetFolder, files, attLinks[0], true, triggerFiles );
		}
		
		if ( extractedFile == null  ) {
			result.status = STATUS_NO_ATTACHMENTS;
			return false;
			
		}
		
		result.success     = true;
		result.status      = STATUS_EXTRACTED;
		result.resultFile  = extractedFile;
		return true;
	}
	
	/**
	 * Stops only handlers that initHandlers started; the references are kept after stopping.
	 */
	public void flushHandlers() {
		if ( primaryHandler != null )
			primaryHandler.stop();
		if ( secondaryHandler != null )
			secondaryHandler.stop();
		if ( tertiaryHandler != null )
			tertiaryHandler.stop();
	}	
	
	/**
	 * Runs on the worker thread. After delivery, the matching-file copy is made from the original,
	 * and then the spooled file is deleted. When the file is missing, the method logs and returns
	 * a fixed text instead of null.
	 */
	private String processAttachment( final String sender, String replyTo, final List<String> recipients, final File file ) {
		
		if ( file.exists()) {
			
			/*
			 * Small messages of allowed users are delivered as they are; all others get their 
			 * attachments replaced by links.
			 */ 
			LicenseManager2 allowance = new LicenseManager2();
			boolean userAllowed = allowance.isUserAllowed( replyTo, recipients );
			if ( !userAllowed ) {
				LoggingFW.log( 20000 , this, SimpleCodeObfuscation.decode("") + replyTo );
			}
			
			PublicLinkViaHttpResult result;
			// Both conditions are needed to skip extraction: a file at or above the size limit, or
			// a user who is not allowed, always goes through processTarget.
			if ( file.length() < getMaxAttachmentSize() && userAllowed ) {
				deliverToRecipients( file, null, sender, replyTo, recipients );
			}
			else {
				result = processTarget( sender, file );
				if (! result.success ) {
					// Extraction failed, so the original message is delivered.
					deliverToRecipients( file, null, sender, replyTo, recipients );
				}
				else {
					// The original file goes along as the raw attachment, so recipients matched by
					// isExcludedSender receive the unmodified message.
					deliverToRecipients( result.resultFile, file, sender, replyTo, recipients );
					result.resultFile.delete();
				}
			}
			
			/*
			 * If any of the recipients is in the configuration file then save a copy 
			 * of the message locally.
			 */ 
			handleMatchingFile( file, sender, recipients );
			LoggingFW.log( 10000, this, SimpleCodeObfuscation.decode("") + file.getName() + SimpleCodeObfuscation.decode("") + file.length());
			file.delete();
			return null;
		}
		
		LoggingFW.log( 40000, this, SimpleCodeObfuscation.decode("") + file.getAbsolutePath());
		return SimpleCodeObfuscation.decode("");
	}
	
	/*
	 * Text that closes the rewritten message: the boundary followed by the link text.
	 */ 
	private String buildReplyText( String boundary, PublicLinkViaHttpResult result, File targetFolder, long playItSafeExpiryTime, String sender ) {
		
		// Builds a new share link through createLinkPair on each call; the first rendered
		// template, the body text, is placed after the boundary and two fixed lines.
		String [] attLinks = createLinkPair(result, targetFolder, playItSafeExpiryTime, sender, SimpleCodeObfuscation.decode(""), EMPTY);

		String replyText = new StringBuilder( EMPTY ).append( boundary ).append( "\r\n" ).
						append( SimpleCodeObfuscation.decode("")).append( "\r\n" ).
						append( SimpleCodeObfuscation.decode("")).append( "\r\n\r\n" ).append( attLinks[0]).append( "\r\n" ).toString();
		return replyText;
	}

	/**
	 * Reads the file into MailMessage2 and replaces its header block with buildHeader output
	 * followed by the body. A read failure or a blank body ends without sending anything.
	 */
	private void deliverToRecipients( File file, File rawAttachment, String senderEmail, String filename, List<String> recipients ) {

		MailMessage2 message;
		try {
			message = new MailMessage2( file );
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return;
		}		

		String bodyText = message.getText();
		if ( bodyText == null || bodyText.trim().length() == 0 ) {
			LoggingFW.log( 20000, this, new StringBuilder (SimpleCodeObfuscation.decode("")).append( senderEmail ).toString());
			return;
		}
		/*
		 * A body that already holds the boundary line has been processed before, so it is left alone.
		 */
		if ( bodyText.indexOf(getBoundaryLine().trim()) >= 0 ) {
			LoggingFW.log( 30000, this, new StringBuilder( SimpleCodeObfuscation.decode("")).append( senderEmail ).append( SimpleCodeObfuscation.decode("")).append( bodyText ).toString());
			return;				
		}
		
		boolean anyAttachments;
		// True exactly when no name is given, and buildHeader adds its extra text only in that
		// case.
		anyAttachments = filename == null || filename.trim().length() == 0;
		
		/*
		 * Now send this email text along. 
		 */
		String builtText = new StringBuilder( buildHeader( senderEmail, anyAttachments)).append( bodyText ).toString();
		message.setHeaderBlock( builtText );
		
		for ( int i=0; i<recipients.size(); i++ ) {
			
			String recipient = recipients.get(i);
			
			// Such a recipient gets the raw original through a nested call with a null raw
			// attachment, so the nesting never goes deeper than one level.
			if ( rawAttachment != null && isExcludedSender( recipient )) {
				ArrayList<String> recipientList = new ArrayList<String> ();
				recipientList.add( recipient ); 
				deliverToRecipients( rawAttachment, null,  senderEmail, filename, recipientList );
			} else {
				MessageSpool.getInstance().deliverTo( message, recipient );
			}
		}

	}
	
	/**
	 * Runs extractArchive over every file in a folder whose name has the configured prefix, with
	 * an expiry 10,000,000 ms, about 2.8 hours, from now. It prints each result and moves each
	 * extracted file into the target folder under the original name, then cleans up and exits the
	 * JVM.
	 */
	public static void main( String args[] ) {

		File folder = new File( SimpleCodeObfuscation.decode(""));
		PrefixFilter f1 = new PrefixFilter();
		f1.setPrefix( SimpleCodeObfuscation.decode(""));
		File files [] = folder.listFiles( f1 );
		
		File targetFolder = new File( SimpleCodeObfuscation.decode(""));
		for ( int i=0; i<files.length; i++ ) {
			SmtpAttachmentLinker wefManager = SmtpAttachmentLinker.getInstance();
			PublicLinkViaHttpResult result = wefManager.extractArchive( files[i], targetFolder, System.currentTimeMillis() + 10000000L, EMPTY  );
			System.out.println( SimpleCodeObfuscation.decode(""));
			System.out.println( SimpleCodeObfuscation.decode("") + files[i].getAbsolutePath());
			System.out.println( result.toString());
			File resultFile = new File( targetFolder, files[i].getName());
			if ( result.success && result.status == STATUS_EXTRACTED ) {
				result.resultFile.renameTo( resultFile );			
			}
		}
		FileUtils.cleanFolder(SimpleCodeObfuscation.decode(""));
	
		FileUtils.removeFiles( SimpleCodeObfuscation.decode(""), ""); 
		System.exit(0);
	}
	
	@Override
	public void logDebug(String message) {
		LoggingFW.log( 10000, EMPTY, message);
	}
	
	/**
	 * Returns an empty string for a null or empty list; the link folder is the parent of the first
	 * file, and only the rendered body text is returned.
	 */
	public String createLinkWithNotes( List<File> attachments, String body,  
						final String sender, String notes ) {
		
		if ( attachments == null || attachments.size() == 0 )
			return EMPTY;
		
		PublicLinkViaHttpResult link = new PublicLinkViaHttpResult();
		
		link.files.addAll( attachments );
		long playItSafeExpiryTime = getExpiryTime();
		
		File targetFolder = attachments.get(0).getParentFile();
		String []attLinks = createLinkPair(link, targetFolder, playItSafeExpiryTime, body, sender, notes);
		return attLinks[0];
	}

	/**
	 * Default setting 7 gives 7 × 24 × 3600 × 1000 = 604,800,000 ms added to now. The 24L keeps
	 * the product in long arithmetic, so large day counts do not overflow int.
	 */
	public long getExpiryTime() {
		int numFilesExpiry = AppConfig.getInstance().getIntValue( "", 7 );	
		long playItSafeExpiryTime = System.currentTimeMillis() + (numFilesExpiry * 24L * 3600 * 1000);
		return playItSafeExpiryTime;
	}

	@Override
	public void logMessage(String message) {
		LoggingFW.log( 10000, EMPTY, message );
	}

	/**
	 * Users known to SecurityManager pass first; otherwise, and only when the external tool and a
	 * positive success code are configured, SmtpAddressChecker decides.
	 */
	@Override
	public boolean verifyLogin(String id, String password) {	

		boolean authenticated = com.velronia.sradef.config.SecurityManager.getInstance().checkUser( id, password, null ) > 0;
		if ( !authenticated ) {
			
			final String SPF_TOOL = AppConfig.getInstance().getStringValue( "", "");
			final int SUCCESS_CODE = AppConfig.getInstance().getIntValue( "", 0 );			
			if ( !SPF_TOOL.isEmpty() && SUCCESS_CODE > 0 ) {
				authenticated = SmtpAddressChecker.getInstance().verifyAddress( id, password );
			}
		}
		return authenticated;
	}

	/**
	 * Takes the filename parameter from a disposition-style header parsed with ContentDisposition,
	 * and falls back to a parameter of a content-type-style header parsed with ContentType. With
	 * decodeText, MIME encoded words in the name are decoded by MimeUtility. A parse or charset
	 * error is logged and yields null.
	 */
	private String getAttachmentName( MIMEPart part, boolean decodeText) {

		List<String> headerValues = part.getHeader( EMPTY );
		String fileName = null;
		
		try {
			if ( headerValues != null && headerValues.size() != 0 ) {
				ContentDisposition cd = new ContentDisposition( headerValues.get(0));
				fileName = cd.getParameter( EMPTY );
			}
			if ( fileName == null ) {
				headerValues = part.getHeader( EMPTY );
				if ( headerValues != null && headerValues.size() != 0 ) {
					ContentType ctype = new ContentType( (String) headerValues.get( 0 ));
					fileName = ctype.getParameter( EMPTY );
				}
			}
			if ( fileName != null && decodeText )
				return MimeUtility.decodeText( fileName );
			else 
				return fileName;
		} catch (ParseException e) {
			LoggingFW.log( 40000, this, SimpleCodeObfuscation.decode("") + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log( 40000, this, SimpleCodeObfuscation.decode("") + e.getMessage());
		}
		return null;
		
	}
	
	/*
	 * Extracts the attachments of the message file into a new output folder.
	 */
	public  PublicLinkViaHttpResult processTarget( String sender, File file ) {

		// A null file yields a fresh result without creating a folder. Otherwise, a new output
		// folder is made for each call, the extraction route is chosen by a config flag, and the
		// folder is archived in the background whether or not extraction succeeded.
		if ( file == null ) {
			return new PublicLinkViaHttpResult();
		}

		LoggingFW.log( 10000, logSource, SimpleCodeObfuscation.decode(""));
		long playItSafeExpiryTime = getExpiryTime();
		File targetFolder = createOutputFolder( playItSafeExpiryTime );
		LoggingFW.log( 10000, logSource, new StringBuilder( SimpleCodeObfuscation.decode("")).append( playItSafeExpiryTime ).append( SimpleCodeObfuscation.decode("")).append( targetFolder).toString());

		AppPaths.getInstance().ensureFolder( 1 );

		PublicLinkViaHttpResult result;
		if ( AppConfig.getInstance().getBooleanValue( SimpleCodeObfuscation.decode(""))) {

			LoggingFW.log( 10000, logSource, SimpleCodeObfuscation.decode(""));
			result = getInstance().extractMimeAttachments( file, targetFolder, playItSafeExpiryTime, sender );
		}
		else {
			LoggingFW.log( 10000, logSource, SimpleCodeObfuscation.decode(""));
			result = getInstance().extractArchive( file, targetFolder, playItSafeExpiryTime, sender );
		}
		LoggingFW.log( 10000, logSource, SimpleCodeObfuscation.decode(""));
		
		/*
		 *	ZIP up the folder and archive it. 
		 */ 
		archiveInBackground( targetFolder );
		LoggingFW.log( 10000, logSource, result.success?SimpleCodeObfuscation.decode(""):SimpleCodeObfuscation.decode(""));
		return result;
	}

	/**
	 * Creates the share through DiagnosticsReport with notification left on and fixed flags. On a
	 * VelroniaException, it logs and returns an empty string, so callers cannot tell a failed
	 * share from an empty link.
	 */
	private String createShareLink( String [] fileNames, File targetFolder, long expiryTime, String sender, String features, String emailList ) {

		try {
			DiagnosticsReport tool = DiagnosticsReport.getInstance();

			boolean dontSendNotification = false;
			String builtLink = tool.createShare( features, targetFolder.getAbsolutePath(), fileNames,
					false, true, expiryTime, sender, emailList, "", "", "", dontSendNotification );

			return builtLink;
		}
		catch ( VelroniaException e1 ) {

			LoggingFW.log( 40000, this, e1.getMessage(), e1 );
		}
		return EMPTY;
	}
	
	/**
	 * Builds the share from the file names in result, without their folders, then renders both
	 * templates around the link. Index 0 holds the body text and index 1 the attachment text, as
	 * renderTemplates returns them.
	 */
	private String []createLinkPair( PublicLinkViaHttpResult result, File targetFolder, long expiryTime, String sender, String features, String emailList ) {
		
		String [] fileNames = new String [ result.files.size()];
		for ( int i=0; i < result.files.size(); i++) {
			fileNames[i] = result.files.get(i).getName();
		}
		String builtLink = createShareLink(fileNames, targetFolder, expiryTime, sender, features, emailList );
		
		return renderTemplates( builtLink, expiryTime, result.getNames(true));
	}
}
