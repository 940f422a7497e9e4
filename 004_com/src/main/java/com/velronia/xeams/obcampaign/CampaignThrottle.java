/*
 * Decides whether an outbound campaign is suppressed and whether a given message may be sent. It
 * uses the license level, a persisted state file and, as each subclass requires, whether the
 * sender and recipients are known users. Subclasses supply the state file, the campaign id and
 * which address checks apply. writeState stores an expiry time, the license key and the campaign
 * id as encrypted XML. isStateValid reads that file back and accepts it only while all three still
 * match.
 */
package com.velronia.xeams.obcampaign;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.xeams.rulesengine.BypassList;
import com.velronia.xeams.rulesengine.RuleContext;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.LicenseManager2;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public abstract class CampaignThrottle {

	protected abstract File getStateFile();
	protected abstract boolean requiresSender();
	protected abstract boolean requiresRecipients();
	protected abstract String getCampaignId();

	/**
	 * A licensed installation at level 1 or higher is always suppressed; otherwise the answer
	 * comes from the state file.
	 */
	public boolean isSuppressed() {
		if ( LicenseManager2.getInstance().isLicensed() && LicenseManager2.getInstance().getLicenseLevel() >= 1 ) {
			return true;
		}
		return isStateValid();
	}

	public boolean shouldSend(String sender, RuleContext ruleCtx) {
		try {
			if ( LicenseManager2.getInstance().getLicenseLevel() >= 50) {
				return true;		// no throttling at this license level
			}

			sender = EmailAddressUtil.extractAddress(sender);

			boolean senderMust = true;
			boolean senderOk = true;
			if ( requiresSender() ) {
				// When no address can be extracted, the rule context's sender is used. If neither
				// gives one, sending is refused.
				if ( sender == null && ruleCtx != null ) sender = ruleCtx.getSender(); 
				// the sender must be a known user that is not on the bypass list
				if ( sender == null ) {
					return false;
				} else {
					senderOk = ((UserRepository.getInstance().resolveUser(sender) != null) && !BypassList.getInstance().isListed(sender));
				}
			}

			boolean recipientsMust = true;
			boolean recipientsOk = true;
			boolean recipientOk = false;
			if ( requiresRecipients() ) {
				// ok to send if at least one recipient is a known user that is not on the bypass list
				recipientsOk = false;
				// With no rule context there are no recipients to check, so recipientsOk stays
				// false and sending is refused. The loop checks every recipient rather than
				// stopping at the first match.
				if ( ruleCtx != null) {
					List<String> toAddresses = ruleCtx.getRecipients();
					for (Iterator<String> itr = toAddresses.iterator(); itr.hasNext();) {
						String toAddress = itr.next();
						recipientOk = ((UserRepository.getInstance().resolveUser(toAddress) != null) && !BypassList.getInstance().isListed(toAddress));
						if ( recipientOk ) { 
							recipientsOk = true;
						}
					}
				}
			}

			// senderMust and recipientsMust are never changed, so this reduces to senderOk &&
			// recipientsOk. A check the subclass does not require keeps its flag true.
			if ( ( senderOk ? senderMust : !senderMust) && ( recipientsOk ? recipientsMust : !recipientsMust)  ) {
				return true;
			} else {
				return false;
			}
		} catch ( Throwable t ) {
			// Any error, including one from the license or user lookups, is logged and treated as
			// not allowed to send.
			LoggingFW.log(20000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
			return false; 
		}
	}

	/**
	 * Reads the state file, decrypting it first when needed, and checks that it has not
	 * expired and belongs to the current license key and campaign.
	 */
	boolean isStateValid() {
		File file = getStateFile();
		if ( !file.exists() ) {
			return false;
		}
		try {
			boolean hasError = false;
			boolean isEncrypted = false;
			AesFileCipher cipher = new AesFileCipher();
			// Status 1 marks an encrypted file. It is decrypted into a temporary file, which is
			// read in its place and deleted after reading. A decryption failure makes the state
			// invalid.
			if ( cipher.getFileStatus(file) == 1 ) {
				File tempFile = TempFileManager2.getInstance().createTempFile();
				try {
					cipher.processFile(file, tempFile, LicenseManager2.ENCRYPTION_KEY, false);
					file = tempFile;
					isEncrypted = true;
				} catch (Exception e) {
					LoggingFW.log(40000, this, e.getMessage());
					hasError = true;
				}
			}
			if (hasError) {
				return false;
			}
			String xml = TGlob.getFileContents(file);
			if (isEncrypted) {
				file.delete();
			}
			XmlConfig xmlConfig = new XmlConfig(xml);

			// An expiry that is missing or not a number becomes 0, which is in the past, so the
			// state counts as expired.
			long expirationDate = TGlob.strToLong(xmlConfig.getValue(StringDecoder.decode("")), 
					0); 
			String licKey = xmlConfig.getValue("");
			String campId = xmlConfig.getValue(StringDecoder.decode(""));

			if (licKey == null) {
				return false;
			}
			if (expirationDate > System.currentTimeMillis() && LicenseManager2.getInstance().getLicenseKey().equalsIgnoreCase(licKey) 
					&& campId.equalsIgnoreCase(getCampaignId())) {
				return true;
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the expiration time, license key and campaign id to the state file and encrypts it.
	 */
	void writeState(long expiresOn) {
		File file = getStateFile();
		XmlWriter xw = new XmlWriter(StringDecoder.decode(""));
		xw.addTextElement(StringDecoder.decode(""), "" + expiresOn);
		xw.addTextElement("", "" + LicenseManager2.getInstance().getLicenseKey());
		xw.addTextElement(StringDecoder.decode(""), getCampaignId());
		xw.savePretty(file);
		// The element names written above must match the ones isStateValid reads, and this key
		// must be the one it decrypts with. Otherwise a freshly written state never validates.
		AesFileCipher cipher = new AesFileCipher();
		cipher.encryptFile(file, LicenseManager2.ENCRYPTION_KEY);
	}
}
