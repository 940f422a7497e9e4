/*
 * Command-line driver for BackupClient that also acts as its SyncListener, so each callback the
 * client makes is printed to standard output, or to standard error for errors. main picks one of
 * three runs by argument count: one argument backs up a named account, three list scanned file
 * entries for a local folder and its direct subfolders, and any other count builds an enabled,
 * non-recursive BackupSettings and starts a backup with it. isBackupAborted always answers false,
 * so a run is never cancelled from here.
 */
package com.velronia.syncrify.api;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Very simple class to demonstrate how API to perform backup can be used
 */
public class ConsoleReporter implements SyncListener {

	private void runTestSequence() {
		BackupSettings profile = new BackupSettings();
		profile.setEnabled(true);
		profile.setRecursive(false);
		
		profile.setName(StringDecoder.decode(""));
		profile.setFolderName("");
		profile.setStatusText(StringDecoder.decode(""));

		File localRootFolder = new File(StringDecoder.decode(""));
		profile.setFolder(localRootFolder);
		profile.setMode(0);
		profile.setErrorText(StringDecoder.decode(""));
		
		// Passing this reporter as the listener routes every progress, status and completion
		// callback of the run to the methods below.
		BackupClient client = new BackupClient(this);
		client.startBackup(profile);
	}

	@Override
	public void backupCompleted(int status, long dataSent) {
		// Three outcomes are told apart: -1, 0, and any other status each print their own message.
		if(status == -1) {
			System.out.println(StringDecoder.decode(""));
		} else if(status == 0) {
			System.out.println(StringDecoder.decode(""));		
		} else {
			System.out.println(StringDecoder.decode(""));
		}
	}

	@Override
	public void displayError(String e) {
		System.err.println(e);
	}

	@Override
	public void displayInfoMessage(String m) {
		System.out.println(m);
	}

	@Override
	public void displayStatus(String s) {
		System.out.println(s);
	}

	@Override
	public void fileProcessed(String file, int result, long bytes) {
		// Each printed line joins the file path, the text that describeStatus gives for the result
		// code, and the byte count.
		System.out.println(file +
				StringDecoder.decode("") + describeStatus(result) + 
				StringDecoder.decode("") + bytes + StringDecoder.decode(""));
	}

	@Override
	public boolean isBackupAborted() {
		return false;
	}
	
	/**
	 * Result codes 1 through 5 each map to their own text; any other code, including 0 or a
	 * negative one, falls through to the final return.
	 */
	private String describeStatus(int result){
		switch(result){
		case 1:
			return StringDecoder.decode("");
		case 2:
			return StringDecoder.decode("");
		case 3:
			return StringDecoder.decode("");
		case 4:
			return StringDecoder.decode("");
		case 5:
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}

	private void runWithSingleArg(String accountname) {
		BackupClient client = new BackupClient( this);
		client.backupAccount(accountname);
	}		
	
	private void printListings(String serverUrl, String profileName, String folder) {
		File localRoot = new File(folder);
		// A missing folder prints a message and stops before any client is created.
		if(!localRoot.exists()){
			System.out.println(StringDecoder.decode(""));
			return;
		}

		BackupClient client = new BackupClient(this);
		List entries = client.scanFiles(serverUrl, profileName, localRoot, false);
		// A null list from the root scan ends the run, so no subfolder is scanned.
		if(entries == null){
			return;
		}
		for (int i = 0; i < entries.size(); i++) {
			FileEntry entry = (FileEntry) entries.get(i);
			System.out.println(entry.toString());
		}

		// Only direct subdirectories get their own scanFiles call, one level deep; plain files at
		// the root are skipped, and a null result moves on to the next folder.
		File[] files = localRoot.listFiles();
		for (int i=0; i<files.length; i++){
			if(files[i].isDirectory()){
				entries = client.scanFiles(serverUrl, profileName, files[i], false);
				if(entries == null){
					continue;
				}
				for (int j = 0; j < entries.size(); j++) {
					FileEntry entry = (FileEntry) entries.get(j);
					System.out.println(entry.toString());
				}
			}
		}
	}

	public static void main(String args[]) {
		if(args.length == 1){
			new ConsoleReporter().runWithSingleArg(args[0]);
		} else if(args.length == 3) {
			new ConsoleReporter().printListings(args[0], args[1], args[2]);
		} else {
			new ConsoleReporter().runTestSequence();
		}
		
	}
	
	
}
