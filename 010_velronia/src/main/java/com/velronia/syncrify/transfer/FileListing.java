/*
 * Carries a client's directory listing across the sync protocol and, on the server, compares it
 * with a backup folder. On the sending side writeBody lists the items directly under rootPath and
 * streams one entry per file or directory, closed by a terminating entry. On the receiving side
 * readBody reads that stream into entries and records whether the count matched, after which
 * service either answers with an error or calls sendDifferences. sendDifferences replies with the
 * entries that are missing or changed on the server and, when flag bit 1 is set, deletes server
 * items the client no longer lists. Each entry's timestamp field holds the size (or -2 for a
 * directory) and its length field holds the modification time.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.backup.PathResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileListing extends ProtocolResponse {
	/**
	 * Set by readBody only when the number of entries read before the terminator equals the
	 * declared count; service uses it to choose between comparing and reporting an error.
	 */
	private boolean complete;
	/**
	 * Holds the declared and actual entry counts when the listing was incomplete; it is never set
	 * for a complete listing.
	 */
	private String			summary;
	private List<FileInfo> entries;
	/**
	 * Bit 1 enables deletion of stale server items and bit 2 allows a missing target folder to be
	 * created; the whole value is also passed to PathResolver.
	 */
	private int flags = 0;
	private String rootPath;

	public FileListing(int clientId, long timeStamp) {
		super(clientId, timeStamp);
		entries = new ArrayList<FileInfo>();
	}
	
	@Override
	protected String getHeaderText() {
		return EMPTY;
	}

	public static final String EMPTY = "";

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		// The order must match readBody: root path, flags, then count and entries, then the
		// terminator.
		writeString(out, rootPath);
		writeInt(out, flags);
		collectEntries(out);		
		// Terminating entry that marks the end of the listing
		FileInfo fi = new FileInfo();
		// Empty path, timestamp -1 and length 0 form the terminator that readBody stops on;
		// directories use -2 and files a size of at least 0, so real entries never look like it.
		fi.setPath(EMPTY);
		fi.setTimestamp(-1L);
		fi.setLength(0);
		fi.writeTo(out, -1);
	}

	@Override
	protected void readBody(InputStream in) throws VelroniaException, IOException {
		rootPath = readString(in, 1024 * 1024);
		flags 		= readVersion(in);
		
		int numItems = readVersion(in);
		FileInfo fi;
		int i=0;
		// Without license state 1 nothing further is read, so entries stays empty and complete
		// stays false; service repeats the same check and rejects the request.
		BackupScheduler btj = BackupScheduler.getInstance();
		if(btj.getLicenseState() != 1) {
			return;
		}
		
		do {				
			fi = new FileInfo(); 
			fi.readFrom(in, false);				
			// An entry with -1 and 0 terminates the listing
			if(fi.getTimestamp() == -1L) {
				if(fi.getLength() == 0) {
					break;
				}
			}
			// Checked before the increment, so with numItems 2 a third entry is still stored and a
			// fourth stops the loop with i at 3, which leaves the listing incomplete.
			if(i>numItems) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				break;
			}
			i++;
			entries.add(fi); 
		}while(true);
		
		// A listing with fewer entries than declared, or one cut off by the check above, is marked
		// incomplete and described in summary.
		complete = numItems == i;
		if(!complete) {
			summary = new StringBuilder(StringDecoder.decode("")).append(numItems)
					.append(StringDecoder.decode("")).append(i).toString();
		}
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Returns the entries field itself, filled by readBody or by collectEntries.
	 */
	public List<FileInfo> checkQuota() {		
		return entries;
	}
	
	/**
	 * Nothing is written per entry here; the whole body comes from writeBody.
	 */
	@Override
	public void writeEntry(OutputStream out, int backupSetId, String relativePath) {
		//do nothing
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getRootPath() {
		return this.rootPath;
	}
	
	@Override
	public int getRevision() {
		return 30;
	}

	private void collectEntries(OutputStream out) throws IOException {
		File dir = new File(rootPath);
		LoggingFW.log(10000, EMPTY, 
				new StringBuilder(StringDecoder.decode("")).append(dir.getAbsolutePath()).toString());
		File[] list;
		
		// listFiles returns null when rootPath is not a listable directory; a count of 0 is
		// written and writeBody still appends the terminator.
		if((list=dir.listFiles()) == null) {
			LoggingFW.log(40000, EMPTY,
					new StringBuilder(StringDecoder.decode("")).append(rootPath)
								.append(StringDecoder.decode("")).toString());
			writeInt(out, 0);
			return;
		}
		
		writeInt(out, list.length);
		LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(list.length).toString());
		File f;
		long timeStamp;
		FileInfo fi;
		for(int i=0; i<list.length; i++) {
			f = list[i];
			fi = new FileInfo();
			fi.setPath(f.getName());
			// Directories carry -2 in the timestamp field and files carry their size there;
			// anything that is neither is skipped.
			if(f.isDirectory()) {
				fi.setTimestamp(-2L);
				timeStamp = f.lastModified();
				LoggingFW.log(10000, EMPTY, new StringBuilder(f.getAbsolutePath()).append(StringDecoder.decode("")).toString());
			}else if(f.isFile()) {
				fi.setTimestamp(f.length());
				timeStamp = f.lastModified();
				LoggingFW.log(10000, EMPTY, new StringBuilder(f.getAbsolutePath()).append(StringDecoder.decode("")).toString());
			}else {
				LoggingFW.log(10000, EMPTY, new StringBuilder(f.getAbsolutePath()).append(StringDecoder.decode("")).toString());
				continue;
			}
			// A negative modification time is replaced by the current time, and the file on disk
			// is given that time as well, so a later listing reads the same value.
			if(timeStamp < 0) {
				timeStamp = System.currentTimeMillis();
				f.setLastModified(timeStamp);
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).append(StringDecoder.decode("")).toString());
			}
			fi.setLength(timeStamp);
			
			LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).append(StringDecoder.decode("")).toString());
			fi.writeTo(out, -1);
			// Written entries are also kept in entries, where checkQuota can return them after
			// writing.
			entries.add(fi);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.syncrify.transfer.ProtocolResponse#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, InputStream in, OutputStream out) throws IOException {
		BackupScheduler btj = BackupScheduler.getInstance();
		// A license state other than 1 is answered with result code 3 and a message that includes
		// the client address; no comparison runs.
		if(btj.getLicenseState() != 1) {
			TextResponse2 tr = new TextResponse2(clientId, timestamp);
			String msg = new StringBuilder(StringDecoder.decode("")).append(ClientIpResolver.getClientAddress(request)).append(StringDecoder.decode("")).toString();
			LoggingFW.log(40000, this, msg);
			tr.setResult(3, msg);
			tr.writeHeader(out);
			return;			
		}
		
		if(complete) {
			sendDifferences(out);
			return;
		}
		// An incomplete listing is answered with result code 2 and the count summary instead of a
		// comparison.
		TextResponse2 header = new TextResponse2(clientId, timestamp);
		header.setResult(2, summary);
		header.writeHeader(out);
	}
	
	/**
	 * This method compares list of file from server to the one sent from client, know as the differences.  
	 *  
	 * @param out
	 * @throws IOException
	 */
	private void sendDifferences(OutputStream out) throws IOException {
		// The client's root path and flags are mapped to the server folder that every entry path
		// is resolved against.
		String path = PathResolver.getInstance().resolvePath(rootPath, flags);
		
		File folder = new File(path);
		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).toString());
		
		ChecksumListResponse res;
		if(!folder.exists()) {
			// Without bit 2 a missing folder is not created; in either non-error case the reply is
			// a checksum list with count -1 instead of a list of items.
			if((flags & 2) == 2 && !folder.mkdirs()) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(folder).toString());
				TextResponse2 tr = new TextResponse2(clientId, timestamp);
				tr.setResult(2, new StringBuilder(StringDecoder.decode("")).append(folder).toString());
				tr.writeHeader(out);
				return;
			}
			LoggingFW.log(10000, "", new StringBuilder(path).append(StringDecoder.decode("")).toString());
			res = new ChecksumListResponse(clientId, timestamp);
			res.setCount(-1);			
			res.writeHeader(out);
			return;
		}
		File[] list;
		// listFiles returns null when the path exists but cannot be listed; the reply is then
		// result code 2.
		if((list=folder.listFiles()) == null) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).toString());
			TextResponse2 tr = new TextResponse2(clientId, timestamp);
			tr.setResult(2, summary);
			tr.writeHeader(out);
			return;
		}
		
		// Starts as every name in the server folder; names matched below are removed, so what
		// remains are the stale items.
		Set<String> localItems = new HashSet<String>();
		for(int i=0; i<list.length; i++) {
			localItems.add(list[i].getName());
		}

		LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).append(entries.size()).toString());
		List<FileInfo> delta = new ArrayList<FileInfo>();

		File thisFile;
		for(int i=0; i<entries.size(); i++) {			
			thisFile = new File(path, entries.get(i).getPath());
			if(thisFile.exists()) {
				if(LoggingFW.isDebugEnabled(EMPTY)) {
					LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(thisFile.getPath())
							.append(StringDecoder.decode("")).append(thisFile.length())
							.append(StringDecoder.decode("")).append(entries.get(i).getTimestamp())
							.append(StringDecoder.decode("")).append(thisFile.lastModified())
							.append(StringDecoder.decode("")).append(entries.get(i).getLength()).toString());
				}
				// An entry matches when both sides are directories, or when sizes are equal and
				// modification times differ by under 4,000 ms; for example server time 10,000 and
				// client time 13,500 match, while 14,000 sends the entry into delta.
				if((thisFile.isDirectory() && entries.get(i).getTimestamp() == -2L)
						|| (thisFile.length() == entries.get(i).getTimestamp() 				// Same size
						&& Math.abs(thisFile.lastModified() - entries.get(i).getLength()) < 4000)) {
					localItems.remove(thisFile.getName());				// Server has it and so does user, remove it from the list of stale items
				}else {
					delta.add(entries.get(i));		// The item on the client is not what we expect
				}
			}else {
				LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(thisFile).append(StringDecoder.decode("")).toString());
				delta.add(entries.get(i));			// File does not even exists
			}
		}
		
		// Items left in localItems exist on the server but are not in the client's list. Those items 
		// are removed when the mirror flag is set.
		if((flags & 1) == 1) {
			deleteStale(path, localItems);
		}
		LoggingFW.log(10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(delta.size()).toString());
		res = new ChecksumListResponse(clientId, timestamp);
		// The reply lists only the entries that did not match, in the client's order.
		res.setCount(delta.size());
		res.setItems(delta);
		
		res.writeHeader(out);
	}
	
	/**
	 * Removes each remaining name under path, directories recursively and files one at a time;
	 * names that are neither are ignored, and a failed deletion is logged without stopping the
	 * rest.
	 */
	private void deleteStale(String path, Set<String> staleItems) {
		Iterator<String> iterator = staleItems.iterator();
		while(iterator.hasNext()) {
			String s = iterator.next();
			File f = new File(path, s);
			LoggingFW.log(20000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).toString());
			if(f.isDirectory()) {
				if(!FileUtils.deleteRecursively(f)) {
					LoggingFW.log(40000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(f).toString());
				}
			}else {
				if(f.isFile()) {
					if(!f.delete()) {
						LoggingFW.log(40000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(f).toString());
					}				
				}
			}
		}
	}

	@Override
	protected void setDetail(String detail) {
		// nothing to do
	}
}
