/*
 * Runs an interactive console test harness for a FileCache. main opens a store from a prompted
 * directory and password, then calls runMenu in a loop until it returns false, and each typed
 * command goes to one private action. Worker threads started from the menu share the store, the
 * files array and the stopped flag. Each worker picks a random file every half second and moves it
 * through the cycle of store, mark deleted and compact, writing its counts into its own slot of
 * results. Most commands use store and baseDir, so openStore has to succeed first.
 */
package com.velronia.commons.util.stress;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PatternFileFilter;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CacheStressTester {
	/**
	 * Shared by the menu thread and every worker; stop sets it, and each worker checks it before
	 * each pass of its loop.
	 */
	private boolean stopped;
	/**
	 * Filled by the first worker that finds it null or empty, then reused by all workers.
	 */
	private File[] files;
	private FileCache store;
	private String password;
	/**
	 * Holds one slot per worker, indexed by worker number; startThreads allocates it.
	 */
	private String[] results;
	private File baseDir = null;
	
	/**
	 * Body of worker thread j. It loops until stopped and keeps three counters local to this
	 * worker: files stored, files marked deleted and compactions run.
	 */
	private void stressWorker(int j) {
		if ( stopped )
			return;
		
		// With no file list yet, lists baseDir through a filter that has two include patterns;
		// workers that start later reuse the result.
		if ( files == null || files.length == 0 ) {
			PatternFileFilter m = new PatternFileFilter();
			m.addInclude(StringDecoder.decode(""));
			m.addInclude("");
			files = baseDir.listFiles(m);
		}
		
		int storeCount = 0;
		int deCount = 0;
		int crCount = 0;
		
		while ( ! stopped ) {
			try { Thread.sleep(500); } catch (InterruptedException e) {}
			
			// The upper bound passed is length - 1, so the value is used directly as an index into
			// files.
			int i = TGlob.getARandomInt(0, files.length - 1);
			
			// 0: not stored yet, 1: stored, 2: needs compacting
			final int status;
			// The status picks the step: 0 stores the file, 1 marks it deleted, 2 compacts the
			// whole store. Any other value only refreshes this worker's result line.
			if ( (status = store.getStatus(files[i].getName() )) == 0 ) {
				try {
					store.storeFile(files[i]);
					storeCount++;
				} catch (IOException e) {
					System.out.println(StringDecoder.decode(""));
				}
			} else if ( status == 1 ) {
				store.markDeleted(files[i].getName() );
				deCount++;
			} else if ( status == 2 ) {
				crCount++;
				store.compact();
			}
			
			// Rewritten on every pass, so printResults shows live counts while the workers run.
			results[j] = StringDecoder.decode("") + storeCount + StringDecoder.decode("") + deCount + StringDecoder.decode("") + crCount;
		}
		
		// Once the loop ends, a closing message with the worker number replaces the counts.
		results[j] = StringDecoder.decode("") + j + StringDecoder.decode("");
	}
	
	/**
	 * Only compacts the store; writing it out happens in closeStore through store.save.
	 */
	private void saveStore() {
		store.compact();
	}
	
	private void printResults() {
		if ( results == null || results.length == 0 ) {
			System.out.println(StringDecoder.decode(""));
		} else {
			int i=0;
			// Printed numbers start at 1, so results[0] appears as entry 1.
			for(i=0; i<results.length;i++) {
				System.out.println((i+1) + StringDecoder.decode("") + results[i]);
			}
		}
	}
	
	private void addFiles() {
		String f = null;
		f = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Input that begins with the prefix is a pattern: substring(1) drops exactly one
		// character, and the rest is matched against baseDir. Any other input is treated as the
		// path of a single file.
		if ( f.startsWith(StringDecoder.decode("")) ) {
			long start = System.currentTimeMillis();
			
			PatternFileFilter inMask = new PatternFileFilter();
			inMask.addInclude(f.substring(1));
			
			File[] inFiles = baseDir.listFiles(inMask);
			System.out.println(StringDecoder.decode("") + inFiles.length);
			
			int j=0;
			for(j=0; j<inFiles.length; j++) {
				try {
					store.storeFile(inFiles[j]);
					System.out.print("");
					// Prints a marker for each file and a newline every 100 files, counting from j
					// = 0.
					if ( j % 100 == 0 ) {
						System.out.println("");
					}
				} catch (IOException e) {
					System.out.println(StringDecoder.decode("") + e.getMessage());
				}
			}
			
			// Elapsed time in milliseconds for the whole batch.
			System.out.println(StringDecoder.decode("") + (System.currentTimeMillis()-start) + StringDecoder.decode(""));
		} else {
			try {
				store.storeFile(new File(f));
			} catch (IOException e) {
				System.out.println(StringDecoder.decode("") + e.getMessage());
				return;
			}
		}
	}
	
	/**
	 * runMenu compares the input to these constants with equals. The first match wins, and input
	 * that matches none just redraws the menu.
	 */
	private static final String CMD_QUIT = StringDecoder.decode("");
	private static final String CMD_OPEN = "";
	private static final String CMD_ADD = "";
	private static final String CMD_DELETE = "";
	private static final String CMD_EXPORT = StringDecoder.decode("");
	private static final String CMD_SAVE = StringDecoder.decode("");
	private static final String CMD_REPORT = StringDecoder.decode("");
	private static final String CMD_CLOSE = StringDecoder.decode("");
	private static final String CMD_START_THREADS = StringDecoder.decode("");
	private static final String CMD_STOP = StringDecoder.decode("");
	private static final String CMD_PRINT_RESULT = StringDecoder.decode("");
	private static final String CMD_CHECK_INTEGRITY_ALL = StringDecoder.decode("");
	
	public CacheStressTester() {
		password = null;
		files = null;
	}
	
	public static void main(String[] args) {
		CacheStressTester ref = null;
		boolean b = true;
		ref = new CacheStressTester();
		
		ref.openStore();
		
		while (b) {
			b = ref.runMenu();
		}
	}
	
	private void stop() {
		stopped = true;
	}
	
	/**
	 * Reads a thread count n, allocates n result slots and starts n threads. The threads are not
	 * kept, so only stop ends them.
	 */
	private void startThreads() {
		stopped = false;
		
		int n = Integer.parseInt(TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode("")));
		results = new String[n];
		for(int j=0;j<n;j++) {
			// Copies j into a final local so the anonymous Runnable can capture it; with n = 3,
			// the workers get 0, 1 and 2 and write results[0] to results[2].
			final int f = j;
			Runnable run = new Runnable() {
				int j = f;
				public void run() {
					stressWorker(j );					
				}
			};
			new Thread(run).start();
		}
	}
	
	/**
	 * baseDir is replaced as soon as the path is read. If the directory is missing or FileCache
	 * throws VelroniaException, the method returns and store keeps its earlier value.
	 */
	private void openStore() {
		baseDir = new File(TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode("")));
		
		password = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if ( ! baseDir.exists() ) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		
		try {
			store = new FileCache(baseDir, password);
		} catch (VelroniaException e) {
			return;
		}
		
	}
	
	/**
	 * Writes the store through save, and prints the message of any IOException.
	 */
	private void closeStore() {
		try {
			store.save();
			System.out.println(StringDecoder.decode(""));
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
	}
	
	private void printStats() {
		System.out.println(StringDecoder.decode("") + store.count());
		System.out.println(StringDecoder.decode("") + store.countDeleted());
	}
	
	/**
	 * Returns false on a length mismatch with no message. At the first differing byte it prints
	 * that byte's 1-based position: a difference at index 4 prints 5.
	 */
	private boolean bytesEqual(byte[] b1, byte[] b2) {
		if ( b1.length != b2.length )
			return false;
		
		for(int j=0;j<b1.length;j++) {
			if ( b1[j] != b2[j] ) {
				System.out.print(StringDecoder.decode("") + (j+1));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Prints one of two messages depending on the boolean from reindex.
	 */
	private void checkIntegrity() {
		if ( store.reindex() ) {
			System.out.println(StringDecoder.decode(""));
		} else {
			System.out.println(StringDecoder.decode(""));
		}
	}
	
	/**
	 * Compares the stored entry with the file of the same name under baseDir. It returns false
	 * when the entry is null, when the bytes differ, or when an IOException occurs.
	 */
	private boolean verifyFile(String name) {
		try {
			byte[] b1;
			b1 = store.readEntry(name);
			
			if ( b1 == null )
				return false;
			
			byte[] b2 = TGlob.readFileToBytes(new File(baseDir.getAbsolutePath() + "" + name));
			
			if ( ! bytesEqual(b1, b2) ) {
				return false;
			}
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
			return false;
		}
		return true;
	}
	
	private void removeFiles() {
		String name = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if ( name == null || name.length() == 0 ) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		
		// Bulk mode picks num random names with replacement. Only names with status 1 get marked,
		// so fewer than num entries may end up deleted.
		if ( name.equals(StringDecoder.decode("")) ) {
			int num = Integer.parseInt(TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode("")));
			List<String> v = store.listNames() ;
			int j=0;
			for(j=0; j<num; j++) {
				int x = TGlob.getARandomInt(0, v.size() - 1);
				
				if ( store.getStatus(v.get(x).toString()) == 1 ) {
					System.out.println(StringDecoder.decode("") + v.get(x).toString());
					store.markDeleted(v.get(x).toString());
				}
			}
			return;
		}
		
		// The boolean from markDeleted picks which message is printed.
		if ( store.markDeleted(name) ) {
			System.out.println(StringDecoder.decode(""));
		} else {
			System.out.println(StringDecoder.decode(""));
		}
	}
	
	private void verifyAndExport() {
		String name = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if ( name == null || name.length() == 0 ) {
			return;
		}
		
		// Bulk mode checks every file in baseDir whose status is 1. tNum counts the files checked,
		// and num counts those whose bytes match.
		if ( name.equals(StringDecoder.decode("")) ) {
			File[] files = baseDir.listFiles();
			
			int tNum=0;
			int num = 0;
			int j=0;
			for(j=0; j<files.length; j++) {
				if ( store.getStatus(files[j].getName()) == 1 ) {
					
					tNum++;
					if ( verifyFile(files[j].getName())) {
						num++;
					} else {
						System.out.println(StringDecoder.decode("") + files[j].getName() + StringDecoder.decode(""));
					}
				}
			}
			System.out.println(StringDecoder.decode("") + tNum + StringDecoder.decode("") + num);
			return;
		}
		
		if ( verifyFile(name)) {
			System.out.println(StringDecoder.decode(""));
			return;
		} else {
			// On a mismatch, the stored bytes are written to a fixed file for inspection, but only
			// if the entry exists.
			try {
				byte[] b1 = store.readEntry(name);
				if ( b1 != null ) {
					TGlob.saveBytesToFile(StringDecoder.decode(""), b1);
				}
			} catch (IOException e) {
				System.out.println(StringDecoder.decode("") + e.getMessage());
			}
			System.out.println(StringDecoder.decode(""));
			return;
		}
	}
	
	/**
	 * Returns false only for the quit command; every other input keeps the loop in main running.
	 */
	private boolean runMenu() {
		System.out.println(StringDecoder.decode(""));
		
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		
		String command = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if ( command.equals(CMD_QUIT) ) {
			return false;
		} else if ( command.equals(CMD_OPEN) ) {
			openStore();
		} else if ( command.equals(CMD_ADD) ) {
			addFiles();
		} else if ( command.equals(CMD_DELETE) ) {
			removeFiles();
		} else if ( command.equals(CMD_EXPORT) ) {
			verifyAndExport();
		} else if ( command.equals(CMD_SAVE) ) {
			saveStore();
		} else if ( command.equals(CMD_REPORT) ) {
			printStats();
		} else if ( command.equals(CMD_CLOSE) ) {
			closeStore();
		} else if ( command.equals(CMD_START_THREADS) ) {
			startThreads();
		} else if ( command.equals(CMD_STOP) ) {
			stop();
		} else if ( command.equals(CMD_PRINT_RESULT) ) {
			printResults();
		} else if ( command.equals(CMD_CHECK_INTEGRITY_ALL) ) {
			checkIntegrity();
		}
		return true;
	}
}
