package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Holds the label, description and data of a mail part.
 */
public final class MailPart {
		
	public static int MODE_NONE = 0;
	public static int MODE_READ = 1;
	public static int MODE_WRITE = 2;
	private static int currentMode = MODE_NONE;	
	/**
	 * MODE_APPEND has the same value as MODE_READ, so the two cannot be told apart by value.
	 */
	public static int MODE_APPEND = 1;
	private String label;
	private String description;
	private byte[] data;
	
	/**
	 * Constructor.
	 * 
	 * @param pType, type of the part
	 * @param pFName, label of the part
	 * @param disp, disposition
	 */
	public MailPart (int pType, String pFName, String disp) {

		label = pFName;
		
		if (disp != null && disp.endsWith (".1")) { //$NON-NLS-1$
			// Result is discarded
			disp.substring (0, disp.length () - 2);
		}
	}
	/**
	 * Allocates the data array. This should be called as soon as the size of the part is known.
	 * @param len
	 * @return the new array
	 */
	public final byte[] allocateData (int len) {
		
		// Replaces any earlier array and returns the same array the part now holds. A negative
		// length throws NegativeArraySizeException.
		data = new byte[len];
		return data;
	}
	
	public final void logHeaders (Part mbp) {
		// Sanity check
		if (mbp == null) {
			return;
		}
		try {
			// Builds one "Name: value" line per header, each ended by CRLF.
			StringBuffer sb = new StringBuffer (1024);
			Enumeration en = mbp.getAllHeaders ();
			while (en.hasMoreElements ()) {
				Header h = (Header)en.nextElement ();
				sb.append (h.getName ()).append (": ").append (h.getValue ()).append ("\r\n");
			}
			// In case you want to know what got parsed
			sb.toString ();
		}
		catch (MessagingException me) {		
			// A failure to read headers is logged at level 40000 and not rethrown.
			LoggingFW.log(40000, this, "Unable to parse headers for a given Part. " + me.getMessage ());
		}
		
	}
	
	public final String getLabel () {
		return label;
	}
	
	public final String getDescription () {
		return description;
	}
	
	public final void setLabel (String pLabel) {
		label = pLabel;
	}
	public final void setMimeType (String pMT) {
	}
	public final void setCharset (String pCharset) {
	}
	public final void setEncoding (String pEnc) {
	}
	public final void setDescription (String pDesc) {
		description = pDesc;		
	}
	public final void setDisposition (String pDisp) {
	}
	public final void setInline (boolean pInline) {
	}
	/**
	 * Sets the index of this attachment on the original list of attachments.
	 * @param pIndex
	 */
	public final void setIndex (int pIndex) {
	}
	/**
	 * Copies itself to the given part.  
	 */
	public final void attachPart (Part p) {
	}	
}
