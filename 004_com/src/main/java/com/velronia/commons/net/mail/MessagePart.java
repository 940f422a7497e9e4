package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64FileUtils;

import unnamed.StringDecoder;

import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

/**
 * This class is meant to be used by various mail handling classes.
 * It should provide all properties needed to constitute a message part.
 */
public class MessagePart {

	// The type of the message
	private int messageType;

	private String subject;			// The subject of the message
	private String body;			// The textual content of the message (excluding any attached bytes)
	private String fileName;		// The file name of the attachment (when the message is a file attachment)
	private String suffix;			// The file name extension of the file attachment
	private String name;
	private String headerText;
	private int status;		// A convenient way to store the status of the message as an integer
	private String contentType;
	
	public static int KIND_ATTACHMENT = 1;
	public static int KIND_TEXT = 2;
	public static int KIND_NONE = 0;
	private Part part;					// The javamail actual instance of the message part
	private String label;

	private int retryCount;
	private boolean deleted;
	private boolean flagged;

	private byte[] rawBytes;
	

	public static int INSTANCE_COUNT = 0;

	public static int LEVEL_DEFAULT = 1;

	/**
	 * Sets the supplied value as the header of this message part. The integrity of the supplied can be unpredictable
	 * @param Pvalue The value to be set as the headers of the message
	 */
	public void setHeaderText(String Pvalue) {
		this.headerText = Pvalue;
	}

	/**
	 * Allocates the specified number of bytes for the raw bytes of this message part
	 * @param Psize The number of raw bytes to be allocated
	 * @return The bytes held by this message part. This is the actual array, so changes made will be persisted.
	 */
	public byte[] allocateBytes(int Psize) {
		this.rawBytes = new byte[Psize];
		return this.rawBytes;
	}

	/** 
	 * Returns the headers associated with this message part. The headers are always stored as a string, so if the original
	 * headers are not preserved, this method may return null.
	 */
	public String getHeaderText() {
		return this.headerText;
	}

	/** 
	 * Returns the value of the specified header. If the headers to this message were not set, or an error occurred
	 * while parsing those headers, then this method will return null.
	 */
   @SuppressWarnings("unused")
	public String getHeader2(String Pname) {
      javax.mail.internet.InternetHeaders headers = null;
      try {
      	if (this.headerText == null) return null;
         headers = new javax.mail.internet.InternetHeaders(TGlob.strToInputStream(this.headerText));
         return headers.getHeader(Pname, ",");
      }
      catch (javax.mail.MessagingException me) {
        	return null;
      }
   }

   public String getName() {
      return this.name;
   }

   /**
    * Sets the name of this message part
    */
   public void setName(String Pstr) { this.name = Pstr; }
 	
	/**
	 * Constructs a new message part out of the supplied information
	 * @param Ptype
	 * @param Pbody
	 * @param Psuffix
	 * @param Pbytes
	 */
	public MessagePart(int Ptype, String Pbody, String Psuffix, byte[] Pbytes) {

		this.messageType = Ptype;
		this.body = Pbody;

		this.retryCount = this.KIND_NONE;
		this.deleted = false;

		this.rawBytes = Pbytes;

		// Strip a two character ending from the suffix
		if (Psuffix != null && Psuffix.endsWith(StringDecoder.decode(""))) {
			Psuffix = Psuffix.substring(0, Psuffix.length() - 2);
		}
		
		this.suffix = Psuffix;
	}

	/**
	 * Sets the content type of the message part.
	 * @param Pcontenttype
	 */
	public void setContentType(String Pcontenttype) {
		this.contentType = Pcontenttype;
	}

	public String getContentType() { return this.contentType; }

	/**
	 * Sets or clears the flag for this message
	 * @param Pflag
	 */
	public void setFlagged(boolean Pflag) {
		this.flagged = Pflag;
	}

	public void setSuffix(String Psuffix) {
		this.suffix = Psuffix;
	}

	public int getMessageType() { return this.messageType; }

	// Sets the actual message part of this wrapper
	public void setPart(Part Ppart) { this.part = Ppart; }

	// Returns the actual message part instance of this wrapper
	public Part getPart() { return this.part; }

	public String getSubject() { return this.subject; }

	public void setLabel(String Pstr) { this.label = Pstr; }

	public String getLabel() { return this.label; }

	public void setRetryCount(int Pval) { this.retryCount = Pval; }

	public int getRetryCount() { return this.retryCount; }

	public boolean isDeleted() { return this.deleted; }

	public void setDeleted(boolean Pflag) { this.deleted = Pflag; }

	public boolean isFlagged() { return this.flagged; }

	public byte[] getBytes() {
		if (this.subject != null && this.subject.length() > 0 && this.rawBytes == null) {
			if (this.body == null) return null;
			try {
				return this.body.getBytes("UTF-8");
			}
			catch (Throwable t) {
				return this.body.getBytes();
			}
		}
		else {
			return this.rawBytes;
		}
	}

	/**
	 * Sets the file name of the file attachment
	 */
	public void setFileName(String PfileName) {
		this.fileName = PfileName;
	}

	public String getFileName() { return this.fileName; }

	/**
	 * Returns the suffix of the file attachment. If the supplied file attachment is null or empty,
	 * then the caller is guaranteed an empty string
	 */
	public String getSuffix() {
		return this.suffix == null?"":this.suffix;
	}

	/**
	 * This method will try to guess the type of the message part -- whether it is an attachment or
	 * a bodytext part. The return value is also be guaranteed to be set to      <code>KIND_TEXT</code>,
	 * <code>KIND_ATTACHMENT</code> or <code>KIND_NONE</code>. The method tries to guess based on the
	 * presence of subject and file name.
	 *
	 * @return The kind of the message part.
	 * @see #KIND_ATTACHMENT
	 * @see #KIND_TEXT
	 * @see #KIND_NONE
	 */
	public int getKind() {
		if ((this.subject == null || this.subject.isEmpty()) && (this.fileName == null || this.fileName.isEmpty())) return 0;

		if (this.fileName != null && !this.fileName.isEmpty()) {
			return 1;
		}
		else if (this.subject != null && !this.subject.isEmpty()) {
			return 2;
		}
		return 0;
	}

	public void setSubject(String Psubject) {
		try {
			if (Psubject != null) {
				this.subject = MimeUtility.decodeText(Psubject);
			}
			else {
				this.subject = null;
			}
		}
		catch (java.io.UnsupportedEncodingException uee) {
			this.subject = Psubject;
		}
	}

	public void setStatus(int Pstatus) { this.status = Pstatus; }

	public int getStatus() { return this.status; }

	public void setBody(String Pbody) { this.body = Pbody; }

	public String getBody() { return this.body; }

	// Returns the body, or the encoded raw bytes in lines of 72 characters when no body is set
	public String getBodyText() {
		if (this.rawBytes != null && (this.body == null || this.body.length() == 0)) {
			char[] carr = Base64FileUtils.encode(rawBytes);
			if (carr == null) return "";
         StringBuffer sb = new StringBuffer(carr.length + 500);
         int ix = 0;
         int max = 72;
         while (ix < carr.length) {
            sb.append(carr[ix]);
            if (ix > 0) {
               if ((ix+1) % max == 0) sb.append("\r\n");
            }
            ++ix;
         }
         return sb.toString();
		}
		else {
			return this.body == null?"":this.body;
		}
	}

	/**
	 * Retrieves the character set used for this message part
	 * @return The character set. The method will return null, if character set was not specified or could not be determined
	 */
	public String getCharset() {
		try {
			if (this.contentType == null) return null;
			ContentType ct = new ContentType(this.contentType);
			return ct.getParameter("charset");
		}
		catch (javax.mail.internet.ParseException pe) {
			return null;
		}
		catch (Throwable pe) {
			return null;
		}
	}

	/**
	 * Saves all the headers of the supplied {@link Part} onto the headers of this message part. 
	 * If the old headers of this message were not null, then they are replaced.
	 * @param Ppart The mail message part which contains the headers.
	 */
   @SuppressWarnings("unchecked")
	public void loadHeaders(Part Ppart) {
		if (Ppart == null) return;
		try {
			StringBuffer sb = new StringBuffer(1024);
			Enumeration<javax.mail.Header> en = Ppart.getAllHeaders();
			while (en.hasMoreElements()) {
				javax.mail.Header h = en.nextElement();
				sb.append(h.getName()).append(StringDecoder.decode("")).append(h.getValue()).append("\r\n");
			}

			this.headerText = sb.toString();
		}
		catch (MessagingException uee) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + uee.getMessage());
		}
	}
}
