package com.velronia.commons.ip2country;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * IP2CountryLookup's job: turn a dotted-address range list into its numeric data file, load it with
 * the country names and answer an address's country.
 */
public class IP2CountryLookupJobTest {

	@Test
	public void preparesLoadsAndLooksUp() throws Exception {
		File dir = Files.createTempDirectory("ip2c").toFile();
		File csv = new File(dir, "ranges.csv");
		Files.write(csv.toPath(), ("\"198.51.100.0\",\"198.51.100.255\",\"TR\"\n"
				+ "start,end,code\n"
				+ "\"203.0.113.0\",\"203.0.113.255\",\"IN\"\n").getBytes(StandardCharsets.UTF_8));
		File data = new File(dir, "ip2c.db");

		assertEquals(2, new IP2CountryLookupAccess().prepare(csv, data));

		IP2CountryLookup.initialize(new FileInputStream(data),
				new ByteArrayInputStream("\"TR\",\"Turkey\"\n\"IN\",\"India\"\n".getBytes(StandardCharsets.UTF_8)));
		IP2CountryLookup lookup = IP2CountryLookup.getInstance();
		assertEquals("IN", lookup.getCountryCode("203.0.113.7"));
		assertEquals("Turkey", lookup.getCountryNameFromIP("198.51.100.200"));
		assertEquals(IP2CountryLookup.UNKNOWN, lookup.getCountryNameFromIP("192.0.2.1"));
		assertEquals("LAN", lookup.getCountryCode("10.1.2.3"));
	}

	/** prepareFromDbIp is an instance method of the class whose constructor is private. */
	private static class IP2CountryLookupAccess {
		int prepare(File in, File out) throws Exception {
			java.lang.reflect.Constructor<IP2CountryLookup> c = IP2CountryLookup.class.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance().prepareFromDbIp(in, out);
		}
	}
}
