/*
 * Holds the triggers loaded from a configuration file under the server home directory and runs
 * each one when the events framework reports a file action. The constructor loads the file before
 * registering with HandlerRegistry, so the list is filled before handle can be called. getTriggers
 * exposes the live list, addTrigger appends to it, and saveTriggers rewrites the same file from
 * it, one line per trigger.
 */
package com.velronia.wefmanager.auth;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.events.FileHandler;
import com.velronia.wefmanager.events.HandlerRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Manages all the triggers
 * 
 * 
 */
public class TriggerManager implements FileHandler {

	private static TriggerManager instance = null;
	/**
	 * This single list is shared by loading, adding, saving and running, and getTriggers hands it
	 * out directly, so a caller's edits change both what runs and what is saved.
	 */
	private List<Trigger> triggers = new ArrayList<Trigger>();

	private TriggerManager() {
		loadTriggers();
		HandlerRegistry.getInstance().addHandler(this);
	}	

	public void runTriggers(List<File> files, int action, String clientAddress, String user) {
		LoggingFW.log(10000, "Trigger.trigMgr", StringDecoder.decode("") + triggers.size());
		// Triggers run in list order; an ErrorCodeException from one is logged and the loop moves
		// on to the next.
		for (int i = 0; i < triggers.size(); i++) {
			try {
				Trigger t = (Trigger) triggers.get(i);
				t.execute(files, action, clientAddress, user);
			} catch (ErrorCodeException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
	}

	@Override
	public void handle(HttpServletRequest request, List<File> uploadedFiles, int action, String user, int msgCode, Object msgArgs, String filenameToOpen) {
		LoggingFW.log(10000, "Trigger.trigMgr", StringDecoder.decode("") + user + StringDecoder.decode("") + FileUtils.joinFileNames(uploadedFiles));

		// Below license level 3 no trigger runs at all.
		if (LicenseLimits.getInstance().getLevel() < 3) {
			LoggingFW.log(10000, "Trigger.trigMgr", StringDecoder.decode(""));
			return;
		}

		// Action 1 runs the triggers with action 2 and action 2 runs them with action 1; any other
		// action runs nothing.
		if (action == 1) {
			runTriggers(uploadedFiles, 2, ClientAddressResolver.getClientAddress(request), user);
		} else if (action == 2) {
			runTriggers(uploadedFiles, 1, ClientAddressResolver.getClientAddress(request), user);
		}
	}

	private void loadTriggers() {
		File file = getConfigFile();
		// A missing file leaves the list empty.
		if (! file.exists()) {
			return;
		}

		try {
			InputStream is = new FileInputStream(file);
			Reader reader = new InputStreamReader(is, "UTF-8");
			LineNumberReader reader2 = new LineNumberReader(reader);
			String line;
			while (true) {
				line = reader2.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();
				// Trimming first lets indented marker lines and whitespace-only lines be skipped
				// along with the rest.
				if (line.startsWith(StringDecoder.decode(""))) {
					continue;
				}
				if (line.length() == 0) {
					continue;
				}
				Trigger t = new Trigger();
				try {
					// A line that fails to parse is logged and dropped, so one bad line does not
					// stop the others from loading.
					t.parse(line);
					triggers.add(t);
				} catch (AppCheckedException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				}
			}

			reader.close();
			is.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	public void saveTriggers() {
		StringBuffer sb = new StringBuffer();
		// A header line comes first, then each trigger's getAttachment text, each line ending in
		// CRLF, and the whole file is rewritten as UTF-8.
		sb.append(StringDecoder.decode(""));
		sb.append("\r\n");
		for (int i = 0; i < triggers.size(); i++) {
			Trigger t = (Trigger) triggers.get(i);
			sb.append(t.getAttachment()).append("\r\n");
		}
		
		FileUtils.writeFile(getConfigFile(), sb.toString(), "UTF-8");
	}

	public static TriggerManager getInstance() {
		if (instance == null) {
			instance = new TriggerManager();
		}
		return instance;
	}

	private File getConfigFile() {
		return new File(ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode(""));
	}

	public void addTrigger(Trigger trigger) {
		triggers.add(trigger);
	}
}
