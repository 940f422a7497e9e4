/*
 * Turns a dotted four-part address into binary text. Each part goes through
 * Integer.toBinaryString, is widened to 8 with '0' by TGlob.padStringR, and is joined to the next
 * part by delim.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;

import java.util.StringTokenizer;

public final class IpToBinary {

	public static String toBinaryAddress(String ip, String delim) throws InvalidInputException {

		if (ip == null || ip.length() == 0) {
			throw new InvalidInputException("Input is not a valid IP address");
		}

		// StringTokenizer skips empty tokens, so "1..2.3" gives three tokens and is rejected,
		// while "1.2.3.4." still gives four.
		StringTokenizer st = new StringTokenizer(ip, ".");
		String s = "";
		int x = 0;

		if (st.countTokens() != 4) {
			throw new InvalidInputException("Input is not a valid IP address");
		}

		try {

			for (int i = 0; i < 4; i++) {
				x = Integer.parseInt(st.nextToken());
				if (i == 3) {
					s += TGlob.padStringR(Integer.toBinaryString(x), 8, '0');
				} else {
					s += TGlob.padStringR(Integer.toBinaryString(x), 8, '0') + delim;
				}
			}
		} catch (Exception e) {
			throw new InvalidInputException("Input is not a valid IP address");
		}

		return s;
	}

}
