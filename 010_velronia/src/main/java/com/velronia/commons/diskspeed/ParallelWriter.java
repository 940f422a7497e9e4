/*
 * Times many small concurrent file writes. runParallelWrites builds one random payload and starts
 * threadCount threads, each running a WriteTask on it. It then polls the shared doneFlags array
 * every 100 ms until every slot is 1. Finally it prints the thread count, the elapsed milliseconds
 * and a system property, waits for a line on standard input and exits the VM.
 */
package com.velronia.commons.diskspeed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ParallelWriter {

	/**
	 * Defaults that main may replace from the arguments before the writer is created.
	 */
	static int threadCount = 300;
	static int payloadSize = 500 * 1024; // [Bytes] = 500 KB
	/**
	 * One slot per thread, indexed by the task number that each WriteTask receives.
	 */
	int[] doneFlags;
	
	private int randomInt(int min, int max) {
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}
		int toAdd = (int)(Math.random()*((max-min)+1));
		return (int)(min+toAdd);
	}
	
	private void runParallelWrites() {
		doneFlags = new int[threadCount];
		for (int i=0;i<threadCount;i++) {
			doneFlags[i] = 0;
		}
		// All threads share this one array, so the payload is built only once.
		byte[] payload = buildPayload();

		long startTime = System.currentTimeMillis();
		
		for (int i=0;i<threadCount;i++) { 
			WriteTask task = new WriteTask(this, i, payload, doneFlags);
			new Thread(task).start();
		}
		
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
			boolean isAllDone = true;
			for (int i=0;i<threadCount;i++) {
				if (doneFlags[i] == 0) {
					isAllDone = false;
					break;
				}
			}
			if (isAllDone) {
				break;
			}
		} while (true);
		
		System.out.println("") ;
		System.out.println(unnamed.G.L("") + threadCount + unnamed.G.L("") + (System.currentTimeMillis() - startTime) + unnamed.G.L("") ) ;
		System.out.println(unnamed.G.L("") + System.getProperty(unnamed.G.L(""))) ;
		System.out.println(unnamed.G.L(""));
		// Blocking on input keeps the VM alive, and with it the temp files marked deleteOnExit,
		// until a line is entered; System.exit then lets those files be deleted.
		readStdin();
		System.exit(0);
	}
	
	/**
	 * Every character is an ASCII letter or digit, so with an ASCII-compatible default charset the
	 * byte count equals payloadSize.
	 */
	private byte[] buildPayload() {
		String payload = randomString(payloadSize);
		return payload.getBytes();
	}
	
	private String randomString(int numChars) {
		if (numChars < 1) {
			return "";
		}
		// Codes 48-57, 65-90 and 97-122 give 10 + 26 + 26 = 62 characters, which fills the buffer
		// exactly.
		char[] buffer = new char[62];
		
		StringBuffer originalTable = new StringBuffer(numChars);
		int i=0;
		int b=48;
		while (b<=122) {
			if (b<58 || (b>64 && b<91) || (b>96 && b<123)) {
				buffer[i] = (char)b;
				i++;
			}
			b++;
		}
		
		int counter = 0;
		while (counter< numChars) {
			int rand = randomInt(0, buffer.length-1);
			originalTable.append(buffer[rand]);
			counter++;
		}
		return originalTable.toString();
	}
	
	private String readStdin() {
		String line = null;

		try {
			BufferedReader in = new BufferedReader (new InputStreamReader(System.in));
			line = in.readLine();
			if ("".equals(line)) {
				line = "";
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		return line;
	}
		
	public static void main(String[] args) {
		for (int i=0;i<args.length;i++) {
			if (args[i].equalsIgnoreCase(unnamed.G.L(""))) {
				threadCount = Integer.parseInt(args[++i]);
			}
			if (args[i].equalsIgnoreCase(unnamed.G.L(""))) {
				payloadSize = Integer.parseInt(args[++i]);
			}
		}
		ParallelWriter handle = new ParallelWriter();
		handle.runParallelWrites();
	}
}
