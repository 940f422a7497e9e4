package com.velronia.xeams.obcampaign;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.Campaign;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.util.FileLogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import unnamed.StringDecoder;

/**
 * The outbound campaigns (kept in the campaigns file through {@link CampaignStore}) and the log of
 * what happens to their messages: one line per event in the campaign's event log.
 */
public class CampaignLogger {

	public enum CampaignLogEvent { sent, ndrReceived, reply, clicked, viewed, unsubscribed, rejected }

	private static CampaignLogger instance;

	private final List<Campaign> campaigns = new ArrayList<>();
	private boolean dirty;
	private long retainUntil;

	private CampaignLogger() {
		new CampaignStore().readCampaigns(campaigns);
	}

	public static synchronized CampaignLogger getInstance() {
		if (instance == null) {
			instance = new CampaignLogger();
		}
		return instance;
	}

	/** Saves the campaigns' counts if any changed since they were last saved. */
	public static void flush() {
		getInstance().flush(false);
	}

	public synchronized void flush(boolean always) {
		if (always || dirty) {
			save();
		}
	}

	public synchronized void addCampaign(Campaign c) {
		long id = System.currentTimeMillis();
		for (Campaign other : campaigns) {
			id = Math.max(id, other.getId() + 1);
		}
		if (c.getId() == 0) {
			c.setId(id);
		}
		campaigns.add(c);
		dirty = true;
	}

	public synchronized boolean hasCampaigns() {
		return !campaigns.isEmpty();
	}

	public synchronized int getCampaignCount() {
		return campaigns.size();
	}

	public synchronized boolean save() {
		dirty = false;
		return new CampaignStore().writeCampaigns(campaigns);
	}

	public void save(boolean always) {
		flush(always);
	}

	/** Writes the event on the campaign's message to the campaign's event log. */
	public void log(long campaignId, CampaignLogEvent event, String email) {
		dirty = true;
		String line = System.currentTimeMillis() + "," + event + "," + email;
		try {
			FileLogWriter.getInstance().writeLine(line, Campaign.OB_REPORTS_DIR + campaignId + ".events");
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	public synchronized Campaign findCampaignById(String campaignId) {
		if (campaignId == null) {
			return null;
		}
		for (Campaign c : campaigns) {
			if (String.valueOf(c.getId()).equals(campaignId.trim()) && !c.isMarkedAsDeleted()) {
				return c;
			}
		}
		return null;
	}

	public Campaign findCampaign(long id) {
		return findCampaignById(String.valueOf(id));
	}

	/** The campaign of the id, or of the id a message id (or a header holding one) carries. */
	public Campaign findCampaign(String id) {
		if (id == null) {
			return null;
		}
		Campaign c = findCampaignById(id);
		return c != null ? c : findCampaignById(Campaign.extractCampaignId(id));
	}

	/** The campaign that a reply or a bounce refers to in its headers. */
	public Campaign findCampaign(MailMessage message) {
		String headers = message.getHeaders();
		if (headers == null) {
			return null;
		}
		for (String line : headers.split("\r?\n")) {
			if (Campaign.matchingCampaignIdFormat(line)) {
				Campaign c = findCampaign(line);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * The running campaign whose subject (a pattern for some campaigns) matches and whose sender is the
	 * given one or stands in the given header lines.
	 */
	public synchronized Campaign findCampaign(String subject, String sentBy, boolean includeInactive, boolean includeDeleted) {
		if (subject == null) {
			return null;
		}
		for (Campaign c : campaigns) {
			if ((!includeDeleted && c.isMarkedAsDeleted()) || (!includeInactive && !c.isActive())) {
				continue;
			}
			if (c.getSender() != null && sentBy != null && sentBy.toLowerCase().contains(c.getSender().toLowerCase())
					&& subjectMatches(c, subject)) {
				return c;
			}
		}
		return null;
	}

	public Campaign findMatches(String subject, String headers, boolean includeInactive, boolean includeDeleted) {
		return findCampaign(subject, headers, includeInactive, includeDeleted);
	}

	private static boolean subjectMatches(Campaign c, String subject) {
		if (c.getSubject() == null) {
			return false;
		}
		if (!c.isSubjectARegex()) {
			return c.getSubject().equalsIgnoreCase(subject.trim());
		}
		try {
			return Pattern.compile(c.getSubject(), Pattern.CASE_INSENSITIVE).matcher(subject).find();
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	/** True if the address sends a running campaign (replies to it are let in). */
	public synchronized boolean isCampaignAddress(String address) {
		if (address == null) {
			return false;
		}
		for (Campaign c : campaigns) {
			if (!c.isMarkedAsDeleted() && c.isActive() && address.equalsIgnoreCase(c.getSender())) {
				return true;
			}
		}
		return false;
	}

	/** Keeps the campaigns' data until the time. */
	public void retainUntil(long time) {
		retainUntil = time;
	}

	public boolean isRetained() {
		return System.currentTimeMillis() < retainUntil;
	}
}
