/*
 * Answers client requests for the box feature with XML; each request carries a user id and a
 * password. A request is either a poll for items or an upload of an artifact, and both paths check
 * the credentials with the user manager before calling SyncriBoxManager. createXml wraps a status
 * code, the manager's current id counter, a message and optional items into one reply. Missing
 * credentials give status -1, a failed poll login -2, a successful poll 1 and a stored artifact 0;
 * an upload that fails its checks or login only logs.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.client.StatusCodes;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FolderCacheEntry;
import com.velronia.syncrify.util.SyncriBoxManager;

import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class SyncriBoxHandler extends BaseRequestHandler implements StatusCodes {
	
	static final String NEWLINE = "\r\n";

	@Override
	public boolean handle() {
		
		// handle returns false on every path.
		final String command = request.getParameter(StringDecoder.xorDecode(""));
		final String user = request.getParameter("uid"); 			// username
		final String password = request.getParameter(""); 	// password
		final String artifactType = request.getParameter(StringDecoder.xorDecode("")); 	// Artifact type
		
		if ( user == null || password == null){
			displayXML(buildStatusXml(-1, StringDecoder.xorDecode("")), "");
			return false;
		}
		
		// Any command other than the poll value, including none, is treated as an upload.
		if (command != null && command.equals(StringDecoder.xorDecode(""))) {
			sendItemList(user, password, artifactType);
			
		} else {
			saveItem(user, password, artifactType);
		}
		return false;
	}

	private void sendItemList(final String user, final String password, final String artifactType) {
		
		// In the failure log the password is masked with asterisks. The user name is added only
		// when a decoded system property is set to a non-empty value.
		if ( UserManagerFactory.getInstance().createUserManager().fetchUserHolder(user, password) == null){
			String HACKER_IP = "";
			if ( !System.getProperty(StringDecoder.xorDecode(""), "").equals("")){
				HACKER_IP = user + StringDecoder.xorDecode("") + "****" + StringDecoder.xorDecode("");
			}
			LoggingFW.log ( 40000, this, StringDecoder.xorDecode("") + HACKER_IP);
			displayXML(buildStatusXml(-2, StringDecoder.xorDecode("")), "");
			return;
		}

		// Polling starts at id 0 unless the client sends a start value; for example, "42" is
		// passed to pollUpdates as 42L along with the client IP.
		long uidFrom = 0;
		if (request.getParameter(StringDecoder.xorDecode("")) != null)
			uidFrom = Long.parseLong(request.getParameter(StringDecoder.xorDecode("")));

		final List items = SyncriBoxManager.getInstance().pollUpdates(user, uidFrom, artifactType, ClientIpResolver.getClientIp(request)); // Fetch the list of items for this user only
		final StringBuffer xmlList = new StringBuffer();
		// Each FolderCacheEntry serialises itself through toXml. The fragments are joined and
		// placed inside a status-1 reply.
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			final FolderCacheEntry element = (FolderCacheEntry) iter.next();
			xmlList.append(element.toXml());
		}
		
		final String xmlMessage = createXml(1, StringDecoder.xorDecode(""), xmlList.toString());
		displayXML(xmlMessage);
	}

	private void saveItem(final String user, final String password, final String artifactType) {
		
		final String bodyType = request.getParameter(StringDecoder.xorDecode("")); 		// Payload type
		final String subject = request.getParameter(StringDecoder.xorDecode("")); 		// User provided subject 
		final String priority = request.getParameter(StringDecoder.xorDecode("")); 		// User provided priority 
		
		// Subject and body type are required; without them the request is logged and no reply is
		// written.
		if (subject == null || bodyType == null) {
			LoggingFW.log ( 40000, this, StringDecoder.xorDecode(""));
			return;
		}
		
		if ( UserManagerFactory.getInstance().createUserManager().fetchUserHolder(user, password) == null){
			String HACKER_IP = "";
			if ( !System.getProperty(StringDecoder.xorDecode(""), "").equals("")){
				HACKER_IP = user + StringDecoder.xorDecode("") + "****" + StringDecoder.xorDecode("");
			}
			LoggingFW.log ( 40000, this, StringDecoder.xorDecode("") + HACKER_IP);
			return;
		}
		
		final String clientIp = ClientIpResolver.getClientIp(request);
		final boolean isHighPriority = priority != null && priority.equals("");
		SyncriBoxManager.getInstance().addArtifact(user, bodyType, subject, artifactType, clientIp, isHighPriority);
		
		displayXML(buildStatusXml(0, StringDecoder.xorDecode("")), "");
	}

	
	/**
	 * The server id is read from getIdCounter each time a reply is built, so it carries the
	 * counter's value at that moment. The items section is written only for non-null, non-empty
	 * text, which is how buildStatusXml leaves it out.
	 */
	public static String createXml(int responseStatus, String msg, String items) {
		
		StringBuffer sb = new StringBuffer ();
		final long serverUid = SyncriBoxManager.getInstance().getIdCounter();
		sb.append("").append(NEWLINE);
		sb.append(StringDecoder.xorDecode("")).append(NEWLINE);
		sb.append(StringDecoder.xorDecode("")).append(responseStatus).append(StringDecoder.xorDecode("")).append(NEWLINE);
		sb.append(StringDecoder.xorDecode("")).append(serverUid).append(StringDecoder.xorDecode("")).append(NEWLINE);
		sb.append(StringDecoder.xorDecode("")).append(msg) .append(StringDecoder.xorDecode("")).append(NEWLINE);
		if ( items != null && !items.isEmpty())
			sb.append(StringDecoder.xorDecode("")).append(items).append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(NEWLINE);
		return sb.toString();
	}
	
	private static String buildStatusXml ( int responseStatus, String msg){
		return createXml ( responseStatus, msg, null);
	}
}
