/*
 * Writes one shared block of random letters and digits to many temporary files at once, one thread
 * per file, and reports how long it took. stress builds the data once and starts one Stresser per
 * slot of a shared int array. Each Stresser sets its own slot to 1 after its file is closed, and
 * the main thread polls the array every 100 ms until no slot is 0, then waits for ENTER before
 * exiting.
 */
package com.velronia.commons.app;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DiskStress {
	class Stresser implements Runnable {
		int myNumber;
		byte[] data;
		/**
		 * Shared with every other Stresser, but this thread writes only index myNumber, so no two
		 * threads write the same element.
		 */
		int[] statusHolder;

		Stresser(int myNumber, byte[] data, int[] statusHolder) {
			this.myNumber = myNumber;
			this.data = data;
			this.statusHolder = statusHolder;
		}

		private void createFile() {
			File aTempFile;

			try {
				aTempFile = File.createTempFile(myNumber + "_" + System.currentTimeMillis(), ".stress");
				aTempFile.deleteOnExit();
			} catch (IOException e) {
				System.err.println("Unable to create a tempFile. " + myNumber + ". " + e.getMessage());
				return;

			}

			try {
				BufferedOutputStream fOutput = new BufferedOutputStream(new FileOutputStream(aTempFile));
				for (int i = 0; i < data.length; i++) {
					fOutput.write(data[i]);
				}

				fOutput.close();
				System.out.print(".");
				// Set only after the file is fully written and closed; the wait loop in stress
				// treats this 1 as done.
				statusHolder[myNumber] = 1;
			} catch (IOException e) {
				System.err.println("Unable to write to the file. Thread: " + myNumber + ". " + e.getMessage());
			}
		}

		public void run() {
			createFile();
		}
	}

	static int threadCount = 300;
	static int fileSize = 512000;
	int[] statusHolder;

	/**
	 * @param args -tc ThreadCount -fs FileSize
	 */
	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-tc")) {
				// The pre-increment consumes the value after the flag, so "-tc 50" sets
				// threadCount to 50 and the loop goes on after "50".
				threadCount = Integer.parseInt(args[++i]);
			}
			if (args[i].equalsIgnoreCase("-fs")) {
				fileSize = Integer.parseInt(args[++i]);
			}
		}
		new DiskStress().stress();
	}

	/**
	 * Create random data that has fileSize as its size
	 */
	private byte[] createRandomData() {
		String data = getARandomString(fileSize);
		// Every character is ASCII, so with an ASCII-compatible default charset the array is
		// exactly fileSize bytes.
		return data.getBytes();
	}

	/**
	 * Get a random number between min and max
	 * 
	 * @param min
	 * @param max
	 */
	private int getARandomInt(int min, int max) {
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}
		// Truncating a value in [0, max - min + 1) gives 0 to max - min; for 0 and 61 the result
		// is 0 to 61, a valid index into allChars.
		int randomNum = (int) (java.lang.Math.random() * (max - min + 1));
		return randomNum + min;
	}

	/**
	 * Generate a string of the given length that contains the characters A to
	 * Z, a to z and 0 to 9
	 * 
	 * @param length
	 */
	private String getARandomString(int length) {
		if (length < 1) {
			return "";
		}

		char[] allChars = new char[62];
		StringBuffer result = new StringBuffer(length);
		int counter = 0;

		for (char i = 48; i <= 122; i++) { // Add 0-9, A - Z and a - z
			// Keeps 48–57, 65–90 and 97–122: 10 + 26 + 26 = 62 characters, which fills allChars
			// exactly.
			if (i < 58 || (i > 64 && i < 91) || i > 96) {
				allChars[counter++] = i;
			}
		}

		for (int i = 0; i < length; i++) {
			result.append(allChars[this.getARandomInt(0, allChars.length - 1)]);
		}

		return result.toString();
	}

	/**
	 * Simply read a line from command prompt
	 */
	private String readLine() {
		String buf = null;

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			buf = in.readLine();
			if ("..".equals(buf)) {
				buf = "";
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		return buf;
	}

	/**
	 * Simply stress the disk
	 */
	private void stress() {
		statusHolder = new int[threadCount];
		for (int i = 0; i < threadCount; i++) {
			statusHolder[i] = 0;
		}
		byte[] data = createRandomData();
		long start = System.currentTimeMillis();

		for (int i = 0; i < threadCount; i++) {
			DiskStress.Stresser oneStressor = new DiskStress.Stresser(i, data, statusHolder);
			new Thread(oneStressor).start();
		}
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Ignored
			}
			boolean atLeastOneIsZero = false;
			// Stops at the first unfinished slot; the outer loop breaks only once every slot reads
			// 1.
			for (int i = 0; i < threadCount; i++) {
				if (statusHolder[i] == 0) {
					atLeastOneIsZero = true;
					break;
				}
			}
			if (!atLeastOneIsZero) {
				break;
			}
		}
		System.out.println("");
		System.out.println("Created " + threadCount + " files in " + (System.currentTimeMillis() - start) + " milliseconds");
		System.out.println("Files created in " + System.getProperty("java.io.tmpdir"));
		System.out.println("Hit ENTER to exit");
		this.readLine();
		System.exit(0);
	}
}
