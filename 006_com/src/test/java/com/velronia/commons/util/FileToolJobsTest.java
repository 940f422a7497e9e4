package com.velronia.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs of 006's file tools that run without a hidden name: gzip a file and back, deflate bytes and back, Base64 decode. */
public class FileToolJobsTest {

	@Test
	public void gzipsAFileAndBack() throws Exception {
		File dir = Files.createTempDirectory("zu").toFile();
		File src = new File(dir, "a.txt"), gz = new File(dir, "a.gz"), back = new File(dir, "b.txt");
		Files.write(src.toPath(), "some text, some text, some text".getBytes());
		ZipUtils.gzipFile(src, gz);
		ZipUtils.gunzipFile(gz, back);
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(back.toPath()));
		byte[] data = "abcabcabcabcabcabc".getBytes();
		assertArrayEquals(data, ZipUtils.decompress(ZipUtils.compress(data)));
	}

	@Test
	public void decodesBase64() {
		assertEquals("hello", new String(Base64Codec.decode("aGVs\nbG8=".toCharArray())));
		assertEquals("hi!", new String(Base64Codec.decode("aGkh".toCharArray())));
	}
}
