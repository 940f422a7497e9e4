package com.velronia.cache2;

import com.velronia.util.FileDigest;
import com.velronia.util.FileUtils;

import java.io.File;

import unnamed.StringDecoder;

/*
 * Maintains persisted state across sessions
 * Use this class to keep track of objects that persist across sessions
 */
public class MetaStore {

	private File baseDir;
	public static MetaStore getInstance()
	{
		if (instance == null) {
			instance = new MetaStore();
		}
		return instance;
	}

	private static MetaStore instance = null; 

	private File getStateFile(File a_directory, File a_file) {
		String fileName = FileDigest.digest(FileDigest.digest(a_file.getAbsolutePath()))+""+a_file.getAbsolutePath().hashCode()+""+a_file.getName();
		return new File(a_directory, fileName+StringDecoder.decode(""));
	}

	/*
	 * Stores the source path and label for a file and marks the record dirty.
	 * Without a source path the state file is deleted.
	 */
	public void storeState(File a_directory, File a_file, String a_sourcePath, String a_label){
		
		if (a_sourcePath==null || FileUtils.normalize(a_sourcePath, false).length()==0){
			//No source path given, delete the state file
			File stateFile = getStateFile(a_directory, a_file);
			stateFile.delete();
			return; //No source location was specified
		}

		StateRecord sr = loadState(a_directory, a_file);

		if (sr==null ) sr = new StateRecord();

		sr.setDirty(true);
		sr.setLabel(a_label);
		sr.setSourcePath(a_sourcePath);
		writeState(a_directory, a_file, sr);
	}

	public void writeState(File a_directory, File a_file, StateRecord a_sr)
	{
		if (a_directory==null){
			a_directory = this.baseDir;
		}
		
		File seenFile = getStateFile(a_directory, a_file);
		a_sr.writeXml(seenFile);
	}


	/*
	 * Retrieves the StateRecord for a given file from the repository
	 * @param a_directory Parent directory for state files
	 *  
	 * @param a_file File object representing the file to retrieve
	 */
	public StateRecord loadState(File a_directory, File a_file){
		File seenFile = getStateFile(a_directory, a_file);
		if (seenFile.exists()){
			StateRecord sr = new StateRecord();
			if (sr.loadFromFile(seenFile)) {
				return sr;
			}
		}
		return null;
	}

	private MetaStore(){};

	public void setBaseDir(File a_baseDir) {
		baseDir = a_baseDir;	
	}
	
	public StateRecord loadStateFromBaseDir(File a_file){
		return loadState(baseDir, a_file);
	}

}
