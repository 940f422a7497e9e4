/*
 * Scores an email when one of its PDF attachments carries a suspicious link or an embedded script.
 * parseMessage picks the attachments whose decoded text ends with a decoded suffix and passes each
 * body to analyzePdf. analyzePdf first scans the raw PDF text for URL arguments. If that finds
 * nothing, it either converts the PDF to HTML and scans the links, or asks the HTML-to-PDF
 * provider for scripts and URLs. Each URL goes through classifyUrl, the first URL with a kind
 * above NO_MATCH wins, and the filter returns its weight.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.pdf.HtmlToPdfProvider;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.pdf.Html2PdfLibrary;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.BlockedExtensionStore;
import com.velronia.xeams.util.MailPart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PdfLinksInspector extends CustomFilter {
	/**
	 * Result kinds produced by classifyUrl and analyzePdf; callers treat any kind above NO_MATCH
	 * (zero) as a hit.
	 */
	static final int NO_MATCH = 0;
	static final int NUMERIC_HOST = 1;
	static final int USER_INFO = 2;
	static final int BAD_DOMAIN = 3;
	static final int BLOCKED_DOMAIN = 4;
	static final int SCRIPT = 5;

	/**
	 * Pairs the offending text with its kind; for SCRIPT the text is the first extracted script
	 * rather than a URL.
	 */
	class AnchorResult {
		String url;
		int kind;
		AnchorResult(String url, int kind) {
			this.url = url;
			this.kind = kind;
		}
	}

	@Override
	public int parseMessage(EmailMessage message, StringBuffer details, SMProfile smProfile, MessageDetail messageDetail) {
		MailParser mp = (MailParser) message;
		List<MailPart> attachmentParts = mp.getAttachmentInfos();
		if(attachmentParts.size() ==0) return NO_MATCH;

		// If the first attachment's decoded text (flag false) is null, the message is skipped
		// before any attachment is counted.
		String firstName = attachmentParts.get(0).getDecodedText(false);
		if(firstName==null) return NO_MATCH;

		int counter =0;
		// Upper limit on matching attachments, parsed by TGlob.strToInt with 3 passed as the
		// default.
		int max = TGlob.strToInt( System.getProperty("", ""), 3);
		for(MailPart mp1 : attachmentParts) {
			if(mp1.getDecodedText(true).toLowerCase().endsWith(unnamed.StringDecoder.decode(""))) counter++;
		}

		// Only messages with at least one and fewer than max matching attachments are scanned;
		// with max 3, one or two match and three or more are skipped.
		if(counter==0) return NO_MATCH;
		if(counter >= max) return NO_MATCH;

		for(MailPart mp1 : attachmentParts) {
			if(!mp1.getDecodedText(true).toLowerCase().endsWith(unnamed.StringDecoder.decode(""))) continue;
			AnchorResult ar = analyzePdf(mp1.getBody(), messageDetail);
			// Returns on the first attachment with a hit, so the remaining attachments are not
			// analyzed.
			if(ar != null && ar.kind > NO_MATCH) {
				// SCRIPT hits are reported without a URL; other kinds include the URL and the
				// numeric kind in the details.
				if(ar.kind ==SCRIPT)
					printScoreString(details, weight, unnamed.StringDecoder.decode(""));
				else
					printScoreString(details, weight, unnamed.StringDecoder.decode("") + ar.url + unnamed.StringDecoder.decode("") + ar.kind + "");
				return weight;
			}
		}

		return NO_MATCH;
	}

	@Override
	public String getFilterName() {
		return unnamed.StringDecoder.decode("");
	}

	@Override
	public String getFilterDescription() {
		return unnamed.StringDecoder.decode("");
	}

	/**
	 * Returns a hit or null; errors from the raw-text scan are logged and fall through to the
	 * second stage, and any other throwable is logged by the outer catch.
	 */
	private AnchorResult analyzePdf(byte[] bs, MessageDetail messageDetail) {
		boolean useHtmlConversion = false; 
		try { 
			try {
				AnchorResult ar = scanPdfBytes(bs);
				// A null or NO_MATCH raw-text result does not end the search, so the converter or
				// provider path still runs.
				if(ar != null && ar.kind != NO_MATCH) return ar;
			} catch (Throwable t) {
				LoggingFW.log(40000, this, t.getClass().getName() + unnamed.StringDecoder.decode("") + t.getMessage());				
			}

			try { 
				useHtmlConversion = System.getProperty("", "").equals(unnamed.StringDecoder.decode(""));
				if(useHtmlConversion) {
					String content = convertPdfToHtml(bs);
					AnchorResult ar = scanHtml(content);
					// A NO_MATCH result from the HTML scan is turned into null.
					return ar.kind>NO_MATCH? ar : null;
				} else {
					HtmlToPdfProvider hp2PdfProvider = Html2PdfLibrary.getInstance().getProvider();
					if(hp2PdfProvider == null) {
						LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
						return null; 
					}
					// Scripts take precedence: any extracted script yields SCRIPT at once, and the
					// URLs are not checked.
					List<String> list = hp2PdfProvider.extractJavaScripts(bs);
					if(list!= null && list.size() >0) {
						return new AnchorResult(list.get(0), SCRIPT);
					} 	
					list = hp2PdfProvider.extractUrls(bs);
					// This path can return a NO_MATCH result instead of null; parseMessage checks
					// the kind, so both count as no hit.
					return checkUrls(list);
				}
			} catch (VelroniaException t) {
				// Provider failures are logged at level 20000 along with the message LCID; other
				// throwables are logged at 40000.
				LoggingFW.log(20000, this, unnamed.StringDecoder.decode("") + messageDetail.getLcid() + unnamed.StringDecoder.decode("") + t.getMessage());
			}
		} catch(Throwable t) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + t.getClass().getName() + unnamed.StringDecoder.decode("") + t.getMessage());
		}
		return null;
	}

	/**
	 * Scans in list order and returns the first URL whose kind is above NO_MATCH; otherwise it
	 * returns a NO_MATCH result with an empty URL, including for an empty list.
	 */
	private AnchorResult checkUrls(List<String> list) {
		for(String s : list) {
			AnchorResult ar = classifyUrl(s);
			if(ar.kind > NO_MATCH) return ar; 
		}
		return new AnchorResult("", NO_MATCH);
	}

	/**
	 * Returns null when the text is empty or yields no URL arguments, which lets analyzePdf move
	 * on to its second stage.
	 */
	AnchorResult scanPdfBytes(byte[] bs) {
		String body = extractPdfText(bs);
		if(body == null || body.isEmpty()) return null;
		List<String> list = extractUrlArguments(body);
		if(list== null || list.size() ==0 )return null;

		return checkUrls(list);

	}

	/**
	 * Returns null when no provider is available or the conversion throws; the temporary directory
	 * is deleted in the finally block whether or not the conversion succeeds.
	 */
	public String convertPdfToHtml(byte[] bs) throws VelroniaException {		
		try { 
			HtmlToPdfProvider hp2PdfProvider = Html2PdfLibrary.getInstance().getProvider();
			if(hp2PdfProvider == null) {
				LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
				return null; 
			}
			ByteArrayInputStream bai = new ByteArrayInputStream(bs);
			StringBuffer sb = new StringBuffer();
			File dir = TempFileManager2.getInstance().createTempDir();
			try {
				hp2PdfProvider.convertToHtml(bai, sb, dir);
				return sb.toString();
			} finally {
				FileUtil.deleteDirectory(dir);
			}
		} catch (Throwable t) { 
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + t.getClass().getName() + unnamed.StringDecoder.decode("") + t.getMessage());
		}
		return null;
	}

	/**
	 * Decodes the bytes as lines in the platform default charset. A line equal to the start marker
	 * (ignoring case) begins a skipped region and a line equal to the end marker ends it; the
	 * marker lines themselves are dropped. For example, lines A, start, B, end, C give
	 * "A\r\nC\r\n".
	 */
	String extractPdfText(byte[] bs) {
		StringBuffer sb = new StringBuffer();
		ByteArrayInputStream bai = new ByteArrayInputStream(bs);
		InputStreamReader isr = new InputStreamReader(bai);
		boolean skip = false;
		LineNumberReader lnr = new LineNumberReader(isr);
		String s;
		try {
			while((s=lnr.readLine()) != null) {
				if(s.equalsIgnoreCase(unnamed.StringDecoder.decode(""))) { 
					skip = true;
					continue;
				}
				if(s.equalsIgnoreCase(unnamed.StringDecoder.decode(""))) { 
					skip = false;
					continue;
				}
				if(skip) continue;
				sb.append(s).append("\r\n"); 
			}
		} catch (IOException e) {
			// On a read error, the text collected so far is still returned.
			LoggingFW.log(30000, this, unnamed.StringDecoder.decode("") + e.getMessage());
		}
		return sb.toString();
	}
	private AnchorResult scanHtml(String content) {
		List<String> list = MailParser.extractUrls(content);
		return checkUrls(list);
	}

	/**
	 * Returns an empty list when the regex does not match.
	 */
	List<String> extractUrlArguments(String strIn) {
		final String regex = unnamed.StringDecoder.decode("");
		List<RegexMatch> list = new ArrayList<>();
		int match = RegexUtil.findAll(strIn, regex, list);
		if(match == 0) return new ArrayList<>();
		// Extract arguments 

		List<String> list1 = new ArrayList<>();
		for(RegexMatch rm : list) {
			String s = rm.getText();
			// Matches of four characters or fewer are dropped; longer ones keep the text after the
			// first '(', so "xy(abc" becomes "abc". With no '(', indexOf gives -1 and the whole
			// match is kept.
			if(s.length() > 4) {
				s = s.substring(s.indexOf('(')+1);
				list1.add(s);
			}
		}
		return list1;
	}

	/**
	 * Checks run in this order: excluded token, scheme prefix, user info, numeric labels, domain
	 * reputation, then the blocked store. The first one that triggers decides the kind, and a
	 * malformed URL yields NO_MATCH.
	 */
	AnchorResult classifyUrl(String url) {
		// Skip URLs containing the excluded token
		if(containsExcludedToken(url)) return new AnchorResult(url, NO_MATCH);

		// Only URLs starting with one of the two decoded prefixes (case-insensitive) are inspected
		// further.
		boolean b = url.toLowerCase().startsWith(unnamed.StringDecoder.decode("")) || url.toLowerCase().startsWith(unnamed.StringDecoder.decode(""));
		if(! b) return new AnchorResult(url, NO_MATCH);

		String host = null;
		try {
			URL url1 = new URL(url);
			String authority = url1.getUserInfo(); // Returns null if not specified
			// The user-info check runs only when this property equals its decoded value.
			if(System.getProperty("", unnamed.StringDecoder.decode("")).equals(unnamed.StringDecoder.decode(""))) {
				if(authority !=null && authority.length() >0) return new AnchorResult(url, USER_INFO);
			}

			host = url1.getHost();

			// Check for numeric host names,
			TokenHolder dl =new TokenHolder(host, '.', false);
			// A host label with the decoded prefix that Integer.decode accepts (decimal, 0x or #
			// hex, or leading-zero octal) marks the URL as NUMERIC_HOST.
			for(int i=0; i< dl.size(); i++) {
				String s = dl.get(i);
				if(s.toLowerCase().startsWith(unnamed.StringDecoder.decode("")) ){
					try {
						Integer.decode(s);
						return new AnchorResult(url, NUMERIC_HOST);
					} catch (NumberFormatException ignore) {
					}
				} 
			}

			// Check for bad domains
			DomainInspector di = new DomainInspector();
			StringBuffer sb = new StringBuffer();
			// IP literals are inspected directly; names are resolved first, and the check is
			// skipped when the lookup returns null or one of the compared literals.
			if(TGlob.isValidIP(host, true)) {
				// An actual IP, let's inspect it.
				if(di.isBad(host, host, sb))  {
					return new AnchorResult(url, BAD_DOMAIN);
				}
			} else {
				// Look up the host and see if the result is bad
				String name = DnsResolver.getInstance().lookupName(null, host);
				if(name !=null && !name.equalsIgnoreCase("") && !name.equalsIgnoreCase("")) 
					if(di.isBad(name, host, sb))  {
						return new AnchorResult(url, BAD_DOMAIN);
					}
			}

			// Check for blocked 
			boolean action = System.getProperty("", unnamed.StringDecoder.decode("")).equals(unnamed.StringDecoder.decode(""));
			// The blocked store is consulted with the host only when this property matches.
			if(action) {
				if(BlockedExtensionStore.getInstance().isExtensionBlocked(host)) return new AnchorResult(url, BLOCKED_DOMAIN);
			}

		} catch (MalformedURLException e) {
		}


		return new AnchorResult(url, NO_MATCH);
	}

	private boolean containsExcludedToken(String url) {
		// The comparison is case-insensitive because the URL is lowercased before the substring
		// test.
		url = url.toLowerCase();
		if(url.indexOf(unnamed.StringDecoder.decode(""))>=0) return true;
		return false;
	}

}
