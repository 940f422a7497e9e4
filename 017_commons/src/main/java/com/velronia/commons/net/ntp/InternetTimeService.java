package com.velronia.commons.net.ntp;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks a public NTP server for the current time over UDP. Callers get -1 or 0 back instead of
 * exceptions.
 */
public class InternetTimeService {
		
	/**
	 * Returns current time as returned by the Internet time server. Returns -1 
	 * if it could not retrieve the time for some reason. 
	 * @return the Internet time in milliseconds, or -1 on failure
	 */
	public long getTime () {
		try {
			DatagramSocket socket = new DatagramSocket ();
			// receive waits at most 3000 ms; a timeout lands in the catch and yields -1.
			socket.setSoTimeout (3000);		// Set a timeout to show if connection is not made in 3 seconds

			InetAddress address = InetAddress.getByName ("ntp.cais.rnp.br");
			address = InetAddress.getByName ("time.nist.gov");

			NtpMessage msg = new NtpMessage();
			byte[] buf = msg.toByteArray();

			// Port 123 is the standard NTP port.
			DatagramPacket packet = new DatagramPacket (buf, buf.length, address, 123);
											
			socket.send (packet);
			socket.receive (packet);

			long answer = msg.getTimeInMilliseconds();
			socket.close ();
			
			return answer;
		} catch (Throwable e) {
			LoggingFW.log (30000, this, "Unable to fetch current time.");
			return -1;
		} 
	}

	/**
	 * Returns the deviation between the current system (User selected server) time & the current time received from the Internet Time Server
	 * @return 0 if there is a problem determining the time with Internet server. Otherwise returns the difference in milli seconds
	 */
	public long getTimeDelta () {
		long internetTime = getTime ();
		long machineTime = System.currentTimeMillis();

		// A failed lookup (-1) gives a delta of 0, which cannot be told apart from a perfectly
		// matching clock.
		if (internetTime <=0 ) {
			return 0;
		}
		
		System.out.println ("Machine:  " + TGlob.formatDate(machineTime) + " - (" + machineTime + ")");
		System.out.println ("Internet: " + TGlob.formatDate(internetTime) + " - (" + internetTime + ")");

		// Positive means the machine clock is ahead: machine 10,500 and Internet 10,000 give 500.
		return machineTime - internetTime;
	}
}
