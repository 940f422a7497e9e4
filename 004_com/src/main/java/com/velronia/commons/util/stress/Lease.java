package com.velronia.commons.util.stress;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;

public class Lease implements Comparable <Lease> {
	private long sequence;
	private long expiry;
	private int priority;
	private byte[] payload;
	private boolean active;
	public static final int MODE_PLAIN = 0;
	public static final int MODE_SIGNED = 1;

	/**
	 * Serializes a sample lease, parses it back and prints whether the result matches.
	 */
	public static void selfTest (String args[]) {
		Lease lease = new Lease ();
		try {
			String s = lease.populate (unnamed.StringDecoder.decode(""), 30, 60, 0, false);
			System.out.println (s);

			lease.parse (s);
			String s1 = lease.serialize ();
			if (s1.equals (s)) {
				System.out.println ( unnamed.StringDecoder.decode("") );
			} else {
				System.out.println ( unnamed.StringDecoder.decode("") );
			}
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}

	public String getPayload () {
		return new String (payload);
	}

	public long getSequence () {
		return sequence;
	}

	public long getExpiry () {
		return expiry;
	}

	public int getPriority () {
		return priority;
	}

	public void setPriority (int priority) {
		this.priority = priority;
	}

	public boolean isActive () {
		return active;
	}

	/**
	 * Converts the given string into the internal representation. If the string doesn't look valid
	 * then an exception is thrown.
	 * 
	 * Structure read:
	 * [3 digits with the payload length] [payload] [one separator character]
	 * followed by the delimited sequence number, expiration time, priority and active flag.
	 */
	public void parse (String s) throws InvalidInputException {
		if (s == null || s.length () < 8 +  3 ) {
			throw new InvalidInputException ( unnamed.StringDecoder.decode("") + s);
		}

		// Parse payload length
		int length = Integer.parseInt (s.substring (0, 3));
		payload = s.substring (3, 3 + length).getBytes ();

		// Remove payload
		String f = s.substring (3 + length + 1);

		// Parse properties
		TokenHolder dList = new TokenHolder (f, "");
		if (dList.getTokenCount () < 4) {
			throw new InvalidInputException ( unnamed.StringDecoder.decode("") + s);
		}

		try {
			sequence = Long.parseLong (dList.getToken (0));
			expiry = Long.parseLong (dList.getToken (1));
			priority = Integer.parseInt (dList.getToken (2));
			active = dList.getToken (3).equals ("");
		} catch (NumberFormatException e) {
			throw new InvalidInputException ( unnamed.StringDecoder.decode("") + s);
		}
	}

	/**
	 * Converts the internal representation to a string that can be parsed later on.
	 * 
	 * Structure written:
	 * [3 digits with the payload length] [payload] followed by the sequence number,
	 * expiration time, priority and active flag (1 or 0), each preceded by the delimiter.
	 */
	public String serialize () {
		StringBuffer sb = new StringBuffer (512);
		sb.append (TGlob.padStringR ("" + payload.length, 3, '0'));
		sb.append (new String (payload)).append ("").append (sequence).append ("").append (expiry).append ("").append (priority).append ("").append (active ? 1 : 0);
		return sb.toString ();
	}

	public String populate (String payload, long sequence, long expiry, int priority, boolean active) {
		this.payload = payload.getBytes ();
		this.sequence = sequence;
		this.expiry = expiry;
		this.priority = priority;
		this.active = active;
		return serialize ();
	}

	@Override
	public int compareTo (Lease o) {
		if (sequence < o.sequence) {
			return -1;
		} else if (sequence > o.sequence) {
			return 1;
		}
		return 0;
	}

	@Override
	public String toString () {
		return new String (payload);
	}

}
