/*
 * Runs a backup-phase step that fills a local folder by running a script, and exposes that folder
 * to the backup as a hidden source. In phase 0, setUp runs the script and then requires that a
 * matching file in the local folder changed after the run began. In phase 2, when a filter is set,
 * tearDown runs a config-file script while the filter moves unselected files. The settings object
 * is the state shared by every method. readConfig and writeConfig load and save it, renderTemplate
 * shows it as HTML, and listEntries merges local files with the server's catalog.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.ConfigBase;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;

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

public class ExchangeSyncPlugin extends PrePostPlugin implements BackupPlugin {

	/**
	 * Stays null until setFilter is called, and tearDown does nothing while it is null. setFilter
	 * casts its argument, so passing any other FilenameFilter type throws ClassCastException.
	 */
	private RestoreFileFilter filter = null;
	/**
	 * Filled by readConfig, replaced wholesale by setSettings, and read by every path-based
	 * method, so a replacement takes effect on the next call.
	 */
	private ExchangeConfig settings = new ExchangeConfig();
	
	public void setFilter(FilenameFilter f) {
		filter = (RestoreFileFilter) f;
	}
	
	public ExchangeConfig getSettings() {
		return settings;
	}
	
	@Override
	public String toString() {
		return model.getName();
	}

	@Override
	public String getDescription() {
		return unnamed.StringDecoder.decode("");
	}

	@Override
	public FilenameFilter getFileFilter() {
		return filter;
	}

	@Override
	public boolean readConfig(Document doc, Node root) {

		// Always reports success; any problem inside the reader does not change the result.
		new ExchangeConfigIO().read(doc, root, settings, model);
		return true;
	}
	
	@Override
	public File getLogFile() {
		// Returns the local export folder itself, not a file inside it. getOptionsPanel builds its
		// hidden entry from this path.
		return new File(settings.getLocalFolder());
	}
	

	@Override
	public boolean acceptsPath(String path){
		return true;
	}

	@Override
	public String getDisplayName() {
		return unnamed.StringDecoder.decode("");
	}

	@Override
	public String renderTemplate(boolean readonly) {

		InputStream in; 
		// The readonly flag picks one of two bundled templates. If that resource is missing, the
		// method logs the problem and returns an empty string instead of HTML.
		if ( (in = getClass().getResourceAsStream(readonly ? unnamed.StringDecoder.decode("") : unnamed.StringDecoder.decode(""))) == null) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
			return ("");
		}
		
		// Count the matching files in the export folder
		int fileUsed = 0;
		File exportFolder;
		// The count stays 0 when the folder is missing or listFiles returns null. For example,
		// three matching files produce the value "3" in the template.
		if ( (exportFolder = new File(getSettings().getLocalFolder())).exists()) {
			PatternFileFilter filter = new PatternFileFilter();
			filter.addInclude(unnamed.StringDecoder.decode(""));
			File[] files;
			if ( (files = exportFolder.listFiles(filter)) != null) {
				fileUsed = files.length;
			}
		}
		
		String html = CommonUtil.readString(in);
		Hashtable<String,String> h = new Hashtable<String,String>();
		h.put(unnamed.StringDecoder.decode(""), getDisplayName());
		h.put(unnamed.StringDecoder.decode(""), Localizer.getInstance().getText(unnamed.StringDecoder.decode("")));
		h.put(unnamed.StringDecoder.decode(""), Localizer.getInstance().getText(unnamed.StringDecoder.decode("")));
		h.put(unnamed.StringDecoder.decode(""), Localizer.getInstance().getText(unnamed.StringDecoder.decode("")));
		h.put(unnamed.StringDecoder.decode(""), Localizer.getInstance().getText(unnamed.StringDecoder.decode("")));
		h.put(unnamed.StringDecoder.decode(""), getModel().getName());
		h.put(unnamed.StringDecoder.decode(""), getSettings().getPstFileName());
		h.put(unnamed.StringDecoder.decode(""), new StringBuilder().insert(0, getSettings().getLocalFolder()).toString());
		h.put(unnamed.StringDecoder.decode(""), fileUsed+"");
		String out = null;
		// Every value placed in the table is substituted into the template text, using the same
		// placeholder syntax for each key.
		out = CommonUtil.substitute(html, h, unnamed.StringDecoder.decode(""));
		return out;

	}

	@Override
	public String getFriendlyName() {		
		return model.getName();
	}

	@Override
	public boolean isEnabled() {
		return model.isEnabled();
	}

	@Override
	public int getPhase() {
		return 4; 
	}

	@Override
	public void setActive(boolean b) {
		model.setEnabled(b);
	}

	@Override
	public boolean isRunnable() {
		return false;
	}

	private String findConfigFile() {
		File toLoad;
		// Returns null when the file is absent, and tearDown passes that null straight to
		// runScriptFile.
		if ( (toLoad = new File(settings.getScriptsPath(), unnamed.StringDecoder.decode(""))).exists() )
			return toLoad.getAbsolutePath();
		return null;
	}
	
	public void setSettings(ExchangeConfig appSettings) {
		settings = appSettings;	
	}

	/**
	 * <p>Only for phase 0: takes the current time, runs the task and then checks
	 * that at least one exported file was modified after that time.</p>
	 */
	@Override
	public boolean setUp(BackupProfile client, int phase, StringBuffer notification, BackupListener callback, int exitCode) {
		
		LoggingFW.log(20000, this, unnamed.StringDecoder.decode("")+phase);
	
		boolean ret = true;

		if (phase == 0) {
			// The time is taken before the script runs, so files the script writes count as newer.
			// For example, with ts=1000, a file modified at 1500 passes, while one at exactly 1000
			// fails because the test is strict.
			long ts = System.currentTimeMillis();
			// A failed script ends the phase at once, without checking the files.
			if (!runScript(notification, callback)) return false;
			ret = hasModifiedSince(ts, notification);
		}		

		return ret;		
	}
	

	@Override
	public File resolveFile(String virtualPath) {
		// Ignores virtualPath; every path resolves to the local folder.
		return  new File(settings.getLocalFolder());
	}

	@Override
	protected void attachOutput(OutputStream out) {
		// Writes the time stamp. 
		String time = (new StringBuilder(unnamed.StringDecoder.decode(""))).append(CommonUtil.formatTimestamp(System.currentTimeMillis())).append(unnamed.StringDecoder.decode("")).toString();
		try {
			// getBytes uses the platform default charset. A write failure is only logged, never
			// rethrown.
			out.write(time.getBytes());
		} catch (IOException e) {
			LoggingFW.log(40000, this, (new StringBuilder()).append(unnamed.StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	@Override
	public String getLogPath() {
		return null;
	}

	/**
	 * <p>For phase 2 with a filter set: runs the task with the config file from the
	 * scripts folder while the filter is switched on.
	 */
	@Override
	public boolean tearDown(int phase, TearDownStatus status, StringBuffer notification, BackupListener callback, int exitCode) {
		
		LoggingFW.log(20000, this, unnamed.StringDecoder.decode("")+phase+unnamed.StringDecoder.decode("")+status.name());
		
		if (phase != 2 || filter == null) return true;
		
		// Moving is switched on only for this one script run. The result is saved before switching
		// it off, so the off call also runs when the script fails.
		filter.moveUnselectedFiles(true);
		boolean ret = runScriptFile(notification, callback, findConfigFile());
		filter.moveUnselectedFiles(false);
		
		if (!ret) return false;
		
		return true;
	}

	@Override
	public FolderEntry getOptionsPanel() {
		
		File folder = getLogFile();
		
		FolderEntry iop = new FolderEntry(folder.getAbsolutePath(), getFriendlyName(), getDescription());
		// Hidden so that the folder is backed up without appearing as an ordinary folder entry.
		iop.setHidden(true);
		
		return iop;
	}

	public List<String> listEntries(BackupProfile client) {
		
		List<String> files = new ArrayList<String>();
		File folder = new File(getSettings().getLocalFolder());

		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(unnamed.StringDecoder.decode(""));
		File[] children = folder.listFiles(filter);

		// Holds the local names so that catalog entries already present locally are not listed
		// twice.
		Set<String> localhashes = new HashSet<String>();
		if (children != null) {
			for (File f: children) {
				localhashes.add(f.getName());
				files.add(f.getName());
			}
		}		
		
		try {
			// Adds the catalog entries that are not present locally
			BackupExecutor crad = new BackupExecutor();
			// If the request or parsing throws IOException, the error is logged and only the local
			// names are returned.
			String cat = crad.requestFileList(client.getServerUrl(-1, false), client.getUserName(), client.getPassword(), client.getProfileName(), client.getClientId(), getFriendlyName(), false, false, false, false, 0);
			List<ConfigBase> allentries = crad.parseFileList(cat);
			for (ConfigBase e: allentries) {
				if (!localhashes.contains(e.getName())) {
					files.add(e.getName());
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, (new StringBuilder()).append(unnamed.StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		
		// Sorts local and remote names together in natural string order.
		Collections.sort(files);
		return files;		
	}

	@Override
	public boolean writeConfig(Document doc, Node parent) {
		new ExchangeConfigIO().write(doc, parent, settings, model);
		return true;
	}

	private boolean hasModifiedSince(long ts, StringBuffer notification) {

		PatternFileFilter wavfilter = new PatternFileFilter();
		wavfilter.addInclude(unnamed.StringDecoder.decode(""));

		File startFolder = new File(settings.getLocalFolder());
		File[] fts = startFolder.listFiles(wavfilter);
		String txt = Localizer.getInstance().getText(unnamed.StringDecoder.decode(""));
		
		// A missing folder and an empty one give the same notification text and result as files
		// that are all too old.
		if (fts == null || fts.length == 0) {
			notification.append(txt);
			return false;
		}
		
		// Returns on the first newer file, so a single fresh export is enough.
		for (int i=0; i<fts.length; i++) {
			if (fts[i].lastModified() > ts) {
				return true;
			}
		}
		
		notification.append(txt);
		return false;
	}
}
