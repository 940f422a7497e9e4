package com.velronia.commons.ip2country;

import au.com.bytecode.opencsv.CSVParser;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.NetworkCalculator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Methodology -
 * 1. Read the entire data file into a java.util.Vector of IPHolder and sort it,
 * so that a binary search can be performed on the data.
 * 2. Perform a binary search when user provides an IP address.
 * 3. Read the country code master file (country code, country name) and populate into
 * a java.util.Hashtable.
 */
public class IP2CountryLookup {
	private static boolean initialized = false;
	private static IP2CountryLookup singleton = null;

	public static final String UNKNOWN = "Unknown";

	private static final String LAN = "LAN";

	private Vector<IPHolder> dataHolder = new Vector<IPHolder>(73500);

	private Hashtable<String, String> ccMappings = new Hashtable<String, String>(239);

	/**
	 * The constructor is marked private to prevent its instantiation by
	 * external sources. The shared instance is created by the initialize
	 * method and returned by getInstance.
	 */
	private IP2CountryLookup() {
	}

	/**
	 * Each line must have exactly three comma-separated tokens. Bad lines are logged and skipped,
	 * and a read error stops reading, but whatever was loaded is still sorted.
	 */
	private void fillData(Reader input) {
		try {
			LineNumberReader reader = new LineNumberReader(input);
			while (true) {
				String oneLine = reader.readLine();
				if (oneLine == null) {
					break;
				}

				TokenHolder tokens = new TokenHolder(oneLine, ",");
				if (tokens.getTokenCount() != 3) {
					LoggingFW.log(30000, this,
							"Skipping " + oneLine + ". Does not match " + "with appropriate format");
					continue;
				}

				try {
					// A non-numeric address throws NumberFormatException, and a code that is not 2
					// or 4 characters throws InvalidInputException. Both skip only this line.
					IPHolder oneHolder = new IPHolder(Long.parseLong(tokens.getTokenAt(0)), Long.parseLong(tokens.getTokenAt(1)),
							tokens.getTokenAt(2));
					dataHolder.add(oneHolder);
				} catch (Exception ex1) {
					LoggingFW.log(30000, this,
							"Skipping " + oneLine + ". Does not match " + "with appropriate format. " + ex1.getMessage());
				}
			}
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Data file not found");
		}

		// The sort must come after all adds, because getCountryCode binary-searches this list
		// ordered by startIP. The search also relies on ranges not overlapping.
		Collections.sort(dataHolder);
	}

	/*
	 * A name mapping file has two fields - Country code, and Country name
	 */
	private void fillCountryCodeMappings(Reader input) {
		// Exactly two tokens are required, so a country name that contains a comma splits further
		// and is skipped. A repeated code keeps the last name read.
		try {
			LineNumberReader reader = new LineNumberReader(input);
			while (true) {
				String oneLine = reader.readLine();
				if (oneLine == null) {
					break;
				}

				TokenHolder tokens = new TokenHolder(oneLine, ",");
				if (tokens.getTokenCount() != 2) {
					LoggingFW.log(30000, this,
							"Skipping " + oneLine + ". Does not match with " + "appropriate format");
					continue;
				}

				try {
					String code = trimQuotes(tokens.getTokenAt(0));
					String country = trimQuotes(tokens.getTokenAt(1));
					ccMappings.put(code, country);
				} catch (Exception ex1) {
					LoggingFW.log(30000, this,
							"Skipping " + oneLine + ". Does not match with " + "appropriate format. " + ex1.getMessage());
				}
			}
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Data file not found");
		}
	}

	/**
	 * Throws an unchecked exception until initialize has run.
	 */
	public static IP2CountryLookup getInstance() {
		if (singleton == null) {
			throw new RuntimeException("Database is not initialized. You must call " + "the initialize method first");
		}
		return singleton;
	}

	/**
	 * Returns the country code of the IP address. If it is an intranet
	 * address, it will return "LAN". If no range matches, it returns "Unknown".
	 * 
	 * @param ip
	 * @return
	 * @throws InvalidInputException
	 */
	public String getCountryCode(String ip) throws InvalidInputException {
		// Intranet addresses return before any table search, so they are never looked up in the
		// data file.
		if (TGlob.isIntranetIP(ip)) {
			return LAN;
		}

		// The "ZZ" code makes IPHolder.compareTo test whether a range contains this address rather
		// than compare start addresses. An unparseable address throws InvalidInputException to the
		// caller.
		IPHolder key = new IPHolder(NetworkCalculator.ip2long(ip), NetworkCalculator.ip2long(ip), "ZZ");

		// A negative index means no loaded range contains the address.
		int index = Collections.binarySearch(dataHolder, key);
		if (index >= 0) {
			IPHolder candidate = dataHolder.get(index);

			return new String(candidate.getCcode());
		}

		return UNKNOWN;
	}

	public String getCountryName(String countryCode) {
		if (countryCode == null || countryCode.length() == 0) {
			return UNKNOWN;
		}

		// The lookup is case-sensitive.
		String answer = ccMappings.get(countryCode);
		if (answer == null) {
			return UNKNOWN;
		}

		return answer;
	}

	/**
	 * Returns the country name to which the IP address belongs
	 * 
	 * @param ip
	 * @return
	 */
	public String getCountryNameFromIP(String ip) {
		String code = null;
		try {
			code = getCountryCode(ip);
			// UNKNOWN and LAN are not keys in the mapping, so they are returned as they are. An
			// invalid address gives UNKNOWN instead of an exception.
			if (code.equals(UNKNOWN) || code.equals(LAN)) {
				return code;
			}

			return getCountryName(code);
		} catch (InvalidInputException ex) {
			return UNKNOWN;
		}
	}

	/**
	 * Creates and returns country codes as an HTML option list, ie.
	 * &lt;option&gt; tags. They are sorted based on their
	 * country names. Names longer than 50 characters are skipped.
	 * 
	 * @param selectedValue
	 * @return
	 */
	public String getCountryNamesAsOptionList(String selectedValue) {
		StringBuffer results = new StringBuffer(10000);
		if (ccMappings == null) {
			return "Error - Mapping file is missing";
		}

		// Hashtable key order is unspecified, so entries are copied into a list and sorted by
		// country name.
		Enumeration<String> allCodes = ccMappings.keys();
		ArrayList<CountryCodeHolder> tempHolder = new ArrayList<CountryCodeHolder>(ccMappings.size());
		while (allCodes.hasMoreElements()) {
			String code = allCodes.nextElement();
			String country = ccMappings.get(code);
			if (country == null) {
				continue;
			}

			tempHolder.add(new CountryCodeHolder(code, country));
		}

		Collections.sort(tempHolder);

		for (int i = 0; i < tempHolder.size(); i++) {
			CountryCodeHolder oneHolder = tempHolder.get(i);
			if (oneHolder.getCountryName() == null || oneHolder.getCountryName().length() > 50) {
				continue;
			}

			// A null selectedValue matches no entry, so nothing is marked SELECTED.
			if (oneHolder.getCode().equalsIgnoreCase(selectedValue)) {
				results.append("<option value=\"").append(oneHolder.getCode()).append("\" SELECTED >")

				.append(oneHolder.getCountryName())

				.append("</option>\r\n");
			} else {
				results.append("<option value=\"").append(oneHolder.getCode()).append("\" >")

				.append(oneHolder.getCountryName())

				.append("</option>\r\n");
			}
		}

		return results.toString();
	}

	/**
	 * Converts a CSV file whose first two columns are dotted addresses into the numeric
	 * start,end,code lines that fillData reads. Rows whose addresses fail validation are skipped
	 * without a log entry. Returns the number of lines written.
	 */
	public int prepareFromDbIp(File inputFile, File outputFile) throws IOException {
		if (outputFile.exists()) {
			outputFile.delete();
		}

		int total = 0;
		FileReader fr = new FileReader(inputFile);
		LineNumberReader reader = new LineNumberReader(fr);
		CSVParser parser = new CSVParser(',', '\"');
		PrintWriter writer = new PrintWriter(outputFile);

		while (true) {
			String oneLine = reader.readLine();
			if (oneLine == null)
				break;

			try {
				String[] items = parser.parseLine(oneLine);
				if (TGlob.isValidIP(items[0]) && TGlob.isValidIP(items[1])) {
					long startIP = NetworkCalculator.ip2long(items[0]);
					long endIP = NetworkCalculator.ip2long(items[1]);

					// The third column is written as parsed. setCcode accepts it either bare or
					// wrapped, for example "TR" or with quotes.
					String outputLine = startIP + "," + endIP + "," + items[2];

					writer.println(outputLine);
					total++;
				}
			} catch (IOException e) {
				LoggingFW.log(30000, this, "Invalid line encountered. " + oneLine);
			} catch (InvalidInputException e) {
				LoggingFW.log(30000, this, "Invalid input encountered. " + oneLine);
			}
		}

		reader.close();
		writer.close();

		return total;
	}

	/**
	 * Defines HOW this object should be initialized. The data file has three
	 * comma separated columns: the start IP address as a number, the end IP
	 * address as a number and the two letter country code, optionally quoted.
	 * 
	 * The Base data format looks like this: 1346224155,1346239768,"TR"
	 * 1346301305,1346302575,"IN" 1346302719,1346303795,"TR"
	 * 
	 * @param dataFile
	 *            A stream to an IP address to Country code mapping database
	 * @param codeMappings
	 *            Country code mapping to the Country's commonly known name.
	 *            This data file has two fields - country code, country name
	 * @throws InvalidInputException
	 */
	public static void initialize(InputStream dataFile, InputStream codeMappings) throws InvalidInputException {
		// Each call replaces the shared instance and reloads all data. Both streams are decoded
		// with the platform default charset.
		singleton = new IP2CountryLookup();
		Reader dataReader = new BufferedReader(new InputStreamReader(dataFile));
		Reader codeMappingReader = new BufferedReader(new InputStreamReader(codeMappings));
		singleton.inflateMemory(dataReader, codeMappingReader);

		// Set only after both files have been read.
		initialized = true;
	}

	private void inflateMemory(Reader dataReader, Reader mappingReader) {
		fillData(dataReader);
		fillCountryCodeMappings(mappingReader);
	}

	/**
	 * Returns true if the initialization method has already been called.
	 * 
	 * @return
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	public static void main(String[] args) {
		File input = new File("c:\\data\\dbip-country.csv");
		File output = new File("c:\\data\\ip2c.db");

		try {
			int totalRecords = new IP2CountryLookup().prepareFromDbIp(input, output);
			System.out.println("Prepared " + totalRecords);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main2(String[] args) {
		TGlob.printMemoryUsage("In the begining");

		try {
			long start = System.currentTimeMillis();
			IP2CountryLookup.initialize(new FileInputStream("/data/iptoctry.txt"), new FileInputStream("/data/countryc.txt"));
			getInstance().getCountryNamesAsOptionList("");
			System.out.println("It took " + (System.currentTimeMillis() - start) + " ms to load");

			// Starts high so the first measured time replaces it.
			long minTime = 200000;
			long maxTime = 0;
			long fullTime = 0;

			// The list mixes intranet addresses, which return LAN, with a final entry that is not
			// a valid address.
			String[] ipAddresses = { "203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4", "203.0.113.5", "203.0.113.6", "203.0.113.7",
					"203.0.113.8", "203.0.113.9", "203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13", "203.0.113.14", "203.0.113.15",
					"203.0.113.16", "203.0.113.17", "203.0.113.18", "203.0.113.19", "203.0.113.20", "203.0.113.21", "203.0.113.22", "203.0.113.23",
					"203.0.113.24", "203.0.113.25", "203.0.113.26", "203.0.113.27", "203.0.113.28", "203.0.113.29", "203.0.113.30", "192.168.1.2", "10.10.10.10",
					"203.0.113.31", "203.0.113.32", "485.415.484.165" };

			for (int i = 0; i < ipAddresses.length; i++) {
				long sTime = System.currentTimeMillis();
				String code = getInstance().getCountryCode(ipAddresses[i]);
				String answer = code + " - " + getInstance().getCountryName(code);
				long totalTime = System.currentTimeMillis() - sTime;
				System.out.println(ipAddresses[i] + " = " + answer + " [" + totalTime + "]");

				if (totalTime < minTime) {
					minTime = totalTime;
				}

				if (totalTime > maxTime) {
					maxTime = totalTime;
				}

				fullTime += totalTime;
			}

			System.out.println("Minimum search time = " + minTime + " ms");
			System.out.println("Maximum search time = " + maxTime + " ms");
			// Integer division, so the average is truncated to whole milliseconds.
			System.out.println("Avg search time = " + (fullTime / ipAddresses.length) + " ms");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private String trimQuotes(String original) {
		if (original == null || original.length() == 0) {
			return "";
		}

		if (original.startsWith("\"") && original.endsWith("\"")) {
			return original.substring(1, original.length() - 1);
		}

		return original;
	}
}
