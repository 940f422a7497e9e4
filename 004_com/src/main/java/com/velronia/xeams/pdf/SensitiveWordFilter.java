/*
 * Turns outgoing mail into a password-protected PDF attachment and holds the settings that decide
 * when this happens. The single instance reads an XML settings file and a properties file of named
 * patterns when it is first built. findMatchingWord scans a body against the word list, and
 * extractPassword pulls a password out of brackets after the configured subject suffix.
 * encryptMessage writes the body and attachments into a temp directory, has the Html2PdfLibrary
 * provider convert them, and swaps a new message carrying the PDF into the RuleContext.
 * startCheckAsync checks the PDF library on a background thread, and saveSettings writes back the
 * keys that loadSettings reads.
 */
package com.velronia.xeams.pdf;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.obcampaign.CampaignThrottle;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.util.HtmlContentRewriter;
import com.velronia.xeams.util.MailPart;
import com.velronia.xeams.util.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

public class SensitiveWordFilter extends CampaignThrottle {
	/**
	 * Created lazily by getInstance; the constructor does file I/O, so the first call pays for
	 * loading settings and patterns.
	 */
	private static 		SensitiveWordFilter	instance 					= null;
	private 			boolean 			enabled 					= true;
	private 			boolean 			mandatory;
	/**
	 * Stays true unless the settings file holds a non-blank useRegex entry; when it is off, words
	 * are matched as plain substrings.
	 */
	private boolean useRegex = true;
	private 			boolean 			suffixEnabled 				= true;
	/**
	 * 
	 * @param subject	The subject containing the password in the format of test subject(somepassword). 
	 * @param plainSubject	Receives the subject text in front of the suffix
	 * 
	 * @return	The parsed out password. Returns null if specified subject didn't contain the suffix.
	 */
	public String extractPassword (String subject, StringBuffer plainSubject) {
		// Returns null when no suffix is configured, the subject is empty or the suffix is absent.
		// Otherwise plainSubject is appended to, not replaced. For "Report encpass(abc)" with
		// suffix "encpass": found is 7, plainSubject gets "Report", the scan skips "encpass", "("
		// starts collection and ")" returns "abc".
		if (subjectSuffix == null || subjectSuffix.isEmpty ()) {
			return null;
		}
		if (subject == null || subject.isEmpty()) {
			return null;
		}
		try {
			subject = MimeUtility.decodeText (subject);			
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + subject);
		}

		int found = 0;
		if (this.subjectSuffixCaseSensitive) {
			found = subject.indexOf(subjectSuffix);
		} else {
			found = subject.toLowerCase().indexOf(subjectSuffix.toLowerCase());
		}
		if (found < 0) {
			return null;
		}
		plainSubject.append (subject.substring(0, found).trim());

		boolean startCollection = false;
		StringBuffer sb = new StringBuffer ();
		int i = found;
		// Text before the first ( or [ is skipped, any later opening bracket is dropped rather
		// than collected, and the first closing bracket ends the password.
		for (i=found; i < subject.length(); i++) {
			char ch = subject.charAt(i);
			if (ch == '(' || ch == '[') {
				startCollection = true;
				continue;
			} else if (startCollection) {
				if (ch == ')' || ch == ']') {
					return sb.toString().trim();
				}
				sb.append (ch);
			}
		}
		// Reached only when no closing bracket follows, so the collected text is returned
		// unterminated, and a bare suffix such as "Report encpass" yields BLANK_PASSWORD.
		if (sb.toString().trim().length() == 0) {
			return BLANK_PASSWORD;
		}
		return sb.toString().trim();
	}
	@Override
	protected String getCampaignId () {
		return StringDecoder.decode("");
	}
	private List<String> 		words 						= new ArrayList<String> ();
	private File 				getSettingsFile () {
		return new File (AppConfig.getConfigPath(), StringDecoder.decode(""));
	}
	public boolean isEnabled() {
		return enabled;
	}
	public boolean isMandatory() {
		return mandatory;
	}
	/**
	 * Returns at once; the check runs on a new thread, so the caller gets no result or exception
	 * from it.
	 */
	public void startCheckAsync () {
		Runnable r = new Runnable () {
			@Override
			public void run() {
				verifyE2eSupport ();
			}			
		};
		new Thread (r).start();
	}
	/**
	 * A failed legacy rename forces a download without a checksum check. A checksum check that
	 * throws is logged and leaves downloadedNeeded false, so no download is tried in that case.
	 */
	private void verifyE2eSupport () {
		if (!enabled) {
			return; // Feature is disabled, no need to check
		}
		boolean downloadedNeeded = false;

		// Do the legacy check and download and re verify
		if (!Html2PdfLibrary.getInstance().renameLegacyFile()) {
			downloadedNeeded = true;
		}
		try {
			if (!downloadedNeeded) {
				// Do a checksum verification
				downloadedNeeded = !Html2PdfLibrary.getInstance().verifyChecksum();
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		if (downloadedNeeded) {
			if (Html2PdfLibrary.getInstance().downloadLibrary()) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));				
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode(""));				
			}
		}
	}
	private static final String MSG_ENCRYPTION_KEY 				= "MsgEncryption";	
	/**
	 * Default until a settings file is read; loadSettings replaces it with the file's value, and
	 * extractPassword returns null when it is empty.
	 */
	private String 				subjectSuffix 				= "encpass";	
	private static final String ENABLED_KEY 				= "enabled";
	private boolean subjectSuffixCaseSensitive;
	public static SensitiveWordFilter 				getInstance () {
		if (instance == null) {
			instance = new SensitiveWordFilter ();
		}
		return instance;
	}
	private static final String MANDATORY_KEY 				= "mandatory";
	private Properties 			wordProperties;
	private static final String USE_REGEX_KEY = "useRegex";
	private static final String SUBJECT_SUFFIX_KEY 				= "subjectSuffix";
	private static final String SENSITIVE_WORDS_FILE 			= "sensitiveWords.txt";
	private static final String SUFFIX_ENABLED_KEY 				= "";
	private static final String CASE_SENSITIVE_KEY 				= "subjectSuffixIsCaseSensitive";
	private static final String WORDS_KEY 						= "words";
	private static final String WORD_KEY 						= "word";

	public String getSubjectSuffix() {
		return subjectSuffix;
	}

	/**
	 * Settings load before the pattern file, and each falls back to defaults when its file is
	 * missing. The system properties set afterwards include the path and revision that
	 * UpdateManager reports for Xeams.jar.
	 */
	private SensitiveWordFilter () {
		loadSettings();
		loadSensitiveWords();		
		UpdateManager um = new UpdateManager ();
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode("") + um.getPath("Xeams.jar") + StringDecoder.decode("") + um.getRevision("Xeams.jar"));
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	@Override
	protected File getStateFile() {
		return new File (AppConfig.getConfigPath(), StringDecoder.decode(""));
	}
	public List<String> getWords() {
		return words;
	}	
	public String loadMessageTemplate () {
		// Returns the template file's contents. A read failure returns the built-in default
		// without touching the file, and a missing file is first created holding that default.
		String noFile = StringDecoder.decode("");
		File f = null;
		if ((f = new File (AppConfig.getConfigPath(), StringDecoder.decode(""))).exists()) {				
			try {
				return TGlob.getFileContents(f);
			} catch (IOException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + f);
			}
		} else {
			TGlob.saveToFile(f, noFile);
		}
		return noFile;
	}
	private void loadSensitiveWords () {
		// A readable pattern file is used as it is. If the file is missing or fails to load, four
		// built-in entries are used and written back to the same file, and a write failure is only
		// logged.
		wordProperties = new Properties ();
		File f = new File (AppConfig.getConfigPath (), SensitiveWordFilter.SENSITIVE_WORDS_FILE);
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream (f);
				wordProperties.load (fis);
				fis.close();
				return;
			} catch (IOException e) {
			}
		}
		wordProperties.put (StringDecoder.decode(""), StringDecoder.decode(""));
		wordProperties.put (StringDecoder.decode(""), StringDecoder.decode(""));
		wordProperties.put (StringDecoder.decode(""), StringDecoder.decode(""));
		wordProperties.put (StringDecoder.decode(""), StringDecoder.decode(""));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream (f);
			wordProperties.store (fos, StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + f);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}		
	}
	private void loadSettings() {
		// A missing file keeps the field defaults, and an IOException partway through keeps
		// whatever was assigned before it. Each flag becomes true only on a case-insensitive match
		// with a fixed string, so any other value turns it off; the suffix-enabled flag defaults
		// to true when its node is absent.
		File f = getSettingsFile ();
		if (!f.exists()) {
			return;
		}
		try {
			FileInputStream fis = new FileInputStream (f);
			XmlConfig xc = new XmlConfig (fis);			
			enabled 			= xc.getValue(ENABLED_KEY).equalsIgnoreCase(StringDecoder.decode(""))  ? true : false;
			mandatory 			= xc.getValue(MANDATORY_KEY).equalsIgnoreCase(StringDecoder.decode("")) ? true : false;
			if (xc.hasNode(SUFFIX_ENABLED_KEY)) {
				suffixEnabled 		= xc.getValue(SUFFIX_ENABLED_KEY).equalsIgnoreCase(StringDecoder.decode(""))  ? true : false;				
			} else {
				suffixEnabled = true;
			}
			subjectSuffixCaseSensitive 
								= xc.getValue(CASE_SENSITIVE_KEY).equalsIgnoreCase(StringDecoder.decode("")) ? true : false;
			subjectSuffix 		= xc.getValue(SUBJECT_SUFFIX_KEY);
			words 				= xc.getChildTexts(WORDS_KEY, WORD_KEY);		
			String regexEntry = xc.getValue(USE_REGEX_KEY);
			if (regexEntry != null && regexEntry.trim().length() > 0) {
				useRegex = regexEntry.equalsIgnoreCase(StringDecoder.decode(""));															
			}
		} catch (IOException e) {
			// Do nothing 
		}		
	}
	public String getWordsAsText () {
		// Each word is followed by CRLF, including the last one; setWordsFromText reverses this by
		// trimming lines and dropping blank ones.
		StringBuffer sb = new StringBuffer ();
		for (String word : words) {
			sb.append(word).append("\r\n");
		}
		return sb.toString();
	}
	public Properties getWordProperties() {
		return wordProperties;
	}
	/**
	 * 
	 * @return Null if there was no matching word, otherwise returns the matched word/pattern
	 */
	public String findMatchingWord (MailParser mp) {

		// Entries are tried in list order, and the first hit wins. In regex mode, an entry that is
		// a key in wordProperties is swapped for that property's value, and the text the pattern
		// matched is returned; an empty match is ignored, and a pattern that throws is logged and
		// skipped. Otherwise a case-sensitive substring test returns the entry itself.
		String body = mp.getTrimmedBody();
		for (String wordOrPattern : words) {
			if (useRegex) {
				try {
					if (wordProperties.containsKey (wordOrPattern)) { // This is a regex entry
						wordOrPattern = wordProperties.getProperty(wordOrPattern);
					}
					if (RegexUtil.containsPattern(body, wordOrPattern)) {
						String pattern = RegexUtil.findFirstText (body, wordOrPattern);
						if (pattern != null && pattern.length() > 0) {
							return pattern;
						}
					}
				} catch (Throwable e) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + wordOrPattern + StringDecoder.decode("") + e.getMessage());
				}
			} else if (body.indexOf(wordOrPattern) >= 0) {
				return wordOrPattern;
			}
		}
		return null;
	}
	public boolean isSuffixEnabled() {
		return suffixEnabled;
	}
	/**
	 * CampaignThrottle hooks: a sender is required, recipients are not.
	 */
	@Override
	protected boolean requiresRecipients() {
		return false;
	}
	private boolean setHeaderIfPresent (String key, String messageId, MimeMessage dest) {
		// Copies the first value of the header from the stored original message; a missing or
		// blank value, or a MessagingException, returns false.
		String value = MailMessage2.getFirstHeader(messageId, key);
		if (value != null && value.trim().length() > 0) {
			try {
				dest.setHeader (key, value);
				return true;
			} catch (MessagingException e) {
				return false;
			}
		}		
		return false;
	}

	@Override
	protected boolean requiresSender() {
		return true;
	}
	private static File fileInDirectory (File dir, String name) throws IOException {
		// The trailing separator stops a sibling such as /tmp/abc2 from passing the prefix test
		// for /tmp/abc. A name whose canonical path leaves dir, such as "../../x/a.txt", falls
		// back to its last component "a.txt"; if even that resolves outside dir, an IOException is
		// thrown.
		String dirPath = dir.getCanonicalPath() + File.separator;
		File f = new File (dir, name);
		if (!f.getCanonicalPath().startsWith(dirPath)) {
			f = new File (dir, new File (name).getName());
			if (!f.getCanonicalPath().startsWith(dirPath)) {
				throw new IOException ("Invalid attachment name: " + name);
			}
		}
		return f;
	}
	public SendResult encryptMessage (RuleContext senderContext, String messageId, String newSubject, String password) {
		SendResult result = new SendResult ();
		MailParser mp = new MailParser (senderContext.getMessageBytes());
		// This is passed negated, so a successful conversion marks the context as not keeping
		// history.
		boolean historyKept = true;
		// A plain-text body is wrapped between two fixed strings, so html holds a value in both
		// cases.
		String html = mp.isBodyInHtml() ? mp.getHtmlBody() : (StringDecoder.decode("") + mp.getMainBody() + StringDecoder.decode(""));

		// A random 10-letter prefix plus the current time names the working directory. The PDF's
		// file name inside it can be set through the file.name.for.e2eenc system property.
		File tempDir = new File (TempFileManager2.getInstance().getTempDir(),
				TGlob.getARandomCharsOnly (10) + "" + System.currentTimeMillis());
		File tempAttFile = new File (tempDir, System.getProperty("file.name.for.e2eenc", StringDecoder.decode("")));

		tempDir.mkdirs();

		try {
			List<File> attachments = null;

			List<MailPart> parts = mp.getAttachmentInfos();
			attachments = new ArrayList<File> ();
			for (MailPart part : parts) {
				// Every part is written under its decoded name, as resolved by fileInDirectory;
				// only parts whose getName() is null are also passed to the converter as
				// attachments.
				File f = fileInDirectory (tempDir, part.getDecodedText(false));
				TGlob.saveBytesToFile(f, part.getBody());
				if (part.getName() == null) {
					attachments.add(f);
				}
			}

			File tempMainFile = new File (tempDir, StringDecoder.decode("")) ;
			TGlob.saveToFile (tempMainFile, html, "UTF-8");
			// Image sources are rewritten against the parts saved in tempDir, and non-ASCII
			// characters are then escaped before conversion.
			HtmlContentRewriter rewriter = new HtmlContentRewriter (html);			
			rewriter.rewriteImageSources (parts, tempDir);

			html = rewriter.getHtml();
			html = getInstance().escapeNonAscii(html);

			TGlob.saveToFile (new File (tempDir, StringDecoder.decode("")), html, "UTF-8");
			LoggingFW.log(10000, MSG_ENCRYPTION_KEY, StringDecoder.decode("") + tempAttFile);
			String bodyHtml				= getInstance().loadMessageTemplate();

			// valid is already set when conversion runs, so a failed conversion returns it
			// alongside an error message.
			result.setValid(true);
			// The converter gets the escaped HTML as a stream, not the saved files, and writes the
			// password-protected PDF to tempAttFile.
			boolean rc = Html2PdfLibrary.getInstance().getProvider().convertToPdf(tempAttFile, TGlob.strToInputStream(html), attachments, password);

			if (rc) {
				List<File> outboundAttachments = new ArrayList<File>();
				outboundAttachments.add(tempAttFile);
				// Now send the file
				MimeMessage mime = EmailAddressUtil.buildMessage(
						bodyHtml, 			// text
						newSubject, 		// Sensitive messages subject 
						senderContext.getRecipientString(),					// TO
						"", 					//CC
						"",					// BCC
						mp.getFromPersonal(), // Name
						mp.getFromEmail(), 	// Email
						true,		// isHtml
						false, 		// no inline images
						false,		// no inline attachments
						StringDecoder.decode(""),
						mp.getFromEmail(),
						outboundAttachments);
				// Values come from the original message by messageId; headers it lacks are not set
				// on the new message.
				setHeaderIfPresent("Message-ID", messageId, mime);
				setHeaderIfPresent("In-Reply-To", messageId, mime);
				setHeaderIfPresent(StringDecoder.decode(""), messageId, mime);
				setHeaderIfPresent("Date", messageId, mime);
				mime.addHeader("X-SM_E2E_Encrypted", StringDecoder.decode(""));
				mime.saveChanges();
				result.setMail(new RuleContext (EmailAddressUtil.toBytes(mime)));

				// Log the address(es) being sent to
				String[] tempSenders = new String[] {};
				String senderStr = TGlob.arrayToStr(senderContext.getRecipientList().toArray(tempSenders), "");
				String prop = "";
				// The password reaches the log, Base64-encoded, only when display.pwd.in.enclog
				// matches a fixed value.
				if (System.getProperty("display.pwd.in.enclog", "false").equalsIgnoreCase(StringDecoder.decode(""))) {
					prop = StringDecoder.decode("") + new String (Base64FileUtils.encode(password.getBytes()));
				}
				LoggingFW.log(10000, "E2E_ENCRYPTION", StringDecoder.decode("") + mp.getFromEmail() + 
						StringDecoder.decode("") + senderStr + ", Subject: " + newSubject + prop);

				// Now that the message is encrypted, rewrite the message
				LoggingFW.log(10000, MSG_ENCRYPTION_KEY, StringDecoder.decode("") + senderContext.getMessageBytes().length);
				senderContext.setHistoryKept(!historyKept);
				// From here on the context carries the PDF message instead of the original bytes.
				senderContext.setMessageBytes(result.getMail().getMessageBytes());
				LoggingFW.log(10000, MSG_ENCRYPTION_KEY, StringDecoder.decode("") + senderContext.getMessageBytes().length);
				result.setDelivered(true);
			} else {
				result.setErrorMessage(StringDecoder.decode(""));
			}
		} catch (Throwable e) {
			// Any failure, including an IOException from fileInDirectory, is logged with its class
			// name, and its message becomes the result's error message.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
			result.setErrorMessage(e.getMessage());
		} finally {			
			// The temp directory is kept when a system property named by a fixed string has any
			// value; otherwise it is removed whether or not conversion succeeded.
			if (System.getProperty(StringDecoder.decode("")) == null) {
				FileUtil.deleteDirectory(tempDir);
			}
		}
		return result;
	}
	public boolean saveSettings() {
		// Writes the same keys that loadSettings reads, with the suffix as CDATA, and returns the
		// XmlWriter's save result.
		XmlWriter xw = new XmlWriter (StringDecoder.decode(""));
		xw.addBooleanElement (ENABLED_KEY, enabled);
		xw.addBooleanElement (MANDATORY_KEY, mandatory);
		xw.addBooleanElement(USE_REGEX_KEY, useRegex);
		xw.addBooleanElement (SUFFIX_ENABLED_KEY, suffixEnabled);
		xw.addBooleanElement (CASE_SENSITIVE_KEY, subjectSuffixCaseSensitive);
		xw.addCDataElement	 (SUBJECT_SUFFIX_KEY, subjectSuffix);
		xw.addListElements (WORDS_KEY, WORD_KEY, words, true);
		return xw.savePretty (getSettingsFile());
	}
	public String escapeNonAscii (String html) {
		// Works one UTF-16 char at a time: each char above 127 becomes a fixed prefix, its decimal
		// code and ";". For example, é (233) becomes the prefix plus "233;", and a surrogate pair
		// yields two such entries.
		StringBuffer buf = new StringBuffer ();
		int length = html.length ();
		for (int i=0; i < length; i++) {
			char characterAt = html.charAt(i);
			boolean isAscii = characterAt <= 127;
			if (!isAscii) {
				buf.append(StringDecoder.decode(""));
				buf.append (Integer.toString(characterAt, 10));
				buf.append (';');				
			} else {
				buf.append (characterAt);
			}
		}
		return buf.toString();
	}
	public void setSubjectSuffix(String subjectSuffix) {
		this.subjectSuffix = subjectSuffix;
	}
	public boolean isSubjectSuffixCaseSensitive() {
		return subjectSuffixCaseSensitive;
	}
	public void setSubjectSuffixCaseSensitive(boolean subjectSuffixCaseSensitive) {
		this.subjectSuffixCaseSensitive = subjectSuffixCaseSensitive;
	}
	/**
	 * Replaces the word list with the non-blank lines of the given text
	 * @param raw newline-separated word list
	 */
	public void setWordsFromText (String raw) {		
		// The list is cleared in place, so a list already returned by getWords sees the new words.
		LineNumberReader lnr = new LineNumberReader (new StringReader (raw));
		String line = null;
		try {
			words.clear ();
			while ((line = lnr.readLine()) != null) {
				line = line.trim ();
				if (line.length() > 0) {		
					words.add(line);
				}
			}
		} catch (IOException e) {
			// Ignore exception
		}
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	public void setSuffixEnabled(boolean suffixEnabled) {
		this.suffixEnabled = suffixEnabled;
	}
	/**
	 * Returned by extractPassword when the suffix is present but no bracketed text follows, so
	 * callers can tell an empty password from null, which means no suffix.
	 */
	public static final String BLANK_PASSWORD = "$$BLANK_PASS$$";




}
