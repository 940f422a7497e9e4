/*
 * Turns a stored reason text, one entry per line, into an HTML table for display. The queue-name
 * entry point and the MessageFileHolder entry point both load the reason bytes and pass them to
 * generateHTML. generateHTML splits each line into a code and a reason, escapes both and wraps
 * them in rows. Text it cannot parse is returned whole and HTML-escaped instead of as a table.
 * Load failures come back as an error fragment from errorHtml.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * <p>
 * This class contains functionality for formatting the reason (A.K.A. diagnostics)
 * for sending a message to queue.
 * 
 *
 */
public class ReasonFormatter {

    private static final String EMPTY = "";
	
	/**
	 * <p>
	 * Generates HTML from a given reason file.
	 * </p>
	 * 
	 * @param xmlStrSrc reason text source
	 * @param fileName  name of the file the source came from; only used in log messages
	 * @return HTML string
	 */
	public static String generateHTML(final String xmlStrSrc, String fileName){

		// A zero-length input returns EMPTY at once; a null source throws NullPointerException
		// here.
		if(xmlStrSrc.length() == 0){
			return EMPTY;
		}
		
		// The source length is only the starting capacity; the buffer grows as markup is added.
		StringBuffer htmlStr = new StringBuffer(xmlStrSrc.length());
		final String NL = "\r\n";

		htmlStr.append(StringDecoder.decode("")).append(NL);
		htmlStr.append(StringDecoder.decode("")).append(NL);

		LineNumberReader lnr = new LineNumberReader(new StringReader(xmlStrSrc));
		String line;
		
		try {
			String code;
			String reason;
			boolean continuingLines = false;
			while((line = lnr.readLine()) != null){
				// A line whose trimmed text equals EMPTY stops parsing; the rows collected so far
				// are still closed and returned.
				if(line.trim().equals(EMPTY)){
					break;
				}

				if(line.trim().length() == 0){
					htmlStr.append(StringDecoder.decode("")).append(NL);
					continuingLines = true;
					continue;
				}
				// Splits the line on a decoded delimiter: the first token is the code and the
				// remaining tokens form the reason.
				TokenHolder dl = new TokenHolder(line, StringDecoder.decode(""));
				// A line with fewer than two tokens means the source is not in code-and-reason
				// form. All rows built so far are discarded and the whole source is returned
				// escaped.
				if(dl.size() < 2){
					htmlStr = new StringBuffer(StringDecoder.decode("")).append(StringEscapeUtils.escapeHtml(xmlStrSrc)).append(StringDecoder.decode(""));
					return htmlStr.toString();
				}else{
					code = dl.get(0).trim();
					reason = dl.get(1).trim();
					if(dl.size() > 2){
						for(int i = 2; i < dl.size(); i++){
							// Extra tokens are joined back with a decoded separator, so a line
							// with four tokens gives one reason built from tokens 1, 2 and 3.
							reason = new StringBuilder().append(reason).append(StringDecoder.decode("")).append(dl.get(i).trim()).toString();
						}
					}
				}

				// continuingLines is never reset inside the loop, so once it is set, every later
				// row uses this layout and skips the numeric check.
				if(continuingLines){
					htmlStr.append(StringDecoder.decode("")).append(StringEscapeUtils.escapeHtml(code)).append(StringDecoder.decode("")).append(StringEscapeUtils.escapeHtml(reason)).append(StringDecoder.decode("")).append(NL);
				}else{
					String codeStr = EMPTY;
					try {
						// Codes above zero and codes of zero or below get different wrappers; for
						// example, "550" takes the first and "0" the second.
						if (Integer.parseInt(code) > 0)
							codeStr = new StringBuilder().append(StringDecoder.decode("")).append(StringEscapeUtils.escapeHtml(code)).append(StringDecoder.decode("")).toString();
						else
							codeStr = new StringBuilder().append(StringDecoder.decode("")).append(StringEscapeUtils.escapeHtml(code)).append(StringDecoder.decode("")).toString();
					} catch (NumberFormatException e) {
						// A non-numeric code is logged at level 10000 together with the file name,
						// and then the whole source is returned escaped.
						LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(fileName).toString());
						return new StringBuilder(StringDecoder.decode("")).append(StringEscapeUtils.escapeHtml(xmlStrSrc)).append(StringDecoder.decode("")).toString();
					} 

					htmlStr.append(StringDecoder.decode("")).append(codeStr).append(StringDecoder.decode("")).append(StringEscapeUtils.escapeHtml(reason)).append(StringDecoder.decode("")).append(NL);
				}
			}
		} catch (IOException e) {
			// The read failure is logged with the full source text. The loop stops, and the table
			// is closed with whatever rows already exist.
			LoggingFW.log(40000, EMPTY,  new StringBuilder(StringDecoder.decode("")).append(new String(xmlStrSrc)).append(e.getMessage()).toString(), e);
		}
		htmlStr.append(StringDecoder.decode(""));
		return htmlStr.toString();
	}

	/**
	 * Generate the reason HTML from the given file name and queue name
	 * 
	 * @param origFileName eml file name
	 * @param queueName Queue name
	 * @return reason as HTML, or an error message
	 */
	public static String formatToHtmlTable(String origFileName, String queueName){

		String reason = null;

		// An unknown queue name maps to 6, which returns an error fragment here before any file is
		// touched.
		int queueId = getMessageTypeFromString(queueName);
		if(queueId == 6){
			reason = errorHtml(StringDecoder.decode(""));
			return reason;
		}

		// Drops the last four characters, so "msg1.eml" becomes "msg1", before the suffix is
		// appended. A name shorter than four characters throws StringIndexOutOfBoundsException.
		String msgFileName = origFileName.substring(0, origFileName.length() - 4);
		msgFileName += "";

		try {
			final boolean TRY_ANOTHER_Y_N = true;
			final byte[] reasonBytes = MessageFileHolder.getFileContents(queueId, msgFileName, TRY_ANOTHER_Y_N);
			// The bytes are decoded with the platform default charset.
			reason = ReasonFormatter.generateHTML(new String(reasonBytes), msgFileName);
		} catch (IOException e) {
			// An IOException becomes the error fragment instead of propagating to the caller.
			reason = errorHtml(e.getMessage());
		}

		return reason;
	}

	/**
	 * Maps the three recognised queue names, compared case-sensitively, to ids 2, 0 and 1; any
	 * other name gives 6. A null name throws NullPointerException.
	 */
	public static int getMessageTypeFromString(String queueName) {
		int queueId;
		if(queueName.equals(StringDecoder.decode(""))){
			queueId = 2;
		}else if(queueName.equals(StringDecoder.decode(""))){
			queueId = 0;
		}else if(queueName.equals(StringDecoder.decode(""))){
			queueId = 1;
		}else{
			queueId = 6;
		}
		return queueId;
	}

	public static String formatToHtmlTable(MessageFileHolder mfh) {
		byte[] reasonBytes = mfh.getReason();
		String reason;
		try {
			// Decodes with the charset named by EMPTY; if the JVM rejects that name, it decodes
			// again with the platform default.
			reason = ReasonFormatter.generateHTML(new String(reasonBytes, EMPTY), mfh.getFileName());
		} catch (UnsupportedEncodingException e) {
			reason = ReasonFormatter.generateHTML(new String(reasonBytes), mfh.getFileName());
		}
		return reason;
	}	
	
	/**
	 * Generate email header
	 * 
	 * @param mfh email message holder
	 * @param request HTTPServletRequest
	 */
	public static String formatMessageHeader(MessageFileHolder mfh, HttpServletRequest request){
		// Builds a fixed sequence of rows: subject, recipients, sender, and the file timestamp
		// shifted by the offset computed from the request.
		String NL = "\r\n";
		StringBuffer sb = new StringBuffer(1024);
		
		// The sender goes through getFromForHtml and then format, while the recipient list goes
		// only through format.
		String from = mfh.getFromForHtml();
		sb.append(StringDecoder.decode("")).append(NL);
		sb.append(StringDecoder.decode("")).append(mfh.getHtmlFriendlySubject()).append(StringDecoder.decode("")).append(NL);
		sb.append(StringDecoder.decode("")).append(mfh.format(mfh.getTo())).append(StringDecoder.decode("")).append(NL);
		sb.append(StringDecoder.decode("")).append(mfh.format(from)).append(StringDecoder.decode("")).append(NL);
		sb.append(StringDecoder.decode("")).append(mfh.getFileTimeStampStr(new TimezoneOffsetCompute(request))).append(StringDecoder.decode("")).append(NL);
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	
	private static String errorHtml(String msg){
		// Appends msg as given after a decoded prefix.
		return new StringBuilder(StringDecoder.decode("")).append(msg).toString();
	}

}
