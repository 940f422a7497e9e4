/*
 * Builds a 10000-byte random server file and a client copy with five overwritten bytes and five
 * inserted bytes before the last block. It then runs ChecksumUtils end to end: block checksums of
 * the server file, a lookup map keyed by Adler checksum, a block search in the client file and a
 * delta file. Finally it rebuilds from the delta plus the server file, and the result must equal
 * the client bytes.
 */
package com.velronia.commons.synamerge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/** The rsync job: checksum blocks of the server file, a delta of the changed client file, the patch rebuilds it. */
public class DeltaJobTest {

	@Test
	public void deltaRebuildsTheChangedFile() throws Exception {
		File dir = Files.createTempDirectory("delta").toFile();
		byte[] server = new byte[10000];
		new Random(3).nextBytes(server);
		// copyOf pads five zero bytes at the end. The next copy moves the old last block to offset
		// 9005, so bytes 9000 to 9004 keep that block's first five bytes and act as the insert.
		byte[] client = Arrays.copyOf(server, server.length + 5);
		System.arraycopy("hello".getBytes(), 0, client, 4000, 5); // changed bytes in block 4
		System.arraycopy(server, 9000, client, 9005, 1000);       // tail shifted by 5
		File serverFile = new File(dir, "server.bin");
		File clientFile = new File(dir, "client.bin");
		Files.write(serverFile.toPath(), server);
		Files.write(clientFile.toPath(), client);

		int blockSize = 1000;
		ChecksumUtils cs = new ChecksumUtils();
		ChecksumBlock[] blocks = cs.createChecksumBlocksOnServer(serverFile, blockSize);
		Map<Integer, List<MD5AndIndexHolder>> hashed = cs.getAdlerHash(blocks);
		List<MD5AndIndexHolder> holders = cs.fetchMatchingBlocks(hashed, ChecksumUtils.ALL_BLOCKS);
		int matched = cs.searchLocalFileForMatchingBlocks(clientFile, hashed, blockSize, null, blocks.length, false, true);
		// With 1000-byte blocks the server file has 10 blocks, and block 4 is changed, so at most
		// 9 can match; the test asks for at least 8.
		assertTrue("most blocks match, found " + matched, matched >= 8);

		File delta = new File(dir, "delta.bin");
		cs.sendDeltaToLocalFile(clientFile, delta, hashed, holders, blockSize, null);
		// A delta shorter than the 10005-byte client file shows it does not carry every client
		// byte.
		assertTrue(delta.length() < client.length);
		File rebuilt = new File(dir, "rebuilt.bin");
		cs.readDeltaFromClient(blocks, blockSize, delta, serverFile, rebuilt);
		assertArrayEquals(client, Files.readAllBytes(rebuilt.toPath()));
	}
}
