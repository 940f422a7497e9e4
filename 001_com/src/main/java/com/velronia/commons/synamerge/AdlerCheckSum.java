package com.velronia.commons.synamerge;

/**
 * Rolling Adler-32 style checksum of a block: {@link #check(byte[], int, int)} sums a block,
 * {@link #roll(byte)} moves the block one byte on (drops its first byte, adds b at its end),
 * {@link #trim()} drops the first byte only.
 */
public class AdlerCheckSum implements RollingChecksum {

	private static final long serialVersionUID = 1L;

	private int a;
	private int b;
	private byte[] block = new byte[0];
	private int start;
	private int length;

	public void check(byte[] buf, int off, int len) {
		block = new byte[len];
		System.arraycopy(buf, off, block, 0, len);
		start = 0;
		length = len;
		a = 0;
		b = 0;
		for (int i = 0; i < len; i++) {
			a += buf[off + i] & 0xff;
			b += (len - i) * (buf[off + i] & 0xff);
		}
		a &= 0xffff;
		b &= 0xffff;
	}

	public void roll(byte bt) {
		if (length == 0) {
			check(new byte[] { bt }, 0, 1);
			return;
		}
		int old = block[start] & 0xff;
		a = (a - old + (bt & 0xff)) & 0xffff;
		b = (b - length * old + a) & 0xffff;
		block[start] = bt;
		start = (start + 1) % length;
	}

	public void trim() {
		if (length == 0) {
			return;
		}
		int old = block[start] & 0xff;
		a = (a - old) & 0xffff;
		b = (b - length * old) & 0xffff;
		byte[] nb = new byte[length - 1];
		for (int i = 1; i < length; i++) {
			nb[i - 1] = block[(start + i) % length];
		}
		block = nb;
		start = 0;
		length--;
	}

	public int getValue() {
		return (a & 0xffff) | (b << 16);
	}

	public void reset() {
		a = 0;
		b = 0;
		start = 0;
		length = 0;
		block = new byte[0];
	}

	public boolean equals(Object obj) {
		return obj instanceof AdlerCheckSum && ((AdlerCheckSum) obj).getValue() == getValue();
	}

	public int hashCode() {
		return getValue();
	}

	public Object clone() {
		AdlerCheckSum c = new AdlerCheckSum();
		c.a = a;
		c.b = b;
		c.block = block.clone();
		c.start = start;
		c.length = length;
		return c;
	}
}
