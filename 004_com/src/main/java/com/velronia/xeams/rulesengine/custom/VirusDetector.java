/*
 * Scores an email as likely malware by checking its attachments, returning the filter weight on
 * the first hit and 0 otherwise. parseMessage calls process, which first sends the raw message,
 * and then each attachment, to a ClamAV daemon through scanWithClamAv. Only if that reports
 * nothing does process run local checks per attachment: web bug images, a content prefix test,
 * text extraction for blocked extensions, and entry names of archives. Each hit appends to the
 * shared matchedData and matchedParts collectors and writes a score line to startBuf through
 * printScoreString. parseMessage may then queue an AttachmentProcessor transport rule built from
 * those collectors.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.textextractor.ExtractionResult;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ProtocolClient;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.extract.TextExtractor;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.x.AttachmentProcessor;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.xeams.util.MailPart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

public class VirusDetector extends CustomFilter {

	private static final String EMPTY_TEXT = "";

	/**
	 * File name endings that are treated as suspicious.
	 * 
	 * Read as a comma separated list from a file in the config folder.
	 */
	
	private static List<String> excludedFileNames;
	static {
		// Runs once at class initialisation; if the file is absent or reading throws, text keeps
		// its initial value, so excludedFileNames is assigned on every path.
		File aFile = new File(AppConfig.getConfigPath(), StringDecoder.k(""));
		String text = StringDecoder.k("");
		if (aFile.exists()) {
			try {
				text = TGlob.getFileContents(aFile);
				text = text.trim();
			} catch (Exception e) {
				LoggingFW.log(40000, EMPTY_TEXT, StringDecoder.k("") + e.getMessage());
			}
		}
		// csvToList turns the trimmed comma separated text into the name endings that
		// isAllowedFileName tests against.
		excludedFileNames = TGlob.csvToList(text);
	}
	
	/**
	 * Scans the email message with ClamAv and returns true if a virus is found
	 */
	boolean scanWithClamAv(byte[] charData, StringBuffer startBuf, int weight, List<MailPart> attachments, StringBuffer matchedData, List<String> matchedParts, int lcid) {
		
		// Built once so every log line of this scan carries the message's lcid.
		final String prefix = StringDecoder.k("") + lcid + StringDecoder.k("");
		
		String clamAvHost = AppConfig.getInstance().getClamAVHost();
		
		// With no host configured, the ClamAV stage is skipped and process falls through to its
		// local checks.
		if (clamAvHost == null || clamAvHost.trim().length() == 0) {
			LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k(""));
			return false;			
		}
		
		try {
			// The timeout comes from a system property, with 1000 given to strToInt as the
			// default.
			int timeout = TGlob.strToInt(System.getProperty(EMPTY_TEXT, EMPTY_TEXT), 1000);
			ProtocolClient client = new ProtocolClient(clamAvHost, AppConfig.getInstance().getClamdPort(), timeout);
			try {

				StringBuffer rsp = new StringBuffer();
				// For a positive lcid, rsp is seeded with the lcid right padded to 10 characters
				// between two fixed strings before it is passed to query.
				if (lcid > 0) {
					rsp.append(StringDecoder.k("") + TGlob.padStringR(lcid + "", 10, ' ') + StringDecoder.k(""));
				}
				// A true result is treated as a detection of the whole message; it is reported and
				// true is returned without querying the attachments.
				boolean isSuccessful = client.query(charData, rsp);
				
				if (isSuccessful) {
					// Semicolons become dots, and the first 7 characters are cut when the
					// lowercased text starts with the fixed string tested here.
					String text = rsp.toString().replace(';', '.');
					
					if (text.toLowerCase().startsWith(StringDecoder.k(""))) {
						text = text.substring(7);
					}
					
					// A hit on the whole message is not tied to one part, so every attachment name
					// is recorded as matched.
					for (MailPart p : attachments) {
						matchedParts.add(p.getDecodedText(true));
					}
					
					matchedData.append(StringDecoder.k("") + text);
					printScoreString(startBuf, weight, StringDecoder.k("") + text);
					
					return true;
				} else {
					// Perhaps attachments are infected?
					for (MailPart p : attachments) {
						// rsp is cleared and reseeded for each attachment, so one part's response
						// does not carry into the next query.
						rsp.setLength(0);
						
						if (lcid > 0) {
							rsp.append(StringDecoder.k("") + TGlob.padStringR(lcid + "", 10, ' ') + StringDecoder.k(""));
						}

						// Each attachment body is queried on its own, together with its name; the
						// first hit wins and the remaining parts are not scanned.
						isSuccessful = client.query(p.getBody(), rsp, p.getDecodedText(true));
						
						if (isSuccessful) {
							String text = rsp.toString().replace(';', '.');
							
							if (text.toLowerCase().startsWith(StringDecoder.k(""))) {
								text = text.substring(7);
							}
														
							matchedData.append(text);
							matchedParts.add(p.getDecodedText(true));
							printScoreString(startBuf, weight, StringDecoder.k("") + text);
							
							return true;
						}
					}
				}
				
				// Reached when neither the whole message nor any attachment was reported.
				return false;
				
			} catch (VelroniaException e) {
				// A VelroniaException from the queries is logged, and control falls to the final
				// return false, so process goes on with its local checks.
				LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k("") + e.getMessage());
				LoggingFW.log(40000, this, e.getMessage());
			}
			
			
		} catch (Exception e) {
			// Any other exception, including one from creating the client, is also logged and
			// treated as no detection.
			LoggingFW.log(10000, EMPTY_TEXT, prefix + e.getClass().getName() + StringDecoder.k("") + e.getMessage());
			LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage());
		}
		
		return false;
	}

	@Override
	public String getFilterName() {
		return StringDecoder.k("");
	}

	/**
	 * Returns true if the file name ends with one of the blocked extensions
	 */
	private boolean hasBlockedExtension(String aFileName) {
		// Callers pass a lowercased name, so the fourteen endings are compared against lowercase
		// text.
		if (aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				|| aFileName.endsWith(StringDecoder.k(""))
				) {
			return true;
		}

		return false;
	}
	
    /**
     * Checks the attachments of the message and returns the weight if one of them
     * looks like a virus, otherwise 0
     */
    public int process (EmailMessage email, StringBuffer startBuf, SMProfile cfig, MessageDetail coachInfo, StringBuffer matchedData, List<String> matchedParts) {

    	// The cast requires every EmailMessage reaching this filter to be a MailParser; any other
    	// type throws ClassCastException.
    	final MailParser msg = (MailParser) email;
    	List<MailPart> attachments = msg.getAttachmentInfos();
    	// Messages without attachments score 0 before ClamAV is contacted.
    	if (attachments == null || attachments.size() == 0) {
    		return 0;
    	}
    	
		final String prefix = StringDecoder.k("") + coachInfo.getLcid() + StringDecoder.k("");
    	
		LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k("") + attachments.size());

    	// The ClamAV stage runs first; the local checks below run only when it reports nothing,
    	// fails or is not configured.
    	if (scanWithClamAv(msg.getOriginalRawMessage(), startBuf, weight, attachments, matchedData, matchedParts, coachInfo.getLcid()) == true) {
    		return weight;
    	}

		LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k(""));
    	
		// Config flag 8 is passed down to isAllowedFileName through the extraction and archive
		// checks.
		final boolean isTerminalZipsOnly = cfig.isConfigFlagSet(8L);
		
    	// ClamAv found nothing, check each attachment here
    	for (int i = 0; i < attachments.size(); i++) {
    		
    		MailPart part = attachments.get(i);
    		
			String filePart = part.getDecodedText(false);

			if (filePart.equalsIgnoreCase(EMPTY_TEXT)) {
				String tempStr = StringDecoder.k("");
				matchedData.append(tempStr);
				matchedParts.add(StringDecoder.k(""));
	        	printScoreString(startBuf,  weight, tempStr);
				LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k(""));
	    		return weight;				
			} 
			
    		// The name is lowercased once, so the later endsWith tests need only lowercase
    		// endings.
    		String lowerCaseFileName = part.getDecodedText(true).toLowerCase();			
			if (lowerCaseFileName.endsWith(StringDecoder.k("")) ||  lowerCaseFileName.endsWith("")) {
				// hasWebBugImage catches its own errors, so a decoding or parsing failure simply
				// counts as no match here.
				if (hasWebBugImage(part, lowerCaseFileName)) {
					String tempStr = StringDecoder.k("");
					matchedData.append(tempStr);
					matchedParts.add(lowerCaseFileName);
		        	printScoreString(startBuf,  weight, tempStr);
		        	LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k(""));
		    		return weight;					
				}
			}
			
			if (lowerCaseFileName.endsWith(StringDecoder.k(""))) {
				// The trimmed body text is lowercased before the prefix test, so the test ignores
				// case.
				if (part.getTrimmedText().toLowerCase().startsWith(StringDecoder.k(""))) {
					String tempStr = StringDecoder.k("");
					matchedData.append(tempStr);
					matchedParts.add(lowerCaseFileName);
		        	printScoreString(startBuf,  weight, tempStr);
		        	LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k(""));
		    		return weight;						
				}    			
			}
			
			
			if (hasBlockedExtension(lowerCaseFileName)) {
		    	// Extract the text of this attachment and look for suspicious file names in it
				if (TextExtractor.toolInstalled == 1) {
					StringBuffer sb = new StringBuffer();
					if (extractSuspiciousText(part, sb, isTerminalZipsOnly)) {
						
						// The suspicious lines collected in sb are wrapped in fixed text to form
						// both the matched data and the score line.
						String tempStr = StringDecoder.k("") + sb.toString() + "";
						matchedData.append(tempStr);
						matchedParts.add(lowerCaseFileName);
			        	printScoreString(startBuf,  weight, tempStr);
			        	
			        	LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k(""));
			    		return weight;	
						
					}
				}
			}
			
			// Check if an archive inside this part holds a dangerous file
			int score = scanZipEntries(startBuf, attachments, part, filePart, matchedData, matchedParts, isTerminalZipsOnly);
			// scanZipEntries returns either 0 or the weight, and a non-zero score ends the loop at
			// this attachment.
			if (score > 0) {
				LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k(""));
				return score;
			}
    	}
		// Every attachment passed every local check.
		LoggingFW.log(10000, EMPTY_TEXT, prefix + StringDecoder.k(""));
    	return 0;
    }

	/**
	 * Lists the entry names of an in-memory archive and returns true, after writing a score line,
	 * when any entry fails isAllowedFileName or contains the fixed substring after its first
	 * character. Archives with no entries, or with more entries than the property limit, are not
	 * examined; with a limit of 5, a six-entry archive returns false unchecked.
	 */
	private boolean checkArchiveEntryNames(StringBuffer startBuf, byte[] buf, boolean isTerminalZipsOnly) {
		try {			
    		int maxFilesToExamine = Integer.parseInt(System.getProperty(EMPTY_TEXT, StringDecoder.k("")));
    		
    		List<String> entries = ZipUtil.listZipBytesEntryNames(buf);
        	if (entries == null || entries.size() > maxFilesToExamine || entries.size() <= 0) {
        		return false;
        	}
        	
        	int count = 0;
        	for (int i = 0; i < entries.size(); i++) {
        		String s = entries.get(i);
	    		if (s == null) {
	    			continue;
	    		}
	    		
	    		if (!isAllowedFileName(s, isTerminalZipsOnly)) {
        			count++;
        			continue;
        		}
	    		
	    		if (s.indexOf(StringDecoder.k("")) > 0) {
	    			count++;
	    		}
        	}
        	
        	if (count > 0) {
        		printScoreString(startBuf,  weight, StringDecoder.k(""));
        		return true;
        	}
		} catch (VelroniaException e) {
			// Error code 200 is not logged; like any other VelroniaException it ends in return
			// false.
			if (e.getErrorCode() != 200) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}		
		
		return false;
	}
	
	/**
	 * Null or empty names count as allowed; otherwise a name is rejected when its lowercased form
	 * ends with an entry of excludedFileNames.
	 */
	private boolean isAllowedFileName(String name, boolean isTerminalZipsOnly) {
		
		if (name == null || name.length() == 0) {
			return true;
		}
		
		if (isTerminalZipsOnly) {
			if (name.equals("")) {
				return false;
			}
		}
		
		name = name.toLowerCase();
		// True only when a slash or backslash appears after the first character, e.g. for
		// "a/b.txt" but not for "/b.txt".
		boolean hasSlash = name.indexOf('/') > 0 || name.indexOf('\\') > 0;
		
		// Names ending with one of the listed entries are not allowed
		for (String nm : excludedFileNames) {
			if (nm.equals(StringDecoder.k(""))) {
				continue;
			} 
			
			if (nm.equals("") && hasSlash) {
				continue;
			}
			
			// The name is lowercased but the list entries are not, so only lowercase entries can
			// ever match.
			if (name.endsWith(nm)) {
				return false;
			}
			
		}
		
		return true;
	}
	
	/**
	 * Returns the description of this plugin
	 */
	@Override
	public String getFilterDescription() {
		return StringDecoder.k(""); 
	}
	

	/**
	 * Returns true if the html data in the part has web bug image tags
	 */
	private boolean hasWebBugImage(MailPart part, String fileName) {
		// A quick substring test on the lowercased body runs first; only when it fails is the body
		// parsed with Jsoup. Any Throwable is logged at the 10000 level and counts as no web bug.
		try {
			String str = new String(part.getBody(), EMPTY_TEXT);
			String tmp = str.toLowerCase();
			
			// Either of the first two substrings together with the third one is enough, without
			// parsing.
			if ((tmp.indexOf(StringDecoder.k("")) >= 0 || tmp.indexOf(StringDecoder.k("")) >= 0) && tmp.indexOf(StringDecoder.k("")) >= 0) {
				return true;
			}
			
			// Use JSoup to examine the attributes of the selected tags
			
			org.jsoup.nodes.Document jsDoc = Jsoup.parse(tmp);
			Elements imgs = jsDoc.select(StringDecoder.k(""));
			
			if (imgs == null) {
				return false;
			}
			
			for (int i = 0; i < imgs.size(); i++) {
				org.jsoup.nodes.Element el = imgs.get(i);
				
				// Jsoup's attr returns an empty string for a missing attribute, so such elements
				// fail the comparison instead of throwing.
				String val = el.attr(StringDecoder.k(""));
				if (val != null && val.equalsIgnoreCase(StringDecoder.k(""))) {
					return true;
				}
			}			
		} catch (Throwable th) {
			LoggingFW.log(10000, this, StringDecoder.k("") + th.getMessage());
		}
		
		return false;
	}
	
	
	/**
	 * Extracts the text of the part and appends the lines that name disallowed files to sb.
	 * Returns true if any such line was found
	 */
	private boolean extractSuspiciousText(MailPart part, StringBuffer sb, boolean isTerminalZipsOnly) {

		// A new TextExtractor is created for each call; a failed extraction returns false and
		// leaves sb unchanged.
		TextExtractor tExtractor = new TextExtractor();
		ExtractionResult extractedData = tExtractor.extractText(part.getBody(), StringDecoder.k(""));
		
		if (extractedData.isSuccessful() == false) {
			return false;
		}
		
		// Are there 10 or more lines?
		String text = extractedData.getText();
		String[] lines = TGlob.breakLines(text);
		// Ten or more lines are rejected outright, so a 9 line text is checked line by line but a
		// 10 line text is not.
		if (lines.length >= 10) {
			return false;
		}
		
		// Is there a file that is likely to be executable in those lines
		int count = 0;
		for (String line : lines) {
			// Each line is tested as a file name; failing lines are joined in sb with a fixed
			// separator, which is added only between entries.
			if (!isAllowedFileName(line, isTerminalZipsOnly)) {
				if (sb.length() > 0) {
					sb.append(StringDecoder.k(""));
				}
				count++;
				sb.append(line);
			}
		}
		
		return count > 0;
	}
	
	/**
	 * Pulls the named file out of the parsed MIME message and checks its archive entry names;
	 * error code 200 returns false silently, while other errors are logged first. process in this
	 * class does not call it.
	 */
	protected boolean searchForVirus(String zipfile, MailParser parser, StringBuffer buf, boolean isTerminalZipsOnly) {
		
		byte[] buffer = null;
		
		// Fetch the contents of the zip file
		try {
			buffer = JavaMailWrapper.extractFileFromEmail(parser.getMimeMessage(), zipfile);
		} catch (VelroniaException e) {
			if (e.getErrorCode() == 200) {
				return false;
			}
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		// buf is the score buffer, passed as checkArchiveEntryNames' startBuf; the archive bytes
		// are in buffer.
		return checkArchiveEntryNames(buf, buffer, isTerminalZipsOnly);
		
	}
	

	@Override
	public int parseMessage (EmailMessage msg, StringBuffer buff, SMProfile config, MessageDetail msgDetails) {
	
		// New collectors for each message, so matches from one message never carry into the next.
		StringBuffer matchedData = new StringBuffer();
		List<String> matchedParts = new ArrayList<>();
		
		int score = process(msg, buff, config, msgDetails, matchedData, matchedParts);
		
		if (score == 0) {
			return score;
		}
		
		// Direction 2 enables the transport action, and when config flag 4 is clear, any direction
		// does.
		boolean doTransport = msgDetails.getMessageDirection() == 2;
		
		// Is the message direction filter applied?
		if (!config.isConfigFlagSet(4L)) {
			doTransport = true;
		}
		
		// The rule is added only when the source is not 3 and flag 1 is set; e.g. direction 1 with
		// flag 4 set adds no rule, although the score is still returned.
		if (msgDetails.getMessageSource() != 3 
				&& config.isConfigFlagSet(1L) 
				&& doTransport) {
	
			// ... and prepare the transport details for the rule to take action on this message.
			AttachmentProcessor trule = new AttachmentProcessor(weight, matchedParts, matchedData.toString());
			msgDetails.getTheResult().addTransportRule(trule);
		}

		return score;
	}
	
	/**
	 * Scans the zip entries for file that's names are considered dangerous. If one is found, then the score is returned
	 * If no such file is found, then 0 is returned
	 */
	private int scanZipEntries(StringBuffer startBuf, List<MailPart> attachments, MailPart part, String filePart, StringBuffer matchedData, List<String> matchedParts, boolean isTerminalZipsOnly) {
		
		// Runs only when the system property equals the fixed value, the message has at most 3
		// attachments and the part name has the fixed ending.
		String str = System.getProperty(StringDecoder.k(""), StringDecoder.k(""));
		if (!str.equals(StringDecoder.k("")) || attachments.size() > 3 || !filePart.toLowerCase().endsWith(StringDecoder.k(""))) {
			return 0;
		}
		
		try {
			
			// Extract the files in the zip and see if one of them is executable
			byte[] buf = part.getBody();
			
			// Get the entries in the zip.
			List<String> entries = ZipUtil.listZipBytesEntryNames(buf);
			
			
			// Archives with more than 3 entries are skipped as well as unreadable ones.
			if (entries == null || entries.size() > 3) {
				return 0;
			}

			for (String s : entries) {
				
				// Only entries with the fixed ending are extracted into memory, and then their own
				// entry names are checked, so this looks one archive level deeper.
				if (s.toLowerCase().endsWith(StringDecoder.k(""))) {
					
					ByteArrayInputStream bais = new ByteArrayInputStream(buf);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					
					ZipUtil.extractEntry(bais, baos, s);
						
					// checkArchiveEntryNames writes the score line to startBuf itself, so only the
					// collectors are updated here.
					if (checkArchiveEntryNames(startBuf, baos.toByteArray(), isTerminalZipsOnly)) {
						matchedData.append(StringDecoder.k(""));
						matchedParts.add(s);
			        	return weight;					
					}
				}
			}
		} catch (VelroniaException aE) {
			// Extraction errors are logged at the 20000 level, and the part scores 0.
			LoggingFW.log(20000, this, StringDecoder.k("") + aE.getMessage());
		}		
		
		return 0;
	}
	
}
