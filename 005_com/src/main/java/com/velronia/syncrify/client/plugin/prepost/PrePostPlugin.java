/*
 * Runs a user-configured command as a BackupPlugin, either before or after a backup. readConfig
 * and writeConfig move the PrePostSettings model to and from XML. setUp and tearDown use the
 * model's postScript flag and direction to decide whether the current call runs the command.
 * runScriptFile splits the model's command line on spaces and starts it through ProcessRunner,
 * with output captured by a LineCapturingStream; a background thread relays the latest line to the
 * listener until that stream is closed. The logWriter field is shared by that thread, getLogText
 * and the next run, which replaces it.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.LineCapturingStream;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PrePostPlugin implements BackupPlugin {

	/**
	 * Settings for the script. The constructor creates a default instance, so the getters and the
	 * phase checks work before readConfig or setModel is called.
	 */
	protected PrePostSettings model;
	protected static final String emptyString = "";
	protected LineCapturingStream logWriter;

	/** The server of the profile, which a plug-in downloads its helpers from */
	protected String serverUrl;

	public PrePostPlugin() {
		super();

		model = new PrePostSettings();

	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#readConfig(org.w3c.dom.Document,
	 *      org.w3c.dom.Node)
	 */
	public boolean readConfig(Document doc, Node n) {

		PrePostXmlSerializer m = new PrePostXmlSerializer();
		// Fills the existing model in place rather than replacing it, so a reference already
		// returned by getModel stays current. The method reports true whatever the XML holds.
		m.readConfig3(doc, n, model);

		return true;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getDescription()
	 */
	public String getDescription() {
		return emptyString;
	}

	/** @see com.velronia.syncrify.client.plugin.BackupPlugin#getPluginType() */
	public int getPluginType() {
		return 2;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Returns model of this plugin
	 */
	public PrePostSettings getModel() {
		return model;
	}

	public String getLogText() {
		// Before any script has run in this instance there is no stream, so the result is an empty
		// string rather than null.
		if (logWriter == null) {
			return emptyString;
		}
		return logWriter.getLine();
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getDisplayName()
	 */
	public String getDisplayName() {
		return StringDecoder.xorDecode("");
	}

	public PrePostSettings getPrePostSettings() {
		return model;
	}

	public void setPrePostSettings(PrePostSettings model) {
		this.model = model;
	}

	/**
	 * Sets the model
	 * 
	 * @param model
	 */
	public void setModel(PrePostSettings model) {
		this.model = model;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#tearDown
	 */
	public boolean tearDown(int phase, TearDownStatus status, StringBuffer errorBuffer, BackupListener listener,
			int instance) {

		// Runs only when postScript is false and either the phase equals the configured direction
		// or direction is 1, which matches every phase. For example, direction 0 with phase 2
		// returns true without running anything.
		if (model.isPostScript() == false && (phase == model.getDirection() || model.getDirection() == 1)) {
			return runScript(errorBuffer, listener);
		}
		return true;
	}

	protected boolean runScript(StringBuffer errorBuffer, BackupListener listener) {
		// getCommandLine joins shell, script path and arguments with single spaces, so shell sh,
		// script /opt/a.sh and argument -v give sh /opt/a.sh -v. It is null when no script path is
		// set, which takes the early return below.
		return runScriptFile(errorBuffer, listener, model.getCommandLine());
	}

	/**
	 * @param listener
	 * @param errorBuffer
	 * @param fName
	 *            A file name
	 */
	protected boolean runScriptFile(StringBuffer errorBuffer, final BackupListener listener, String fName) {

		// This command can be a file name, or a file name with path
		// or a command such as 'sh myfile.sh'
		if (fName == null || fName.length() == 0) {
			// A null or empty command appends a message for the caller and returns false without
			// starting a process.
			errorBuffer.append(StringDecoder.xorDecode(""));
			return false;
		}

		ProcessRunner cc = new ProcessRunner();

		// Splits on spaces into the program and its arguments, so sh /opt/a.sh -v becomes three
		// array entries.
		final TokenHolder df = new TokenHolder(fName, " ");
		String[] cmdArray = df.getAsStringArray(true);
		try {
			if (model.getLogPath() != null && model.getLogPath().length() > 0) {
				// Opens the log file in append mode, so output from earlier runs is kept. An
				// IOException here goes to the catch below.
				logWriter = new LineCapturingStream(new FileOutputStream(new File(model.getLogPath()), true));
			} else {
				// Without a log path the stream still captures lines for getLogText and the
				// listener.
				logWriter = new LineCapturingStream(null);
			}
			// Hook that lets a subclass receive the same stream before the process starts; it does
			// nothing in this class.
			attachOutput(logWriter);

			LoggingFW.log(10000, emptyString, StringDecoder.xorDecode("") //$NON-NLS-1$
					+ fName);
			if (listener != null) {
				// Polls every 500 ms and shows the latest captured line. The loop ends only after
				// the close below marks the stream closed.
				new Thread(new Runnable() {
					public void run() {
						while (!logWriter.isClosed()) {
							CommonUtil.sleep(500);
							listener.displayStatus(logWriter.getLine());
						}
					}
				}).start();
			}

			int exitCode;
			// The same capturing stream is passed for both stream arguments.
			exitCode = cc.run4(cmdArray, logWriter, logWriter, null);

			// The exit code is only logged, so once the process has run the method returns true
			// for any exit code.
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + fName + StringDecoder.xorDecode("") + exitCode);
			if (logWriter != null) {
				logWriter.close();
			}

		} catch (IOException e) {
			// Logs and appends the exception message so the caller can report it, then returns
			// false.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			errorBuffer.append(e.getMessage());
			return false;
		}

		return true;
	}

	protected void attachOutput(OutputStream os) {
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#resolveFile(java.lang.String)
	 */
	public File resolveFile(String relativeBackupPath) {
		return null;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#setUp
	 */
	public boolean setUp(BackupProfile profile, int remote, StringBuffer errorBuffer, BackupListener listener,
			int cycleNo) {

		// Runs only when postScript is true and remote equals direction. Unlike tearDown,
		// direction 1 gets no special case here; every other case logs the value and returns true.
		if (model.isPostScript() && remote == model.getDirection()) {
			return runScript(errorBuffer, listener);
		}
		LoggingFW.log(10000, emptyString, StringDecoder.xorDecode("") + remote);
		return true;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return model.getName();
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getFileFilter()
	 */
	public FilenameFilter getFileFilter() {
		return null;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getPhase()
	 */
	public int getPhase() {
		return 2;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#isEnabled()
	 */
	public boolean isEnabled() {
		return model.isEnabled();
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#renderTemplate(boolean)
	 */
	public String renderTemplate(boolean isEmail) {

		// The resource chosen by isEmail is loaded relative to this class. When it is missing, an
		// error is logged and an empty string returned.
		InputStream is = getClass().getResourceAsStream(isEmail ? StringDecoder.xorDecode("") : StringDecoder.xorDecode(""));
		if (is == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return emptyString;
		}
		String body = CommonUtil.readStream(is);
		// Hashtable rejects null values, so a null display name, message, script path or log path
		// makes the matching put throw NullPointerException.
		Hashtable<String, String> h = new Hashtable<String, String>();

		h.put(StringDecoder.xorDecode(""), getDisplayName());

		h.put(StringDecoder.xorDecode(""), Messages.getInstance().getString(StringDecoder.xorDecode("")));
		h.put(StringDecoder.xorDecode(""), Messages.getInstance().getString(StringDecoder.xorDecode("")));
		h.put(StringDecoder.xorDecode(""), Messages.getInstance().getString(StringDecoder.xorDecode("")));

		h.put(StringDecoder.xorDecode(""), getFriendlyName());
		h.put(StringDecoder.xorDecode(""), getModel().getScriptPath());
		h.put(StringDecoder.xorDecode(""), getModel().getLogPath());

		// Replaces the placeholders in the template body with the values collected above.
		return CommonUtil.substitute(body, h, StringDecoder.xorDecode(""));
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getLogFile()
	 */
	public File getLogFile() {
		return null;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getLogPath()
	 */
	public String getLogPath() {
		return null;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getFriendlyName()
	 */
	public String getFriendlyName() {
		return model.getName();
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#getOptionsPanel()
	 */
	public FolderEntry getOptionsPanel() {
		return null;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#isRunnable()
	 */
	public boolean isRunnable() {
		return false;
	}

	/**
	 * Sets the enabled (active ) variable in the model to 'true' if active is
	 * true; false otherwise
	 * 
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#setActive(boolean)
	 */
	public void setActive(boolean active) {
		// Changes the model's enabled flag, which isEnabled reads; setEnabled below leaves the
		// model unchanged.
		model.setEnabled(active);
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) {
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#acceptsPath(java.lang.String)
	 */
	public boolean acceptsPath(String relativePath) {
		return true;
	}

	/**
	 * @see com.velronia.syncrify.client.plugin.BackupPlugin#writeConfig(org.w3c.dom.Document,
	 *      org.w3c.dom.Node)
	 */
	public boolean writeConfig(Document doc, Node n) {

		PrePostXmlSerializer m = new PrePostXmlSerializer();
		// Writes the current model under the given node and reports true regardless.
		m.writeConfig(doc, n, model);

		return true;
	}

}
