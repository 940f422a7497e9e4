/*
 * Keeps the process-wide set of mail merge definitions, loaded through MailMergeXmlStore when the
 * lazy singleton is first built, and checks outgoing messages against them. A definition is
 * matched by comparing its sender address, ignoring case, with a recipient address. validate
 * combines hasActiveMailMerge, findMailMerge, CampaignLogger and MailMergeTokenReplacer to decide
 * whether a message needs merging and whether any merge tags are left. removeMailMerge saves at
 * once, while addMailMergeBean only appends and leaves saving to saveMailMerges, which clears the
 * dirty flag on success.
 */
package com.velronia.xeams.mailmerge;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MessageTransformer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MailMergeBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.obcampaign.CampaignLogger;
import com.velronia.xeams.obcampaign.CampaignThrottle;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.MailParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class MailMergeManager extends CampaignThrottle {
	/**
	 * Cleared only after a successful saveMailMerges; only callers of setDirty can set it true.
	 */
	private boolean				dirty;
	private List<MailMergeBean>	mailMerges	= new ArrayList<MailMergeBean>();

	/**
	 * Built lazily by getInstance; the private constructor loads the definitions from disk.
	 */
	private static MailMergeManager	instance = null;
	
	/**
	 * Returns the first definition whose sender matches ignoring case. With
	 * includeInactiveDocuments false, inactive matches are passed over and the search goes on, so
	 * a later active entry with the same sender can still be returned.
	 */
	public MailMergeBean findMailMerge (String senderEmail, boolean includeInactiveDocuments) {
		
		for (MailMergeBean mmb : mailMerges) {
			if (mmb.getSender ().equalsIgnoreCase (senderEmail)) {
				if (includeInactiveDocuments) return mmb;
	
				if (mmb.isActive ()) return mmb;
				
			}
		}
		return null;
		
	}

	/**
	 * Validates a message sent to a recipient with an active Mail Merge campaign:
	 * only one recipient may be given, the message must match an OBC campaign
	 * and no merge tags may be left unreplaced.
	 * 
	 * @param mailMessage message to check
	 * @param recipients recipient addresses of the message
	 * @return the validation result
	 */
	public MailMergeValidationResult validate (MailMessage mailMessage, ArrayList<String> recipients) {
		MailMergeValidationResult r = new MailMergeValidationResult ();

		// Unless a system property, read with a StringDecoder default, equals the expected decoded
		// value, every message is reported as mmNotRequired.
		if (System.getProperty ("", StringDecoder.decode("")).equals (StringDecoder.decode("")) == false) {
			r.setResult (MailMergeValidationResult.MMValidatorResults.mmNotRequired);
			return r;
		}
		
		boolean atLeastOneHasActiveMailMerge = false;
		String sendingToRecipientAddress = null;
		// Scans every recipient. If several have active merges the last one is kept, but that case
		// is rejected next because more than one recipient fails the size check.
		for (String recipientAddress : recipients) {
			if (hasActiveMailMerge (recipientAddress)) {
				sendingToRecipientAddress = recipientAddress;
				atLeastOneHasActiveMailMerge = true;
			}
		}

		if (atLeastOneHasActiveMailMerge) {
			// A merge message must have exactly one recipient: two recipients where one has an
			// active merge give mmNotOkay.
			if (recipients.size () != 1) {
				r.addMessage (StringDecoder.decode(""));
				r.setResult (MailMergeValidationResult.MMValidatorResults.mmNotOkay);
				return r;
			}
		} else {
			// Not a Mail Merge message
			r.setResult (MailMergeValidationResult.MMValidatorResults.mmNotRequired);
			return r;
		}
						
		// A second property check rejects the message when countRecipients(true) reports exactly
		// 2.
		if (System.getProperty ("", StringDecoder.decode("")).equals (StringDecoder.decode("")) && 
			mailMessage.countRecipients (true) == 2) {
			r.setResult (MailMergeValidationResult.MMValidatorResults.mmNotOkay);
			r.addMessage (StringDecoder.decode(""));
			return r;
		}
		
		MailParser mp = new MailParser (mailMessage.getMessageBytes ());

		// Get the subject of the email
		String subject = mp.getSubject ();
		String headers = mailMessage.getSenderHeaderLines ();

		// Get all OBCs associated with the subject
		if (CampaignLogger.getInstance ().findMatches (subject, headers, false, false) == null) {
			r.addMessage (StringDecoder.decode(""));
			r.setResult (MailMergeValidationResult.MMValidatorResults.obcNotOkay);
			return r;
		}
		
		MailMergeBean mailMergeBean = MailMergeManager.getInstance().findMailMerge (sendingToRecipientAddress, false);
		// If no active definition is found now, only a log entry is written and r comes back with
		// no result set.
		if (mailMergeBean == null)  {
			LoggingFW.log(40000, this,StringDecoder.decode("")+sendingToRecipientAddress + StringDecoder.decode(""));
			return r;
		}
		
		String[] headerSet = mailMergeBean.getHeaderLine ();
		if (headerSet == null) {
			r.addMessage (StringDecoder.decode(""));
			r.setResult (MailMergeValidationResult.MMValidatorResults.mmNotOkay);
			return r;
		}

		// Every header gets the same decoded value, so each tag built from a known header is
		// replaced; tag text that remains afterwards does not belong to any header.
		String headerValues[] = new String[headerSet.length];
		for (int i=0; i<headerSet.length; i++) {
			headerValues [i] = StringDecoder.decode("");
		}
		
		// We have a match. Let's see if we have any Tags that are yet to be replaced.
		MailMergeTokenReplacer mmTokenReplacer = new MailMergeTokenReplacer (headerSet);
		mmTokenReplacer.setValues (headerValues);
		MessageTransformer messageTransformer = new MessageTransformer ();
		ArrayList attachments = new ArrayList ();
		
		// MessageTransformer runs the replacer over the message bytes and returns the merged
		// bytes, which are parsed below.
		byte[] mergedBytes = messageTransformer.transform (mailMessage.getMessageBytes(), mmTokenReplacer, attachments);

		// Let's parse the merged bytes
		MailParser mailParser = new MailParser (mergedBytes);
		final String htmlBody = mailParser.getHtmlBody ();
		final String mainBody = mailParser.getMainBody ();
		
		String body = "";
		// The HTML and main bodies are joined so that a leftover tag in either one is found.
		if (htmlBody != null) body = htmlBody;
		if (mainBody != null) body += mainBody;
		
		if (body != null) {
			int startTag = body.indexOf (MailMergeTokenReplacer.VAR_PREFIX);
			int endTag = body.indexOf (MailMergeTokenReplacer.VAR_SUFFIX);
			
			// Any remaining prefix or suffix counts as an unreplaced tag. If the prefix is at 3
			// and the suffix at 10, the reported name runs from 3 plus the prefix length up to 10;
			// otherwise a fixed decoded text is reported.
			if ((startTag > 0 || endTag > 0)) {
				String badTag = null;
				if (startTag < endTag) {					
					badTag = body.substring (startTag + MailMergeTokenReplacer.VAR_PREFIX.length(), endTag);
				} else {
					badTag = StringDecoder.decode("");
				}
				r.addMessage (StringDecoder.decode("")+ badTag + StringDecoder.decode(""));
				r.setResult (MailMergeValidationResult.MMValidatorResults.mmNotOkay);
				return r;
			}
		}
		
		// No leftover tags were found; r is returned without a result set on this path.
		return r;
	}

	@Override
	protected boolean requiresRecipients () {
		return false;
	}

	public List<MailMergeBean> getMailMerges () {
		return mailMerges;
	}

	public boolean saveMailMerges () {
		if (new MailMergeXmlStore ().saveMailMerges (mailMerges)) {
			setDirty (false);
			return true;
		}
		return false;
	}

	public MailMergeBean getMailMerge (long id) {

		for (MailMergeBean mmb : mailMerges) {
			if (mmb.getId () == id) return mmb;
		}
		return null;

	}

	public void setDirty (boolean dirty) {
		this.dirty = dirty;
	}

	private MailMergeManager () {
		loadMailMerges ();
	}

	/**
	 * Deletes the data file before removing the entry, then saves. Returns true once the id is
	 * found, whatever saveMailMerges returns.
	 */
	public boolean removeMailMerge (long id) {
		for (int i = 0; i < mailMerges.size (); i++) {
			MailMergeBean mmb = mailMerges.get (i);
			if (mmb.getId () == id) {
				
				// Delete the main file
				mmb.getDataFileName ().delete ();
				
				if (mailMerges.remove (i) != null) {
					saveMailMerges ();
				}
				
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the arguments into a new bean; as the setters show, description goes to the subject
	 * and requiresAuth to the subject-regex flag.
	 */
	public void addMailMerge (String name, String description, String email, long startMillis, long endMillis, boolean requiresAuth) throws InvalidInputException {
		MailMergeBean mmb = new MailMergeBean ();
		mmb.setEndDate (endMillis);
		mmb.setFriendlyName (name);
		mmb.setSender (email);
		mmb.setStartDate (startMillis);
		mmb.setSubject (description);
		mmb.setSubjectARegex (requiresAuth);
		
		addMailMergeBean (mmb);
	}

	public boolean isDirty () {
		return dirty;
	}

	public void addMailMergeBean (MailMergeBean mailMergeBean) throws InvalidInputException {
		
		if (mailMergeBean == null) {
			throw new InvalidInputException (StringDecoder.decode(""));
		}
		
		if (mailMergeBean.getSender () == null || mailMergeBean.getSender ().isEmpty ()) {
			throw new InvalidInputException (StringDecoder.decode(""));
		}
		
		// Any id already on the bean is replaced by the current time in milliseconds; getMailMerge
		// and removeMailMerge look beans up by this id.
		mailMergeBean.setId (System.currentTimeMillis ());
		mailMerges.add (mailMergeBean);
		return;
	}

	public static MailMergeManager getInstance () {
		if (instance == null) {
			instance = new MailMergeManager ();
		}
		return instance;
	}

	@Override
	protected String getCampaignId () {
		return StringDecoder.decode("");
	}

	@Override
	protected boolean requiresSender () {
		return false;
	}

	@Override
	protected File getStateFile () {
		return new File (AppConfig.getConfigPath (), StringDecoder.decode(""));
	}
	
	
	/**
	 * Called from the constructor. MailMergeXmlStore clears the list only after a successful read,
	 * so a missing or unreadable file leaves it unchanged.
	 */
	boolean loadMailMerges() {
		return new MailMergeXmlStore().loadMailMerges(mailMerges);
	}
	
	/**
	 * Matches like findMailMerge with includeInactiveDocuments false, but only reports whether an
	 * active match exists.
	 */
	public boolean hasActiveMailMerge (String recipientAddress) {
		for (MailMergeBean mmb : mailMerges) {
			if (mmb.getSender ().equalsIgnoreCase (recipientAddress)) {
				if (mmb.isActive ()) return true;
			}
		}
		return false;
	}

}
