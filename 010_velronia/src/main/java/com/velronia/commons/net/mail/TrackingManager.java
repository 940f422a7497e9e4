package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Inserts and parses tracking related headers.
 * <P>
 * A tracking header has the form:
 * 
 * <pre>
 * smTrack=[id]_[sender]-[address]
 * </pre>
 * 
 * where the '@' in the sender is stored as '`'.
 * </P>
 */
public class TrackingManager {

	private String trackingId;
	private List<AddressChecker> trackers = new ArrayList<AddressChecker>(10);

	private static final String TRACK_PREFIX = "smTrack=";
	private static final String SEPARATOR = "_";
	private static TrackingManager instance = null;
	
	private TrackingManager() {
	}

	public static TrackingManager getInstance(){
		if(instance == null) instance = new TrackingManager();
		return instance;
	}
	
	/**
	 * Parses a tracking header value and passes its parts to every registered
	 * tracker.
	 * 
	 * @param headerValue The value of the tracking header
	 * @return true if any tracker accepted the header
	 */
	public boolean handleTrackingHeader(String headerValue, byte[] data, String fromDomain, String subject) {
		if (headerValue == null || !headerValue.toLowerCase().startsWith(TRACK_PREFIX.toLowerCase())) {
			return false;
		}
		int end = headerValue.indexOf('-');
		int end2 = headerValue.indexOf(SEPARATOR);
		if (end < TRACK_PREFIX.length()) {
			return false;
		}
		if (end2 < TRACK_PREFIX.length()) {
			return false;
		}
		String hv = headerValue;
		headerValue = hv.substring(TRACK_PREFIX.length(), end2);
		String recipientCode = hv.substring(end + 1);
		String userEmail = hv.substring(end2 + 1, end);
		userEmail = userEmail.replace('`', '@');

		boolean passed = false;

		// Every tracker is called, even if an earlier one throws
		for(int k= 0; k< trackers.size(); k++) {
			try {
				if(trackers.get(k).handleTracking(headerValue, recipientCode, fromDomain, userEmail, subject)) {
					passed = true;
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
		return passed;
	}
	
	/**
	 * Registers a tracker.
	 * @param rs
	 */
	public void addTracker(AddressChecker rs) {
		trackers.add(rs);
		LoggingFW.log(10000, this, StringDecoder.decode(""));
	}
	
	/**
	 * Creates header values that can be used as tracking headers
	 * 
	 * @param id The ID to track; it should contain neither '-' nor '@'
	 * @param dataPoint The address placed at the end of the header
	 * @param sender The sender placed in the header
	 * @return The tracking header, which is of the form:<br>
	 * <code>smTrack=[id]_[sender]-[dataPoint]</code>, or dataPoint itself if it is empty
	 */
	public String buildTrackingHeader(String id, String dataPoint, String sender) {
		if(id.indexOf('-') >= 0 || id.indexOf('@') >= 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
		}
		if(dataPoint == null || dataPoint.trim().length() == 0) return dataPoint;
		dataPoint = appendTrackingId(dataPoint);
		if(sender == null) sender = "";
		sender = sender.replace('@', '`'); // restored to '@' when the header is parsed
		return TRACK_PREFIX + id + SEPARATOR + sender + "-" + dataPoint;
	}

	/**
	 * <p>
	 * Replaces everything after the '@' of the address with the tracking id.
	 * </p>
	 * 
	 * @param address
	 * @return The changed address, or the given one if no tracking id is set or it has no '@'
	 */
	public String appendTrackingId(String address) {
		try {
			if (trackingId == null || trackingId.isEmpty()) {
				return address;
			}
			int at = -1;
			if ((at = address.indexOf('@')) == -1) {
				return address;
			}
			return address.substring(0, at + 1) + trackingId;

		} catch (Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getMessage());
			return address;
		}
	}

	/**
	 * @param id The tracking ID used in place of the domain of tracked addresses.
	 */
	public void setTrackingId(String id) {
		this.trackingId = id;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public boolean handleHeaders(List<String> headerValues, byte[] message, String sender) {
		if(headerValues == null || headerValues.size() == 0){
			return false;
		}
		MailMessage msg = new MailMessage(message);
		String subject = MailMessage.getHeaderValue(msg.getHeaderString(), "Subject");
		boolean result = false;
		for(int i=0; i< headerValues.size(); i++) {
			if(handleTrackingHeader(headerValues.get(i), message, sender, subject)){
				result = true;
			}
		}	
		return result;
	}
	
}
