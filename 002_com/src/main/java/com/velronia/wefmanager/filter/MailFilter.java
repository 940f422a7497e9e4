/*
 * Receives mail from socket servers, scans what it carries and forwards it with a scan report.
 * deliverMessage hands each spooled message file to a background thread running filterAttachment.
 * That method either forwards the message directly or first runs scanFile. scanFile splits the
 * message into parts in a dated work directory, scans them through FileStore, fills header and
 * footer templates and rewrites the message. Forwarding goes through RetryQueue, and a second
 * thread zips the work directory. One shared instance from getInstance holds the excluded senders
 * and the three servers that startWorkers opens and stopWorkers closes.
 */
package com.velronia.wefmanager.filter;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.settings.UserStore;
import com.velronia.server.LogBroadcaster;
import com.velronia.server.LogListener;
import com.velronia.server.ServerCallback;
import com.velronia.server.SocketServer;
import com.velronia.util.Base64Files;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.util.Tokenizer;
import com.velronia.util.ZipArchive;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.fileops.FileInspector;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.mail.convert.EntryCollector;
import com.velronia.mail.convert.MailMessage;
import com.velronia.mail.convert.MessageTextReplacer;
import com.velronia.mail.convert.VerificationCache;
import com.velronia.wefmanager.auth.DirectoryManager;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.crypto.ErrorCodeException;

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
import javax.servlet.http.HttpServletRequest;

import app.mail.stream.MimeParser;

import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

import unnamed.StringDecoder;

/**
 * Singleton reached through getInstance. It is the callback for each SocketServer it starts and a
 * listener registered with LogBroadcaster.
 */
public class MailFilter implements ServerCallback, LogListener {


	// Random token that marks messages which were already processed.
	private static final String boundaryMarker = FileUtils.randomString(10);
	/**
	 * Log source object used by scanFile and by the archiving thread's error path.
	 */
	private static final Object logSource = "";
	
	public static final String emptyValue = "";
	
	/**
	 * Set once by the static block and written into every forwarding header by buildHeader. It is
	 * empty when the local host name cannot be resolved.
	 */
	private static String hostName;


	static {
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			hostName = "";
		}
	}

	/**
	 * Created lazily by getInstance; scanFile and main reach the filter through it.
	 */
	private static MailFilter instance = null;

	/**
	 * Sender addresses read by the constructor. buildMessage lets a sender pass when its trimmed,
	 * lower-cased address is in this set, so entries only match in that form.
	 */
	private Set<String> excludedSenders = new HashSet<>();

	/**
	 * Started by startWorkers only for a positive configured port. It stays null otherwise, which
	 * stopWorkers checks.
	 */
	private SocketServer primaryWorker;

	/**
	 * Same life cycle as the primary server, but always accepting connections.
	 */
	private SocketServer secondaryWorker;

	/**
	 * Same life cycle, built with the true constructor flag.
	 */
	private SocketServer archiveWorker;

	/**
	 * Private, so only getInstance creates the filter. The excluded senders are read once here;
	 * later edits to their file are not seen by this instance.
	 */
	private MailFilter() {
		loadExcludedSenders();
	}

	/**
	 * Checks if target is allowed for the given hosts.
	 */
	@Override
	public boolean matchesHost(String hosts, String target) {

		// A positive count from the user store means the target is allowed for these hosts. No
		// HTTP request is involved, so null is passed.
		boolean b = UserStore.getInstance().authenticate(hosts, target, (HttpServletRequest) null) > 0;

		if( !b ) {

			// Fall back to the limited domain list, if one is configured.
			String allowedDomains = SettingsRegistry.getInstance().getValueOr("", "");
			int phase = SettingsRegistry.getInstance().getIntWithDefault("", 0);

			// The verification cache is asked only when a domain list is set and the phase is
			// positive. Otherwise a failed user-store check stays false.
			if( allowedDomains.isEmpty() || phase <= 0 ) {
				// No restrictions
			} else {
				b = VerificationCache.getInstance().verifyMapping(hosts, target);
			}
		}

		return b;
	}

	/**
	 * Builds the block put in front of forwarded messages: decoded text around the sender, this
	 * host's name and a mail-format date. It ends with the separator line that forwardToRecipients
	 * later looks for. The extra suffix is added only when the subject is missing or blank.
	 */
	private String buildHeader(String from, boolean subjectMissing) {
		MailDateFormat mailDateFormat = new MailDateFormat();
		long now = System.currentTimeMillis();
		String date = mailDateFormat.format(new Date(now));

		String suffix = "";

		if( subjectMissing ) {
			suffix = StringDecoder.decode("");
		}

		String str = StringDecoder.decode("") + from + StringDecoder.decode("") + MailFilter.hostName + StringDecoder.decode("") + date + "\r\n" + getSeparatorLine() + suffix;
		return str;
	}

	/**
	 * Stop the servers
	 */
	public void stopWorkers() {
		// Each null check skips a server that startWorkers never created.
		if( primaryWorker != null ) {
			primaryWorker.stop();
		}

		if( secondaryWorker != null ) {
			secondaryWorker.stop();
		}
		if( archiveWorker != null ) {
			archiveWorker.stop();
		}
	}

	/**
	 * Starts the servers whose ports are configured.
	 */
	public void startWorkers() {
		// A port of -1 (the default) or any value up to 0 leaves this server off. A blank bind
		// address is turned into null before startOnAddress.
		int primaryPort = SettingsRegistry.getInstance().getIntWithDefault("", -1);
		if( primaryPort > 0 ) {
			String bindAddress = SettingsRegistry.getInstance().getString("");
			if( bindAddress.trim().length() == 0 ) {
				bindAddress = null;
			}
			primaryWorker = new SocketServer();
			// The primary server refuses connections only when this key exists and is false. An
			// absent key leaves it accepting.
			if( SettingsRegistry.getInstance().containsKey("") && !SettingsRegistry.getInstance().getBoolean("") ) {
				primaryWorker.setAcceptingConnections(false);
			}
			primaryWorker.startOnAddress(primaryPort, bindAddress, this);
		}

		int secondaryPort = SettingsRegistry.getInstance().getIntWithDefault("", -1);
		if( secondaryPort > 0 ) {
			String bindAddress = SettingsRegistry.getInstance().getString("");
			if( bindAddress.trim().length() == 0 ) {
				bindAddress = null;
			}
			secondaryWorker = new SocketServer();
			secondaryWorker.startOnAddress(secondaryPort, bindAddress, this);
		}

		int archivePort = SettingsRegistry.getInstance().getIntWithDefault("", -1);
		if( archivePort > 0 ) {
			String bindAddress = SettingsRegistry.getInstance().getString("");
			if( bindAddress.trim().length() == 0 ) {
				bindAddress = null;
			}
			// Differs from the other two servers only by the true constructor flag.
			archiveWorker = new SocketServer(true);
			archiveWorker.startOnAddress(archivePort, bindAddress, this);
		}
	}

	/**
	 * Creates a directory under the work directory. The name contains the expiry
	 * time and a random number.
	 */
	public File createWorkDir(long expiry) {
		// The directory name joins the expiry time and a random number from randomInt(100,
		// 10000000). The name therefore carries the deletion time, and equal expiries rarely
		// collide.
		int suffix = FileUtils.randomInt(100, 10000000);
		File dir = new File(String.valueOf(DirectoryManager.getInstance().getDirectory(1)) + FileUtils.SEPARATOR + expiry + "" + suffix + FileUtils.SEPARATOR);
		dir.mkdirs();
		return dir;
	}
	
	
	@Override
	public void info(String msg) {
		// Listener output at level 10000, the same level scanFile uses for its trace lines.
		LoggingFW.log(10000, "", msg);
	}
	

	/**
	 * Passes bare file names that FileStore resolves against destinationDir. An ErrorCodeException
	 * is logged at 40000 and turned into an empty string, which callers then treat as the scan
	 * text.
	 */
	private String runExternalScan(String[] filesToScan, File destinationDir, long expiry, String subject, String from, String to) {
		
	    try {
            return FileStore.getInstance().scan(
                                from,
                                destinationDir.getAbsolutePath(),
                                filesToScan,
                                false,
                                true,
                                expiry,
                                subject,
                                to,
                                "", "", "",false);
	    } catch (ErrorCodeException error) {
	        LoggingFW.log(40000, this, error.getMessage(), error );
	        return "";
	    }
	}

	/**
	 * Scans a batch of files together and returns the scan result text.
	 */
	public String processBatch(List<File> filesToScan, String from, String permittedRecipients, String wefRepoFolder) {
		String returnVal = "";

		// A null or empty list returns an empty string without scanning.
		if (filesToScan == null || filesToScan.size() == 0) {
			return returnVal;
		}
		
		ScanResult result = new ScanResult();
		for(File file : filesToScan) {
			result.files.add(file);
		}
		
		long expiry = computeExpiry();
		// The first file's parent is the scan directory, so every file is expected to sit directly
		// in it.
		File temp = filesToScan.get(0).getParentFile();

		String[] buildNotification = collectScanResults(result, temp, expiry, from, permittedRecipients, wefRepoFolder);
		// Only the header text (index 0) of the notification is returned; the footer is dropped.
		returnVal = buildNotification[0];
		
		return returnVal;
	}

	/**
	 * Scans the extracted parts and rewrites the message with the scan report.
	 */
	private boolean attachResult(File message, File workDir, long expiryDate, String from, ScanResult result, MessageTextReplacer parser, List<String> parts, EntryCollector parseInstruction) throws IOException, MessagingException {
		
		List<File> list = new ArrayList<File>();
		// Part names from buildIndex are taken relative to workDir. They are added to the result
		// before the scan, so both the scan and the report's file list cover them.
		for(String part : parts) {
			result.files.add(new File(workDir, part));
		}
		
		String[] buildNotification = collectScanResults(result, workDir, expiryDate, from, StringDecoder.decode(""), "");
		
		boolean includeAttachments = SettingsRegistry.getInstance().getBoolean(StringDecoder.decode(""));

		// The system property is set on every call, so it follows the current setting for each
		// message. It is process-wide.
		boolean invertMechanism = SettingsRegistry.getInstance().getBoolean("");
		if( invertMechanism ) {
			System.setProperty(StringDecoder.decode(""), "");			
		} else {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		File clean = null;
		
		// Mode 1 from the index pass rewrites attachments using both the header [0] and the footer
		// [1]. Any other mode extracts using the collected instructions and the header only.
		if( parseInstruction.getMode() == 1 ) {
			clean = parser.processAttachments(message, workDir, list, buildNotification[0], buildNotification[1], includeAttachments, true);
			
		} else {		
			clean = parser.extractTo(message, workDir, list, buildNotification[0], true, parseInstruction);
		}
		
		// A null rewrite marks the result as a parse failure. The files added above stay in the
		// result.
		if( clean == null ) {
			result.status = ScanResult.STATUS_PARSE_FAILED;
			return false;
		}
		
		result.found = true;
		result.status = ScanResult.STATUS_EXTRACTED;
		result.resultFile = clean;
		
		return true;
	}

	/**
	 * Reduces the result's files to bare names, so every file must lie directly in temp. The scan
	 * text becomes the archive value in buildNotification, which returns the header [0] and footer
	 * [1].
	 */
	private String[] collectScanResults(ScanResult result, File temp, long expiry, String from, String wefRepoFolder, String permittedRecipients) {
		String[] names = new String[result.files.size()];
		for(int c = 0; c < result.files.size(); c++) {
			names[c] = result.files.get(c).getName();
		}
		
		String result2 = runExternalScan(names, temp, expiry, from, wefRepoFolder, permittedRecipients );
		
		// Convert the results into header and footer.
		String[] buildNotification = buildNotification(result2, expiry, result.getFileNames(true));
		return buildNotification;
	}

	/**
	 * Forwards the message to the recipients listed in the rules file. When recipient
	 * patterns are configured, at least one permitted target must match one of them.
	 * 
	 * @return true if the message was forwarded.
	 */
	private boolean checkRules(File inputFile, String from, List<String> permittedTargets) {
		if (!inputFile.exists()) {
			return false;
		}

		// The rules file is a properties file in the home directory. Without it, or without a
		// forward list, nothing is forwarded and false is returned.
		File rulesFile = new File(ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode(""));
		if (!rulesFile.exists()) {
			return false;
		}

		Properties rules = FileUtils.loadProperties(rulesFile);

		String forwardTo = rules.getProperty("");
		if (forwardTo == null || forwardTo.length() == 0) {
			return false;
		}

		String recipientPatterns = rules.getProperty(StringDecoder.decode(""));
		// With no pattern list every message qualifies. Otherwise at least one permitted target
		// must match one of the trimmed, lower-cased patterns.
		if (recipientPatterns != null && recipientPatterns.length() > 0) {
			boolean match = false;
			Tokenizer tokens = new Tokenizer(recipientPatterns, StringDecoder.decode(""));
			for (int c = 0; c < tokens.countTokens(); c++) {
				String pattern = tokens.getToken(c).toLowerCase().trim();
				for (int r = 0; r < permittedTargets.size(); r++) {
					if (FileUtil.matches(permittedTargets.get(r), pattern)) {
						match = true;
						// The break leaves only the inner loop, so the remaining patterns are
						// still tested after a match.
						break;
					}
				}
			}
			if (!match) {
				return false;
			}
		}

		// The forward list is split by FileUtil.toList. No original is passed, so every listed
		// recipient gets this file.
		List<String> recipients = FileUtil.toList(forwardTo);
		forwardToRecipients(inputFile, null, from, StringDecoder.decode(""), recipients);
		return true;
	}

	/**
	 * Checks whether the address matches one of the patterns in the rules file.
	 * Such recipients get the original message.
	 */
	private boolean receivesOriginal(String address) {
		// Reads the rules file on every call, which is once per recipient in forwardToRecipients.
		// A missing file or an empty pattern list means no one receives the original.
		File rulesFile = new File(ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode(""));
		if (!rulesFile.exists()) {
			return false;
		}

		String patterns = FileUtils.loadProperties(rulesFile).getProperty(StringDecoder.decode(""));
		if (patterns != null && patterns.length() != 0) {
			Tokenizer tokens = new Tokenizer(patterns, StringDecoder.decode(""));
			for (int c = 0; c < tokens.countTokens(); c++) {
				if (FileUtil.matches(address, tokens.getToken(c).toLowerCase().trim())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Prepends the notification header to the message and forwards it to each recipient.
	 * If an original message is given, recipients matching the rules file get the original instead.
	 */
	private void forwardToRecipients(File message, File original, String from, String subject, List<String> recipients) {
		MailMessage mail;
		try {
			// If the message cannot be read, the error is logged and no recipient receives
			// anything.
			mail = new MailMessage(message);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			return;
		}

		String text = mail.asString();
		if (text != null && text.trim().length() != 0) {
			// Message was already processed.
			if (text.indexOf(getSeparatorLine().trim()) >= 0) {
				// The message is logged and dropped, so a message that already carries this run's
				// marker is not forwarded a second time.
				LoggingFW.log(30000, this, StringDecoder.decode("") + from + StringDecoder.decode("") + text);
				return;
			}

			// The header goes in front of the message text, so every recipient gets the same
			// marked copy.
			String newText = String.valueOf(buildHeader(from, subject == null || subject.trim().length() == 0)) + text;
			mail.setHeaders(newText);
			for (int c = 0; c < recipients.size(); c++) {
				String recipient = recipients.get(c);
				// For a recipient matched by the rules, the method calls itself with the original
				// and no further original. The recursion is therefore one level deep, and the
				// original gets its own header.
				if (original != null && receivesOriginal(recipient)) {
					List<String> single = new ArrayList<String>();
					single.add(recipient);
					forwardToRecipients(original, null, from, subject, single);
				} else {
					// All other recipients are queued one at a time through RetryQueue.
					RetryQueue.getInstance().sendToRecipients(mail, recipient);
				}
			}
			return;
		}

		// Reached only when the message text is null or blank.
		LoggingFW.log(20000, this, StringDecoder.decode("") + from);
	}

	/**
	 * Builds the extra part appended after the kept parts: a boundary line, two decoded header
	 * lines, a blank line, then the header text. The parameter hides the static marker field;
	 * rewriteWithoutBlocked passes the message's own boundary.
	 */
	private String buildReport(String boundaryMarker, ScanResult result, File workDir, long expiryDate, String from) {

		String[] buildNotification = collectScanResults(result, workDir, expiryDate, from, StringDecoder.decode(""), "");

		String endline = "\r\n";
		StringBuffer newContent = new StringBuffer();

		newContent.append("" + boundaryMarker + endline);
		newContent.append(StringDecoder.decode("") + endline);
		newContent.append(StringDecoder.decode("") + endline);
		newContent.append(endline);
		newContent.append(buildNotification[0] + endline);
		return newContent.toString();
	}

	/**
	 * Loads the excluded senders from the home directory.
	 */
	private void loadExcludedSenders() {
		File rulesFile = new File(ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode(""));
		// Without the file the set stays empty, and only the other checks in buildMessage apply.
		if (!rulesFile.exists()) {
			return;
		}

		FileUtil.loadLines(this.excludedSenders, rulesFile, true);
	}

	/**
	 * Replaces runs of spaces, tabs and carriage returns with a single space and
	 * drops line feeds.
	 */
	public String collapseWhitespace(String s) {
		// Example: "a \t b\r\nc" becomes "a b c". The first space is kept, then '\t' and the next
		// ' ' are skipped, '\r' adds one space and '\n' is dropped.
		int nextCharIndex = 0;
		boolean spaceEncountered = false;

		char ch;

		StringBuffer f = new StringBuffer();
		while (nextCharIndex < s.length()) {
			// Get next char
			ch = s.charAt(nextCharIndex);

			switch (ch) {
			case ' ':
			case '\t':
			case '\r':
				// Can a space be added?
				while (true) {
					if (spaceEncountered) {
						break;
					} else {
						f.append(' ');
						spaceEncountered = true;
						break;
					}
				}
				break;
			// Line feeds leave the flag unchanged, so "\r\n" counts as one space and a bare "\n"
			// joins its neighbours, e.g. "a\nb" gives "ab".
			case '\n':
				break;
			default:
				f.append(s.charAt(nextCharIndex));
				spaceEncountered = false;
				break;
			}

			nextCharIndex++;
		}

		return f.toString();
	}

	private String getSeparatorLine() {
		// forwardToRecipients searches message text for the trimmed form of this line. Because the
		// marker is random per run, only messages marked since the last start are recognised.
		return StringDecoder.decode("") + MailFilter.boundaryMarker + "\r\n";
	}
	
	@Override
	public void debug(String msg) {
		LoggingFW.log(10000, "", msg);
	}

	/**
	 * Runs processMessage on each matching file of an input directory, with an expiry 10000000 ms
	 * (about 2.8 hours) ahead. The output directory doubles as the work directory.
	 */
	public static void main(String[] args) {
		File inputDir = new File(StringDecoder.decode(""));
		FileNameFilter filter = new FileNameFilter();
		filter.addIncludePattern(StringDecoder.decode(""));
		File[] files = inputDir.listFiles(filter);
		File outputDir = new File(StringDecoder.decode(""));
		for (int c = 0; c < files.length; c++) {
			ScanResult result = getInstance().processMessage(files[c], outputDir, System.currentTimeMillis() + 10000000L, "");
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("") + files[c].getAbsolutePath());
			System.out.println(result.toString());
			File target = new File(outputDir, files[c].getName());
			// Only successful extractions are renamed into the output directory under the input
			// file's name.
			if (result.found && result.status == ScanResult.STATUS_EXTRACTED) {
				result.resultFile.renameTo(target);
			}
		}
		// Clears a directory, writes an empty text file and ends the JVM.
		FileUtil.cleanDirectory(new File(StringDecoder.decode("")));
		FileUtil.writeText(new File(StringDecoder.decode("")), "");
		System.exit(0);
	}
	
	/**
	 * Entry point for API caller.<br>
	 * 
	 * <p>
	 * This runs synchronously.
	 * 
	 * @return Results of the scan.
	 */
	public ScanResult scanFile(String originalFileName, File inputFile) {
		if (inputFile == null) {
			// A null file yields a default result without creating a work directory.
			return new ScanResult();
		}

		LoggingFW.log(10000, logSource, StringDecoder.decode(""));
		// The same expiry names the work directory and is passed into the scan and the report.
		long expiryDate = computeExpiry();
		File workDir = createWorkDir(expiryDate);

		LoggingFW.log(10000, logSource, StringDecoder.decode("") + expiryDate + StringDecoder.decode("") + workDir);

		// Prepare the environment for work.
		DirectoryManager.getInstance().ensureDirectory(1);

		ScanResult scanResult;
		
		// A setting chooses between MIME boundary extraction (extractArchive) and the index-based
		// rewrite (processMessage). Both return a result with its status set.
		if( SettingsRegistry.getInstance().getBoolean(StringDecoder.decode("")) ) {
			LoggingFW.log(10000, logSource, StringDecoder.decode(""));
			
			MailFilter filter = MailFilter.getInstance();
			scanResult = filter.extractArchive(inputFile, workDir, expiryDate, originalFileName);
		} else {
			LoggingFW.log(10000, logSource, StringDecoder.decode(""));
			
			MailFilter filter = MailFilter.getInstance();
			scanResult = filter.processMessage(inputFile, workDir, expiryDate, originalFileName);
		}
				
		LoggingFW.log(10000, logSource, StringDecoder.decode(""));
		
		// Archiving runs in its own thread, so scanFile returns before the zip is written.
		backupAsync(workDir);
		
		LoggingFW.log(10000, logSource, scanResult.found ? StringDecoder.decode("") : StringDecoder.decode("") );
		
		return scanResult;
	}

	
	/**
	 * Splits the message into its parts and rewrites it with the scan report.
	 */
	private ScanResult processMessage(File message, File workDir, long expiryDate, String from) {
		ScanResult result = new ScanResult();
		// Failures do not throw: each is reported through the status, and any exception becomes
		// STATUS_ERROR after logging.
		try {
			if (!message.exists()) {
				result.status = ScanResult.STATUS_NOT_FOUND;
				return result;
			}

			MessageTextReplacer replacer = new MessageTextReplacer();
			List<String> parts = new ArrayList<String>();
			EntryCollector parseInstruction = new EntryCollector();
			// Fills parts with the names to extract and records in parseInstruction the mode that
			// attachResult checks.
			replacer.buildIndex(message, parts, parseInstruction);

			if (parts.size() == 0) {
				result.status = ScanResult.STATUS_NO_PARTS;
				return result;
			}

			// The boolean return is ignored because attachResult has already set the status.
			attachResult(message, workDir, expiryDate, from, result, replacer, parts, parseInstruction);
			return result;
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			result.status = ScanResult.STATUS_ERROR;
			return result;
		}
	}

	@Override
	public void printError(String msg) {
		LoggingFW.log(40000, this, msg);
	}

	public String processFiles(List<File> files, long expiryDate, String from) {

		// Collect the names of all the files
		if( files == null ){ 
			// A null list is logged and returns null.
			LoggingFW.log(40000, this, StringDecoder.decode("") );
			return null;
		}
		
		File f = null;
		String[]temp1 = new String[files.size()];
		for(int i = 0; i < temp1.length; i++ ) {
			temp1[i] = files.get(i).getName();
			// f ends up as the parent of the last file, and that directory is handed to the scan.
			f = files.get(i).getParentFile();
		}
		return runExternalScan(temp1, f, expiryDate, from, StringDecoder.decode(""), "");
	}

	public long computeExpiry() {
		int days = SettingsRegistry.getInstance().getIntWithDefault("", 7);
			
		// The long constant keeps the product in long arithmetic. For example, the default 7 days
		// adds 604800000 ms to now.
		return System.currentTimeMillis() + days * (24 * 60 * 60 * 1000L);
	}

	@Override
	public boolean isVerbose() {
		// Always true, whatever the settings.
		return true;
	}

	/**
	 * Returns null when the message may pass, otherwise the rejection text.
	 */
	@Override
	public String buildMessage(String hosts, String subject, String from) {
		// When this setting is true, every message passes.
		if( SettingsRegistry.getInstance().getBoolean("") ) {
			return null;
		}
		
		String sender = ContentTypeParser.toEmailAddress(from);
		// A sender in the excluded set passes.
		if( sender != null && sender.length() > 0 && excludedSenders.contains( sender.toLowerCase().trim() ) ) {
			return null;
		}
		
		// Any non-blank hosts value also passes without further checks.
		if( hosts != null && hosts.trim().length() != 0 ) {
			return null;
		}

		String allowedDomains = SettingsRegistry.getInstance().getValueOr("", "");
		int allowedDomainCount = SettingsRegistry.getInstance().getIntWithDefault("", 0);
		int phase = SettingsRegistry.getInstance().getIntWithDefault("", 0);
		
		// Verification runs only with a non-empty domain list, a positive count and phase 0 or 1.
		// Phase 1 turns on the call's last flag.
		if( !allowedDomains.isEmpty() && allowedDomainCount > 0 && (phase == 0 || phase == 1) ) {
			try {
				boolean valid = VerificationCache.getInstance().isAddressValid(from, "", phase == 1 );
				if( valid ) {
					return null;
				}
			} catch (ErrorCodeException e) {
				// A verification error is logged at 30000 and falls through to the rejection text.
				LoggingFW.log( 30000, this, StringDecoder.decode("") + e.getMessage());
			}				
		}
		
		// Not allowed
		return StringDecoder.decode("");
	}

	public long getMaxFileSize() {
		long i1 = FileUtil.parseSize(
					SettingsRegistry.getInstance().getValueOr("", ""));
		if( i1 < 0 ) {
			// An unparsable or negative size falls back to 5 * 1024 * 1024 = 5242880 bytes.
			i1 = 5 * 1024 * 1024;
		}
		return i1;
	}

	/**
	 * Forwards the attachment to the recipients. Files that are too large or not
	 * licensed are scanned first.
	 */
	private String filterAttachment(String from, String subject, List<String> filterGroup, File attachment) {
		File originalFile = attachment;

		// A missing file is logged and returns text; every other path returns null.
		if (!originalFile.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + originalFile.getAbsolutePath() );
			return StringDecoder.decode("");
		}

		LicenseChecker lc = new LicenseChecker();
		boolean allow = lc.isLicensedFor(subject, filterGroup);

		if (!allow) {
			LoggingFW.log( 20000, this, StringDecoder.decode("") + subject );
		}

		// Direct forwarding needs both a size below the limit and a license. For example, a 6 MB
		// file against the 5 MB default is scanned even when licensed.
		boolean scanPassed = ( originalFile.length() < getMaxFileSize() ) && allow;

		if (!scanPassed) {

			ScanResult result = scanFile(from, originalFile);
			
			// With nothing extracted the message goes out unchanged. Otherwise the rewritten copy
			// goes out, the original is kept for rule-matched recipients, and the copy is then
			// deleted.
			if (!result.found ) {
				forwardToRecipients(originalFile, null, from, subject, filterGroup);
			} else {
				forwardToRecipients(result.resultFile, originalFile, from, subject, filterGroup);
				result.resultFile.delete();
			}

		} else {
			forwardToRecipients(originalFile, null, from, subject, filterGroup);
		}

		// Perform checks on the rules
		checkRules(originalFile, from, filterGroup);

		LoggingFW.log(10000, this, StringDecoder.decode("") + originalFile.getName() + StringDecoder.decode("") + originalFile.length());

		// The input file is deleted only after forwarding and the rule check have both read it.
		originalFile.delete();

		return null;

	}

	public static MailFilter getInstance() {
		// The first call also obtains the temp-directory cleanup task and registers the instance
		// with LogBroadcaster.
		if (instance == null) {
			instance = new MailFilter();
			
			com.velronia.wefmanager.mailfilter.TempDirCleanupTask.getInstance();
			
			LogBroadcaster.getInstance().addListener(instance);
		}

		return instance;
	}

	/**
	 * Replaces base64 content in the file with the decoded binary data.
	 */
	private void rewriteFile( File f1) throws IOException {
		// Each line is decoded separately, so the file must hold whole base64 groups per line. The
		// bytes go to a temp file that then replaces the input by delete and rename. A failure of
		// either step is logged, not thrown.
		FileReader fr = new FileReader(f1);
		LineNumberReader lnr = new LineNumberReader(fr);
		
		File f2 = File.createTempFile("", null);
		FileOutputStream fos = new FileOutputStream(f2);
		String line;
		while ((line = lnr.readLine()) != null) {
			byte[] decodedBytes = Base64Files.decodeBase64(line.toCharArray());
			fos.write(decodedBytes);
		}

		fos.close();
		fr.close();

		if (!f1.delete()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + f1.getAbsolutePath());
		}

		if( !f2.renameTo(f1) ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + f2.getAbsolutePath() + StringDecoder.decode("") + f1.getAbsolutePath() );
		}
		
	}
	
	/**
	 * Extracts the attachments of a MIME message into the work directory and creates a
	 * copy of the message without them, followed by the scan report.
	 * 
	 * @param workDir    Directory where the attachments are stored.
	 * @param expiryDate When this work directory will expire.
	 * @param from       Name of the sender
	 */
	private ScanResult extractArchive(File archive, File workDir, long expiryDate, String from) {
		ScanResult result = new ScanResult();
		
		try {
			if (!archive.exists()) {
				result.status = ScanResult.STATUS_NOT_FOUND;
				return result;
			}

			MimeParser m = new MimeParser();

			// Without a boundary in the file the parts cannot be split, so STATUS_NO_BOUNDARY is
			// returned.
			String boundary = m.getBoundaryFromFile(archive);
			if (boundary == null || boundary.length() == 0) {
				result.status = ScanResult.STATUS_NO_BOUNDARY;
				return result;
			}

			InputStream fis = new FileInputStream(archive);

			MIMEConfig pp = new MIMEConfig();
			// mimepull is set to parse the whole stream eagerly before the parts are walked.
			pp.setParseEagerly(true);
			MIMEMessage mimeBodyReader = new MIMEMessage(fis, boundary, pp);
			List<MIMEPart> parts = mimeBodyReader.getAttachments();

			if (parts == null || parts.size() == 0) {
				result.status = ScanResult.STATUS_PARSE_FAILED;
				return result;
			}

			// 0 marks an extracted part, 1 a part that stays in the message
			int[] partFlags = new int[parts.size()];

			for (int c = 0; c < parts.size(); c++) {
				// Every part starts marked as kept. Only a part with a file name is moved out and
				// flagged 0 for rewriteWithoutBlocked.
				partFlags[c] = 1;

				// The name is taken from a parsed content disposition or content type. A null name
				// leaves the part in the message.
				String attachName = getAttachmentName(parts.get(c), true);

				String type = firstHeaderValue("", parts.get(c));

				if (attachName != null && attachName.length() > 0) {

					// Keep only the file name so the part cannot be written outside the work directory
					File temp2 = new File(workDir, new File(attachName).getName());

					// Writes the part's content to the work file; the part is closed afterwards.
					parts.get(c).moveTo(temp2);

					parts.get(c).close();

					// Parts whose type header equals a fixed value are base64-decoded in place.
					if (type != null && type.equalsIgnoreCase("")) {
						rewriteFile( temp2 );
					}

					partFlags[c] = 0;
					result.found = true;
					result.files.add(temp2);
				} else {
					parts.get(c).close();
				}
			}

			fis.close();

			if (result.found) {
				// The message is rewritten without the extracted parts, plus a report, only when
				// something was extracted.
				File temp2 = rewriteWithoutBlocked(archive, partFlags, boundary, result, workDir, expiryDate, from);

				result.resultFile = temp2;
				result.status = ScanResult.STATUS_EXTRACTED;
				return result;
			}

			result.status = ScanResult.STATUS_NO_PARTS;
			return result;

		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			result.status = ScanResult.STATUS_ERROR;
			return result;
		}
	}
	
	private void backupAsync(File workDir) {
		
		// A setting turns archiving off.
		if( SettingsRegistry.getInstance().getBoolean(StringDecoder.decode("")) ) {
			return;
		}
		
		Runnable run = new Runnable() {

			@Override
			public void run() {

				try {
					// The archive name adds the current time to the work directory path, so
					// repeated backups of one directory get separate files.
					File historyFile = new File(workDir.getAbsolutePath() + "" + FileStore.ARCHIVE_PREFIX + System.currentTimeMillis() + StringDecoder.decode(""));
					File f2 = TempFileManager.getInstance().createTempFileNamed(StringDecoder.decode(""));
					ZipArchive.zipDirectory(workDir.getAbsolutePath(), f2.getAbsolutePath());

					// Move directly to destination
					FileInspector.createFileOperations().moveFile(f2, historyFile);
					// Inside the Runnable, this is the anonymous Runnable, so it is the log source
					// here.
					LoggingFW.log(20000, this, StringDecoder.decode("") + workDir);
				} catch (Exception ex2) {
					LoggingFW.log(40000, logSource, StringDecoder.decode("") + workDir + StringDecoder.decode("") + ex2.getMessage() );
				}
				
			}
			
		};
		
		Thread th = new Thread(run);
		th.start();
		
	}

	
	private String firstHeaderValue(String targetHeader, MIMEPart parts) {
		// Returns null both for an absent header and for one with no values.
		List<String> list = parts.getHeader(targetHeader);
		if (list == null) {
			return null;
		}

		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		// Needs the setting and the system property with the expected value. The null check comes
		// first, so equals is never called on a missing property.
		if (SettingsRegistry.getInstance().getBoolean("")
				&& System.getProperty(StringDecoder.decode("")) != null
				&& System.getProperty(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			return true;
		}

		return false;
	}

	/**
	 * Endpoint called for processing email. The file named by originalFile is
	 * processed in a separate thread.
	 */
	@Override
	public String deliverMessage(String source, String from, String subject, List<String> permittedRecipients, String dir, byte[] originalFile) {
						
		// The byte array carries the path of the spooled message, turned into text with the
		// default charset.
		final File attachment = new File( new String(originalFile) );

		// The recipient list is copied, so later changes to the caller's list do not reach the
		// worker thread.
		final List<String> r2 = new ArrayList<String>(permittedRecipients.size());
		r2.addAll(permittedRecipients);

		LoggingFW.log( 10000, this , 
			StringDecoder.decode("") + attachment.length() + StringDecoder.decode("") + FileUtils.formatSize( attachment.length() ) );

		final String subject2 = subject;
		final String from2 = from;

		Runnable run = new Runnable() {

			@Override
			public void run() {
				filterAttachment(from2, subject2, r2, attachment);
			}
		};

		// Returns null at once. Whatever filterAttachment returns, including its text for a
		// missing file, never reaches the caller.
		Thread thread = new Thread(run);
		thread.start();

		return null;
	}

	/**
	 * Returns the file name of the attachment.
	 */
	private String getAttachmentName(MIMEPart parts, boolean decode) {

		List<String> contentDisp, contentType;
		String fileName = null;

		// The disposition's parameter is tried first, and the content type's only when that gives
		// no name.
		contentDisp = parts.getHeader("");
		try {
			if (contentDisp != null && contentDisp.size() != 0) {
				ContentDisposition disposition = new ContentDisposition(contentDisp.get(0));
				fileName = disposition.getParameter("");
			}

			if (fileName == null) {
				contentType = parts.getHeader("");
				if (contentType != null && contentType.size() != 0) {
					ContentType disposition2 = new ContentType(contentType.get(0));
					fileName = disposition2.getParameter("");
				}
			}

			// With decode set, MimeUtility turns encoded words in the name into plain text.
			if (fileName != null && decode) {
				return MimeUtility.decodeText((fileName));
			}
			return fileName;

		} catch (ParseException ex) {
			// Parse and charset errors are logged and yield null, which extractArchive treats as a
			// part to keep.
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		} catch (UnsupportedEncodingException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}

		return null;
	}

	/**
	 * Builds the header and footer texts from their templates. Missing or empty
	 * templates are replaced with default ones.
	 * 
	 * @param targets names of the files
	 * @param expires When the attachments will be deleted.
	 */
	public String[] buildNotification(String archive, long expires, List<String> targets) {

		// Both templates live in the home directory. A missing, unreadable or blank template is
		// replaced by a default, which is also written back to its file.
		File tempHeaderFile = new File(ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode(""));
		File tempFooterFile = new File(ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode(""));

		String header = null;
		String footer = null;

		if (tempHeaderFile.exists()) {
			try {
				header = FileUtils.readFileAsString(tempHeaderFile);
			} catch (IOException ex) {
				LoggingFW.log(40000, this, ex.getMessage());
			}
		}

		if (header == null || header.trim().length() == 0) {
			header = StringDecoder.decode("");
			FileUtils.writeFile(tempHeaderFile, header);
		}

		if (tempFooterFile.exists()) {
			try {
				footer = FileUtils.readFileAsString(tempFooterFile);
			} catch (IOException ex) {
				LoggingFW.log(40000, this, ex.getMessage());
			}
		}

		if (footer == null || footer.trim().length() == 0) {
			footer = StringDecoder.decode("");
			FileUtils.writeFile(tempFooterFile, footer);
		}

		Hashtable<String, String> replacers = new Hashtable<String, String>();
		// One table serves both templates. The scan text and the expiry date go into both, while
		// the file-list entry is put again before the footer is filled.
		replacers.put(StringDecoder.decode(""), archive);
		replacers.put(StringDecoder.decode(""), StringDecoder.decode("") + FileUtils.join(targets, StringDecoder.decode("")));

		// The expiry is written in FileUtils' date format for the notice.
		replacers.put(StringDecoder.decode(""), FileUtils.formatDate(expires));
		String str1 = FileUtils.replaceTokens(header, replacers, StringDecoder.decode(""));

		replacers.put(StringDecoder.decode(""), StringDecoder.decode("") + FileUtils.join(targets, StringDecoder.decode("")));
		String str2 = FileUtils.replaceTokens(footer, replacers, StringDecoder.decode(""));

		return new String[] { str1, str2 };

	}

	/**
	 * Copies the message without the extracted parts and appends the scan report.
	 * 
	 * @param index 0 for each part that is left out, 1 for each part that is kept.
	 */
	private File rewriteWithoutBlocked(File message, int[] index, String boundary, ScanResult result, File workDir,
			long expiryDate, String from) throws IOException {

		FileReader fr = new FileReader(message);
		LineNumberReader in = new LineNumberReader(fr);

		File temp2 = File.createTempFile(StringDecoder.decode(""), null);
		FileOutputStream fos = new FileOutputStream(temp2);

		String endline = "\r\n";

		String inputLine;
		// Starting at -1 means the first boundary line selects flag 0. Lines before it, and lines
		// after more boundaries than there are flags, are always copied. Example: flags {1,0,1}
		// keep part 0, drop part 1 with its boundary line, and resume at the third boundary.
		int partIndex = -1;
		boolean include = true;

		while ((inputLine = in.readLine()) != null) {

			if (inputLine.equals("" + boundary)) {
				partIndex++;
				// A left out part is skipped together with its boundary line
				if (partIndex < index.length && index[partIndex] == 0) {
					include = false;
					continue;
				}
				include = true;
			}

			if (!include) {
				continue;
			}

			// Each kept line is written with the default charset and ends in CRLF, whatever line
			// ending the input used.
			fos.write(inputLine.getBytes());
			fos.write(endline.getBytes());
		}

		fr.close();

		// The report part and a final boundary line follow the kept parts.
		String resultText = buildReport(boundary, result, workDir, expiryDate, from);
		fos.write((resultText + StringDecoder.decode("") + boundary + "" + endline).getBytes());
		fos.close();

		// The rewritten copy is removed when the JVM exits, unless a caller deletes it first.
		temp2.deleteOnExit();
		return temp2;

	}

}
