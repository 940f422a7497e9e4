package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import unnamed.StringDecoder;

/**
 * This class loads all entries of a Zip file into memory when it is constructed.
 */ 
public final class ZipContentLoader { 
	private Hashtable<String, byte[]> entryBytes;
	private Hashtable<String, Integer> entrySizes = new Hashtable<String, Integer>();
	private String zipPath;

	/**
	 * Main method for testing the class
	 * 
	 * @param args Command line arguments
	 * @throws IOException Any IOException during file processing
	 */
	public static void main(String[ ] args) throws IOException { 		 	
		
		if (args.length != 2) {
			System.err.println(StringDecoder.decode(""));
			System.exit(1);
		}
		
		ZipContentLoader loader = new ZipContentLoader(args[0]);
		byte[]bt = loader.getEntry(args[1]);
		if (bt == null)
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(args[1])
			.append(StringDecoder.decode("")).toString());
		else
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(args[1]).append(StringDecoder.decode(""))
					.append(bt.length).append(StringDecoder.decode("")).toString());
	}

	private String describeEntry(ZipEntry entry) {

		StringBuffer sb = new StringBuffer();
		if (entry.isDirectory()) {

			sb.append(StringDecoder.decode(""));
		} else
			sb.append(StringDecoder.decode(""));

		if (entry.getMethod() == ZipEntry.STORED)
			sb.append(StringDecoder.decode(""));
		else
			sb.append(StringDecoder.decode(""));

		sb.append(entry.getName());
		sb.append(StringDecoder.decode(""));
		sb.append
			( new StringBuilder
				()
				.append(entry.getSize())
				.toString()
			);

		if (entry.getMethod() == ZipEntry.DEFLATED)
			sb.append(new StringBuilder("").append(entry.getCompressedSize()).toString());

		return sb.toString();
	}

	/**
	 * The single constructor for this class.
	 * 
	 * @param zipPath Absolute or relative path to the Zip file that contains resources
	 */
	public ZipContentLoader(String zipPath) {
		
		entryBytes = new Hashtable<String, byte[]>();
		this.zipPath = zipPath;
		loadEntries();
	}

	/**
	 * Gets a resource from the Zip file by its name.  This method returns null if the entry is not found
	 * 
	 * @param entryName The name (and optional path) of the Zip entry
	 * @return The byte content if the entry is found else null
	 */
	public byte[] getEntry(String entryName) {
	
		return entryBytes.get(entryName);
	}

	private void loadEntries() {

		try {
			ZipFile zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			ZipEntry entry;
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				LoggingFW.log (10000, this, describeEntry(entry));
				entrySizes.put(entry.getName(), new Integer((int)entry.getSize()));
			}
			zipFile.close();

			FileInputStream fis = new FileInputStream(zipPath);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ZipInputStream zis = new ZipInputStream(bis);


			byte[] b;

			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;
				LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(entry.getName())
						.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(entry.getSize()).toString());

				// read the entry
				int entrySize = (int)entry.getSize();

				// the stream may report an unknown size; use the size from the central directory instead
				if (entrySize == -1)
					entrySize = entrySizes.get(entry.getName()).intValue();
				b = new byte[entrySize];
				int len = 0;
				int read = 0;
				while (entrySize - read > 0 && (len = zis.read(b, read, entrySize-read)) != -1)
					read += len;
				entryBytes.put(entry.getName(), b);
				LoggingFW.log(10000, this, entry.getName() + StringDecoder.decode("") + read + StringDecoder.decode("") + entrySize + StringDecoder.decode("") + entry.getCompressedSize());
			}
			// close the input stream
			zis.close();

		} catch (NullPointerException e) {
			
			System.out.println(StringDecoder.decode(""));
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
}
