package com.velronia.commons.net;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility class for checking IP Addresses against a given rule. 
 *
 */
public final class AddressMatcher {
	private final InetAddress		address;
	private final int				prefixLength;


	private InetAddress resolve(String host) {
		try {
			return InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(unnamed.h.k("")+host, e);
		}
	}


	/**
	 * Instantiates a new address matcher.
	 *
	 * @param ipAddressMask the ip address mask
	 */
	public AddressMatcher(String ipAddressMask) {
		int slashIdx = ipAddressMask.indexOf('/');
		if (slashIdx > 0) {
			TokenHolder dl = new TokenHolder(ipAddressMask, "");
			this.prefixLength = Integer.parseInt(dl.get(1));
			ipAddressMask     = dl.get(0);
		} else {
			this.prefixLength = -1;
		}

		this.address = resolve(ipAddressMask);
	}

	/**
	 * Checks if supplied Host name (or IP address) matches the match pattern.
	 * @param host the supplied IP address
	 * @return true if there is a match
	 */
	public boolean matches(String host) {
		try {
			InetAddress other = resolve(host);
			if (!address.getClass().equals(other.getClass())) {
				return false;
			}

			if (prefixLength < 0) {
				return other.equals(address);
			}

			byte[] remAddr = other.getAddress();
			byte[] reqAddr = address.getAddress();

			int     nMaskFullBytes = prefixLength/8;
			byte    finalByte      = (byte)(0xFF00 >> (prefixLength & 0x7));

			for (int i = 0; i < nMaskFullBytes; i++) {
				if (remAddr[i] != reqAddr[i]) {
					return false;
				}
			}

			if (finalByte != 0) {
				return (remAddr[nMaskFullBytes] & finalByte) == (reqAddr[nMaskFullBytes] & finalByte);
			} else {
				return true;
			}
		} catch (IllegalArgumentException e) {
			LoggingFW.log(10000, this, unnamed.h.k("")+host);
			return false;
		}
	}
}
