/*
 * Finds the user account a message belongs to, hands the message to a subclass to rewrite, and
 * offers a helper that rewrites headers. transform calls resolveUser, stores the destination
 * address and transform id on the returned MessageSource, then passes everything to the abstract
 * doTransform. resolveUser tries the authenticated email first, then the sender, then each
 * recipient looked up through TempEmailAddressMap, and stops at the first match. addHeaders parses
 * the content into a MailMessage and serializes it again only when at least one header was set.
 */
package com.velronia.xeams.transformers;

import com.velronia.xeams.bean.NameValuePair;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.util.Iterator;
import java.util.List;

/**
 * This class is the base class for any other transform. 
 * It provides two things:
 * 1) Find the user account for the authenticated email, sender or recipient
 * 2) add headers. 
 * 
 *
 */
public abstract class BaseTransformer implements MessageTransformer {
	
	/**
	 * Null, empty and whitespace-only strings all count as blank; for example "  " trims to length
	 * 0, so the method returns false.
	 */
	protected boolean isNonBlank(String s) {
		if(s == null || s.trim().length() <= 0) {
			return false;
		}
		return true;
	}

	protected MessageSource resolveUser(String authenticatedEmail, List<String> recipients, String senderEmail) {
		
		if(isNonBlank(authenticatedEmail)) {
			// An authenticated email wins even if the sender would also resolve. getUser's result
			// is not null-checked here, which is why TempEmailTransformer checks tuple.user
			// itself.
			return new MessageSource(UserRepository.getInstance().getUser(authenticatedEmail), MessageSource.TransUserType.TU_AUTHENTICATED);
		}
		User user;
		if((user = UserRepository.getInstance().resolveUser(senderEmail)) != null) {
			return new MessageSource(user, MessageSource.TransUserType.TU_BASED_ON_SENDER);
		}
		String userEmail;
		// Recipients are consulted only when both earlier checks fail. A recipient must first be a
		// temp address known to TempEmailAddressMap, and the email it maps to must then resolve to
		// a user. recipients must be non-null.
		for (Iterator<String> iterator = recipients.iterator();iterator.hasNext();) {
			String recipient = (String) iterator.next();
			if((userEmail = TempEmailAddressMap.getInstance().getEmailByAddress(recipient)) == null) {
				continue;
			}
			if((user = UserRepository.getInstance().resolveUser(userEmail)) != null) {
				return new MessageSource(user, MessageSource.TransUserType.TU_BASED_ON_RECIPIENT);
			}
			
		}
		// A MessageSource with a null user is returned rather than null, so transform can always
		// set its fields.
		return new MessageSource(null, MessageSource.TransUserType.TU_NOT_FOUND);
		
	}

	abstract protected TransformResult doTransform(MessageSource tuple, String authenticatedEmail, String senderEmail, List<String> recipients, byte[] content);

	/**
	 * Calls resolveUser and doTransform in pair
	 */
	@Override
	public TransformResult transform(String toAddress, String transformId, String authenticatedEmail, String senderEmail, List<String> recipients, byte[] content) {
		
		MessageSource ts = resolveUser(authenticatedEmail, recipients, senderEmail);
		// These fields are set after resolution so that doTransform receives them on the same
		// object.
		ts.toAddress = toAddress;
		ts.transformId = transformId;
		return doTransform(ts, authenticatedEmail,senderEmail, recipients, content);
		
	}

	public byte[] addHeaders(String transformId, String orignalAddress, String aliasAddress, byte[] content, List<NameValuePair> additionalHeaders) {
		
		MailMessage mm;
		mm = new MailMessage(content);

		boolean headerFound = false;
		if(orignalAddress != null) {
			mm.setHeader("From",orignalAddress, false);
			headerFound = true;
		}
		
		if(aliasAddress != null) {
			mm.setHeader("",aliasAddress, false);
			headerFound = true;
		}
		

		if(transformId != null) {
			mm.setHeader("X-SM_TRANSFORM_ID", transformId, true);
			headerFound = true;
		}
		
		if(additionalHeaders != null) {
			for (Iterator<NameValuePair> iterator = additionalHeaders.iterator(); iterator.hasNext();) {
				NameValuePair nameValuePair = (NameValuePair) iterator.next();
				mm.setHeader(nameValuePair.getName(), nameValuePair.getValue(), true);
				headerFound = true;
			}
		}
		
		// When every argument was null or the list was empty, the original array is returned
		// unchanged and nothing is serialized again.
		if(!headerFound) {
			return content;
		}
		
		return mm.toByteArray();
		
	}
}
