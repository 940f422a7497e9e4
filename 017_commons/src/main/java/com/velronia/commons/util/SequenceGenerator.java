package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * A class that holds on to the ID for each sequence it 
 * generates. This generator takes care of storing its data to persistent
 * storage (the disk file system). It also automatically recovers from the
 * data stored prior to last shutdown. Whereas, for data to be available
 * after unexpected syudden crashes, it will do a periodic check pointing.
 * <p>
 * A static sequence generator is also kept in memory. It can be accessed 
 * throughout a JVM. If an application has multiple class loaders, a static 
 * generator may not work as expected. This is because each class loader loads 
 * its own copy of the static generator.
 * 
 */
public class SequenceGenerator {
	private static SequenceGenerator singleton = null;

	/**
	 * Lazily creates the shared instance backed by "sequence.dat" in the working directory. Once
	 * an instance exists, both overloads return that same instance.
	 */
	public static SequenceGenerator getInstance() {
		if (singleton == null) {
			singleton = new SequenceGenerator();
		}

		return singleton;
	}

	/**
	 * The file name is used only if no instance exists yet. Otherwise it is ignored and the
	 * existing instance is returned.
	 */
	public static SequenceGenerator getInstance(String sequenceFileName) {
		if (singleton == null) {
			singleton = new SequenceGenerator(sequenceFileName);
		}
		return singleton;
	}

	/**
	 * Console tool that lists every sequence with its current value and lets an operator raise
	 * one. Because ensureNumber never lowers a value, entering a smaller number leaves it
	 * unchanged. Non-integer input ends the loop.
	 */
	public static void main(String[] args) {
		List<String> names = SequenceGenerator.getInstance().getAllSequenceNames();
		String seqName, value;
		int iVal;

		while (true) {
			System.out.println("------------------------------------------");
			for (int i = 0; i < names.size(); i++) {
				System.out.println((String) names.get(i) + " = " + SequenceGenerator.getInstance().currentNumber(names.get(i)));
			}
			System.out.println("------------------------------------------");

			seqName = TGlob.prompt("Enter sequence name to change its value or x to exit: ", "x");
			if (seqName.equalsIgnoreCase("x"))
				break;

			value = TGlob.prompt("Enter new value: ", "0");
			try {
				iVal = Integer.parseInt(value);
				SequenceGenerator.getInstance().ensureNumber(seqName, iVal);
			} catch (Exception e) {
				System.out.println("Invalid integer.");
				break;
			}
		}
		System.out.println("Done...");
		System.exit(0);
	}

	private String fileName;  // Name of the data file
	private Hashtable<String, Integer> allSequences;

	/**
	 * Checkpoint interval in milliseconds: 1000 * 60 * 10 = 600,000 ms.
	 */
	private long CHECK_POINT = 1000 * 60 * 10; // 10 minutes

	private SequenceGenerator() {
		fileName = "sequence.dat";
		initialize();
	}

	private SequenceGenerator(String fName) {
		fileName = fName;
		initialize();
	}

	/**
	 * Writes the map on normal JVM exit, so numbers issued since the last checkpoint are kept. A
	 * hard kill skips this, and then only the periodic save has persisted anything.
	 */
	private void addShutdownHook() {
		Runnable task = new Runnable() {

			public void run() {
				save();
			}
		};
		Runtime.getRuntime().addShutdownHook(new Thread(task));
	}

	/**
	 * Returns the current ID number of objects created which can be
	 * identified by the passed in <code>key</code>. A call to
	 * nextNumber will return <code>number+1</code>.
	 * 
	 * @param key The name of the sequence
	 * @return The current number; returns 0 if the sequence name is
	 * unknown.
	 */
	public int currentNumber(String key) {
		// An unknown key reads as 0 but is not stored.
		Integer nextNum = (Integer) allSequences.get(key);
		if (nextNum == null)
			return 0;

		return nextNum.intValue();
	}

	/**
	 * Ensures that the current number for the given sequence is equal to or higher
	 * than the number passed in. If sequence is unknown, then it is created with
	 * the new value.
	 * @param key The name of the sequence
	 * @param atLeast The number in the sequence has to be at-least this value
	 */
	public synchronized void ensureNumber(String key, int atLeast) {
		Integer nextNum = (Integer) allSequences.get(key);
		if (nextNum == null) {
			// We have to start fresh
			nextNum = new Integer(atLeast);
			allSequences.put(key, nextNum);
			return;
		}

		// Never lowers a value; use setSequenceNumber for that.
		if (nextNum.intValue() < atLeast) {
			// The value either is 0, or it is less than the value sought

			int retValue = atLeast;
			// An atLeast above Integer.MAX_VALUE - 2 (2,147,483,645) is stored as 1, the same
			// limit nextNumber applies.
			if (retValue > Integer.MAX_VALUE - 2) {
				retValue = 1; // restart the sequence at 1
			}
			allSequences.put(key, new Integer(retValue));
		}
	}

	/**
	 * Returns all sequence names... this is returned from the old data file
	 * @return List of sequence names
	 */
	public List<String> getAllSequenceNames() {
		List<String> answer = new ArrayList<String>();
		String oneKey;
		// Order follows Hashtable enumeration, not insertion or name order.
		for (Enumeration<String> keys = allSequences.keys(); keys.hasMoreElements();) {
			oneKey = keys.nextElement().toString();
			answer.add(oneKey);
		}
		return answer;
	}

	/**
	 * The checkpoint thread sleeps a full interval before its first save, so the map is assigned
	 * below long before that save runs. A missing file starts empty. A null result deletes the
	 * file and starts empty. Any exception also starts empty but leaves the file, which the next
	 * save overwrites.
	 */
	private void initialize() {
		periodicSave();
		addShutdownHook();

		File sFile = new File(fileName);
		if (!sFile.exists()) {
			allSequences = new Hashtable<String, Integer>(11);
			return;
		}

		try {
			allSequences = (Hashtable<String, Integer>) TGlob.deserializeObjectFromFile(false, sFile.getAbsolutePath());
			if (allSequences == null) {
				LoggingFW.log(30000, this, "Sequence file " + fileName + " appears to be corrupted. Reinitalizing it.");
				sFile.delete();
				allSequences = new Hashtable<String, Integer>(11);
			}
			return;
		} catch (IOException ex) {
			LoggingFW.log(30000, this, "Could not initialize Sequence. " + ex.getMessage());
		} catch (ClassNotFoundException ex) {
			LoggingFW.log(30000, this, "Could not initialize Sequence. " + ex.getMessage());
		} catch (Exception ex) {
			LoggingFW.log(30000, this, "Could not initialize Sequence. " + ex.getMessage());
		}
		allSequences = new Hashtable<String, Integer>(11);
	}

	/**
	 * Returns the next number for the sequence passed in. 
	 * 
	 * Returns an integer number in the list of numbers belonging to 
	 * certain sequence. The sequence is identified by the name 
	 * passed in to this method.
	 * 
	 * @param key Name of the sequence for which the next number is needed. 
	 * @return An integer for the sequence
	 */
	public synchronized int nextNumber(String key) {
		// The first call for an unknown key stores and returns 1.
		Integer nextNum = (Integer) allSequences.get(key);
		if (nextNum == null) {
			// We have to start fresh
			nextNum = new Integer(1);
			allSequences.put(key, nextNum);
			return 1;
		}

		int retValue = nextNum.intValue();
		retValue++;
		// Example: stored 2,147,483,645 increments to 2,147,483,646, which exceeds the limit, so 1
		// is returned. The largest number ever issued is 2,147,483,645.
		if (retValue > Integer.MAX_VALUE - 2) {
			retValue = 1; // restart the sequence at 1
		}
		allSequences.put(key, new Integer(retValue));
		return retValue;
	}

	/**
	 * Runs until interrupted. Each pass sleeps one interval, then writes the whole map.
	 */
	private void periodicSave() {
		Runnable task = new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(CHECK_POINT);
					} catch (InterruptedException ex) {
						return;
					}
					save();
				}
			}
		};
		new Thread(task).start();
	}

	/**
	 * Saves the whole object in memory and synchronizes it with what's on the disk.
	 * 
	 * @return <code>true</code> if the save was successful
	 *          
	 */
	public synchronized boolean save() {
		// Synchronized with the mutating methods, so they cannot change a value while the map is
		// being written. On failure it returns false and the in-memory values are kept.
		try {
			TGlob.serializeObjectToFile(false, allSequences, fileName);
			return true;
		} catch (IOException ex) {
			LoggingFW.log(30000, this, "Unable to Sequence. " + ex.getMessage());
		} catch (Exception ex) {
			LoggingFW.log(30000, this, "Unable to Sequence. " + ex.getMessage());
		}

		return false;
	}

	/**
	 * Sets the sequence number of the given sequence to the specified value
	 * 
	 * @param key Sequence name whose value needs to be set 
	 * @param value Value for the sequence
	 */
	public synchronized void setSequenceNumber(String key, int value) {
		// Unlike ensureNumber, this can lower a value and applies no wrap limit.
		Integer nextNum = (Integer) allSequences.get(key);
		if (nextNum == null) {
			// We have to start fresh
			nextNum = new Integer(value);
			allSequences.put(key, nextNum);
			return;
		}

		allSequences.put(key, new Integer(value));
	}
}
