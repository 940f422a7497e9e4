/*
 * Provides a backup plugin whose data is a folder of files produced by a configured external
 * command, rather than a database dumped directly. performBackup runs that command only when
 * rebuild is 0, then succeeds only if a matching file in the data folder changed after the command
 * began. tearDown runs a second command only when rebuild is 2, while the restore file filter is
 * toggled around it. Settings come from two objects, the plugin-specific backupSettings and the
 * inherited settings, and both are read and written by ExchangeConfigXml. listBackedUpFiles merges
 * matching local files with the server's file list for this plugin's sub path.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.FileRecord;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.BackupEventListener;
import com.velronia.syncrify.client.SyncSource;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.ProfileFetcher;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ExchangeBackupPlugin extends PrePostPlugin implements BackupPlugin{

	private ExchangeConfig backupSettings;
	
	public ExchangeBackupPlugin(){
		backupSettings = new ExchangeConfig();
	}
	

	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public File getBackupFolder(String defaultDbName) {
		File file = new File(backupSettings.getDataFolder());
		return file;
	}

	@Override
	public boolean backupDatabase(String subFolder) {
		return true;
	}

	@Override
	public boolean performBackup(SyncSource ss, int rebuild, StringBuffer outputReason, BackupEventListener bel, int retainWorkFile ) {
		LoggingFW.log(20000, this, unnamed.G.L("") + rebuild);
		
		// Only rebuild 0 runs the command and checks the data folder; any other value returns true
		// without doing any work.
		if(rebuild == 0 ) {
			// The time is taken before the command starts, so files the command writes have a
			// later lastModified. For example, with startTime 1000, a file stamped 1500 counts but
			// one stamped 1000 does not, because the test is strictly greater.
			long startTime = System.currentTimeMillis(); 
			if(!runConfiguredCommand(outputReason, bel)){
				return false;
			}
			
			return hasFilesModifiedSince(startTime, outputReason);
		}
		
		return true;
	}

	
	/**
	 * Returns true once any file matching the include rule has lastModified after startTime.
	 * Otherwise it appends the localized message to sb and returns false, including when the
	 * folder has no matching files or cannot be listed.
	 */
	private boolean hasFilesModifiedSince(long startTime, StringBuffer sb) {
		FileFilterRules ffr = new FileFilterRules();
		ffr.addInclude(unnamed.G.L("")); 
		
		File folder = new File(backupSettings.getDataFolder());
		File excFiles[] = folder.listFiles(ffr);
		
		String modRequired = Localizer.getInstance().getMessage(unnamed.G.L("")); 
		
		// listFiles returns null when the folder is missing or is not a directory, and that case
		// is treated the same as an empty folder.
		if(excFiles == null || excFiles.length == 0){ // does this directory have any files to sync?
			sb.append(modRequired); 
			return false;
		}
		
		
		for(int i = 0; i<excFiles.length; i++){
			
			File file = excFiles[i];
			if(file.lastModified() > startTime){
				return true; // .. if it is modified since now, we are talking.
			}
		}

		sb.append(modRequired); 
		return false;  // none of the files in the directory have been modified.
	}
	
	@Override
	public boolean loadConfig(Document doc, Node plugin) {
		ExchangeConfigXml ecx = new ExchangeConfigXml();
		// The reader fills both the plugin-specific backupSettings and the inherited settings from
		// the same plugin node.
		ecx.readFromXml(doc,  plugin, backupSettings, settings);
		return true;
	}
	
	@Override
	public boolean saveConfig(Document doc, Node plugin) {
		ExchangeConfigXml ecx = new ExchangeConfigXml();
		ecx.writeToXml(doc, plugin, backupSettings, settings);
		return true;
	}

	
	@Override
	protected void setupOutput(OutputStream outputStream) {
		
		String nl = FileUtil.getLineSeparator();
		String s = unnamed.G.L("") + nl + unnamed.G.L(""); //$NON-NLS-1$
		try {
			// getBytes uses the platform default charset, and the two parts are joined with the
			// platform line separator.
			outputStream.write(s.getBytes());
		} catch (IOException e) {
			// A write failure is only logged at level 40000, so the caller never sees the
			// exception.
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage()); //$NON-NLS-1$
			
		}
		
	}

	@Override
	public boolean tearDown(int rebuild, TearDownStatus tearDownStatus, StringBuffer mailDetails, BackupEventListener bel, int retainWorkFile) {
		LoggingFW.log(20000, this, unnamed.G.L("") + rebuild +unnamed.G.L("") + tearDownStatus.name()); //$NON-NLS-1$

		// The teardown command runs only for rebuild 2, and only after setFileFilter has supplied
		// a filter; in every other case tearDown returns true.
		if(rebuild == 2){

			if(fileFilter != null){
				// The command is bracketed by moveUnselectedFiles(true) before it and
				// moveUnselectedFiles(false) after it, so the filter is switched back whether the
				// command returns true or false.
				fileFilter.moveUnselectedFiles(true);		
				// locateConfigFile yields null when the file is absent, and that null is passed on
				// to runCommand unchanged.
				boolean status = runCommand(mailDetails, bel, locateConfigFile());
				fileFilter.moveUnselectedFiles(false);
				return status == false? false: true; 
			}
		}
		
		return true;
	}

	/**
	 * Returns the absolute path of a fixed-name file inside the config folder, or null when that
	 * file does not exist.
	 */
	private String locateConfigFile(){
		File f = new File(backupSettings.getConfigFolder(), unnamed.G.L(""));
		if(f.exists()){
			return f.getAbsolutePath();
		}
		
		return null;
	}
	@Override
	public boolean isEnabled() {
		return settings.isEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		settings.setEnabled(enabled);
	}

	@Override
	public String toString() {
		return settings.getName();
	}

	@Override
	public File getDataPath() {
		return new File(backupSettings.getDataFolder());
	}
	
	@Override
	public FilenameFilter getFileFilter() {
		return fileFilter;
	}
	
	@Override
	public String renderTemplate(boolean isRestore) {

		// isRestore selects one of two template resources. A missing resource is logged, and an
		// empty string is returned instead of a rendered page.
		InputStream templateInputStream = getClass().getResourceAsStream(isRestore? unnamed.G.L("") : unnamed.G.L("")); //$NON-NLS-1$ //$NON-NLS-2$
		if(templateInputStream == null){
			LoggingFW.log(40000, this,unnamed.G.L("")); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}

		// The count stays 0 when the data folder is missing or cannot be listed.
		int bakFiles = 0;
		File backupFolder = new File(getBackupSettings().getDataFolder());
		if(backupFolder.exists()){
			FileFilterRules ffr = new FileFilterRules();
			ffr.addInclude(unnamed.G.L(""));
			File files[] = backupFolder.listFiles(ffr);
			if(files != null){
				bakFiles = files.length;
			}
		}
		
		String template = FileUtil.readStream(templateInputStream);

		// Hashtable rejects null values, so the default db name, the settings name and the pst
		// file name must all be non-null here. The folder and the count are converted to text by
		// concatenation.
		Hashtable<String, String> tagTable = new Hashtable<String, String>() ;
		
		tagTable.put(unnamed.G.L(""), getDefaultDbName()); //$NON-NLS-1$
		tagTable.put(unnamed.G.L(""), Localizer.getInstance().getMessage(unnamed.G.L(""))); //$NON-NLS-1$ //$NON-NLS-2$
		tagTable.put(unnamed.G.L(""), Localizer.getInstance().getMessage(unnamed.G.L(""))); //$NON-NLS-1$
		tagTable.put(unnamed.G.L(""), Localizer.getInstance().getMessage(unnamed.G.L(""))); //$NON-NLS-1$
		tagTable.put(unnamed.G.L(""), Localizer.getInstance().getMessage(unnamed.G.L(""))); //$NON-NLS-1$
		tagTable.put(unnamed.G.L(""),   getSettings().getName());
		tagTable.put(unnamed.G.L(""), getBackupSettings().getPstFileName());
		tagTable.put(unnamed.G.L(""),  "" + getBackupSettings().getDataFolder());
		tagTable.put(unnamed.G.L(""), "" + bakFiles); //$NON-NLS-1$
		
		return FileUtil.replaceTags(template, tagTable, unnamed.G.L(""));
	}
	
	
	/**
	 * Set through setFileFilter and read by tearDown and getFileFilter. A null filter is accepted,
	 * but any filter that is not a RestoreFileFilter fails the cast with ClassCastException.
	 */
	private RestoreFileFilter fileFilter = null;
	
	
	@Override
	public void setFileFilter(FilenameFilter restoreFilter) {
		this.fileFilter = (RestoreFileFilter) restoreFilter;
	}

	@Override
	public BackupFolder createBackupSource() {
		File file = getDataPath();
		
		// The source uses the absolute data path, the settings name as sub path and the fixed
		// database name, and it is flagged as a plugin source.
		BackupFolder backupFolder = new BackupFolder(file.getAbsolutePath(), getSubPath(), getDatabaseName());
		backupFolder.setPluginSource(true);
		return backupFolder;
	}


	public void setBackupSettings(ExchangeConfig backupSettings) {
		this.backupSettings = backupSettings;
	}


	
	public ExchangeConfig getBackupSettings() {
		return backupSettings;
	}


	@Override
	public String getDatabaseName() {
		return unnamed.G.L("");
	}


	@Override
	public String getSubPath() {
		return settings.getName();
	}
	
	/**
	 * Local names go in first, and server names are added only if no local file has the same name.
	 * For example, local [b] and server [a, b] give [a, b]. Repeats within the server list itself
	 * are not removed.
	 */
	public List<String> listBackedUpFiles(SyncSource ss) {
		List<String> results = new ArrayList<String>();
		
		// First, list the common files that are available locally
		File f = new File(getBackupSettings().getDataFolder());
		FileFilterRules ffRules = new FileFilterRules();
		ffRules.addInclude(unnamed.G.L(""));
		File commonFiles [] = f.listFiles(ffRules);

		Set<String> cmnFilesSet = new HashSet<String>(); 
		if(commonFiles != null){
			for (File file : commonFiles) {
				cmnFilesSet.add(file.getName());
				results.add(file.getName());
			}
		}
		
		// Now, get the list of files available on the server
		
		ProfileFetcher pf = new ProfileFetcher();
		try {
						
			int start = 0;
			
			String responseStr = pf.requestFileList(ss.getServerUrl(-1, false), ss.getUserName(), ss.getPassword(),
					ss.getProfileName(), ss.getClientId(), getSubPath(), false, false, false, false, start);

			List<FileRecord> fileRecords = pf.parseFileRecords(responseStr); 
			
			for (FileRecord fileRecord : fileRecords) {
				if(!cmnFilesSet.contains(fileRecord.getFileName())){ // skip if this file already exists in the list
					results.add(fileRecord.getFileName());
				}
			}
		} catch (IOException e ){
			
			LoggingFW.log(40000, this, unnamed.G.L("") +e.getMessage());
		}		
		
		// Sorting uses natural String order, which is case-sensitive, so "Z" comes before "a".
		Collections.sort(results);
	
		return results;
	}
	
	@Override
	public boolean performOldVersionUpgrades() {
		return false;
	}

	@Override
	public int getPluginType() {
		return 4;
	}

	@Override
	public String getDefaultDbName() {
		return unnamed.G.L("");
	}
}
