/*
 * Rebuilds a message so that its attachments are stripped and replaced by a single notice file
 * made from a template. process() first skips the message when config flag 2 is set and the score
 * left after subtracting this rule's priority is above the engine threshold, or when there are no
 * recipients. It then creates a randomly named temp directory and hands it to buildMessageFile.
 * buildMessageFile writes the message text to a temp file, analyses it, detaches the attachments
 * by the MIME or UUCP path, writes the notice from writeTemplateTo into the same directory and
 * attaches it to the stripped message. Any failure in buildMessageFile yields null, which
 * process() reports as ranIntoErrors.
 */
package com.velronia.xeams.rulesengine.x;

import com.velronia.commons.net.mail.AnalysisResults;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.EmailAttachmentParser;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/**
 * Rebuilds a message with its attachments replaced by a notice built from a template.
 * 
 */
public class AttachmentProcessor extends AbstractMessageProcessor {
	
	private String tokenValue;
	private List<String> recipients;

	/* Splits the message and rebuilds it with the notice file attached. Returns the file containing the new message, or null on errors */

	File buildMessageFile(MailMessage originalMessage, File tempDir) {
		
		// Records the last step reached, from 0 to 7, so the catch-all log shows where a failure
		// happened; for example, a failure while detaching is logged with 4, and one in mkdirs
		// with 3.
		int whereAmI = 0;
		try {
			File messageFile = TempFileManager2.getInstance().createNamedTempFile(StringDecoder.decode(""));
			writeText(messageFile, originalMessage.getMessageText());
			whereAmI = 1;
			EmailAttachmentParser breaker = new EmailAttachmentParser();
			ArrayList<String> listing = new ArrayList<String>();
			AnalysisResults ct = new AnalysisResults();	//	Filled in by the parser
			whereAmI = 2;

			// The parser fills both listing and ct, but only ct's message type is read afterwards,
			// to pick the detach path.
			breaker.analize(messageFile, listing, ct);
			whereAmI = 3;
			
			// The directory must exist before detaching, because the detached files, the notice
			// body and the rebuilt message are all written into tempDir.
			tempDir.mkdirs();
			
			ArrayList<File> targetFiles = new ArrayList<File>();
			String[] partsExtracted = new String[2];
			partsExtracted[0] = "";
			partsExtracted[1] = "";
	
			File newMimeMessage = null;
			whereAmI = 4;
			// Non-MIME messages take the UUCP path, which also receives the analysis results.
			if (ct.getMessageType() == AnalysisResults.MST_MIME) {
				newMimeMessage = breaker.detachMimeAttachments(messageFile, tempDir, targetFiles, partsExtracted[0], partsExtracted[1],true, true);
			} else {
				newMimeMessage = breaker.detachUucpAttachments(messageFile, tempDir, targetFiles, partsExtracted[0], true, ct);
			}
			
			whereAmI = 5;
			// A null result and a missing file are handled alike: the method logs the temp message
			// path and returns null.
			if (newMimeMessage == null) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + messageFile.getAbsolutePath());
				return null;
			}

			if (!newMimeMessage.exists()) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + messageFile.getAbsolutePath());
				return null;
			}

			File bodyFile = new File(tempDir, StringDecoder.decode(""));
			writeTemplateTo(bodyFile);
			// The intermediate copy is deleted only after detaching has succeeded; the early
			// returns and the exception path leave it on disk.
			messageFile.delete();
			whereAmI = 6;
			
			JavaMailWrapper messageWriter = new JavaMailWrapper();
			ArrayList<File> parts = new ArrayList<File>();
			parts.add(bodyFile);
			File newOriginal = new File(tempDir, StringDecoder.decode(""));
			
			// parts holds only the notice file, so the rebuilt message gets exactly one new
			// attachment.
			MimeMessage mmm = messageWriter.attachFiles(newMimeMessage, parts);
			whereAmI = 7;
			EmailAddressUtil.writeMessage(mmm, newOriginal);
			return newOriginal;
		} catch (Throwable tx) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + tx.getMessage() + StringDecoder.decode("") + tx.getClass().getName() + StringDecoder.decode("") + whereAmI, tx);
			return null;
		}
	}

	/**
	 * Processes the message and returns the outcome.
	 */
	@Override
	public ProcessingResults process(MailMessage mailMessage, EmailCheckResult emailCheckResult, RulesEngine engine) {
		// For example, a final score of 500 with priority 400 gives 100, and if flag 2 is set and
		// 100 exceeds the threshold, the rule does nothing.
		int accumulatedScoreForCheck = emailCheckResult.getFinalScore() - this.priority;
		ProcessingResults result = ProcessingResults.noProcessingRequired;

		if (engine.isConfigFlagSet(2L) && accumulatedScoreForCheck > engine.getScoreThreshold()) {
			return result;		//	Flag is set and the score is already higher than the threshold.
		}

		// With no recipients the method returns noProcessingRequired before any temp directory is
		// created.
		if (recipients == null || recipients.size() == 0)
			return result;

		// An 8-character random name gives each call its own subdirectory under the shared temp
		// directory.
		File tempDir = new File(TempFileManager2.getInstance().getTempDir(), TGlob.getARandomCharsOnly(8));
		File originalTemplate = buildMessageFile(mailMessage, tempDir);

		if (originalTemplate == null) {
			result = ProcessingResults.ranIntoErrors;
		} else {
			writeText(originalTemplate, mailMessage.getMessageText());
			FileUtil.deleteDirectory(tempDir);
			result = ProcessingResults.processedSuccessfully;
		}

		return result;
	}

	
	/**
	 * Constructs a new instance of this rule
	 * @param priority
	 * @param recipients
	 * @param tokenValue
	 */
	public AttachmentProcessor(int priority, List<String> recipients, String tokenValue) {
		super(priority);
		this.recipients = recipients;
		this.tokenValue = tokenValue;
	}
	
	//	Writes the template, creating a default one first if missing, with its tokens replaced
	private void writeTemplateTo(File file) throws IOException {
		// A default template is written on first use and then read back, so both the new and the
		// existing template go through the same token replacement.
		File template = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		if (!template.exists()) {
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			writeText(template, sb.toString());
		}
		
		String content = readText(template);
		Hashtable<String, String> lookup = new Hashtable<String, String>();
		// Two tokens are filled in: one with the recipients joined by listToCSV, the other with
		// tokenValue.
		lookup.put(StringDecoder.decode(""), TGlob.listToCSV(recipients));
		lookup.put(StringDecoder.decode(""), tokenValue);
		String word = TGlob.replaceToken(content, lookup, StringDecoder.decode(""));
		writeText(file, word);
	}
}
