package com.velronia.commons.synamerge;

/**
 * Rolling Adler-32 style checksum of a block of bytes: check sets the block, roll moves it one
 * byte on (the oldest byte out, the new one in), and getValue gives the same value for a block
 * whether it was checked whole or reached by rolling.
 */
public class AdlerCheckSum {
	private int a;
	private int b;
	private byte[] block;
	private int oldest;

	public void reset() {
		a = 0;
		b = 0;
		block = null;
		oldest = 0;
	}

	public void check(byte[] buf, int off, int len) {
		reset();
		block = new byte[len];
		System.arraycopy(buf, off, block, 0, len);
		for (int i = 0; i < len; i++) {
			int x = block[i] & 0xff;
			a += x;
			b += (len - i) * x;
		}
	}

	public void roll(byte in) {
		if (block == null || block.length == 0) {
			check(new byte[] { in }, 0, 1);
			return;
		}
		int xOld = block[oldest] & 0xff;
		int xNew = in & 0xff;
		a = a - xOld + xNew;
		b = b - block.length * xOld + a;
		block[oldest] = in;
		oldest = (oldest + 1) % block.length;
	}

	public int getValue() {
		return (a & 0xffff) | ((b & 0xffff) << 16);
	}
}
