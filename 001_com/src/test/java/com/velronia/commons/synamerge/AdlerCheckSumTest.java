package com.velronia.commons.synamerge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rolling the checksum one byte on must give the sum of the moved block, as the delta search relies on it. */
public class AdlerCheckSumTest {

	@Test
	public void rollEqualsFreshSumOfTheMovedBlock() {
		byte[] data = "the quick brown fox jumps over the lazy dog".getBytes();
		int block = 8;
		AdlerCheckSum rolling = new AdlerCheckSum();
		rolling.check(data, 0, block);
		for (int i = 1; i + block <= data.length; i++) {
			rolling.roll(data[i + block - 1]);
			AdlerCheckSum fresh = new AdlerCheckSum();
			fresh.check(data, i, block);
			assertEquals("window at " + i, fresh.getValue(), rolling.getValue());
		}
	}
}
