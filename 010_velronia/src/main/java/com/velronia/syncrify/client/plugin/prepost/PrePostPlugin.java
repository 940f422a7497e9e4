/*
 * Runs a user-configured script as a backup plugin, either at a matching backup event or at
 * teardown, depending on the enabled2 flag in its settings. Both paths go through
 * runConfiguredCommand into runCommand. runCommand launches the tokenized script path and sends
 * its output to the optional log file, and when a listener is given, a polling thread reports the
 * last output line to it. Settings are filled and stored through PrePostXmlSerializer in
 * loadConfig and saveConfig, and getTemplate fills a pre or post text resource from them.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.LineCapturingOutputStream;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.plugin.BackupPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

public class PrePostPlugin implements BackupPlugin {
	
	/**
	 * Replaced whole by setSettings or filled in place by loadConfig; each run reads the script
	 * path, log file and order from here at call time.
	 */
	protected PrePostSettings settings = new PrePostSettings(); 
	/**
	 * Recreated on each run and kept afterwards, so getLogText reports the last line of the most
	 * recent run.
	 */
	protected LineCapturingOutputStream logWriter;
	
	protected static final String emptyValue = ""; //$NON-NLS-1$

	/**
	 * Called with the fresh log writer before the process starts; it does nothing here and is
	 * protected so a subclass can attach to the output.
	 */
	protected void setupOutput(OutputStream stream) {
	}

	public PrePostSettings getSettings() {
		return settings;
	}

	@Override
	public FilenameFilter getFilenameFilter() {
		return null;
	}

	@Override
	public String getTemplate(boolean isPre)  {
		
		InputStream stream = this.getClass().getResourceAsStream(isPre==true ? StringDecoder.decode("") : StringDecoder.decode(""));
        // A missing template resource is logged and yields the empty value instead of an
        // exception.
        if (stream==null){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return emptyValue;
        }
        
        String template = FileUtil.readStream(stream);
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		values.put(StringDecoder.decode(""), getDisplayName());

		values.put(StringDecoder.decode(""), 	Localizer.getInstance().getMessage( StringDecoder.decode("")));
		values.put(StringDecoder.decode(""), 	Localizer.getInstance().getMessage( StringDecoder.decode("")));
		values.put(StringDecoder.decode(""), 	Localizer.getInstance().getMessage( StringDecoder.decode("")));

		values.put(StringDecoder.decode(""), 	getName());
		values.put(StringDecoder.decode(""),  getSettings().getScriptPath());
		values.put(StringDecoder.decode(""),  getSettings().getLogFile());
		
		// Each key in the table is replaced by its value in the template text, so the script path
		// and log file reflect the current settings.
		return FileUtil.replaceTokens(template, values, StringDecoder.decode(""));
	}

	@Override
	public String getLabel() {
		return null;
	}

	/**
	 * Runs the configured command when enabled2 is set and the event matches the configured order.
	 */
	@Override
	public boolean runOnEvent(BackupProfile profile, int order, StringBuffer errorMsg, BackupEventListener listener, int completionCode) {
		if (settings.isEnabled2()==true && order == settings.getOrder()){
			return runConfiguredCommand(errorMsg, listener);
		}
		// Not running counts as success, so the caller gets true.
		LoggingFW.log(10000, emptyValue, StringDecoder.decode("")+order);
		return true;
	}

	@Override
	public boolean saveConfig(Document doc, Node node){
		PrePostXmlSerializer pps = new PrePostXmlSerializer();
		pps.writeConfig(doc, node, settings);
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		settings.setEnabled(enabled);
	}

	protected boolean runCommand(StringBuffer error_msg, BackupEventListener listener, String scriptPath) {
		
		// A null or empty script path fails with an error message before any process is created.
		if (scriptPath == null || scriptPath.length() ==  0){
			error_msg.append(StringDecoder.decode(""));
			return false;
		}

		ProcessRunner pr = new ProcessRunner();
		
		CommandLine cmdLine = new CommandLine(scriptPath, ""); //$NON-NLS-1$
		
		// The configured script path is split into program and arguments, so it can carry
		// arguments.
		String args[] = cmdLine.tokenize(true);
		
		try {
			if (settings.getLogFile()!=null && settings.getLogFile().length()>0) {
				// The log file is opened in append mode, so successive runs accumulate in one
				// file; without a log file the stream only captures lines.
				logWriter =  new LineCapturingOutputStream(new FileOutputStream(new File(settings.getLogFile()), true)); 
			} else {
				logWriter =  new LineCapturingOutputStream(null);
			}
			
			setupOutput(logWriter);
			
			LoggingFW.log(10000, emptyValue, StringDecoder.decode("") +scriptPath);
			// Shows the last output line until the log writer is closed
			Runnable r = new Runnable() {
				public void run() {
					// Polls every 500 ms to show the last captured line and ends once runCommand
					// closes the writer after the process returns.
					while(!logWriter.isClosed()){
						FileUtil.sleep(500);
						listener.displayStatus(logWriter.getLastLine());
					}
				}
			};
			
			if (listener!=null){
				new Thread(r).start();
			}

			pr.closeStdin();
			// Stdout and stderr share the same writer, and this call blocks until the script
			// exits.
			int exitVal = pr.runWithInput(args, logWriter, logWriter, null );

			LoggingFW.log(20000, this, StringDecoder.decode("") +scriptPath +StringDecoder.decode("") + exitVal );
			if (logWriter!=null){
				logWriter.close();
			}
			// The exit value is only logged, so a script ending with a non-zero code still yields
			// true.
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			// The I/O error text goes into the caller's buffer, and false marks the run as failed.
			error_msg.append(e.getMessage());
			return false;
		}
	}

	@Override
	public void setQuiet(boolean quiet) {
		
	}

	@Override
	public boolean loadConfig(Document doc, Node node){
		PrePostXmlSerializer pps2 = new PrePostXmlSerializer();
		pps2.readConfig3(doc, node, settings);
		return true;
	}

	@Override
	public boolean runOnTearDown(int completionCode, TearDownStatus backupSessionStatus,
    			StringBuffer errorMsg, BackupEventListener listener, int transferedCount) {
		if (settings.isEnabled2()==false){
			// Teardown runs only when enabled2 is false. Order 1 runs on any completion code;
			// otherwise the codes must match, e.g. order 3 runs for completion code 3 but not for
			// 2.
			if (completionCode == settings.getOrder() || settings.getOrder() == 1 ) {
				return runConfiguredCommand(errorMsg, listener);
			}
		}
		return true;
	}

	@Override
	public String getCategory() {
		return emptyValue;
	}

	@Override
	public boolean isEnabled() {
		return settings.isEnabled();
	}
	@Override
	public String getDisplayName() {
		return StringDecoder.decode("");
	}

	@Override
	public boolean isAcceptable(String value) {
		return true;
	}

	public String getLogText() {
		// Empty before the first run.
		return logWriter==null ? emptyValue : logWriter.getLastLine();
	}

	@Override
	public File resolveFile(String decoratedPath) {
		return null;
	}

	protected boolean runConfiguredCommand(StringBuffer errorMsg, BackupEventListener listener) {
		return runCommand(errorMsg, listener, settings.getScriptPath());
	}
	
	@Override
	public String toString(){
		return settings.getName();
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public String getName() {
		return settings.getName();
	}

	@Override
	public File getIconFile() {
		return null;
	}

	@Override
	public BackupFolder getBackupFolder() {
		return null;
	}
	
	public void setSettings(PrePostSettings settings) {
		this.settings = settings;
		
	}

	@Override
	public int getPluginType() {
		return 2;
	}

}
