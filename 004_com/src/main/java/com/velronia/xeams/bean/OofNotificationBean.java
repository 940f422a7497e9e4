/*
 * Holds one notification's subject, body, id and its start, end and creation times, and can send
 * it as an email. Setters fill the fields first. sendNotificationEmail then reads the subject and
 * body. isActive and the date-string getters read the start and end times, which are compared with
 * System.currentTimeMillis and so are epoch milliseconds.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

public class OofNotificationBean {
	private String subject;
	private long startDate;
	private long creationDate;
	private String body;
	private long endDate;
	private int id;
	
	public String getSubject() {
		return subject;
	}
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	/**
	 * Builds the message from the stored subject and body, addressed to sendto and sent from
	 * sender and senderName, then sends it. It returns true on success; if any step throws, it
	 * logs the error and returns false, so the exception never reaches the caller.
	 */
	public boolean sendNotificationEmail(String sendto, String sender, String senderName, String reference){
		try {
			
			MimeMessage rspMsg = EmailAddressUtil.createMessage("", body, subject, sendto, "", "", sender, senderName, false, false, null);
			rspMsg.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			rspMsg.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			// The reference header is added only when reference is non-null and non-empty.
			if(reference != null && reference.length()>0){
				rspMsg.addHeader("", reference);
			}
			// saveChanges updates the MIME headers, so it must run before the message is
			// serialized below; this way the bytes that are sent carry the finished headers.
			rspMsg.saveChanges();
			
			// The envelope sender is a fixed decoded prefix followed by senderName; the sender
			// address is not used here.
			final String ENVELOPE_FROM = new StringBuilder(StringDecoder.decode("")).append(senderName).toString();
			EmailAddressUtil.sendMessage(new MailMessage2(EmailAddressUtil.toBytes(rspMsg)), sendto, ENVELOPE_FROM);
			
			if(LoggingFW.isDebugEnabled("")){
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(sendto).append(StringDecoder.decode("")).append(senderName).append(StringDecoder.decode("")).append(reference).toString());
			}
	        return true;
		} catch (Exception ex) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
			return false;
		}		
	}
	public String getStartDateStr() {
		return TGlob.formatDate(this.startDate);
	}
	/**
	 * Both bounds are exclusive. With startDate 1000 and endDate 2000, a now of 1000 or 2000 gives
	 * false and a now of 1500 gives true. An endDate that is not after startDate is never active.
	 */
	public boolean isActive() {
		long now = System.currentTimeMillis();
		if(this.startDate < now && this.endDate > now){
			return true;
		}else{
			return false;
		}
	}
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public long getEndDate() {
		return endDate;
	}
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	public String getEndDateStr() {
		return TGlob.formatDate(this.endDate);
	}
	public long getCreationDate() {
		return creationDate;
	}
	public int getId() {
		return id;
	}
	public long getStartDate() {
		return startDate;
	}
	public String getBody() {
		return body;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}

}
