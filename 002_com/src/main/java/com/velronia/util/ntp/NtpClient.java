package com.velronia.util.ntp;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {

	/**
	 * Returns the epoch time from a server.
	 *
	 * @return -1 if unable to connect
	 */
	public long fetchServerTime() {
		try {

			DatagramSocket ntpSocket = new DatagramSocket();
			ntpSocket.setSoTimeout(3000);

			InetAddress uriServer = InetAddress.getByName(StringDecoder.decode(""));
			uriServer = InetAddress.getByName(StringDecoder.decode(""));

			NtpPacket packet = new NtpPacket();

			byte data[] = packet.toBytes();
			DatagramPacket dp = new DatagramPacket(data, data.length, uriServer, 123);
			ntpSocket.send(dp);
			ntpSocket.receive(dp);
			long epochTime = new NtpPacket(dp.getData()).getTransmitTimeMillis();

			ntpSocket.close();
			return epochTime;
		} catch (Throwable th) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}

		return -1;
	}

	/**
	 * Returns the clock skew of this machine when compared to an NTP server. If
	 * unable to get a response, returns 0;
	 *
	 * @return client's time - server's time.
	 */
	public long getClockOffset() {
		long serverTime = fetchServerTime();
		long localTime = System.currentTimeMillis();
		
		if (serverTime <= 0) {
			return 0;
		}
		
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtils.formatTime(localTime)).append(StringDecoder.decode("")).append(localTime).append(StringDecoder.decode("")).toString());
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtils.formatTime(serverTime)).append(StringDecoder.decode("")).append(serverTime).append(StringDecoder.decode("")).toString());
		return localTime - serverTime;
	}
}
