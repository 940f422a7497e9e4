package com.velronia.xeams.rulesengine.dmarc;

import com.velronia.commons.dkim.DkimChecker;
import com.velronia.commons.publicsuffix.PublicSuffixList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.rua.DispositionType;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.MessageCheckResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * The DMARC check of a message's From domain: the policy the domain publishes in its {@code _dmarc} TXT record
 * (or its organizational domain's), whether SPF or DKIM passed for a domain aligned with it, and the filing of the
 * aggregate reports that other servers send back.
 */
public class DmarcChecker {

	public enum DmarcAlignment { daAligned, daNotAligned }

	/** Bits of {@link #getResultBitmap()}. */
	public static final int SPF_PASS = 1, SPF_ALIGNED = 2, DKIM_PASS = 4, DKIM_ALIGNED = 8;

	/** Days a filed report is kept before {@link DmarcReportCleaner} deletes it. */
	public static int reportRetentionDays = 30;

	private String recordText;
	private final Map<String, String> tags = new HashMap<>();
	private int resultBitmap;

	/** A checker that only files reports. */
	public DmarcChecker() {
	}

	/** Looks up the DMARC record of the domain, else of its organizational domain. */
	public DmarcChecker(String domain) {
		recordText = lookup(domain);
		String org = organizationalDomain(domain);
		if (recordText == null && !org.equalsIgnoreCase(domain)) {
			recordText = lookup(org);
		}
		if (recordText != null) {
			for (String tag : recordText.split(";")) {
				int eq = tag.indexOf('=');
				if (eq > 0) {
					tags.put(tag.substring(0, eq).trim().toLowerCase(), tag.substring(eq + 1).trim());
				}
			}
		}
	}

	private static String lookup(String domain) {
		try {
			Record[] records = new Lookup("_dmarc." + domain, Type.TXT).run();
			if (records == null) {
				return null;
			}
			for (Record r : records) {
				String text = String.join("", ((TXTRecord) r).getStrings());
				if (text.trim().toLowerCase().startsWith("v=dmarc1")) {
					return text.trim();
				}
			}
		} catch (TextParseException e) {
			LoggingFW.log(10000, DmarcChecker.class.getName(), domain + ": " + e.getMessage());
		}
		return null;
	}

	static String organizationalDomain(String domain) {
		String org = PublicSuffixList.getInstance().getDomain(domain);
		return org == null || org.length() == 0 ? domain : org;
	}

	public boolean hasRecord() {
		return recordText != null;
	}

	/** @return whether the record names a policy (p=) */
	public boolean hasPolicy() {
		return tags.containsKey("p");
	}

	public String getRecordText() {
		return recordText;
	}

	/** @return the policy the domain asks for when a message is not aligned; none when it names no known one */
	public DispositionType getDisposition() {
		try {
			return DispositionType.fromValue(String.valueOf(tags.get("p")).toLowerCase());
		} catch (IllegalArgumentException e) {
			return DispositionType.NONE;
		}
	}

	public int getResultBitmap() {
		return resultBitmap;
	}

	/**
	 * Checks whether SPF passed for an envelope domain aligned with the From domain, or DKIM for a signing domain
	 * aligned with it (strict or relaxed, as the record's aspf and adkim say); records the result in the status.
	 */
	public DmarcAlignment checkAlignment(MailMessage msg, MessageCheckResult status, String envelopeDomain, String fromDomain) {
		resultBitmap = 0;
		if (status.getSpfResult() != null && status.getSpfResult().isPass()) {
			resultBitmap |= SPF_PASS;
			if (aligned(envelopeDomain, fromDomain, tags.get("aspf"))) {
				resultBitmap |= SPF_ALIGNED;
			}
		}
		if (status.getDkimResponse() == DkimChecker.DKIMCheckerResponse.PASS) {
			resultBitmap |= DKIM_PASS;
			if (aligned(status.getHeaderDomain(), fromDomain, tags.get("adkim"))) {
				resultBitmap |= DKIM_ALIGNED;
			}
		}
		DmarcAlignment result = (resultBitmap & (SPF_ALIGNED | DKIM_ALIGNED)) != 0 ? DmarcAlignment.daAligned
				: DmarcAlignment.daNotAligned;
		status.setDmarcAlignment(result);
		return result;
	}

	private static boolean aligned(String domain, String fromDomain, String mode) {
		if (domain == null || fromDomain == null) {
			return false;
		}
		if ("s".equalsIgnoreCase(mode)) {
			return domain.equalsIgnoreCase(fromDomain);
		}
		return organizationalDomain(domain.toLowerCase()).equalsIgnoreCase(organizationalDomain(fromDomain.toLowerCase()));
	}

	/** The folder the received DMARC reports are filed in. */
	public static File getReportDirectory() {
		File dir = new File(AppConfig.getDataDirectoryPath(), "dmarc");
		dir.mkdirs();
		return dir;
	}

	/** Files the attached report files of a DMARC report message (aggregate or forensic) in the report folder. */
	public void processReport(MailMessage mailMessage, boolean isAggregate) throws MessagingException, IOException {
		MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mailMessage.getContent()));
		File dir = isAggregate ? getReportDirectory() : new File(getReportDirectory(), "forensic");
		dir.mkdirs();
		saveParts(mime, dir);
	}

	private void saveParts(Part part, File dir) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				saveParts(bp, dir);
			}
			return;
		}
		String name = part.getFileName();
		if (name == null || name.length() == 0) {
			return;
		}
		try (InputStream in = part.getInputStream()) {
			Files.copy(in, new File(dir, new File(name).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
