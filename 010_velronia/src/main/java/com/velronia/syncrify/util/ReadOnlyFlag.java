/*
 * Manages a per-user flag file, named after the user plus the .readonly suffix, inside the user
 * holder's repository path. The file's presence marks the user read-only: markReadOnly creates it,
 * clearReadOnly deletes it, and isReadOnly checks for it. Its lines also hold entries: saveEntries
 * rewrites them joined with CRLF, getEntries reads them back trimmed, and isRequestUserListed
 * compares each trimmed line with a request's client address. Each method rebuilds the path from
 * the two constructor values, so no open file is kept between calls.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import javax.servlet.http.HttpServletRequest;

public class ReadOnlyFlag {	
	private String              userName;
	private static final String READONLY_SUFFIX = ".readonly";
	private DefaultUserHolder   userHolder; 
	
	public java.util.List<String> getEntries(){
		File file = new File (userHolder.getFullRepositoryPath(), userName + READONLY_SUFFIX);
		// Null means there is no flag file, unlike an empty list, which means the file exists but
		// is empty.
		if (!file.exists()) return null;
		java.util.List<String> list = new java.util.ArrayList<String>();
		if (file.length() == 0) return list;
		try {
			FileReader      fr  = new FileReader(file);
			LineNumberReader lnr = new LineNumberReader(fr);
			
			String s;
			while ((s = lnr.readLine()) != null){
				// lines with the marker prefix are skipped
				if (s.startsWith(unnamed.G.L(""))) {
					continue;
				}
				// Lines are trimmed here, so saved entries with surrounding spaces come back
				// without them.
				list.add(s.trim());
			}			
			fr.close();			
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + file + unnamed.G.L(""));
		}
		return list;
	}
	/**
	 * Returns false when the client's address is listed in the flag file, true otherwise.
	 */
	public boolean isRequestUserListed (HttpServletRequest req){
		File file = new File (userHolder.getFullRepositoryPath(), userName + READONLY_SUFFIX);
		if (!file.exists()) return false;
		// An existing but empty file returns true, the same result as when no line matches.
		if (file.length() == 0) return true;
		try {
			FileReader      fr  = new FileReader(file);
			LineNumberReader lnr = new LineNumberReader(fr);
			
			String s;
			while ((s = lnr.readLine()) != null){
				if (s.trim().equals(ClientIpResolver.getClientAddress(req))) {
					fr.close();
					lnr.close();
					return false;
				}
			}			
			fr.close();			
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + file + unnamed.G.L(""));
			return true;
		}
		return true;
	}
	public ReadOnlyFlag (DefaultUserHolder userHolder, String userName){
		this.userHolder = userHolder;
		this.userName   = userName;
	}
	
	public boolean isReadOnly(){
		File file = new File (userHolder.getFullRepositoryPath(), userName + READONLY_SUFFIX);
		return file.exists();
	}
	
	public void markReadOnly(){
		File file = new File (userHolder.getFullRepositoryPath(), userName + READONLY_SUFFIX);
		try {
			LoggingFW.log(20000, this, unnamed.G.L("") + userName + unnamed.G.L("") + userHolder.getLogin());
			file.createNewFile();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + userName + unnamed.G.L("") + e.getMessage());
		}
	}
	
	public boolean clearReadOnly (){
		File file = new File (userHolder.getFullRepositoryPath(), userName + READONLY_SUFFIX);
		// A missing file counts as already cleared and returns true without logging.
		if (!file.exists()) return true;
		LoggingFW.log(20000, this, unnamed.G.L("") + userName + unnamed.G.L("") + userHolder.getLogin());
		return file.delete();
	}
	
	public boolean saveEntries(java.util.List<String> entries){
		File file = new File (userHolder.getFullRepositoryPath(), userName + READONLY_SUFFIX);
		if (file.exists()) file.delete();
		FileUtil.writeFile(file, FileUtil.join(entries, "\r\n"));
		return false;
	}
}
