package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.publicsuffix.PublicSuffixList;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.util.DomainAgeManager;

import unnamed.StringDecoder;

/**
 * Lower score for older domains.
 * score is positive for newer mail servers.
 */
public class DomainAge extends CustomFilter  {

	/**
	 * Number of days to scan.
	 */
	private static final int MAX_AGE_DAYS = TGlob.strToInt(System.getProperty("", StringDecoder.decode("")), 180);

	public DomainAge() {
		super();
	}

	/**
	 * 
	 * Ranges from 0 to weight at best, The numbers used are: <br>
	 * 0 (domain age is > MAX_AGE_DAYS days ago). <br>
	 * Weight if created today <br>
	 * Evenly distributed in between. <br>
	 * 
	 * @param emailAge in milliseconds
	 * @return the score for the given creation time
	 */
	int scoreForAge(long emailAge) {
		if (emailAge < System.currentTimeMillis() - (MAX_AGE_DAYS - 0) * 1000L * 60 * 60 * 24) {
			return 0;
		}

		// Score falls linearly with the age in days.
		emailAge = System.currentTimeMillis() - emailAge;
		emailAge = emailAge / (24 * 60 * 60 * 1000);
		return (int) ((weight / (double)  MAX_AGE_DAYS ) * (MAX_AGE_DAYS - (int) emailAge));

	}

	public String getFilterDescription() {
		return new StringBuilder(StringDecoder.decode("")).append(MAX_AGE_DAYS).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(MAX_AGE_DAYS).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(weight / 2).append(StringDecoder.decode("")).append(MAX_AGE_DAYS / 2).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(weight).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(MAX_AGE_DAYS).append(StringDecoder.decode("")).toString();
	}

	public String getFilterName() {
		return StringDecoder.decode("");
	}

	public int parseMessage(EmailMessage message, StringBuffer logDetail, SMProfile profile,MessageDetail msgDetail) {

		if (msgDetail.isSenderIsAuthenticated() == true
				|| msgDetail.getMessageDirection() == 1
				|| msgDetail.getMessageDirection() == 3) {
			// If you authenticated and sending, nothing to do
			return 0;
		}
		
		String domain = message.extractDomain();
		int score = scoreDomain(logDetail, domain);
		if (score > 0) {
			return score;
		}
		
		String smtpMailFromDomain = null;
		String mailFrom = message.getSmtpMailFrom();
		if (EmailAddressUtil.isValid(mailFrom) == true && (smtpMailFromDomain = EmailAddressUtil.getDomainPart(mailFrom)) != null && smtpMailFromDomain.isEmpty() == false
				&& smtpMailFromDomain.equalsIgnoreCase(domain) == false) {
			score = scoreDomain(logDetail, smtpMailFromDomain);
			if (score > 0) {
				return score;
			}
		}
		
		return 0;

	}

	private int scoreDomain(StringBuffer logDetail, String domain) {
		if (domain != null && domain.length() > 0) {
			domain = PublicSuffixList.getInstance().getDomain(domain);
			long emailAge = DomainAgeManager.getInstance().getDomainAge(domain);
			int score = scoreForAge(emailAge);
			if (score > 0) {
				printScoreString(logDetail, score, StringDecoder.decode("") + domain + StringDecoder.decode("") + TGlob.formatDateOnly(emailAge) + StringDecoder.decode("") + MAX_AGE_DAYS + StringDecoder.decode(""));
				return score;
			}
		}
		return 0;
	}
}
