package com.velronia.xeams.index;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.MailParser;

import java.io.IOException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class MessageDocumentBuilder {

	/** Field that captures the IP address of the sender */
	public static final String IP_ADDRESS_FIELD = "ipaddress";

	/** Field that captures the profile ID */
	public static final String PROFILE_ID_FIELD = "profileId";
	
	/** Field that captures the message type */
	public static final String MSG_TYPE_FIELD = "msgType";

	/** Field that captures the sender of the message */
	public static final String SENDER_FIELD = "sender";
	
	/** Field that captures the body of the message */
	public static final String BODY_FIELD = "body";
	
	/** Field that captures the subject of the message */
	public static final String SUBJECT_FIELD = "subject";
	
	/** Field that captures the intended recipients of the message */
	public static final String RECIPIENTS_FIELD = "recipients";
	
	/** Field that captures the file name under which this e-mail message was stored */
	public static final String FILE_NAME_FIELD = "fileName";
	
	public Document buildDocument(MailRecord record, int msgType, int profileId) {
		
		Document doc = new Document();
		MailParser parser;
		byte[] content;
		try {
			content = MessageFileHolder.getFileContents(msgType, record.getRecipient(), true);
			parser = new MailParser(content, null, record.getIpAddress(), null, null, false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + record.getRecipient() + unnamed.h.k("") + msgType + unnamed.h.k("") + e.getMessage());
			return null;
		}
		String subject = parser.getSubject();
		String body = parser.getTrimmedBody();
		
		// Getting the sender information: the 'From' address and the 'From' personal name

		String senderAddr = parser.getFromEmail();
		String recipAddr= parser.getHeader("X-SMRecipient", " ");
		String recipientsB4Fixup= parser.getHeader("X-SM-B4FixupRecipients", " ");
		String ipAddress  = parser.getSendersIP();
		String senderAndFromPersonal = tokenizeAddresses(senderAddr);
		String sender = TGlob.removeDuplicatesWords(senderAndFromPersonal + " " + parser.getFromPersonal());
		
		
		// Generating the list of recipients from the recipient header and the record
		String recipients = tokenizeAddresses(recipAddr) + " " + record.getSender();
	
		// Adding the recipients recorded before fix-up, if any
		if (recipientsB4Fixup!=null && recipientsB4Fixup.length()>0) {
			recipients += " " + tokenizeAddresses(recipientsB4Fixup);
		}
		recipients = TGlob.removeDuplicatesWords(recipients);
		

		subject = subject==null?"":subject;
		body	= body==null?"":body;
		sender	= sender==null?"":sender;
		recipients = recipients==null?"":recipients;
		
		doc.add(new Field(SUBJECT_FIELD, 	subject, 	Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field(BODY_FIELD, 		body, 			Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field(SENDER_FIELD, 	sender, 		Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field(RECIPIENTS_FIELD, recipients, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field(IP_ADDRESS_FIELD, ipAddress, 			Field.Store.YES, Field.Index.TOKENIZED));
		
		doc.add(new Field(FILE_NAME_FIELD, 		record.getRecipient(),  Field.Store.YES, Field.Index.NO));
		doc.add(new Field(MSG_TYPE_FIELD, 		msgType + "", 	Field.Store.YES, Field.Index.NO));
		doc.add(new Field(PROFILE_ID_FIELD, 	profileId + "", Field.Store.YES, Field.Index.NO));
		
		return doc;
	}

	
	private String tokenizeAddresses(String adrStr) {
		if (adrStr==null ) {
			return "";
		}

		StringBuffer buffy = new StringBuffer(512);
		
		// Each address is added as is, followed by its parts split into words
		try {
			InternetAddress[] adr = InternetAddress.parse(adrStr);
			if (adr==null) {
				return buffy.toString();
			}
			for(int i=0;i<adr.length;i++) {
				String str = adr[i].getAddress();
				buffy.append(str).append(" ");	// Add the address in its original state
				buffy.append(TGlob.replaceStr(TGlob.replaceStr(TGlob.replaceStr(str, unnamed.h.k(""), " "), ".", " "), "_", " ")).append(" ");
			}
		} catch (AddressException e) {
			LoggingFW.log(10000, this, e.getMessage());
			// Unparsable: use the raw string
			return adrStr;
		}
		return buffy.toString();
	}

}
