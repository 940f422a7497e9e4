package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpClient2;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MailActions;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.MailTool;
import com.velronia.xeams.util.OutboundQueue;
import com.velronia.xeams.util.UrlFetcher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/**
 * Takes actions on an email message depending on its filter results.
 */

public class MailRuleActionHandler implements MailActions {

	private int spamAction = 2;
	private int possibleAction = 4;
	private int goodAction = 1;

	private String goodForwardTo = null;
	private String spamForwardTo = null;
	private String possibleForwardTo = null;

	private static final String challengeTemplatePath = AppConfig.getConfigPath() + StringDecoder.decode("");

	public void setPossibleAction(int possibleAction) {
		this.possibleAction = possibleAction;
	}

	public void setSpamAction(int spamAction) {
		this.spamAction = spamAction;
	}

	@Override
	public String getSpamForwardTo() {
		return (null == spamForwardTo) ? "" : spamForwardTo;
	}

	@Override
	public int getPossibleAction() {
		return possibleAction;
	}

	/**
	 * Sends a copy of the message to the donation address.
	 * 
	 * @param parser
	 * @param result
	 * @param fullMsg
	 * @param emailAddr
	 */
	private void sendDonationCopy(MailParser parser, EmailCheckResult result, byte[] fullMsg, String emailAddr) {

		if (AppConfig.getInstance().getDonate() > 0) {
			if (!DonationChecker.getInstance().isDonated()) {
				return; // Send donation only if donated
			}
		} else {
			return;
		}

		try {

			MailTool mt = new MailTool();
			mt.setVerbose(false);
			String from = StringDecoder.decode("") + BrandingSettings.getInstance().getDomainName();

			/* Some basic safety checks before you attempt to create a copy */
			if (emailAddr.length() == 0 || from.length() == 0) {
				return;
			}

			MimeMessage msg = MailTool.toMimeMessage(fullMsg);

			if (null != parser.getFrom()) {
				msg.addHeader(StringDecoder.decode(""), parser.getFrom());
			} else {
				msg.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			if (null != msg.getAllRecipients()) {
				msg.addHeader(StringDecoder.decode(""), mt.buildMessageId(msg, ""));
			}

			msg.setFrom(new InternetAddress(from));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(emailAddr));

			msg.setRecipients(Message.RecipientType.CC, (Address[]) null);
			msg.setRecipients(Message.RecipientType.BCC, (Address[]) null);

			msg.addHeader("", "");
			msg.addHeader(StringDecoder.decode(""), "" + result.getFinalScore());
			msg.addHeader(StringDecoder.decode(""), parser.getSendersIP());

			if (result.getMsgType() == 0) { // spam
				msg.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			} else if (result.getMsgType() == 2) { // possible spam
				msg.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			} else if (result.getMsgType() == 1) { // good
				msg.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			}

			msg.setReplyTo(null);

			msg.saveChanges();

			SmtpClient2 smtp = new SmtpClient2();
			smtp.setSoTimeout(2000);
			MailMessage2 m2 = new MailMessage2(EmailAddressUtil.toBytes(msg));
			smtp.deliverByMx(m2, emailAddr, from);
		} catch (VelroniaException e1) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + e1.getMessage());
		} catch (MessagingException ex2) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + ex2.getMessage());
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}

	/**
	 * @param email - Raw email that is generating the notice
	 * @param forwardTo - Email address that this notice should go to
	 * @param reason - Reason text included in the notice
	 * @param type - Type of the message to be processed
	 * @param isSpoolOnly - Passed to the message queue when routing the notice
	 */
	public void sendActionNotice(byte[] email, String forwardTo, String reason, int type, boolean isSpoolOnly) {

		String subj = null;
		switch (type) {
		case 0:
			subj = StringDecoder.decode("");
			break;

		case 1:
			subj = StringDecoder.decode("");
			break;

		case 2:
			subj = StringDecoder.decode("");
			break;

		default:
			subj = StringDecoder.decode("");
		}

		reason = StringDecoder.decode("") + subj + StringDecoder.decode("") + reason + StringDecoder.decode("");

		MailTool mt = new MailTool();
		try {

			String from = AppConfig.getInstance().getAdminEmailFirst();
			if (System.getProperty("") != null) {
				from = System.getProperty("");
			}

			MimeMessage mm = mt.buildMessage(email, forwardTo, reason);
			mm.setFrom(new InternetAddress(from, BrandingSettings.getInstance().getProductName() + StringDecoder.decode("")));
			OutboundQueue.getInstance().routeMessage(new MailMessage2(EmailAddressUtil.toBytes(mm)), forwardTo, isSpoolOnly);

		} catch (UnsupportedEncodingException ex) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + forwardTo + StringDecoder.decode("") + ex.getMessage());
		} catch (MessagingException ex) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + forwardTo + StringDecoder.decode("") + ex.getMessage());
		} catch (VelroniaException ex) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + forwardTo + StringDecoder.decode("") + ex.getMessage());
		}
	}

	/**
	 * Prepends the new text to the old text unless the old text already contains it.
	 * 
	 * @param oldText
	 * @param newText
	 * @return the merged text
	 */
	public static String mergeReasonText(String oldText, String newText) {
		String returnValue = null;

		// The incoming text appears to be blank. This indicates that we
		// don't have anything to merge; simply return the original text
		if (newText == null || newText.trim().length() == 0) {
			return oldText;
		}

		if (oldText == null) {
			return newText;
		}

		if (oldText.indexOf(newText) >= 0) {
			returnValue = oldText;
		} else {
			returnValue = newText + " " + oldText;
		}

		return returnValue;
	}

	public MailRuleActionHandler() {
	}

	/**
	 * Acts on the filter results and updates the EmailCheckResult result class with
	 * new information.
	 * 
	 * @param m2Msg
	 * @param parser   - Parsed form of the message
	 * @param result   -
	 *                 All filter results are here
	 * @param email    - Raw email
	 * @param score    Spam score threshold
	 * @param reason   Text appended to the subject for good messages
	 * @return TRUE - Filters are done, take no more actions<br>
	 *         FALSE - Keep chugging on other filters on this message.
	 */
	public boolean applyFilterAction(MailMessage m2Msg, MailParser parser, EmailCheckResult result, byte[] email, int score, String reason) {

		if (AppConfig.getInstance().isSendSMTPErrorWhenQuarantined()) {
			result.getSmtpErrorMsg().append(StringDecoder.decode("") + AppConfig.getInstance().getSmtpErrorMessage());
		}

		if (result.getMsgType() == 3) {
			return false; // Others are ignored
		} else if (result.getFinalScore() >= score) {
			return true;
		} else if (result.getMsgType() == 1) { // good

			if (AppConfig.getInstance().isDonateGood()) {
				sendDonationCopy(parser, result, email, AppConfig.getInstance().getDonationEmail());
			}

			switch (getGoodAction()) {
			case 1:
				appendReasonToSubject(result, m2Msg, reason, parser);
				return false;
			case 2:
				sendChallengeResponse(parser, result);
				return true;

			case 3:
				sendChallengeResponse(parser, result);
				sendActionNotice(email, getGoodForwardTo(), result.getReason().toString(), result.getMsgType(), true);
				return true;

			case 4:
				result.getModifiedSubject().append(StringDecoder.decode("") + AppConfig.getInstance().getGoodSubject() + StringDecoder.decode("") + parser.getSubject());
				return false;

			case 5:
				result.getModifiedSubject().append(StringDecoder.decode("") + AppConfig.getInstance().getGoodSubject() + StringDecoder.decode("") + parser.getSubject());
				sendActionNotice(email, getGoodForwardTo(), result.getReason().toString(), result.getMsgType(), true);
				return false;
			}

		} else if (result.getMsgType() == 0) { // spam

			if (AppConfig.getInstance().isDonateSpam()) {
				sendDonationCopy(parser, result, email, AppConfig.getInstance().getDonationEmail());
			}

			switch (getSpamAction()) {
			case 1:
				break;
			case 2:
				sendChallengeResponse(parser, result);
				return true;

			case 3:
				sendChallengeResponse(parser, result);
				sendActionNotice(email, getSpamForwardTo(), result.getReason().toString(), result.getMsgType(), true);
				return true;

			case 4:
				result.getModifiedSubject().append(StringDecoder.decode("") + AppConfig.getInstance().getSpamSubject() + StringDecoder.decode("") + parser.getSubject());
				return false;

			case 5:
				result.getModifiedSubject().append(StringDecoder.decode("") + AppConfig.getInstance().getSpamSubject() + StringDecoder.decode("") + parser.getSubject());
				sendActionNotice(email, getSpamForwardTo(), result.getReason().toString(), result.getMsgType(), true);
				return false;
			}

		} else if (result.getMsgType() == 2) { // possible spam

			if (AppConfig.getInstance().isDonatePossibleSpam()) {
				sendDonationCopy(parser, result, email, AppConfig.getInstance().getDonationEmail());
			}

			switch (getPossibleAction()) {
			case 1:
				break;
			case 2:
				sendChallengeResponse(parser, result);
				return true;

			case 3:
				sendChallengeResponse(parser, result);
				sendActionNotice(email, getPossibleForwardTo(), result.getReason().toString(), result.getMsgType(), true);
				return true;

			case 4:
				result.getModifiedSubject().append(StringDecoder.decode("") + AppConfig.getInstance().getPossibleSpamSubject() + StringDecoder.decode("") + parser.getSubject());
				return false;

			case 5:
				result.getModifiedSubject().append(StringDecoder.decode("") + AppConfig.getInstance().getPossibleSpamSubject() + StringDecoder.decode("") + parser.getSubject());
				sendActionNotice(email, getPossibleForwardTo(), result.getReason().toString(), result.getMsgType(), true);
				return false;
			}

		} else {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		return false;
	} // applyFilterAction

	/**
	 * @return Returns the goodForwardTo.
	 */
	@Override
	public String getGoodForwardTo() {
		return (null == goodForwardTo) ? "" : goodForwardTo;

	}

	/**
	 * Sends a challenge-response email to the sender of the message.
	 */
	private void sendChallengeResponse(MailParser parser, EmailCheckResult result) {

		if (!AppConfig.getInstance().isChallengeResponseEnabled()) {

			// Exit if both of them are disable
			if (result.isCrEnabledForUser() == false) {
				return;
			}
		}

		// If CR is enabled at the system level and the score > CRTHreshold
		// then do not send challenge response
		if (AppConfig.getInstance().isChallengeResponseEnabled()) {
			if (result.getFinalScore() >= AppConfig.getInstance().getChallengeResponseThreshold()) {

				if (result.isCrEnabledForUser() == false) {
					return; // This has to be spam, don't send challenge response
				}
			}
		}

		Hashtable ht = new Hashtable(11);

		/* See whether the template file exists */
		File f = new File(challengeTemplatePath);
		if (!f.exists()) {
			String template = UrlFetcher.fetchUrl(BrandingSettings.getInstance().getUpdateUrl() + StringDecoder.decode(""));
			if (null != template && template.length() > 0) {
				TGlob.saveToFile(f, template);
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
		}

		/* Extract out the email address */
		String email = parser.getFromEmail();

		/* Make sure something makes sense */
		if (null == email || email.trim().length() == 0) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + result.getLocalFileName());
			return;
		}

		ht.put(StringDecoder.decode(""), BrandingSettings.getInstance().getProductName());

		String[] to = parser.getAllRecipients();

		if (null != to && to.length >= 1) {
			ht.put("", to[0]);

			/* Build the recipients list */
			StringBuffer recp = new StringBuffer(256);
			int k = 0, l = to.length;
			String s = null;
			for (k = 0; k < l; ++k) {
				if (null != (s = to[k])) {
					if (s.toLowerCase().indexOf(email.toLowerCase()) >= 0) {
						return; // This is a loopback, let it pass
					}
					recp.append(s).append(StringDecoder.decode(""));
				}
			}

			ht.put(StringDecoder.decode(""), recp.toString());
			ht.put("", parser.getSubject());
			if (null == parser.getSentDate()) {
				ht.put(StringDecoder.decode(""), "");
			} else {
				ht.put(StringDecoder.decode(""), parser.getSentDate().toString());
			}

			ht.put(StringDecoder.decode(""), "" + AppConfig.getInstance().getArchiveAfter());

			String email2Send = TGlob.includeFile(challengeTemplatePath, ht);
			String subj = RulesEngine.challengePrefix + result.getLocalFileName();
			String from = AppConfig.getInstance().getChallengeResponseEmail();
			boolean isRapidTrain = System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

			if (isRapidTrain) {
				SpamMessageHandler sms = new SpamMessageHandler();
				email2Send = sms.buildMessageBody(parser.getFromPersonal(), to, parser.getSubject(),
						(null == parser.getSentDate()) ? "" : parser.getSentDate().toString(), result.getLocalFileName().toString());
				subj = sms.decorateText(parser.getSubject());
				from = sms.getChallengeResponseAddress();
			}

			try {
				MimeMessage mimeMessage = MailTool.createMessage("", email2Send, subj, email, "", "", from, from, isRapidTrain,
						false, null);
				MailMessage2 m2Msg = new MailMessage2(EmailAddressUtil.toBytes(mimeMessage));
				OutboundQueue.getInstance().routeMessage(m2Msg, null, false);
			} catch (VelroniaException e) {
				LoggingFW.log(30000, this, e.getMessage());
			}
		} else {
			LoggingFW.log(10000, this, StringDecoder.decode("") + result.getLocalFileName());
		}
	}

	/**
	 * @return Returns the goodAction.
	 */
	@Override
	public int getGoodAction() {
		return goodAction;
	}

	/**
	 * @param goodAction
	 *            The goodAction to set.
	 */
	public void setGoodAction(int goodAction) {
		this.goodAction = goodAction;
	}

	/**
	 * @param possibleForwardTo
	 *            The possibleForwardTo to set.
	 */
	public void setPossibleForwardTo(String possibleForwardTo) {
		this.possibleForwardTo = possibleForwardTo;
	}

	/**
	 * @param goodForwardTo
	 *            The goodForwardTo to set.
	 */
	public void setGoodForwardTo(String goodForwardTo) {
		this.goodForwardTo = goodForwardTo;
	}

	/**
	 * @param spamForwardTo
	 *            The spamForwardTo to set.
	 */
	public void setSpamForwardTo(String spamForwardTo) {
		this.spamForwardTo = spamForwardTo;
	}

	/**
	 * @return Returns the spamAction.
	 */
	@Override
	public int getSpamAction() {
		return spamAction;
	}

	/**
	 * Merges the reason text into the modified subject.
	 * 
	 * @param result
	 * @param m2Msg
	 * @param reason
	 * @param parser
	 */
	private void appendReasonToSubject(EmailCheckResult result, MailMessage m2Msg, String reason, MailParser parser) {

		// The reason text appears to be blank. This indicates that we
		// don't have anything to merge
		if (reason == null || reason.trim().length() == 0) {
			return;
		}

		result.getModifiedSubject().append(mergeReasonText(parser.getSubject(), reason));
	}

	@Override
	public String getPossibleForwardTo() {
		return (null == possibleForwardTo) ? "" : possibleForwardTo;
	}
} // Class
