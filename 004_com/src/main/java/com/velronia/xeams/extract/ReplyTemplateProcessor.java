package com.velronia.xeams.extract;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailContent;
import com.velronia.commons.textextractor.ExtractionResult;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.MailPart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class ReplyTemplateProcessor {

	/**
	 * Builds the text for an attachment without text from the template file
	 * 
	 * @param result		extraction result of the attachment
	 * @param contentType	content type of the attachment
	 * @return				the template with its tokens replaced
	 */
	private String applyTemplate(ExtractionResult result, String contentType) {
		String content = StringDecoder.decode("");
		File templateFile = getTemplateFile();
		if (templateFile.exists()) {
			try {
				content = TGlob.getFileContents(templateFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + templateFile + StringDecoder.decode(""));
			}
		} else {
			TGlob.saveToFile(templateFile, content);
		}
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put(StringDecoder.decode(""), contentType);
		hash.put(StringDecoder.decode(""), result.getContent() == null ? StringDecoder.decode("") : result.getContent());
		return TGlob.replaceToken(content, hash, StringDecoder.decode(""));
	}

	/**
	 * Add template message to the response
	 * 
	 * @param responses	contents collected so far, the template message is added to them
	 * @param tracker	number of the template file
	 */
	private void addTemplateMessage(List<MailContent> responses, int tracker) {
		String templateContent = StringDecoder.decode("");
		File templateFile = getNumberedFile(tracker);
		if (templateFile.exists()) {
			try {
				templateContent = TGlob.getFileContents(templateFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + templateFile + StringDecoder.decode(""));
			}
		} else {
			TGlob.saveToFile(templateFile, templateContent);
		}

		// This code appends all text into one block.
		String subject = StringDecoder.decode("");
		StringBuffer sb = new StringBuffer();
		for (MailContent mailContent : responses) {
			sb.append(TGlob.truncateString(mailContent.getText(), 4)).append(StringDecoder.decode("")).append(mailContent.getText()).append("\r\n");
			if (mailContent.getText().toLowerCase().startsWith(StringDecoder.decode(""))) {
				subject = StringDecoder.decode("") + TGlob.getARandomCharsOnly(5);
			}
		}

		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put(StringDecoder.decode(""), sb.toString());
		String realText = TGlob.replaceToken(templateContent, table, StringDecoder.decode(""));
		responses.add(new MailContent(realText, subject + StringDecoder.decode("")));
	}

	/**
	 * Gets the template file
	 * 
	 * @return the template file
	 */
	private File getTemplateFile() {
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}

	/**
	 * Apply the rules
	 * 
	 * @param inputMessage		raw message
	 * @param addTemplateMsg	whether the numbered template message is added
	 * @param fileNumber		number of the template file
	 * @return					the resulting message, or the input message
	 */
	public byte[] applyRules(final byte[] inputMessage, boolean addTemplateMsg, int fileNumber) {
		String extractedText = null;

		List<MailPart> attachmentList = (new MailParser(inputMessage)).getAttachmentInfos();
		if (attachmentList == null || attachmentList.size() == 0) {
			return inputMessage;
		}

		List<MailContent> mailContentList = new ArrayList<MailContent>();
		for (MailPart attachment : attachmentList) {
			String contentType = attachment.getDecodedText(true);
			TextExtractor extractor = new TextExtractor();
			if (extractor.isExtractable(contentType)) {
				extractedText = "";
				ExtractionResult result = extractor.extractText(attachment.getBody(), contentType);
				if (result.hasText()) {
					// The extractor found text; it is used as it is.
					extractedText = result.getText();
				} else {
					// There is no text. Build it from the template.
					extractedText = applyTemplate(result, contentType); 
				}
				extractedText = defaultIfBlank(extractedText, contentType);
				mailContentList.add(new MailContent(extractedText, contentType + StringDecoder.decode("")));
			}
		}
		if (addTemplateMsg && mailContentList.size() > 0) {
			addTemplateMessage(mailContentList, fileNumber);
		}
		EmailAddressUtil x = new EmailAddressUtil();
		byte[] out = x.getBytes(inputMessage, mailContentList);
		return out != null ? out : inputMessage;
	}

	/**
	 * Returns the text if not blank else returns a default text built around defaultText
	 * 
	 * @param text			text to check
	 * @param defaultText	text placed in the default text
	 * @return				the text or the default text
	 */
	private String defaultIfBlank(String text, String defaultText) {
		return text == null || text.trim().length() <= 0 ? StringDecoder.decode("") + defaultText + StringDecoder.decode("")
				+ "\r\n" + "\r\n" + StringDecoder.decode("")
				+ "\r\n" + StringDecoder.decode("") + "\r\n"
				+ StringDecoder.decode("") + "\r\n" + "\r\n"
				+ StringDecoder.decode("") : text;
	}

	/**
	 * Gets a numbered file whose number is padded to three digits
	 * 
	 * @param tracker	File number
	 * @return			Numbered file
	 */
	private File getNumberedFile(int tracker) {
		return new File(AppConfig.getConfigPath(), StringDecoder.decode("")
				+ TGlob.padStringR("" + tracker, 3, '0') + StringDecoder.decode(""));
	}
}
