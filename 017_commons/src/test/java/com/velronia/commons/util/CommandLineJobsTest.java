/*
 * Runs one check per utility: a DES round trip with a freshly created key file, a quoted-printable
 * round trip, a compress and decompress round trip, and a byte reversal through TGlob.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** One check a job of the command-line tools DesEncrypter, QuotedPrintable, Zipper and Reversee. */
public class CommandLineJobsTest {

	@Test
	public void desEncrypterRoundTripsAFileWithAKeyFile() throws Exception {
		File key = File.createTempFile("des", ".key");
		assertTrue(DesEncrypter.createNewKey(key));
		// The CRLF in the text checks that line endings come back unchanged.
		byte[] clear = "Line one\r\nLine two".getBytes("UTF-8");
		ByteArrayOutputStream secret = new ByteArrayOutputStream();
		// The key file's bytes are used directly as the DES key.
		DesEncrypter des = new DesEncrypter(new javax.crypto.spec.SecretKeySpec(Files.readAllBytes(key.toPath()), "DES"));
		des.encrypt(new ByteArrayInputStream(clear), secret);
		// ISO-8859-1 maps every byte to one character, so the ciphertext turns into a string
		// without decoding errors.
		assertNotEquals(new String(clear, "UTF-8"), secret.toString("ISO-8859-1"));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		des.decrypt(new ByteArrayInputStream(secret.toByteArray()), back);
		assertArrayEquals(clear, back.toByteArray());
	}

	@Test
	public void quotedPrintableEncodesAndDecodes() throws Exception {
		String encoded = QuotedPrintable.encodeString("a = b");
		// The equals sign itself must be escaped, as =3D, its hexadecimal character code.
		assertTrue(encoded, encoded.contains("=3D"));
		assertEquals("a = b", QuotedPrintable.decodeString(encoded));
	}

	@Test
	public void zipperCompressesAndDecompresses() throws Exception {
		byte[] data = "abcabcabcabcabcabcabcabcabcabcabcabc".getBytes();
		byte[] packed = Zipper.compressBytes(data);
		// The input is one short pattern repeated, which is redundant enough that the compressed
		// form must be shorter.
		assertTrue(packed.length < data.length);
		assertArrayEquals(data, Zipper.decompress(packed));
	}

	@Test
	public void reverseeReversesTheBytes() {
		assertArrayEquals(new byte[] { 3, 2, 1 }, TGlob.byteRev(new byte[] { 1, 2, 3 }));
	}
}
