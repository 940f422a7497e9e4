package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static unnamed.StringDecoder.decode;

/**
 * Keeps track of temporary download files and deletes them once they expire.
 */
public class TempDownloadRegistry implements EndOfDayTask {
	private List<PackageRequest> holders;
	private long lastCleanupTime = 0L;
	
	// The root temp folder; downloadable files are stored in folders under it,
	// grouped by a parent folder name.

	public static final String tempRootFolder = System.getProperty(decode(""), decode(""));
	private static TempDownloadRegistry instance = null;
	
	/**
	 * Creates a subfolder under the root temp folder, labeling it with current timestamp
	 * and a counter value, and returns it
	 * 
	 * @param parentName Name of the folder under the root temp folder in which the new folder is created
	 */
	public File createTimestampedFolder(String parentName){
		File parentFolder = new File(tempRootFolder, parentName);
		String tmpFolderName = FileUtil.formatTimestamp(System.currentTimeMillis())
			+ "" + PersistentCounter.getInstance().increment(decode(""));
		File ret = new File(parentFolder, tmpFolderName);
		ret.mkdirs();
		return ret;
	}
	
	public static TempDownloadRegistry getInstance(){
		if (null == instance ){
			instance = new TempDownloadRegistry();
			EndOfDayRunner.getInstance().addTask(instance);
		}
		return instance;
	}
	
	/**
	 * Deletes the files of expired holders and stores the holders
	 * that have not expired to a file
	 * @return true if the file was written
	 */
	public boolean persistHolders() {
		try{
			PrintWriter pw = new PrintWriter(getStorageFile());
			Iterator it = holders.iterator();
			while (it.hasNext()){
				PackageRequest holder = (PackageRequest)it.next();
				if (holder.getExpiryTime() < System.currentTimeMillis()){
					// The holder has expired
					deleteHolderFiles(holder, true);
				} else {
					pw.println(holder.toStorageLine());	
				}
			}
			pw.close();
		} catch (IOException _ioe){
			LoggingFW.log(40000, this, decode("") + _ioe.getMessage());
			return false;
		}
		return true;
	}

	private File getStorageFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), decode(""));
	}

	/**
	 * Registers a new download holder.
	 * @param holder
	 */
	public void register(PackageRequest holder) {
		holders.add(holder);
	}

	public File getTempFile(String parentName, String childName) {
		File parentFolder = new File(tempRootFolder, parentName);
		return new File(parentFolder, childName);
	}
	
	/**
	 * Deletes the files of expired holders; runs at most once every 15 minutes
	 */
	public void scheduleCleanup(){
		if (lastCleanupTime + 15 * 60 * 1000 > System.currentTimeMillis()){
			return;
		}
		lastCleanupTime = System.currentTimeMillis();
		
		// Drop all files in a different thread
		Runnable r = new Runnable(){
			public void run(){
				Iterator it = holders.iterator();
				while (it.hasNext()){
					PackageRequest holder = (PackageRequest)it.next();
					if (holder.getExpiryTime() < System.currentTimeMillis()){
						// The holder has expired
						deleteHolderFiles(holder, false);
					}
				}
			}
		};
		new Thread(r).start();
	}
	
	private TempDownloadRegistry(){
		holders = new ArrayList<PackageRequest>();
		
		loadHolders();
	}

	private void deleteHolderFiles(final PackageRequest holder, boolean runInBackground) {
		final File holderFile = getTempFile(holder.getParentName(), holder.getFileName());
		if (holderFile.exists()){
			if (!runInBackground){
				FileUtils.deleteRecursively(holderFile);
			} else {
				Runnable r = new Runnable(){
					public void run(){
						FileUtils.deleteRecursively(holderFile);
					}
				};
				new Thread(r).start();
			}
		}
	}

    @Override
    public String getEodTaskName() {
        return decode("");
    }

	private void loadHolders() {
		try {
			File inFile = getStorageFile();
			if (!inFile.exists()){
				// Nothing to do
				return;
			}
			FileReader reader = new FileReader(inFile);
			LineNumberReader lr = new LineNumberReader(reader);
			String buff = null;
			while (null != (buff=lr.readLine())){
				try {
					holders.add(new PackageRequest(buff));
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, decode("") 
							+ e.getMessage());
				} 
			}
			lr.close();
			reader.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, decode("") 
					+ e.getMessage());
		}
	}

    @Override
    public void runEndOfDayTask() {
        scheduleCleanup();
    }

	/**
	 * Find the package request holder, given a file key identifying this download
	 */
	public PackageRequest findHolder(String fileKey, int pbHolderType){
		if (fileKey.equals(decode("")) && pbHolderType >= 2){ 
			PackageRequest prh = new PackageRequest("", "", System.currentTimeMillis() + 
					24 * 60 * 60 * 1000L, true);
			prh.setHolderType(PackageRequest.PbHolderType.manualUpdateZip);
			return prh;
		}
		
		if (fileKey.equals(decode("")) && pbHolderType >= 2){ 
			PackageRequest prh = new PackageRequest("", "", System.currentTimeMillis() + 
					24 * 60 * 60 * 1000L, true);
			prh.setHolderType(PackageRequest.PbHolderType.syncrifyClientJar);
			return prh;
		}
		
		Iterator it = holders.iterator();
		while (it.hasNext()){
			PackageRequest holder = (PackageRequest)it.next();
			if (holder.getFileKey().equals(fileKey)){
				return holder;
			}
		} 
		return null;
	}
}
