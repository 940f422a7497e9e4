/*
 * Command-line front end that runs a profile backup, lists backed-up files, or runs a built-in
 * default job, depending on the argument count. It passes itself to BackupRunner as the progress
 * listener, so all job progress is printed to the console. Errors go to standard error; info,
 * status and per-file messages go to standard output.
 */
package com.velronia.syncrify.api;

import unnamed.StringDecoder;

import java.io.File;
import java.util.List;

/**
 * This class may be used to do backup and restore operations from the command line.  
 */
public class CommandLineTool implements ProgressListener {

	private void runJob(String profileName) {
		// Passing this object as the listener routes the runner's status, error and completion
		// callbacks to this class's console output.
		BackupRunner runner = new BackupRunner(this);
		runner.backupAccount(profileName);
	}

	@Override
	public boolean isAborted() {
		return false;
	}

	@Override
	public void backupCompleted(int resultCode, long bytesCopied) {
		// The result code is checked as -1, then 0, and any other value gets the third message.
		if (resultCode == -1) {
			System.out.println(StringDecoder.xorDecode(""));
			return;
		}
		if (resultCode == 0) {
			System.out.println(StringDecoder.xorDecode(""));
			return;
		}
		System.out.println(StringDecoder.xorDecode(""));
	}

	/**
	 * Lists the given folder first, then each direct subfolder once. Deeper levels are not
	 * visited, and a null list from the runner skips that folder without stopping the loop.
	 */
	private void listFiles(String profileName, String localOrRemote, String folderToProcess) {
		File folder = new File(folderToProcess);
		// A folder that does not exist ends the listing before any runner is created.
		if (!folder.exists()) {
			System.out.println(StringDecoder.xorDecode(""));
			return;
		}
		BackupRunner runner = new BackupRunner(this);
		List<FileEntry> fileList = runner.listBackupFiles(profileName, localOrRemote, folder, false);
		if (fileList == null) {
			return;
		}
		for (int i=0; i<fileList.size(); i++) {
			System.out.println(fileList.get(i).toString());
		}
		File[] files = folder.listFiles();
		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory()) {
				fileList = runner.listBackupFiles(profileName, localOrRemote, files[i], false);
				if (fileList == null) {
					continue;
				}
				for (int j=0; j<fileList.size(); j++) {
					System.out.println(fileList.get(j).toString());
				}
			}
		}
	}

	@Override
	public void displayInfo(String message) {
		System.out.println(message);
	}

	@Override
	public void fileProcessed(String fileName, int result, long progress) {
		System.out.println(fileName + StringDecoder.xorDecode("") + describeCode(result) + StringDecoder.xorDecode("") + progress + StringDecoder.xorDecode(""));
	}

	/**
	 * Maps the five MODE_ result constants inherited from ProgressListener to text; any other code
	 * falls through to the message after the switch.
	 */
	private String describeCode(int result) {
		switch (result) {
		case MODE_ONE: return StringDecoder.xorDecode("");
		case MODE_TWO: return StringDecoder.xorDecode("");
		case MODE_THREE: return StringDecoder.xorDecode("");
		case MODE_FOUR: return StringDecoder.xorDecode("");
		case MODE_FIVE: return StringDecoder.xorDecode("");
		}
		return StringDecoder.xorDecode("");
	}
	
	/**
	 * @param args If one parameter is given, it launches a backup operation, [0]:profile name
	 * If three parameters are given, it lists the backed up files, [0]:profile name, [1]:listing type, [2] folder to process
	 * Otherwise a default backup job is run.
	 */
	public static void main(String[] args) {
		// Exactly one argument runs a profile backup, exactly three list files, and any other
		// count, including none, runs the default job.
		if (args.length == 1) {
			CommandLineTool tool = new CommandLineTool();
			tool.runJob(args[0]);
			return;
		}
		if (args.length == 3) {
			CommandLineTool tool = new CommandLineTool();
			tool.listFiles(args[0], args[1], args[2]);
		} else {
			CommandLineTool tool = new CommandLineTool();
			tool.runDefaultJob();
		}
	}
	
	@Override
	public void displayError(String message) {
		System.err.println(message);
	}

	/**
	 * Builds a request with fixed values and runs it through BackupRunner.runBackup, which copies
	 * these fields into an unsaved, unscheduled profile.
	 */
	private void runDefaultJob() {
		BackupRequest backupReq = new BackupRequest();
		backupReq.setRecursive(true);
		backupReq.setEnabled(false);
		backupReq.setSourceLabel(StringDecoder.xorDecode(""));
		backupReq.setFolderName("");
		backupReq.setFilter(StringDecoder.xorDecode(""));
		backupReq.setSourceFile(new File(StringDecoder.xorDecode("")));
		backupReq.setMode(0);
		backupReq.setTargetPath(StringDecoder.xorDecode(""));
		BackupRunner runner = new BackupRunner(this);
		runner.runBackup(backupReq);
	}

	@Override
	public void displayStatus(String message) {
		System.out.println(message);
	}
}
