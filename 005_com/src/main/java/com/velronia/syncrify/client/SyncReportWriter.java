package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.api.FileEntry;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.TransferStats;
import com.velronia.syncrify.util.IgnoredFiles;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a report of the file entries of a backup profile's folders
 * and writes it, with a header and a summary, to a temporary file.
 */

public class SyncReportWriter  {
	/**
	 * Passes the encoded content of the report file on to the backup executor.
	 */
	protected void reportFile(File f) {
		String msg = null;
		String sb = new StringBuilder(StringDecoder.xorDecode("")).append(this.profile.getProfileName()).append(StringDecoder.xorDecode("")).append(NetAddresses.getHostNameSilently()).toString();

		byte[] logContent = null;
		boolean b = false;
		try {
			logContent = CommonUtil.readFileBytes(f);
			msg = new String(Base64FileUtil.encodeBase64(logContent));
			b = true;
		} catch (FileNotFoundException e) {
			msg = new StringBuilder(StringDecoder.xorDecode("")).append(f).toString();
		} catch (IOException e) {
			msg = new StringBuilder(StringDecoder.xorDecode("")).append(f).append(StringDecoder.xorDecode("")).append(e.getMessage()).toString(); 
		} catch (Throwable unexpectedProblem) {
			msg = new StringBuilder(StringDecoder.xorDecode("")).append(f).append(StringDecoder.xorDecode("")).append(unexpectedProblem.getMessage()).toString(); 												
		}

		String url = profile.getServerUrl(-1, false);
		
		new BackupExecutor().sendNotification(url, profile.getUserName(), profile.getPassword(), StringDecoder.xorDecode(""), sb, msg, true, b);
	}
	
	private void writeEntries(PrintWriter pw, TransferStats s, BackupProfile bp, File file, String basePath, boolean ignoreBeforeDate) throws VelroniaException, IOException {

		/* Stop early if the settings ask for it */
		if (settings.isEnabled()) {
			return;
		}
		
		/* Skip the whole folder if it is excluded */
		if (bp.shouldSkip(basePath, file, settings.getLogDirectory())) {
			LoggingFW.log(10000, "", new StringBuilder(StringDecoder.xorDecode("")).append(file.toString()).toString());
			return;
		}

		this.settings.clearSetting(Messages.getInstance().getMessage(StringDecoder.xorDecode(""), file.getAbsolutePath()));
		
		/* Get the entries of this folder */
		List<FileEntry> listFE = bp.getFileEntries(basePath, file, settings.getRetentionDays());
		if (listFE==null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			s.addEntry(new StringBuilder(StringDecoder.xorDecode("")).append(file.getAbsolutePath()).toString());
			return;
		}
		
		/* Analyze each file entry */
		for (int i = 0; i <listFE.size(); i++) {
			
			/* If file entry is an actual a folder, skip */
			if ( ((FileEntry)listFE.get(i)).getFile().isDirectory() ) {
				continue;				// Folders are handled by the recursive scan
			}
			
			/* If the entry is excluded, stop processing this folder */
			if (bp.shouldSkip(basePath, ((FileEntry)listFE.get(i)).getFile(), settings.getLogDirectory())) {
				LoggingFW.log(10000, "", new StringBuilder(StringDecoder.xorDecode("")).append(file.toString()).toString());
				return;
			}	
			
			/* If file entry is of ignored type, skip */
			if (IgnoredFiles.isIgnored( ((FileEntry)listFE.get(i)).getFile() )) {
				continue;
			}			
			
			/* When requested, successful entries are only counted, not listed */
			if (ignoreBeforeDate && ((FileEntry)listFE.get(i)).getStatus()==6) {
				s.incrementSuccesses();
				continue;
			}
			
			/* 
			 * Count the entry by its state
			 */
			if (((FileEntry)listFE.get(i)).getStatus()==1 ) {
				s.incrementErrors();
			} 
			if (((FileEntry)listFE.get(i)).getStatus()==4 )	 {
				s.incrementDownloads();
			} 
			if (((FileEntry)listFE.get(i)).getStatus()==3 )	 {
				s.incrementDeletions();
			} 
			if (((FileEntry)listFE.get(i)).getStatus()==2 )	 {
				s.incrementUploads();
			} 
			if (((FileEntry)listFE.get(i)).getStatus()==5 )	 {
				s.incrementSkipped();
			} 
			if (((FileEntry)listFE.get(i)).getStatus()==6 )	 {
				s.incrementSuccesses();
			} 
			
			String midPath = ((FileEntry)listFE.get(i)).getFile().getAbsolutePath();
			midPath = CommonUtil.toDisplayPath(midPath, null);
			
			pw.println(StringDecoder.xorDecode(""));
				pw.println(new StringBuilder(StringDecoder.xorDecode("")).append(midPath).append(StringDecoder.xorDecode("")).toString());
				pw.println(new StringBuilder(StringDecoder.xorDecode("")).append(((FileEntry)listFE.get(i)).getStatusText()).append(StringDecoder.xorDecode("")).toString());
				pw.println(new StringBuilder(StringDecoder.xorDecode("")).append(((FileEntry)listFE.get(i)).getFormattedSize()).append(StringDecoder.xorDecode("")).toString());
				pw.println(new StringBuilder(StringDecoder.xorDecode("")).append(((FileEntry)listFE.get(i)).getFormattedModifiedTime()).append(StringDecoder.xorDecode("")).toString());
				pw.println(new StringBuilder(StringDecoder.xorDecode("")).append(((FileEntry)listFE.get(i)).getFormattedLastModified()).append(StringDecoder.xorDecode("")).toString());
				pw.println(new StringBuilder(StringDecoder.xorDecode("")).append(((FileEntry)listFE.get(i)).getStatusDescription()).append(StringDecoder.xorDecode("")).toString());
			pw.println(StringDecoder.xorDecode(""));
				
		}
		
	}
	
	private BackupProfile profile;
	
	private SettingsSource settings;
	
	
	/* Internal variables */
	private String rootPath;
	private File rootDirectory;
	private static final String EMPTY = "";
	
	/**
	 * Whether successful entries are only counted and left out of the listing
	 */
	private boolean reportEnabled;
	
	/**
	 * Constructor of the class with all
	 * the required attributes 
	 * 
	 * @param bp			The backup profile
	 * @param rootFolder	Folder to be scanned
	 * @param sourcePath	Base path of the scanned folder
	 * @param store			The settings to use
	 * @param reportEnabled	Whether successful entries are only counted
	 */
	public SyncReportWriter(BackupProfile bp, File rootFolder, String sourcePath, SettingsSource store, boolean reportEnabled) {
		super();
		this.settings = store;
		this.profile = bp;
		this.reportEnabled = reportEnabled;
		rootDirectory = rootFolder;
		rootPath = sourcePath;
	}
	

	public void generate() throws IOException {
		File outFile = null; 
		outFile = TempFileManager.getInstance().createTempFile(StringDecoder.xorDecode(""), true, StringDecoder.xorDecode(""));
		
		PrintWriter pw = openWriter(outFile);
		TransferStats s = new TransferStats();
		
		/* ================================== SCAN THE REQUESTED DIRECTORY ================================== */		
		if (this.rootDirectory==null || !this.rootDirectory.exists()) {
			
			try {

				/*
				 * Without a usable root directory, scan the folders
				 * of the profile, skipping those the profile excludes
				 */
				
				List<FolderEntry> fed = profile.getFolders();
				File f = null;
				
				for (Iterator<FolderEntry> it=fed.iterator(); it.hasNext(); ) {
					FolderEntry fe = (FolderEntry) it.next();

					if (profile.isFolderSkipped(fe)) {
						continue;
					}
					
					f = new File(fe.getBasePath());
					scanDirectory(pw, s, profile, f, f.getAbsolutePath(), reportEnabled);
				}
				
				
				List<BackupPlugin> bpl = profile.getPlugins();
				File backupDir;
				FolderEntry fe;
				// Scan the folders of the plug-ins:
				for (BackupPlugin backupPlugin : bpl) { 
					backupDir = backupPlugin.getBackupDirectory();
					fe = backupPlugin.getFolderEntry();
					
					// Check validity of artifacts
					if (fe == null || backupDir == null) {
						continue;
					}
					
					profile.getFolders().add( fe );
					scanDirectory(pw, s, profile, backupDir, backupDir.getAbsolutePath(), reportEnabled);
					profile.getFolders().remove( fe );
				
				}
				
			} catch(VelroniaException e) {
				s.addEntry(e.getMessage());
			} catch(IOException e) {
				if (e instanceof UnknownHostException) {
					s.addEntry(new StringBuilder(String.valueOf(e.getMessage())).append(StringDecoder.xorDecode("")).toString());						
				} else
					s.addEntry(e.getMessage());
			}
			
		} else {
			
			// Scan the given root directory
			
			try {
				scanDirectory(pw, s, profile, rootDirectory, rootPath, reportEnabled);							
			} catch(VelroniaException e) {
				s.addEntry(e.getMessage());
			} catch(IOException e) {
				if (e instanceof UnknownHostException) {
					s.addEntry(new StringBuilder(String.valueOf(e.getMessage())).append(StringDecoder.xorDecode("")).toString());						
				} else
					s.addEntry(e.getMessage());
			}
			
		}
		
		/*
		 * Produce summary 
		 */
		writeSummary(pw, s);

		pw.close();
		
		settings.load(outFile);
	}

	
	public SyncReportWriter(String sName) throws InvalidInputException {
		this.profile = new BackupProfile(sName);
		if (!profile.isValid()) {
			throw new InvalidInputException(new StringBuilder(StringDecoder.xorDecode("")).append(sName).append(StringDecoder.xorDecode("")).toString());
		}
		
		this.reportEnabled = true;

		BackupExecutor be = new BackupExecutor();
		BackupStats stats = be.getStats(profile.getServerUrl(0, false), profile.getUserName(), profile.getPassword(),  profile.getProfileName());

		this.settings = new SettingsSource() {

			@Override
			public boolean isEnabled() {
				return false;
			}

			@Override
			public String getLogDirectory() {
				if (stats==null)
					return EMPTY;

				return stats.description;
			}

			@Override
			public int getRetentionDays() {
				return 0;
			}

			@Override
			public void setLogDirectory(String logDirectory) {
			}

			@Override
			public String getSetting(String key) {
				return new ResourceResolver().resolveLocalizedName(key);
			}

			@Override
			public void load(File outFile) {
				reportFile(outFile);
			}

			@Override
			public void clearSetting(String key) {
			}
			
		}; 
	
	}
	
	
	/**
	 * Opens the report file and writes the header into it.
	 * 
	 * @param outFile	The report file
	 * @return			The writer of the report
	 * @throws IOException
	 */
	private PrintWriter openWriter(File outFile) throws IOException {
		PrintWriter pw = new PrintWriter(outFile);

		/** Read the header and update it */
		InputStream is = this.getClass().getResourceAsStream(settings.getSetting(StringDecoder.xorDecode("")));
		if (is != null) {
			String head = CommonUtil.readStream(is);
			Hashtable<String, String> ht = new Hashtable<String, String>();
			ht.put(StringDecoder.xorDecode(""), CommonUtil.getCurrentTimestamp());
			pw.println(CommonUtil.expandPlaceholders(head, ht, StringDecoder.xorDecode("")));
		}

		return pw;
	}	
	
	
	/**
	 * Recursively scans the specified directory
	 * 
	 * @param pw				The writer to write to 
	 * @param s					The statistics to update
	 * @param bp				The backup profile
	 * @param scanRoot			The directory to scan and analyze
	 * @param sourcePath		The base path of the scan
	 * @param ignoreBeforeDate	Whether successful entries are only counted
	 */
	private void scanDirectory(PrintWriter pw, TransferStats s, BackupProfile bp, File scanRoot, String sourcePath, boolean ignoreBeforeDate) throws VelroniaException, IOException {

		/* Check if scan should be aborted prematurely */
		if (settings.isEnabled()) {
			return;
		}
		
		writeEntries(pw, s, bp, scanRoot, sourcePath, ignoreBeforeDate);
		
		File[] files;
		if( (files = scanRoot.listFiles())==null) {
			s.addEntry(new StringBuilder(StringDecoder.xorDecode("")).append(scanRoot.getAbsolutePath()).toString());
			
		} else {
			// Recursively handle folders
			for( int i=0; i < files.length; i++) {
				if (files[i].isDirectory()) {

					scanDirectory(pw, s, bp, files[i], sourcePath, ignoreBeforeDate);
				}	
			}
		}
	
	}
	

	private void writeSummary(PrintWriter pw, TransferStats s) throws IOException {
		
		String summary = null;
		
		InputStream is = this.getClass().getResourceAsStream(settings.getSetting(StringDecoder.xorDecode("")));
		NumberFormat nf = new DecimalFormat(StringDecoder.xorDecode(""));
		
		if (is != null) {
			summary = CommonUtil.readStream(is);
			
			Hashtable<String, String> ht = new Hashtable<String, String>();
			ht.put(StringDecoder.xorDecode(""), nf.format(s.getErrors()));
			ht.put(StringDecoder.xorDecode(""), nf.format(s.getUploads()));
			ht.put(StringDecoder.xorDecode(""), nf.format(s.getDownloads()));
			ht.put(StringDecoder.xorDecode(""), nf.format(s.getDeletions()));
			ht.put(StringDecoder.xorDecode(""), nf.format(s.getSuccesses()));
			ht.put(StringDecoder.xorDecode(""), nf.format(s.getTotalCount()));
			
			if (s.joinEntries() != null && s.joinEntries().length() > 0)
				ht.put(StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(s.joinEntries()).append(StringDecoder.xorDecode("")).toString());
			else
				ht.put(StringDecoder.xorDecode(""), " ");
			
			pw.println(CommonUtil.expandPlaceholders(summary, ht, StringDecoder.xorDecode("")));
		}
	}
	
}
