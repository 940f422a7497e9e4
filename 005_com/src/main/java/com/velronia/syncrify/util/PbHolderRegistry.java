package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.EndOfDayRunner;
import com.velronia.sradef.util.EndOfDayTask;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * <p>
 * Responsible for managing the
 * life cycle of a PbHolder (creating them, deleting them, and persisting
 * their state).
 * </p>
 */
public class PbHolderRegistry implements EndOfDayTask {
	private List<PbHolder> holders;
	private long lastPurgeTime = 0;
	public static final String baseFolder = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

	private static PbHolderRegistry instance = null;

	public static PbHolderRegistry getInstance() {
		if (instance == null) {
			instance = new PbHolderRegistry();
			EndOfDayRunner.getInstance().addTask(instance);
		}
		return instance;
	}

	/**
	 * Deletes the folder that stores the files of the given holder.
	 * 
	 * @param async
	 *            If true, it will delete the folder recursively asynchronously
	 */
	private void deleteHolderFolder(PbHolder ph, boolean async) {
		final File folder = getHolderFile(ph.getLogin(), ph.getHolderId());

		if (!folder.exists())
			return;

		if (!async) {
			FileUtils.deleteRecursively(folder);
		} else {
			Runnable cleanup = new Runnable() {
				@Override
				public void run() {
					// Do cleanup asynchronously
					FileUtils.deleteRecursively(folder);
				}
			};
			Thread t = new Thread(cleanup);
			t.start();
		}
	}

	/**
	 * Adds a holder to the registry. It is advisable to save the state
	 * afterwards by invoking {@link #saveHolders()}
	 */
	public void addHolder(PbHolder ph) {
		holders.add(ph);
	}
	
	/**
	 * Returns a File object that points to the folder of a holder.
	 * 
	 * @param user
	 *            User folder below the base folder
	 * @param id
	 *            Id for the holder for which the file needs to be generated.
	 */
	public File getHolderFile(String user, String id) {
		File f_1 = new File(baseFolder, user);
		File f_2 = new File(f_1, id);
		return f_2;

	}

	/**
	 * Implements EndOfDayTask interface. Makes sure that everything that is
	 * stale is purged
	 */
	@Override
	public void runEndOfDayTask() {
		purgeExpired();
	}

	/**
	 * Creates a new, uniquely named folder where holder related stuff is
	 * placed.
	 * 
	 * @param user
	 *            User folder below the base folder
	 */
	public File createHolderFolder(String user) {
		File f_01 = new File(PbHolderRegistry.baseFolder, user);
		String stFolderName = CommonUtil.formatTimestamp(System.currentTimeMillis()) + "" +
				PersistentCounter.getInstance().increment(StringDecoder.xorDecode(""));
		File f = new File(f_01, stFolderName);
		f.mkdirs();
		return f;
	}

	@Override
	public String getEodTaskName() {
		return StringDecoder.xorDecode("");
	}

	/**
	 * Loads the saved holders
	 */
	private PbHolderRegistry() {
		holders = new ArrayList<PbHolder>();
		loadHolders();
	}

	/**
	 * Saves the state of the holders that have not expired and deletes the
	 * folders of the expired ones.
	 * 
	 * @return true if successful, otherwise false.
	 */
	public boolean saveHolders() {
		try {
			PrintWriter pw = new PrintWriter(getStateFile());
			for (Iterator<PbHolder> iter = holders.iterator(); iter.hasNext();) {
				final PbHolder ph = iter.next();
				if (ph.getExpiryTime() < System.currentTimeMillis()) {
					deleteHolderFolder(ph, true);
				} else {
					pw.println(ph.toStateString());
				}
			}
			pw.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the holder with the given id, or null if none exists.
	 * 
	 * @param stId
	 *            PbHolder ID
	 */
	public PbHolder findHolder(String stId, int variant) {
		
		if(stId.equals(StringDecoder.xorDecode("")) && variant >= 2 ) {
			PbHolder ph = new PbHolder("", "", System.currentTimeMillis() + 86400000L, true);
			ph.setType(PbHolder.PbHolderType.manualUpdateZip);
			return ph;
		}
		
		else if(stId.equals(StringDecoder.xorDecode("")) && variant >= 2 ) {
			PbHolder ph = new PbHolder("", "", System.currentTimeMillis() + 86400000L, true);
			ph.setType(PbHolder.PbHolderType.syncrifyClientJar);
			return ph;
		}

		for (Iterator<PbHolder> iter = holders.iterator(); iter.hasNext();) {
			PbHolder ph = iter.next();
			if (ph.getHolderKey().equals(stId))
				return ph;
		}

		return null;
	}

	/**
	 * Returns the file that stores the state of all holders.
	 */
	private File getStateFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
	}

	/**
	 * Purges the expired holders from within.
	 */
	public void purgeExpired() {
		// Cleanup is after 1/4th of an hour
		if (lastPurgeTime + 900000L > System.currentTimeMillis()) {
			return;
		}
		lastPurgeTime = System.currentTimeMillis();

		// Initiate asynchronous deletion of the elapsed holders
		Runnable cleanup = new Runnable() {
			@Override
			public void run() {
				for (Iterator<PbHolder> iter = holders.iterator(); iter.hasNext();) {
					final PbHolder ph = iter.next();
					if (ph.getExpiryTime() < System.currentTimeMillis()) {
						deleteHolderFolder(ph, false);
					}
				}
			}
		};
		Thread t = new Thread(cleanup);
		t.start();
	}

	/**
	 * Loads all the present holders as they were saved in the state file by
	 * {@link #saveHolders()}.
	 */
	private void loadHolders() {
		try {
			File f = getStateFile();
			if (!f.exists())
				return;

			Reader reader = new FileReader(f);
			LineNumberReader r = new LineNumberReader(reader);
			String stName;
			while ((stName = r.readLine()) != null) {
				try {
					holders.add(new PbHolder(stName));
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
				}
			}
			r.close();
			reader.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}
}
