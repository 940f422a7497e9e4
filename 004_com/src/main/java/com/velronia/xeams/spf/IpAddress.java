/*
 * Holds one IP address as words, either four 8-bit values or, after reset, eight 16-bit values,
 * plus a per-word mask built from a prefix length. Each factory fills the words first and sets the
 * mask second, because setPrefixLength reads the layout that parsing chose. Callers compare
 * toMaskedString results to test whether two addresses share a network.
 */
package com.velronia.xeams.spf;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import unnamed.StringDecoder;

public class IpAddress {

	private static final int MAX_BYTE = 255;
	private static final int MAX_WORD = 65535;
	private int bitLength = 4;
	private int[] words = new int[4];
	private int wordCount = 4;
	private String separator = "";
	private int[] mask = new int[4];
	/**
	 * Never reassigned, so parseAddress and fromBytes always pass 32. For a 16-byte address, that
	 * keeps only the first two 16-bit words in the mask.
	 */
	private int prefixLength = 32;
 
	/**
	 * Parses every attribute value with the default 32-bit mask. One bad value aborts the whole
	 * list, and a NamingException becomes an UnknownException that carries only its message.
	 */
	public static List<IpAddress> fromAttributeValues(Attribute a) throws UnknownException {
		List addresses = new ArrayList();
		String value = null;
		try {
			for (NamingEnumeration all = a.getAll(); all.hasMore();) {
				value = all.next().toString();
				addresses.add(parseAddress(value));
			}
		} catch (NamingException ne) {
			throw new UnknownException(ne.getMessage());
		}
		return addresses;
	}

	public static List<IpAddress> fromAttributeWithPrefix(Attribute a, int v4PrefixLength)
			throws UnknownException {
		List addresses = new ArrayList();
		try {
			for (NamingEnumeration all = a.getAll(); all.hasMore();) {
				addresses.add(fromStringWithPrefix(all.next().toString(), v4PrefixLength));
			}
		} catch (NamingException ne) {
			throw new UnknownException(ne.getMessage(), ne);
		}
		return addresses;
	}

	public String toAddressString() {
		return formatAddress(words);
	}

	public static IpAddress fromStringWithPrefix(String address, int v4PrefixLength)
			throws UnknownException {
		IpAddress ip = new IpAddress();
		ip.parseDottedQuad(address);
		ip.setPrefixLength(v4PrefixLength);
		return ip;
	}

	public static IpAddress parseAddress(String address) throws UnknownException {
		IpAddress result = new IpAddress();
		result.parseDottedQuad(address);
		result.setPrefixLength(result.prefixLength);
		return result;
	}

	public static IpAddress fromBytes(byte[] address) throws UnknownException {
		IpAddress result = new IpAddress();
		result.setFromBytes(address);
		result.setPrefixLength(result.prefixLength);
		return result;
	}

	public static IpAddress fromBytesWithPrefix(byte[] address, int v4PrefixLength)
			throws UnknownException {
		IpAddress result = new IpAddress();
		result.setFromBytes(address);
		result.setPrefixLength(v4PrefixLength);
		return result;
	}

	/**
	 * Any exception counts as invalid, including a NumberFormatException from a non-numeric part.
	 * Null and other types fail both instanceof tests.
	 */
	public static boolean isValid(Object candidate) {
		if (candidate instanceof String) {
			try {
				parseAddress((String) candidate);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		if (candidate instanceof byte[]) {
			try {
				fromBytes((byte[]) candidate);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	private String toHexGroup(long value) {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode("").concat(Long.toHexString(value).toUpperCase()));
		sb.delete(0, sb.length() - 4);
		return sb.toString();
	}

	/**
	 * Sized by bitLength (4 or 16), which is never below wordCount. Formatting reads only the
	 * first wordCount entries.
	 */
	private int[] applyMask(int[] address, int[] mask) {
		int[] result = new int[bitLength];
		for (int i = 0; i < wordCount; i++) {
			result[i] = address[i] & mask[i];
		}
		return result;
	}

	/**
	 * bitsPerWord ends up as the index of the word that holds the last prefix bit, and
	 * out-of-range lengths fall back to the full width. Example, IPv4 length 20: (20-1)/8 is 2, so
	 * words 0 and 1 get 0xffff, word 2 gets 0xffff<<4 = 0xfff0 and word 3 gets 0, which prints as
	 * 255, 255, 240, 0. For length 0, (0-1)/8 truncates to 0 and word 0 gets 0xff00, which clears
	 * any byte value.
	 */
	private void setPrefixLength(int length) {
		int wordLen;
		int bitsPerWord;
		if ((bitLength == 4)) {
			if (length <= -1 || length >= 33) {
				length = 32;
			}
			wordLen = 8;
			bitsPerWord = (length - 1) / wordLen;
		} else {
			if (length <= -1 || length >= 129) {
				length = 128;
			}
			wordLen = 16;
			bitsPerWord = (length - 1) / wordLen;
		}
		for (int i = 0; i < wordCount; i++) {
			if (i < bitsPerWord) {
				mask[i] = 0xffff;
			} else if (i == bitsPerWord) {
				mask[i] = (0xffff << (((i + 1) * wordLen) - length)) & 0xffff;
			} else {
				mask[i] = 0;
			}
		}
	}

	private String formatAddress(int[] words) {
		StringBuffer output = new StringBuffer();
		if (bitLength == 4) {
			int[] unsigned = toUnsignedBytes(words);
			output.append(unsigned[0]);
			for (int i = 1; i < wordCount; i++) {
				output.append(separator + unsigned[i]);
			}
		} else {
			output.append(toHexGroup(words[0]));
			for (int i = 1; i < wordCount; i++) {
				output.append(separator + toHexGroup(words[i]));
			}
		}
		return output.toString();
	}

	private int[] toUnsignedBytes(int[] words) {
		int[] result = new int[4];
		for (int i = 0; i < wordCount; i++) {
			result[i] = (words[i] & 0xff);
		}
		return result;
	}

	private IpAddress() {
	}

	/**
	 * Exactly four parts are required. Each is trimmed and parsed as is, so 300 is stored and
	 * later printed as its low byte, 44. Any other count switches the instance to the 8-word
	 * layout before throwing.
	 */
	private void parseDottedQuad(String address) throws UnknownException {
		String quads[] = address.toUpperCase().split(StringDecoder.decode(""));
		if (quads.length == 4) {
			for (int i = 0; i < quads.length; i++) {
				words[i] = Integer.parseInt(quads[i].trim());
			}
		} else {
			String[] hex = address.split(StringDecoder.decode(""));
			reset();
			throw new UnknownException(StringDecoder.decode("").concat(address));
		}
	}

	/**
	 * Sixteen bytes become eight big-endian words; for example, 0x20 and 0x01 give 32*256+1 =
	 * 8193. Four bytes keep the IPv4 layout, and any other length, zero included, throws.
	 */
	private void setFromBytes(byte[] address) throws UnknownException {
		if (address.length == 16) {
			reset();
			for (int i = 0; i < wordCount; i++) {
				words[i] = combineBytes(toUnsigned(address[i * 2]), toUnsigned(address[i * 2 + 1]));
			}
		} else if (address.length == 4) {
			for (int i = 0; i < wordCount; i++) {
				words[i] = (toUnsigned(address[i]));
			}
		} else {
			throw new UnknownException(StringDecoder.decode(""));
		}
	}

	private void reset() {
		bitLength = 16;
		separator = "";
		words = new int[8];
		mask = new int[8];
		wordCount = 8;
	}

	private int combineBytes(int high, int low) {
		return high * 256 + low;
	}

	private int toUnsigned(byte signedByte) {
		if (signedByte >= 0) {
			return signedByte;
		} else {
			return (256 + signedByte);
		}
	}

	/**
	 * Each pair is written twice, but always from the unchanged input, so the result is a plain
	 * reversal: words 192, 0, 2, 1 become 1, 2, 0, 192.
	 */
	private int[] reverseWords(int[] value) {
		int[] result = new int[bitLength];
		for (int i = 0; i < wordCount; i++) {
			int temp = value[i];
			result[i] = value[(wordCount - 1) - i];
			result[(wordCount - 1) - i] = temp;
		}
		return result;
	}

	public String maskToString() {
		return formatAddress(mask);
	}

	public String toMaskedString() {
		return formatAddress(applyMask(words, mask));
	}

	public String toIpString() {
		return formatAddress(reverseWords(words));
	}

	public String toMaskString() {
		if (bitLength == 4) {
			return formatAddress(toUnsignedBytes(mask));
		} else {
			return formatAddress(mask);
		}
	}

	public boolean isIpv4() {
		if (bitLength == 4) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return toAddressString();
	}
}
