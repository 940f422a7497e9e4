package com.velronia.commons.util.stress;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class implements a simple Key-Value Cache, where data is stored in a
 * Flat File along with an index. Upon invocation, it reads the entire index in
 * memory.
 * <p>
 * 
 * In the data file every payload is followed by CRLF, a line of 49 '^'
 * characters with the key length and the key, and another CRLF.
 * <p>
 * 
 */

public class FileCache implements CacheStore {

	/**
	 * Hashtable of all the entries in the index, keyed by name
	 */
	protected Hashtable<String, Lease> entries;

	/**
	 * Directory that holds the cache files
	 */
	protected File cacheDir;

	protected long lastOffset;

	/**
	 * Is the cache open for a read only access
	 */
	protected boolean readOnly;

	protected long dataSize;

	protected String fileName;

	public static final String PREFIX = "";

	public static final String SUFFIX = "";

	private static final String SEPARATOR = "";

	/** Rebuild the index file from the markers in the data file */
	public boolean reindex() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(
					getMainFile()));
			StringBuffer sb = new StringBuffer(513);

			String line = "";

			// __begin and __end track the byte offsets of each payload in the
			// data file
			int __begin = 0;
			int __end = 0;

			StringBuffer sbTemp = new StringBuffer(512);
			while ((line = br.readLine()) != null) {
				if (line.startsWith(TGlob.padString("", 49, '^'))) {
					// Marker line that ends a payload; it holds the key
					String key = line.substring(line.indexOf("") + 1);

					if (__begin != 0)
						__end = __begin + sb.toString().length();
					else
						__end = sb.toString().length();

					if (__begin == 0) {
						sbTemp.append(formatHeader(key, String.valueOf(__begin),
								String.valueOf(__end - 2)));
						__begin = __end + key.length() + 49 + 3;
					} else {
						sbTemp.append(formatHeader(key,
								String.valueOf(__begin + 2),
								String.valueOf(__end)));
						__begin = __end + key.length() + 49 + 3 + 2;
					}
					sbTemp.append("\r\n");
					sb.setLength(0);
				} else {
					sb.append(line);
					sb.append("\r\n");
				}
			}
			br.close();

			TGlob.saveToFile(getStoreFile(), sbTemp.toString());
		} catch (IOException e) {
			LoggingFW
					.log(40000,
							this,
							StringDecoder.decode("")
									+ e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Return whether the file was loaded in the read only mode or not
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Return the number of entries loaded from the index
	 */
	@Override
	public int count() {
		return entries.size();
	}

	@Override
	public List<String> listNames() {
		return listNamesFiltered(null);
	}

	/**
	 * Populate a new entry in the instance. The main interface used to populate
	 * the cache.
	 */
	@Override
	public synchronized Lease store(String key, byte[] content)
			throws IOException {
		long l = content.length;
		Lease ldx = null;

		// Reuse the existing entry for this key, if any
		ldx = entries.get(key);
		if (ldx == null) {
			ldx = new Lease();
		}
		// Append the payload to the end of the data file
		RandomAccessFile rafData = openRandomAccess();
		long rafSize = rafData.length();
		rafData.seek(rafData.length());
		writeEntry(key, content, l, ldx, rafData, rafSize);

		entries.put(ldx.getPayload(), ldx);

		rafData.close();
		RandomAccessFile rafIndex = new RandomAccessFile(getStoreFile(),
				StringDecoder.decode(""));
		rafIndex.seek(rafIndex.length());
		rafIndex.write((ldx.serialize() + "\r\n").getBytes());
		rafIndex.close();

		return ldx;
	}

	public int countDeleted() {
		int delCount = 0;
		for (Iterator iter = entries.values().iterator(); iter.hasNext();) {
			Lease lease = (Lease) iter.next();
			if (lease.getPriority() == 1)
				delCount++;
		}
		return delCount;
	}

	/** This method populates a new entry in the cache using content from a file */
	@Override
	public synchronized Lease storeFile(File fIn) throws IOException {
		if (fIn != null && fIn.exists())
			return store(fIn.getName(), TGlob.readFileToBytes(fIn));
		LoggingFW.log(
				30000,
				this,
				StringDecoder.decode("")
						+ (fIn == null ? null : fIn.getAbsolutePath())
						+ StringDecoder.decode(""));
		return null;
	}

	/**
	 * Fills in the index entry and appends the payload followed by the key
	 * marker to the data file
	 */
	private void writeEntry(String key, byte[] content, long l, Lease ldx,
			RandomAccessFile rafData, long rafSize) throws IOException {
		ldx.populate(key, rafSize, rafSize + l, 0, false);
		rafData.write(content);
		rafData.write(("\r\n"
				+ TGlob.padString("", 49, '^')
				+ key.length() + SEPARATOR + key + "\r\n").getBytes());
	}

	private File getStoreFile() {
		return new File(cacheDir.getAbsolutePath() + SEPARATOR + fileName
				+ SUFFIX);
	}

	/**
	 * Return all the keys in the index that are not marked for deleted. This
	 * method also takes a filter to further downselect
	 */
	public List<String> listNamesFiltered(FilenameFilter fIn) {
		List<String> array = new ArrayList<String>(entries.size());
		for (Iterator<Lease> iter = entries.values().iterator(); iter.hasNext();) {
			Lease lease = (Lease) iter.next();
			if (fIn == null) {
				if (lease.getPriority() == 0) // Normal mode
					array.add(lease.getPayload());
			} else {
				if (fIn.accept(new File(cacheDir.getAbsolutePath() + SEPARATOR
						+ lease.getPayload()), lease.getPayload()))
					if (lease.getPriority() == 0) // Normal mode
						array.add(lease.getPayload());
			}
		}
		return array;
	}

	/**
	 * Opens the cache from one of its files. The file name without its
	 * four-character extension is used as the base name
	 */
	public FileCache(File fIn) throws VelroniaException {

		if (fIn == null)
			throw new VelroniaException(
					StringDecoder
							.decode(""));
		if (!fIn.exists())
			throw new VelroniaException(
					StringDecoder.decode(""));
		if (!(fIn.getName().endsWith("") || fIn.getName()
				.endsWith("")))
			throw new VelroniaException(
					StringDecoder
							.decode(""));
		initialize(fIn.getParentFile(), fIn.getName().substring(0,
				fIn.getName().length() - 4));
	}

	/**
	 * Replace the data file with the given one
	 */
	private boolean replaceFile(File fIn) {
		File fReplacement = getMainFile();
		if (fReplacement.delete()) {
			return fIn.renameTo(fReplacement);
		}
		return false;
	}

	private File getMainFile() {
		return new File(cacheDir.getAbsolutePath() + TGlob.FILE_SEP
				+ fileName + SUFFIX);
	}

	/**
	 * This construct takes a directory for housekeeping and creates two files
	 * and maintains them
	 */
	public FileCache(File cacheDir, String fileName)
			throws VelroniaException {
		if (cacheDir == null)
			throw new VelroniaException(
					StringDecoder.decode(""));
		if (fileName == null)
			throw new VelroniaException(
					StringDecoder.decode(""));

		if (!cacheDir.isDirectory() || !cacheDir.exists()) {
			throw new VelroniaException(
					cacheDir.getAbsolutePath()
							+ StringDecoder
									.decode(""));
		}
		initialize(cacheDir, fileName);
	}

	/**
	 * Set up the fields and load the index into memory
	 */
	private void initialize(File cacheDir, String fileName) {
		readOnly = false;
		this.cacheDir = cacheDir;
		this.fileName = fileName;
		entries = new Hashtable<String, Lease>(5987);
		if (!readOnly) {
			load(entries);
			LoggingFW.log(10000, this, StringDecoder.decode("")
					+ entries.size());
		}
	}

	@Override
	public int getStatus(String key) {
		Lease lease = entries.get(key);
		if (lease == null)
			return 0;
		if (lease.getPriority() == 0)
			return 1;
		return 2;
	}

	public static void main(String args[]) {
		try {
			FileCache li = new FileCache(new File(
					StringDecoder.decode("")),
					StringDecoder.decode(""));

			File f1 = new File(
					StringDecoder
							.decode(""));

			File f2 = new File(
					StringDecoder
							.decode(""));

			File f3 = new File(
					StringDecoder
							.decode(""));

			li.storeFile(f1);
			li.storeFile(f2);
			li.storeFile(f3);
			li.save();
			
			byte[] aData = TGlob.readFileToBytes(f2);
			byte[] bData = li.readEntry(f2.getName());
			if (bData.length != aData.length) {
				System.out.println(StringDecoder
						.decode(""));
				return;
			}

			for (int ctr = 0; ctr < bData.length; ctr++) {
				if (bData[ctr] != aData[ctr]) {
					System.out.println(StringDecoder
							.decode("")
							+ ctr);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Build one index line with the zero-padded name length, the name and the
	 * begin and end offsets
	 */
	private String formatHeader(String name, String begin, String end) {
		StringBuffer sb = new StringBuffer(512);

		sb.append(TGlob.padStringR(""
				+ name.length(), 3, '0'));

		sb.append(new String(name)).append("").append(begin).append("")
				.append(end).append("").append("").append("")
				.append("");

		return sb.toString();
	}

	/** Save from memory to a file */
	@Override
	public synchronized void save() throws IOException {
		if (readOnly)
			throw new RuntimeException(
					StringDecoder
							.decode(""));

		Iterator iter = entries.values().iterator();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(
				getStoreFile()));
		while (iter.hasNext()) {
			String line = ((Lease) iter.next()).serialize() + "\r\n";
			out.write(line.getBytes());
		}
		out.flush();
		out.close();
	}

	/**
	 * Load the entire index into memory. Lines that cannot be parsed are
	 * logged and skipped
	 */
	private void load(Hashtable<String, Lease> entries) {
		File inputFile = getStoreFile();
		if (!inputFile.exists()) // no index file
			return;

		try {

			LineNumberReader lnr = new LineNumberReader(new FileReader(
					inputFile));
			String line = "";
			while ((line = lnr.readLine()) != null) {
				Lease ldx = new Lease();
				try {
					ldx.parse(line);
					entries.put(ldx.getPayload(), ldx);
				} catch (InvalidInputException e) {
					LoggingFW.log(30000, this, StringDecoder.decode("")
							+ e.getMessage());
				}
			}
			lnr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ e.getMessage(), e);
		}
	}

	/** This method marks an entry for deletion. The bytes stay in the data
	 * file until the data is compacted
	 */
	@Override
	public synchronized boolean markDeleted(String key) {
		Lease ldx = (Lease) entries.get(key);
		if (ldx != null) {
			ldx.setPriority(1); // Deleted Mode
			return true;
		}
		return false;
	}

	/** This is the method to vacuum the data. It removes the deleted entries and reclaims the space */
	@Override
	synchronized public void compact() {
		long time1 = System.currentTimeMillis();
		ArrayList array = new ArrayList(entries.values());
		Collections.sort(array);
		try {
			RandomAccessFile rafIn = openRandomAccess();

			File fTempOutput = new File(cacheDir.getAbsolutePath()
					+ TGlob.FILE_SEP + fileName + "");
			if (fTempOutput.exists())
				fTempOutput.delete();

			RandomAccessFile rafOut = new RandomAccessFile(fTempOutput, "");
			LoggingFW.log(10000, this, StringDecoder.decode("")
					+ entries.size()
					+ StringDecoder.decode("") + rafIn.length());
			entries.clear();
			int size = array.size();
			for (int ctr = 0; ctr < array.size(); ctr++) {
				Lease ldx = (Lease) array.get(ctr);
				if (ldx.getPriority() == 0) { // Normal mode

					long offset = ldx.getSequence();
					int length = (int) (ldx.getExpiry() - offset);
					byte[] content = new byte[length];
					rafIn.seek(offset);
					int iRead = 0;
					if ((iRead = rafIn.read(content)) != length) {
						LoggingFW.log(30000, this, StringDecoder.decode("")
								+ length + StringDecoder.decode("") + iRead);
						ldx.setPriority(1); // mark for deletion
						continue;
					}
					long sequence = rafOut.getFilePointer();
					writeEntry(ldx.getPayload(), content, content.length, ldx,
							rafOut, sequence);
					entries.put(ldx.getPayload(), ldx);
					if (array.size() != size) {
						LoggingFW.log(40000, this,
								StringDecoder.decode(""));
					}
				}
			}
			rafOut.close();
			save();

			long oldLength = rafIn.length();
			rafIn.close();

			if (!replaceFile(fTempOutput)) {
				LoggingFW.log(40000, this, StringDecoder.decode("")
						);
			}

			LoggingFW.log(10000, this, StringDecoder.decode("")
					+ entries.size() + StringDecoder.decode("") + oldLength
					+ StringDecoder.decode("")
					+ (System.currentTimeMillis() - time1)
					+ StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ e.getMessage(), e);
		}

	}

	/**
	 * Open the data file. Returns null if it cannot be opened
	 */
	private RandomAccessFile openRandomAccess() {
		try {
			String mode = StringDecoder.decode("");
			RandomAccessFile rafIn = new RandomAccessFile(getMainFile(), mode);
			return rafIn;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Read an entry from the disk
	 */
	@Override
	public synchronized byte[] readEntry(String key) throws IOException {
		Lease ldx = (Lease) entries.get(key);
		if (ldx == null)
			return null;

		long offset = ldx.getSequence();
		int length = (int) (ldx.getExpiry() - offset);
		byte[] content = new byte[length];
		RandomAccessFile rafIn = openRandomAccess();
		rafIn.seek(ldx.getSequence());

		int iRead = 0;
		if ((iRead = rafIn.read(content)) != length) {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
		}
		rafIn.close();
		return content;
	}

}
