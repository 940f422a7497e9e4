/*
 * Drives a FileManager from a console menu. main builds the manager from a prompted directory and
 * store name, then calls menu until it returns false; each choice runs one private method that
 * calls a FileManager operation and prints the result. Every operation goes through the shared
 * fMgr field, and most also read directory, so option 1 must succeed before the other options can
 * run. The stress test starts worker threads that share fMgr, allFiles and threadStatus with the
 * menu thread. Each worker repeatedly picks a random file and adds, deletes or purges it according
 * to the state contains reports, until option 9 sets stopThreads.
 */
package com.velronia.commons.util.filemgr;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Interactive console tool for exercising a FileManager: adding, deleting,
 * validating and purging files, plus a multi-threaded stress test.
 */
public class FileManagerTester {
	
	/**
	 * Set only by createFileObject, so it stays null until a manager has been built for an
	 * existing directory.
	 */
	private FileManager fMgr;
	private File directory=null;
	private String fileName = null;
	/**
	 * Candidate files for the stress test, listed by a worker that finds the array null or empty
	 * and then reused by later workers.
	 */
	private File[] allFiles = null;
	/**
	 * One status line per worker, indexed by worker id; it is reallocated on each start, so option
	 * 10 shows only the latest run.
	 */
	private String[] threadStatus;
	/**
	 * Each worker checks this flag before its loop and on every pass, so workers end within about
	 * one sleep interval after option 9.
	 */
	private boolean stopThreads;
	
	public static void main(String[] args) {
		FileManagerTester fm = new FileManagerTester();
		
		// Create the file object that will be used for testing the functionality
		fm.createFileObject();
		while (fm.menu()) {}
	}
	
	private void addFiles() {
		String fileName = TGlob.prompt("Enter file name or wildcard: ", "*.eml");
		// A name starting with * is taken as an extension filter: "*.eml" passes ".eml" to
		// acceptExtension by dropping the first character.
		if (fileName.startsWith("*")) {
			// A wildcard file name was entered
			long startTime = System.currentTimeMillis();
			FilenameFilterAdapter filter = new FilenameFilterAdapter();
			filter.acceptExtension(fileName.substring(1));
			File[] selectedFiles = FileManagerTester.this.directory.listFiles(filter);
			System.out.println("Total selected files = " + selectedFiles.length);
			for (int i=0; i<selectedFiles.length; i++) {
				try {
					// Errors are caught per file, so one failing file does not stop the rest of
					// the batch.
					fMgr.addFile(selectedFiles[i]);
					System.out.print(".");
					// Breaks the line of dots at i = 0, 100, 200 and so on, so the first line
					// holds one dot and later lines hold 100.
					if (i % 100 == 0)
						System.out.println("");
				} catch (IOException ex) {
					System.out.println("Error: " + ex.getMessage());
				}
			}
			System.out.println("Files added in "+ (System.currentTimeMillis() - startTime) + " ms");
		} else {
			// Most likely, a file name has been entered
			try {
				// A plain name is resolved against the working directory, not against the chosen
				// directory.
				fMgr.addFile(new File(fileName)); 
			} catch (IOException ex) {
				System.out.println("Error: " + ex.getMessage());
			}
		}
	}
	
	
	private void createFileObject() {
		directory = new File(TGlob.prompt("Enter directory name: ", "c:/corpus/SpamEmails"));
		this.fileName = TGlob.prompt("File name: ", "SpamCorpus");
		
		if (!directory.exists()) {
			System.out.println("Invalid directory name.");
			// Returning here leaves fMgr as it was, so any manager built earlier stays in use.
			return;
		}
		
		try {
			// If the constructor throws, the exception is ignored and fMgr keeps its previous
			// value.
			fMgr = new FileManager(directory, fileName);
		} catch (VelroniaException ex) {}
	}
	
	private void deleteFile() {
		String fileName = TGlob.prompt("Enter file name or type xxx to randomly delete muliple files: ", "00001_-400_20050522_250970.eml");
		
		if (fileName == null || fileName.length()==0)
			// Since the user did not enter anything as file name, nothing can be deleted
			System.out.println("File not found");
		else if (fileName.equals("xxx")) {
			int numFiles = Integer.parseInt(TGlob.prompt("How many files do you want to delete: ", "100"));
			
			// The list is fetched once, and names deleted in the loop stay in it; the contains
			// check skips them, so numFiles counts attempts rather than deletions.
			List<String> files = fMgr.getValidFileNames();
			
			for (int i=0; i<numFiles; i++) {
				int rIndex = TGlob.getARandomInt(0, files.size() - 1);
				// 1 means the file is present and valid
				if (fMgr.contains(files.get(rIndex).toString()) == 1) {
					System.out.println("Removing " + files.get(rIndex).toString());
					fMgr.deleteFile(files.get(rIndex).toString());
				}
			}
		} else {
			if (this.fMgr.deleteFile(fileName))
				System.out.println("File deleted successfully");
			else
				System.out.println("File not found");
		}
	}
	
	
	private void displayStats() {
		System.out.println("Total file count: " + fMgr.getTotalFileCount());
		System.out.println("Total deleted files: " + fMgr.getDeletedFileCount());
	}
	
	private boolean menu() {
		System.out.println("---------------- SELECT AN OPTION ---------------------------------");
		System.out.println("1 - Create File Object");
		System.out.println("2 - Add Files");
		System.out.println("3 - Delete a file");
		System.out.println("4 - Validate file contents");
		System.out.println("5 - Purge");
		System.out.println("6 - Display statistics");
		System.out.println("7 - Save");
		System.out.println("8 - Start multi-threaded test");
		System.out.println("9 - Stop multi-threaded test");
		System.out.println("10 - Show thread status");
		System.out.println("11 - Repair Index");
		System.out.println("X - Exit");
		
		String answer = TGlob.prompt("Enter a value --> ", "x");
		
		// Only lowercase x ends the loop; any unrecognised answer redisplays the menu because the
		// method returns true.
		if (answer.equals("x"))
			return false;
		else if (answer.equals("1"))
			createFileObject();
		else if (answer.equals("2"))
			addFiles();
		else if (answer.equals("3"))
			deleteFile();
		else if (answer.equals("4"))
			validate();
		else if (answer.equals("5"))
			purge();
		else if (answer.equals("6"))
			displayStats();
		else if (answer.equals("7"))
			save();
		else if (answer.equals("8"))
			startMultiThreadedTest();
		else if (answer.equals("9"))
			stopMultiThreadedTest();
		else if (answer.equals("10"))
			showThreadStatus();
		else if (answer.equals("11"))
			repairIndex();
		return true;
	}
	
	
	private void purge() {
		fMgr.purge();
	}
	
	private void repairIndex() {
		if (fMgr.recreateIndexFromDataFile())
			System.out.println("Index recreated successfully.");
		else
			System.out.println("Error occurred while recreating index.");
	}
	
	private void save() {
		try {
			fMgr.save();
			System.out.println("Successfully saved");
		} catch (IOException ex) {
			System.out.println("Error: " + ex.getMessage());
		}
	}
	
	private void showThreadStatus() {
		// The array is null until the first stress test run.
		if (this.threadStatus == null || this.threadStatus.length==0)
			System.out.println("No information available.");
		else {
			for (int i=0; i<this.threadStatus.length; i++)
				System.out.println(i+1 + " - " + this.threadStatus[i]);
		}
	}
	
	private void startMultiThreadedTest() {
		// Cleared before starting, so a new run is not stopped at once by an earlier stop request.
		stopThreads = false;
		int howMany = Integer.parseInt(TGlob.prompt("How many threads: ", "10"));
		threadStatus = new String[howMany];
		
		for (int i=0; i<howMany; i++) {
			// Each worker receives its own slot index in threadStatus.
			ThreadWorker worker = new ThreadWorker(i);
			new Thread(worker).start();
		}
	}
	
	private void stopMultiThreadedTest() {
		stopThreads = true;
	}
	
	class ThreadWorker implements Runnable {
		int id;
		
		ThreadWorker(int id) {
			this.id = id;
		}
		
		public void run() {
			threadWork(id);
		}
		
	}
	
	
	private void threadWork(int id) {
		if (stopThreads)
			return;
		
		// Collect the candidate files once, shared by all threads
		if (allFiles==null  || allFiles.length==0) {
			FilenameFilterAdapter filter = new FilenameFilterAdapter();
			filter.acceptExtension(".eml");
			filter.acceptExtension(".rsn");
			allFiles = directory.listFiles(filter);
		}
		
		int rIndex;
		int totalAdd=0, totalDelete=0, totalPurge=0;
		while (true) {
			if (stopThreads)
				break;
			
			try {
				// Pauses 500 ms between operations; an interrupt only cuts the pause short.
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
			
			// Pick a random file: 0 = not stored (add it), 1 = stored (delete it), 2 = needs purge
			rIndex= TGlob.getARandomInt(0, allFiles.length - 1);
			// Any state other than 0, 1 or 2 leaves the file untouched, but the status line is
			// still rewritten.
			int fState = fMgr.contains(allFiles[rIndex].getName());
			if (fState == 0) {
				try {
					fMgr.addFile(allFiles[rIndex]);
					totalAdd++;
				} catch (IOException ex) {
					System.out.println("Unable to add a new file");
				}
			} else if (fState == 1) {
				fMgr.deleteFile(allFiles[rIndex].getName());
				totalDelete++;
			} else if (fState == 2) {
				fMgr.purge();
				totalPurge++;
			}
			threadStatus[id] = "Add = " + totalAdd + ", Delete = " + totalDelete + ", Purge = " + totalPurge;
			
		}
		// Reached only after the worker sees stopThreads set.
		threadStatus[id] = "Thread " + id + " has terminated";
	}
	
	
	
	private void validate() {
		String fileName = TGlob.prompt("Enter file name or ALL to validate all files", "00001_-400_20050522_250927.eml");
		if (fileName == null || fileName.length()==0)
			return;
			
		if (fileName.equals("ALL")) {
			// Lists every entry in the directory with no extension filter; entries that are not
			// stored, or are only marked deleted, are skipped by the contains check.
			File[] allFiles = directory.listFiles();
			int totalFiles=0;
			int totalMatchedFiles=0;
			for (int i=0; i<allFiles.length; i++) {
				if (fMgr.contains(allFiles[i].getName()) == 1) {
					// Check only if the file is valid
					totalFiles++;
					if (validateOneFile(allFiles[i].getName()))
						totalMatchedFiles++;
					else 
						System.out.println("File " + allFiles[i].getName() + " did not match");
				}
			}
			System.out.println("Total files checked were " + totalFiles + " and matched were " + totalMatchedFiles);
		} else {
			if (validateOneFile(fileName)) {
				// File loaded and did match, so nothing to do
				System.out.println(" File is valid");
			} else {
				// On a mismatch, the stored bytes are written to a fixed dump file for inspection
				// whenever getFileContents returns them.
				try {
					byte[] data = fMgr.getFileContents(fileName);
					if (data != null)
						TGlob.saveBytesToFile("c:/tempData.txt", data);
				} catch (IOException ex) {
					System.out.println("Error: " + ex.getMessage());
				}
				System.out.println(" File is NOT valid");
			}
		}
	}
	
	
	/**
	 * Compares two byte array and returns true if both of them match
	 */
	private boolean validateBytes(byte[] b1, byte[] b2) {
		// A length difference fails without printing; a content difference prints the 1-based
		// position of the first differing byte, so a difference at index 0 prints 1.
		if (b1.length != b2.length) {
			 return false;
		}
		 
		for (int i=0; i<b1.length; i++) {
			if (b1[i] != b2[i]) {
				System.out.print("Invalid Pos = " + (i+1));
				return false;
			}
		 }
		 return true;
	}
	
	
	/**
	 * Returns true if the contents of the file matches with the contents retrieved from 
	 * the FileManager
	 */
	private boolean validateOneFile(String fileName) {
		try {
			byte[] fileContents = fMgr.getFileContents(fileName);
			// A null result counts as a mismatch without reading the copy on disk.
			if (fileContents ==null)
				return false;
			
			// The disk copy is read from the chosen directory under the same name, so the stored
			// name must match the file name there.
			byte[] actualContents = TGlob.readFileToBytes(new File(directory.getAbsolutePath() + "/" + fileName));
			if (!validateBytes(fileContents, actualContents)) {
				return false;
			}
			
			return true;
		} catch (IOException ex) {
			// Read errors are printed and reported as a mismatch.
			System.out.println("Error: " + ex.getMessage());
		}
		return false;
	}
}
