package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import unnamed.StringDecoder;

public class ArchiveMessageSearcher {

	static {
		ArchiveCleaner.start();
	}

	public static final String EMPTY = "";
	File[] listedFiles;
	private String searchMode = null;
	private String dateString=null;
	private String filterText;
	private boolean regexMode;
	private String outputDir;
	private int minNumber;
	private int maxNumber;
	private int storageType;


	private String extractEntry(ZipEntry entry, ZipFile zipFile) {

		try {

			String name = entry.getName();
			String originalName = name;

			File unzipcontent = new File(outputDir + File.separator + "" + File.separator);
			if (!unzipcontent.exists())
				// Create a directory
				unzipcontent.mkdirs();


			// Read and write the entries
			FileOutputStream writer;
			writer = new FileOutputStream(resolveEntryFile(unzipcontent, name));

			BufferedInputStream reader = new BufferedInputStream(zipFile.getInputStream(entry));

			int siz = (int) entry.getSize();
			byte[] byteArray = new byte[siz];
			reader.read(byteArray, 0, siz);
			writer.write(byteArray);
			writer.close();
			reader.close();

			// Extract the companion entry as well
			name = name.replaceAll(StringDecoder.decode(""), "");
			ZipEntry companion = zipFile.getEntry(name);
			writer = new FileOutputStream(resolveEntryFile(unzipcontent, name));
			reader = new BufferedInputStream(zipFile.getInputStream(companion));
			siz = (int) companion.getSize();
			byteArray = new byte[siz];
			reader.read(byteArray, 0, siz);
			writer.write(byteArray);
			writer.close();
			reader.close();

			return File.separator + "" + File.separator + originalName;

		} catch (IOException e) {
			LoggingFW.log(40000,
					this,StringDecoder.decode("")+ entry.getName() +
					StringDecoder.decode("")+zipFile.getName());
			return null;
		}

	}

	/**
	 * Returns the file for the given entry name inside the base folder
	 * @param baseDir
	 * @param name
	 * @return
	 * @throws IOException if the name points outside of the base folder
	 */
	private static File resolveEntryFile(File baseDir, String name) throws IOException {
		File target = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath))
			throw new IOException("Entry name points outside of the output folder: " + name);
		return target;
	}

	/**
	 * Builds a new name from the base part of the given name, the postfix and the
	 * next value of the default counter
	 * @param fullName
	 * @param postfix
	 * @return
	 */
	private static String appendToBaseName(String fullName, String postfix) {
		String ext = "";
		int extCharPos = fullName.lastIndexOf(ext);
		String counter = new StringBuilder(String.valueOf(PersistentCounter.getInstance().increment(StringDecoder.decode("")))).toString();
		String baseName = fullName.substring(0, fullName.lastIndexOf("", extCharPos-1));
		fullName = baseName+""+postfix+"" + counter;
		return fullName;
	}

	public static int countInputFiles(){
		File inputDir = null;
		inputDir = new File(RulesEngine.resolveKey(2, "") + File.separator+ StringDecoder.decode(""));
		String[] entries = inputDir.list();
		return entries.length;

	}
	public void configure(String searchMode, String dateString, String filterText, boolean regexMode, int minNumber, int maxNumber, int storageType ){
		this.searchMode = searchMode;
		this.dateString = dateString;
		this.filterText = filterText;
		this.regexMode = regexMode;
		this.minNumber = minNumber;
		this.maxNumber = maxNumber;
		this.storageType = storageType;

		this.outputDir = RulesEngine.resolveKey(storageType, dateString);

	}
	/**
	 * Returns a list of messages by searching the header part of every packet
	 * @param files
	 * @return
	 */
	private ArrayList<MessageFileHolder> findByHeader(File [] files){

		String entryName = null;
		ZipEntry entry = null;
		ZipFile zipFile = null;
		ArrayList<MessageFileHolder> xmlNames = new ArrayList<MessageFileHolder>();

		for (int i = 0; i < files.length; i++) {
			if (files[i] != null){
				try {
					zipFile = new ZipFile(files[i]);

					// Look up all the entries
					Enumeration<?> entries = zipFile.entries();

					// Read entry by entry
					while (entries.hasMoreElements()) {

						// Get the entries from the list
						entry = (ZipEntry) entries.nextElement();

						if (entry.getName().endsWith(StringDecoder.decode(""))){

							MailParser mp = null;
							try {
								mp = readPacket(entry, zipFile);
							} catch (Exception ex) {
								LoggingFW.log(40000,
										this,StringDecoder.decode("")+entry.getName()+
										StringDecoder.decode("")+ex.getMessage());
								continue;
							}

							String header = mp.getHeader("", EMPTY);
							if (header != null && header.equals(filterText)){
								entryName = entry.getName();
								entryName = extractEntry(entry, zipFile);
								try {
									xmlNames.add(new MessageFileHolder(entryName, storageType, false));
								} catch (VelroniaException ea) {
									ea.printStackTrace();
									LoggingFW.log(10000, this, ea.getMessage());
								}
							}
						}


					}

				} catch (ZipException ea) {
					LoggingFW.log(10000, this, ea.getMessage());
				} catch (IOException e) {
					LoggingFW.log(10000, this, e.getMessage());
				}

			}
		}
		return xmlNames;
	}

	/**
	 * Returns a list of messages by searching the entire packet content including the attachments
	 * @param files
	 * @return
	 */
	private ArrayList<MessageFileHolder> findByContent(File [] files){

		String entryName = null;
		ZipEntry entry = null;
		ZipFile zipFile = null;
		ArrayList<MessageFileHolder> xmlNames = new ArrayList<MessageFileHolder>();
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null){
				try {
					zipFile = new ZipFile(files[i]);

					// Look up all the entries
					Enumeration<?> entries = zipFile.entries();

					// Read entry by entry
					while (entries.hasMoreElements()) {

						// Get the entries from the list
						entry = (ZipEntry) entries.nextElement();

						if (entry.getName().endsWith(StringDecoder.decode(""))){
							byte [] bytes = readEntryBytes(entry, zipFile);
							if (bytes != null ){
								String contentAsStr = new String (bytes);
								if (matchesFilter(contentAsStr)){
									entryName = entry.getName();
									entryName = extractEntry(entry, zipFile);
									try {
										xmlNames.add(new MessageFileHolder(entryName, storageType, false));
									} catch (VelroniaException ea) {
										LoggingFW.log(10000, this, ea.getMessage());
									}
								}
							}
						}
					}

				} catch (ZipException ea) {
					LoggingFW.log(10000, this, ea.getMessage());
				} catch (IOException e) {
					LoggingFW.log(10000, this, e.getMessage());
				}

			}
		}
		return xmlNames;
	}

	/**
	 * Returns true if the textual content of this packet in 'contentAsStr' matches
	 * the filterString under the option 'regex search' on/off
	 * @param contentAsStr
	 * @return
	 */
	private boolean matchesFilter(String contentAsStr) {

		// If Regular Expressions search is selected
		if(regexMode){
			return RegexUtil.containsPattern(contentAsStr, filterText);
		}
		// Regular text based search is selected
		else{
			if (contentAsStr.toLowerCase().indexOf(filterText.toLowerCase())>=0)
				return true;
			else
				return false;
		}

	}

	// Returns the number found between the first and the second separator of the name
	private static int parseNumberFromName(String name) throws InvalidInputException{

		name = name.substring(0,name.length()-4);
		int firstSeparator, secondSeparator;
		int recNumber = 0;

		try {
			firstSeparator = name.indexOf("");
			secondSeparator = name.indexOf("", firstSeparator+1);
			recNumber = Integer.parseInt(name.substring(firstSeparator+1,secondSeparator));
		} catch (NumberFormatException e) {
			throw new InvalidInputException(name+ StringDecoder.decode(""));
		} catch (Exception e) {
			throw new InvalidInputException(name+ StringDecoder.decode("")+e.getMessage());
		}

		return recNumber;

	}

	/**
	 * Returns a list of messages by searching the number from the filenames
	 * @param files
	 * @return
	 */
	private ArrayList<MessageFileHolder> findByNumberRange(File [] files){

		String entryName = null;
		ZipEntry entry = null;
		ZipFile zipFile = null;
		ArrayList<MessageFileHolder> xmlNames = new ArrayList<MessageFileHolder>();

		for (int i = 0; i < files.length; i++) {
			if (files[i] != null){
				try {
					zipFile = new ZipFile(files[i]);

					// Look up all the entries
					Enumeration<?> entries = zipFile.entries();

					// Read entry by entry
					while (entries.hasMoreElements()) {

						// Get the entries from the list
						entry = (ZipEntry) entries.nextElement();

						if (entry.getName().endsWith(StringDecoder.decode(""))){
							int msgNumber = 0;
							try {
								msgNumber = parseNumberFromName(entry.getName());
							} catch (InvalidInputException e) {
								continue;
							}
							if (msgNumber >= minNumber){
								if (msgNumber <= maxNumber){
									entryName = entry.getName();
									entryName = extractEntry(entry, zipFile);
									try {
										xmlNames.add(new MessageFileHolder(entryName, storageType, false));
									} catch (VelroniaException ea) {
										LoggingFW.log(10000, this, ea.getMessage());
									}
								}
							}
						}
					}

				} catch (ZipException ea) {
					LoggingFW.log(10000, this, ea.getMessage());
				} catch (IOException e) {
					LoggingFW.log(10000, this, e.getMessage());
				}

			}
		}
		return xmlNames;
	}

	/**
	 * Returns the output dir
	 * @return
	 */
	public String getOutputDir() {
		return outputDir;
	}

	/**
	 * Returns the output dir with a trailing file separator
	 * @return
	 */
	public String getOutputDirWithSeparator() {
		return outputDir +File.separator;
	}

	/**
	 * Reads the packet or the attachment entry from an archived file and
	 * returns the content as byte array.
	 * @param entry
	 * @param zipFile
	 * @return
	 */
	private byte[] readEntryBytes(ZipEntry entry, ZipFile zipFile) {

		byte[] byteArray;
		try {
			// Read the entry
			BufferedInputStream reader = new BufferedInputStream(zipFile.getInputStream(entry));

			int siz = (int) entry.getSize();
			byteArray = new byte[siz];
			reader.read(byteArray, 0, siz);
			reader.close();
			return  byteArray;

		} catch (IOException e) {
			LoggingFW.log(40000,
					this,StringDecoder.decode("")+entry.getName()+
					StringDecoder.decode("")+zipFile.getName());

			return "".getBytes();
		}

	}

	/**
	 * Reads the packet from the zip entry and returns it as a parser
	 * @param entry
	 * @param zipFile
	 * @return
	 */
	private MailParser readPacket(ZipEntry entry, ZipFile zipFile) throws Exception{

		byte[] byteArray;
		// Read the entry
		byteArray = readEntryBytes(entry, zipFile);

		// Create and return the parser
		return new MailParser(byteArray);
	}

	/**
	 * 	Returns list of archive files for a date
	 * @param dir
	 * @param dateStr
	 * @return
	 * @throws InvalidInputException
	 */
	public File [] listFilesByDate(String dir, String dateStr) throws InvalidInputException {

		File repository = new File(dir);

		// Check for validity of the folder
		if (!repository.isDirectory() || !repository.exists()){
			LoggingFW.log(40000,
					this,StringDecoder.decode("")+dir+
					StringDecoder.decode(""));
			return null;
		}

		// Build file list
		try {
			Date d = TGlob.dateStrToDate(dateStr);

			listedFiles = repository.listFiles(new DateNameFilter(d));

			if (listedFiles==null || listedFiles.length == 0)
				LoggingFW.log(10000,
						this,StringDecoder.decode("")+dateStr+
						StringDecoder.decode("")+repository);

			return listedFiles;

		} catch (InvalidInputException e) {

			LoggingFW.log(10000,
					this,StringDecoder.decode("")+dateStr+
					StringDecoder.decode("")+e.getMessage());
			throw new InvalidInputException(e.getMessage());
		}

	}

	/**
	 * Imports an archive file by copying it and its companion under a new name built
	 * from the current date string, and adds the new file to the cache of its profile.
	 * @return
	 */
	public String importArchiveFile(String fileName){

		String xmlFileName = fileName.substring("".length()+2, fileName.length());

		// Build the new name from the current date string
		xmlFileName = appendToBaseName(xmlFileName, TGlob.calculateDateString()) + StringDecoder.decode("");
		String outDir = MessageFileHolder.parseFileDate(fileName);

		File f1 = new File(RulesEngine.resolveKey(storageType, outDir) + TGlob.FILE_SEP+fileName);
		File f2 = new File(RulesEngine.resolveKey(storageType, outDir) + TGlob.FILE_SEP+xmlFileName);

		File d1 = new File(RulesEngine.resolveKey(storageType, outDir) + TGlob.FILE_SEP+fileName.substring(0, fileName.length()-4)+"");
		File d2 = new File(RulesEngine.resolveKey(storageType, outDir) + TGlob.FILE_SEP+xmlFileName.substring(0, xmlFileName.length()-4)+"");

		// Copy the file and its companion under the new name
		try {

			FileOutputStream writer = new FileOutputStream(f2);
			BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f1));

			int siz = (int) f1.length();
			byte[] byteArray = new byte[siz];
			reader.read(byteArray, 0, siz);
			writer.write(byteArray);
			writer.close();
			reader.close();

			writer = new FileOutputStream(d2);
			reader = new BufferedInputStream(new FileInputStream(d1));

			siz = (int) d1.length();
			byteArray = new byte[siz];
			reader.read(byteArray, 0, siz);
			writer.write(byteArray);
			writer.close();
			reader.close();

		} catch (FileNotFoundException e) {
			LoggingFW.log(40000,
					this,
					e.getMessage());
			return null;
		} catch (IOException e) {
			LoggingFW.log(40000,
					this,
					e.getMessage());
			return null;
		}

		// Add the information about this packet into the cache
		try {
			MessageFileHolder mh = new MessageFileHolder(xmlFileName, storageType);
			CacheManager.getInstance().getCache(mh.getProfileId()).addToCache(mh);
		} catch (VelroniaException e) {
			LoggingFW.log(40000,
					this,
					e.getMessage());
			return null;
		}

		return xmlFileName;

	}
	public File [] getFiles(){
		return listedFiles;
	}

	/**
	 * Returns the name of search method
	 * @return
	 */
	public String getSearchMode() {
		return searchMode;
	}

	public ArchiveMessageSearcher(){
		filterText = null;
		regexMode = false;
		outputDir = null;
		listedFiles = null;
 	}

	public static int countCacheFiles(){
		File cacheDir;
		String[] entries = null;

		cacheDir = new File(RulesEngine.resolveKey(0, "") + File.separator+ StringDecoder.decode(""));
		entries = cacheDir.list();
		return entries.length;

	}

	public static int countOutputFiles(){
		File outputDir;
		String[] entries = null;

		outputDir = new File(RulesEngine.resolveKey(1, "") + File.separator+ StringDecoder.decode(""));
		entries = outputDir.list();
		return entries.length;

	}

	/**
	 * Return the date string for this search.
	 * @return
	 */
	public String getDateString() {
		return dateString;
	}

	/**
	 * Return the name of storage type being searched, or null for an unknown type.
	 * @return
	 */
	public String getTypeName() {
		if (storageType == 0)
			return StringDecoder.decode("");
		else if (storageType == 1)
			return StringDecoder.decode("");
		else if (storageType == 2)
			return StringDecoder.decode("");
		else
			return null;
	}

	public int getType() {
		return storageType;
	}

	/**
	 * Searches the given archive files with the configured search mode and returns
	 * the matching messages, or null for an unknown search mode.
	 * @param fileList
	 * @return
	 */
	public ArrayList<MessageFileHolder> searchArchives(File [] fileList){

		if (searchMode.equals(""))
			return findByHeader(fileList);
		else if (searchMode.equals(StringDecoder.decode("")))
			return findByContent(fileList);
		else if (searchMode.equals(""))
			return findByNumberRange(fileList);

		return null;
	}

	public String getFilterText() {
		return filterText;
	}

	public boolean isRegexMode() {
		return regexMode;
	}

}
