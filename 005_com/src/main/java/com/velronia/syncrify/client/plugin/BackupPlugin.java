package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.FolderEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A plug-in of a backup profile: before a backup it prepares its data in a local folder (a
 * database dump, a script's output), which the backup then sends like a folder of the profile, and
 * after it it cleans up. The profile keeps its plug-ins with their settings and creates them through
 * {@link PluginFactory} from their type. Written from its implementations and callers; the members
 * below the abstract ones are the other names the callers use for them.
 */
public interface BackupPlugin {

	/** How the backup that a plug-in's tear-down follows has ended */
	enum TearDownStatus {
		TDS_SUCCESS, TDS_FAILURE
	}

	/** @return the type {@link PluginFactory#createPlugin(int)} creates this plug-in from */
	int getPluginType();

	/** Reads the plug-in's settings from its node of a profile's document */
	boolean readConfig(Document doc, Node node);

	/** Writes the plug-in's settings under its node of a profile's document */
	boolean writeConfig(Document doc, Node node);

	/**
	 * Prepares the plug-in's data before a backup of the profile.
	 * @param phase the run's phase: 1 or 2 for a check, 3 for a backup
	 * @param errors collects what went wrong
	 * @param serverBuild the server's build number
	 */
	boolean setUp(BackupProfile profile, int phase, StringBuffer errors, BackupListener listener, int serverBuild);

	/** Cleans up after a backup, or after a restore of the plug-in's data */
	boolean tearDown(int phase, TearDownStatus status, StringBuffer errors, BackupListener listener, int serverBuild);

	boolean isEnabled();

	void setEnabled(boolean enabled);

	/** Whether the plug-in keeps its output after a run */
	void setActive(boolean active);

	boolean isRunnable();

	/** @return the name of the plug-in's kind */
	String getDescription();

	/** @return the name the user gave this plug-in */
	String getFriendlyName();

	/** @return the plug-in's settings as HTML, for an e-mail or for the window */
	String renderTemplate(boolean simple);

	/** @return the files of the output folder that belong to the plug-in, null for all */
	FilenameFilter getFileFilter();

	/** @return the local file of a file of the plug-in's backup, the output folder for null */
	File resolveFile(String relativePath);

	/** @return the folder the plug-in writes its data to, null when it writes none */
	default File getOutputFolder() {
		return null;
	}

	/** @return the log of the plug-in's last run, null when it keeps none */
	default File getLogFile() {
		return null;
	}

	default String getDisplayName() {
		return getFriendlyName();
	}

	/** @return the plug-in's output folder as a folder of the profile, null when it writes none */
	default FolderEntry getFolderEntry() {
		File out = getOutputFolder();
		return out == null ? null : new FolderEntry(out.getAbsolutePath(), getFriendlyName(), getDisplayName());
	}

	/** @return the folder on the server that holds the plug-in's backup */
	default String getServerPath() {
		return getFriendlyName();
	}

	default File getBackupDirectory() {
		return getOutputFolder();
	}

	default File getLocalFolder() {
		return getOutputFolder();
	}

	default File getLocalRoot() {
		return getOutputFolder();
	}

	default File getOutputFile() {
		return getOutputFolder();
	}

	default FolderEntry getLocation() {
		return getFolderEntry();
	}

	default FolderEntry getBackupLocation() {
		return getFolderEntry();
	}

	default FolderEntry createFolderEntry() {
		return getFolderEntry();
	}

	default String getRootPath() {
		return getServerPath();
	}

	default String getRemotePath(String relativePath) {
		return relativePath == null ? getServerPath() : getServerPath() + "/" + relativePath;
	}

	default String getPluginName() {
		return getFriendlyName();
	}

	default String getMenuText() {
		return getDisplayName();
	}

	default boolean isIncluded() {
		return isEnabled();
	}

	default File prepare(String relativePath) {
		return resolveFile(relativePath);
	}
}
