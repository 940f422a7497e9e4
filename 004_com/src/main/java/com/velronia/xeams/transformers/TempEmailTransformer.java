/*
 * Rewrites messages between a user's real address and that user's temp addresses. Outbound, when
 * the user is authenticated or resolved from the sender, the first live holder with a foreign
 * address that matches a recipient replaces the sender with its temp address. Inbound, when the
 * user was found through a recipient temp address, a recipient equal to a holder's temp address is
 * replaced in place by the user's first available email, provided the sender matches. Null is
 * returned whenever no rewrite applies.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.NameValuePair;
import com.velronia.xeams.bean.TempEmailTranBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class TempEmailTransformer extends BaseTransformer {
	
	private static final String TAG = "TempEmailTransformer";
	
	/**
	 * Builds the outbound result, using the holder's temp address as the sender.
	 */
	protected TransformResult buildResult(TempEmailTranBean holder, byte[] content) {
		TransformResult result = new TransformResult();
		List<NameValuePair> headers = null;
		
		// Sets From to the temp address, passes no alias, and adds the holder's transform header.
		result.content = addHeaders(holder.getTransformHeader(), holder.tempAddress, null, content, headers);
		result.toAddress = null;
		result.fromAddress = holder.tempAddress;
		result.transformed = true;
		result.transformId = holder.getTransformHeader();
		
		return result;
	}

	
	private void replaceAddress(List<String> addressList, String fromAddress, String tempAddress) {
		for (int i = 0; i < addressList.size(); i++) {
			String addr = addressList.get(i);
			if(addr.equalsIgnoreCase(fromAddress)) {
				addressList.set(i, tempAddress);
			}
			
		}
	}

	@Override
	public String findBypassHeader(String content) {
		return null;
	}

	@Override
	protected TransformResult doTransform(MessageSource tuple, String authenticatedEmail, String sender, List<String> recipients, byte[] content) {
		
		// Without a resolved user, or without a persisted holder file, there is nothing to map.
		if(tuple.userType == MessageSource.TransUserType.TU_NOT_FOUND) {
			return null;
		}
		if(tuple.user == null) {
			return null;
		}
		
		// Holders are loaded from disk again for every message.
		TempEmailHolderStore store = new TempEmailHolderStore(tuple.user);
		if(!store.isPersisted()) {
			return null;
		}
		if(!store.loadPersisted()) {
			LoggingFW.log(40000, this, StringDecoder.k("") +  tuple.user.getEmail());
			return null;
		}
		
		for(TempEmailTranBean fa: store.getHolders()) {
			// Expiry is checked again because a holder loaded as live can expire before it is
			// used.
			if(fa.isExpired()) {
				continue;
			}
				
			if(tuple.userType == MessageSource.TransUserType.TU_AUTHENTICATED || tuple.userType == MessageSource.TransUserType.TU_BASED_ON_SENDER) {
				/**
				 * User is known thus use outbound processing 
				 */
				if(fa.isForeignAddressMissing()) {
					continue;
				}
				if(fa.isMatchingRecipientFound(recipients)) {
					logMapping(false, sender, fa.tempAddress);
					return buildResult(fa, content);
				}
			} else if(tuple.userType == MessageSource.TransUserType.TU_BASED_ON_RECIPIENT) {
				/**
				 * The user is NOT known and thus we want to convert it to inbound processing. 
				 * Try to find the tempAddress in recipient list. 
				 */
				
				for (Iterator<String> iterator2 = recipients.iterator(); iterator2.hasNext();) {
					String recipient = (String) iterator2.next();
					if(!recipient.equalsIgnoreCase(fa.tempAddress)) {
						continue;
					}
					
					String emailAddress;
					if((emailAddress = tuple.user.getFirstAvailableEmailAddress()) == null) {
						// With no usable email address the inbound rewrite cannot happen, so the
						// loop moves to the next recipient.
						continue;
					}
					
					if(!fa.isMatchingSenderFound(sender, store)) {
						continue;
					}
					
					logMapping(true, fa.tempAddress, emailAddress);
					// The caller's recipient list is changed so that delivery goes to the real
					// address.
					replaceAddress(recipients, fa.tempAddress, emailAddress);
					return buildRecipientResult(fa, emailAddress, content);
					
				}
				
			}
			
		}
		return null;
	}


	protected TransformResult buildRecipientResult(TempEmailTranBean holder, String emailAddress, byte[] content) {
		TransformResult result = new TransformResult();
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		// Adds one extra header whose value depends on the holder's whiteListed flag.
		headers.add(new NameValuePair("", holder.whiteListed ? "" : "") );
		
		// The real email is passed as the alias address, and From is left untouched.
		result.content = addHeaders(holder.getTransformHeader(), null, emailAddress, content, headers);
		result.toAddress = emailAddress;
		result.fromAddress = null;
		result.transformed = true;
		result.transformId = holder.getTransformHeader();
		
		return result;
	}
	

	protected void logMapping(boolean isInbound, String from, String to) {
		
		// Message strings are only built when debug logging is on for this tag.
		if(LoggingFW.isDebugEnabled(TAG)) {
			String prefix;
			if(isInbound)  {
				prefix = StringDecoder.k("");
			}
			else {
				prefix = StringDecoder.k("");
			}
			LoggingFW.log(10000, TAG, prefix + from + StringDecoder.k("") + to);
		}
		
	}



}
