/*
 * Asks an NTP server for the time over UDP and measures the local clock's offset from it.
 * getNtpTime builds a client request with NtpPacket, sends it to port 123 of the resolved host,
 * reads the reply into the same buffer and converts its transmit timestamp to Unix milliseconds;
 * getClockOffset compares that with System.currentTimeMillis.
 */
package com.velronia.commons.net.ntp;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import unnamed.StringDecoder;

public class NtpClient {

	public long getNtpTime() {
		try {
			DatagramSocket socket = new DatagramSocket();
			// Receive waits at most 3000 ms; a timeout lands in the catch below and the method
			// returns -1.
			socket.setSoTimeout(3000);

			InetAddress.getByName(StringDecoder.xorDecode(""));
			InetAddress ipAddress = InetAddress.getByName(StringDecoder.xorDecode(""));
			NtpPacket ntpPacket = new NtpPacket();
			byte [] buffer = ntpPacket.toBytes();
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, ipAddress, 123);
			socket.send(packet);
			
			socket.receive(packet);
			NtpPacket response = new NtpPacket(buffer);
			
			long milli = response.toUnixMillis();
			
			socket.close();
			return milli;
		}
		
		catch (Throwable e) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
		}
		
		return -1;
	}
	
	public long getClockOffset() {
		long ntpTime = getNtpTime();
		long myTime = System.currentTimeMillis();
		// A failed query (-1) or a zero reading gives offset 0; otherwise a positive result means
		// the local clock is ahead, e.g. local 1000 against server 900 gives 100.
		if (ntpTime <= 0) {
			return 0;
		}
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatTime(myTime) + StringDecoder.xorDecode("") + myTime + StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatTime(ntpTime) + StringDecoder.xorDecode("") + ntpTime + StringDecoder.xorDecode(""));
		return myTime-ntpTime;
	}
}
