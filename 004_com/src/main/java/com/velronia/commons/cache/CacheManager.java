package com.velronia.commons.cache;

import com.velronia.commons.util.Hashes;
import com.velronia.commons.util.TGlob;

import java.io.File;

/***********************************************************************************
 * Provides following services:
 * <ol>
 *  <li>Saves a cache file for a given file; if the new title is empty, the cached copy is deleted.</li> 
 *  <li>Loads a cache file for a given file, if it exists.</li>
 * <ol>
 ***********************************************************************************/
public class CacheManager {
	
	private static CacheManager instance = null;
	private File directory;
	
	public void save(File cacheSubDir, File file, CacheEntryInfo cacheEntryInfo){
		if (cacheSubDir==null){
			cacheSubDir = directory;
		}
		cacheEntryInfo.saveToFile(cacheFile(cacheSubDir, file));
	}
	
	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public static CacheManager getInstance(){
		
		if (instance == null){
			instance = new CacheManager();
		}
		return instance;
	}
	
	public void put(File cacheSubDir, File file, String title, String content){
		// DO NOT SAVE THE RESULT IF THE TITLE IS EMPTY
		
		if (	(title==null) || (TGlob.stripEveryXMLTag(title, false).length()==0)){
			
			// At this point the new copy is tested to be faulty. Delete the old cache file
			File f = cacheFile(cacheSubDir, file);
			f.delete();
			return;
		}
		CacheEntryInfo cacheEntryInfo = load(cacheSubDir, file);
		if (cacheEntryInfo == null){
			cacheEntryInfo = new CacheEntryInfo();
		}
		cacheEntryInfo.setLoaded(true);
		cacheEntryInfo.setContent(content);
		cacheEntryInfo.setTitle(title);
		
		save(cacheSubDir, file, cacheEntryInfo);
	}
	
	public CacheEntryInfo load(File cacheSubDir, File file){
		
		File f = null;
		// tries to load
		
		// Does the cache file exist?
		if (! ((f = cacheFile(cacheSubDir, file)).exists())){
			// no, the file does not exist
			return null;
		}
		
		// reload the document
		CacheEntryInfo cacheEntryInfo = new CacheEntryInfo();
		if (cacheEntryInfo.loadFromFile(f)){
			return cacheEntryInfo;
		}else{
			return null;
		}
	}
	
	public CacheEntryInfo loadCached(File file){
		return load(directory, file);
	}
	
	
	private File cacheFile(File cacheSubDir, File file){
		
		String xname = Hashes.toHex(Hashes.hashStringBytes(file.getAbsolutePath()))+"_"+file.getAbsolutePath().hashCode()+"_"+file.getName();
		File f = new File(cacheSubDir, xname + ".xml");
		return f;
	}
	
	private CacheManager(){
		
	}

	// 001's members of this class: a file's note (content and author name) kept as a CacheInfo in the same cache file

	public void saveInfo(File dir, File file, CacheInfo info){
		if (dir == null){
			dir = directory;
		}
		info.save(cacheFile(dir, file));
	}

	/**
	 * Caches the note with the name of its author. Erases the cache info if the note is empty
	 */
	public void store(File dir, File file, String title, String adpart){
		if (title != null && TGlob.stripEveryXMLTag(title, false).length() != 0){
			CacheInfo info = loadInfo(dir, file);
			if (info == null){
				info = new CacheInfo();
			}
			info.setDirty(true);
			info.setName(adpart);
			info.setContent(title);
			saveInfo(dir, file, info);
		}else{
			cacheFile(dir, file).delete();
		}
	}

	/**
	 * @return Null in case of an error; otherwise the loaded cache info.
	 */
	public CacheInfo loadInfo(File dir, File file){
		File infoFile = cacheFile(dir, file);
		if (!infoFile.exists()){
			return null;
		}
		CacheInfo ai = new CacheInfo();
		if (ai.load(infoFile)){
			return ai;
		}
		return null;
	}
}
