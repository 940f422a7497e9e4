/*
 * Measures concurrent disk writes. runBenchmark builds one random alphanumeric payload and starts
 * one thread per slot, each writing the payload to its own temp file. It then polls a shared
 * per-thread flag array until every flag is set and prints the elapsed milliseconds. main can
 * override the static thread count and payload size from the arguments, so it parses them before
 * running. After the report, the program waits for one line of standard input and exits.
 */
package com.velronia.commons.split;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

public class DiskWriteBenchmark {

	/**
	 * Both sizes are static so main can overwrite them before the instance is built; the default
	 * payload is 500*1024 = 512000 characters.
	 */
	static int threads = 300;
	static int dataSize = 500*1024;
	/**
	 * One slot per thread: 0 until that thread has written and closed its file, then 1;
	 * runBenchmark's wait loop reads these slots.
	 */
	int[] done;

	public DiskWriteBenchmark(){
	}
	
	private void runBenchmark(){
		done = new int[threads];
		for(int i=0, j=threads; i < j; i++){
			done[i] = 0;
		}
		// Generated once and shared by all threads, so each file receives identical content.
		final byte[] data = randomBytes();
		final long started = System.currentTimeMillis();
		for(int i=0, j=threads; i < j; i++){
			final int threadId = i;
			Runnable r = new Runnable(){
				@Override
				public void run(){
					File file;
					try {
						// Thread id plus the current time forms the prefix, which keeps names
						// distinct across threads; deleteOnExit removes the files when the JVM
						// exits.
						file = File.createTempFile(threadId + "" + System.currentTimeMillis(), StringDecoder.xorDecode(""));
						file.deleteOnExit();
					} catch (IOException ioe) {
						System.err.println(new StringBuilder(StringDecoder.xorDecode("")).append(threadId).append(StringDecoder.xorDecode("")).append(ioe.getMessage()).toString());
						return;
					}
					try{
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
						// Bytes go into the buffered stream one at a time, and the buffer batches
						// them into larger writes to the file.
						for(int t=0, k=data.length; t < k; t++){
							out.write(data[t]);
						}
						out.close();
						System.out.print(StringDecoder.xorDecode(""));
						// Set only after a successful close; a thread that hits an IOException
						// returns without setting its slot.
						done[threadId] = 1;
					} catch (IOException ioe) {
						System.err.println(new StringBuilder(StringDecoder.xorDecode("")).append(threadId).append(StringDecoder.xorDecode("")).append(ioe.getMessage()).toString());
						return;
					}
				}				
			};
			Thread t = new Thread(r);
			t.start();
		}
				
		// Checks every 100 ms and leaves only when every slot is 1; the local done shadows the
		// field, hence this.done.
		while(true){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			boolean done = true;
			for(int i=0, j=threads; i < j; i++){
				if(this.done[i] == 0) done = false;
			}
			if(done) break;
		}

		System.out.println("");
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(threads).append(StringDecoder.xorDecode("")).append((System.currentTimeMillis() - started)).append(StringDecoder.xorDecode("")).toString());
		System.out.println(new StringBuilder(StringDecoder.xorDecode(""))
				.append(System.getProperty(StringDecoder.xorDecode("")))
				.toString());
		System.out.println(StringDecoder.xorDecode(""));
		readStdinLine();
		System.exit(0);
		
	}
	
	/**
	 * Blocks until a line is read or input fails; runBenchmark calls it just before System.exit.
	 */
	private String readStdinLine() {
		String string = null;
		try{
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			string = in.readLine();
			if(string != "") return string;
		}catch (IOException ioe) {
			System.err.println(ioe.getMessage());
			return string;
		}
		return "";
	}

	private String randomString(int length){
		if (length < 1) return "";
		
		// Fills the 62-entry table with '0'-'9', 'A'-'Z' and 'a'-'z' by skipping the ASCII
		// punctuation between those ranges (10 + 26 + 26 = 62).
		char[] ca = new char[62];
		StringBuffer sb = new StringBuffer(length);
		char c = '0';
		int index = 0;
		while(c <= 'z'){
			if(c < ':' || (c > '@' && c < '[') || c > '`')
				ca[index++] = c;
			c++;
		}
		for(int i=0, l=length; i < l; i++){
				sb.append(ca[randomInt(0, ca.length-1)]);
		}
		return sb.toString();
	}

	private int randomInt(int min, int max) {
		if(min > max){
			int t = min;
			min = max;
			max = t;
		}
		double rnd = Math.random();
		// Inclusive range: for min 0 and max 61, rnd*62 truncates to 0..61; swapped bounds are
		// reordered first.
		return ((int) (rnd * (max - min + 1))) + min;
	}

	private byte[] randomBytes() {
		return randomString(dataSize).getBytes();
	}

	public static void main(String[] args) {
		// A matching flag consumes the following argument as its integer value; Integer.parseInt
		// throws NumberFormatException on a non-numeric value.
		for(int i=0, j=args.length; i < j; i++){
			if(args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))){
				i++;
				threads = Integer.parseInt(args[i]); 
			}
			if(args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))){
				i++;
				dataSize = Integer.parseInt(args[i]); 
			}
		}

		DiskWriteBenchmark dwb = new DiskWriteBenchmark();
		dwb.runBenchmark();
		
	}
	
}
