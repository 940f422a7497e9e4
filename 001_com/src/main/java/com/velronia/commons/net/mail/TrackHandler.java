package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

public interface TrackHandler {
	/**
	 * Does whatever the trackID is intended for.
	 * 
	 * @param smid  has the trackID
	 * @param from  the sender's email
	 * @param sth   has the message contents
	 * @param tag   the tag part of the trackID
	 * @param subject the message subject
	 * @param keepDelivering determines whether to proceed with delivering the message
	 */
	public boolean handleTrack ( String smid, String from, String sth, String tag, String subject, boolean keepDelivering) throws VelroniaException;
}
