/*
 * Keeps one shared list of TrackingHandler callbacks, and builds and parses tags made of the
 * prefix, an id, '_', a message id, '-' and a name. buildTag writes '@' in the message id as '`',
 * and dispatchTag splits the tag at the first '_' and first '-' and turns '`' back into '@'. It
 * then offers the pieces to every handler. dispatchAll reads the Subject header of a raw message
 * once and dispatches each tag in a list with it. An optional suffix replaces the domain part of
 * names in built tags.
 */
package com.velronia.mail.convert;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class TrackingRegistry {
	/**
	 * Created on the first getInstance call and returned from then on, so the handlers and suffix
	 * live on that single object.
	 */
	private static TrackingRegistry instance = null;
	private List<TrackingHandler> handlers = new ArrayList<TrackingHandler>(10);
	private String suffix;
	private static final String TAG_PREFIX = "smTrack=";
	private static final String SEPARATOR = "_";

	private TrackingRegistry() {
	}
	
	/**
	 * Handlers run in the order they were added, and adding the same handler twice makes it run
	 * twice per tag.
	 */
	public void addHandler (TrackingHandler handler) {
		this.handlers.add(handler);
		LoggingFW.log (10000, this, StringDecoder.decode(""));
	}
	
	/**
	 * Replaces everything after the first '@' in the text with the suffix, if a suffix is set.
	 * @param text the text to change
	 * @return the changed text, or the unchanged text if there is no suffix or no '@'
	 */
	public String withSuffix (String text) {
		// With suffix "c", "a@b" becomes "a@c". If the suffix is set and the text is null, the
		// exception is caught and logged, and null is returned.
		try {
			if (this.suffix == null || this.suffix.isEmpty()) return text;
			int idx = text.indexOf('@');
			if (idx == -1) return text;
			
			return text.substring(0, idx + 1) + this.suffix;
		} catch (Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.decode("")+t.getMessage());
		}
		return text;
	}
	
	public boolean dispatchTag (String tag, byte content[], String messageID, String uniqueID) {
		// The prefix test ignores case, while the positions below rely on the prefix having the
		// length of TAG_PREFIX.
		if (tag == null || !tag.toLowerCase().startsWith(TAG_PREFIX.toLowerCase())) return false;
		
		int idx = tag.indexOf('-');
		int idx2 = tag.indexOf(SEPARATOR);
		// The first '-' and the first '_' must both lie at or after the end of the prefix;
		// otherwise the tag is rejected.
		if (idx < TAG_PREFIX.length()) return false;
		if (idx2 < TAG_PREFIX.length()) return false;
		
		// For "smTrack=u1_m`h-a@b", mode is "u1", messageId is "a@b" and name is "m`h", which
		// becomes "m@h", the reverse of buildTag.
		String mode = tag.substring(TAG_PREFIX.length(), idx2);
		String messageId = tag.substring(idx + 1);

		String name = tag.substring(idx2 + 1, idx);
		name = name.replace('`', '@');
		
		int count = 0;
		boolean dispatched = false;
		while (count < this.handlers.size()) {
			try {
				// Every handler is called even after one accepts the tag, and an exception from
				// one is logged without stopping the rest. The arguments are passed as mode, tag
				// id, the messageID parameter, the decoded name and uniqueID.
				if (this.handlers.get(count).handle (mode, messageId, messageID, name, uniqueID)) dispatched = true;
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			count++;
		}
		
		return dispatched;
	}
	
	public boolean dispatchAll (List<String> tags, byte[] content, String messageID) {
		if (tags == null || tags.size() == 0) return false;
		
		// The Subject header is read once and passed to dispatchTag as its uniqueID argument for
		// every tag.
		MailMessage msg = new MailMessage (content);
		String subject = MailMessage.getHeaderValue(msg.asString(), "Subject");
		boolean dispatched = false;
		int count = 0;
		while (count < tags.size()) {
			if (dispatchTag(tags.get(count), content, messageID, subject)) dispatched = true;
			count++;
		}
		
		return dispatched;
	}

	public static TrackingRegistry getInstance() {
		if (instance == null) instance = new TrackingRegistry();
		return instance;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() {
		return this.suffix;
	}

	public String buildTag (String uniqueID, String name, String messageID) {
		// A '-' in the id would shift the split point that dispatchTag uses. Ids with '-' or '@'
		// are only logged with a stack trace, and the tag is still built.
		if (uniqueID.indexOf('-') >= 0 || uniqueID.indexOf('@') >= 0) {
			LoggingFW.log (40000, this, StringDecoder.decode(""), new Throwable());
		}
		// A null or blank name is returned as given, and no tag is built.
		if (name == null || name.trim().length() == 0) return name;
		
		name = withSuffix (name);
		
		if (messageID == null) messageID = "";
		
		messageID = messageID.replace('@', '`');
		// For uniqueID "u1", name "a@b" and messageID "m@h" with no suffix, this gives
		// "smTrack=u1_m`h-a@b".
		return TAG_PREFIX + uniqueID + SEPARATOR + messageID + "-" + name;
	}
}
