/*
 * Receives a file pushed over the sync protocol, writes it to a path resolved from the root folder
 * and flag bits, and can then trigger reloads of configuration, users, groups, security cache or
 * projects, or a patch-and-restart. readBody does all the work: it reads the fixed header fields,
 * spools the rest of the stream into a temporary file, checks the byte count against expectedBytes
 * and copies into the target. serve only reports the outcome stored in ok, so readBody must run
 * first on the same instance. Both steps refuse work unless the backup manager's license state is
 * 1.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AppEnvironment;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.backup.ConfigPathResolver;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileCopyRequest extends SyncResponse {

	private static final String LOG_TAG = "DRFileCopyRequest";
	
	/**
	 * lastModified is stamped onto the target file and is also what computeVersion returns; length
	 * only matters in the empty-file check in readBody.
	 */
	private long 	length, lastModified;
	/**
	 * flags is a bit set read by applyReloads (4 config, 8 users, 0x100 groups, 0x20 security
	 * cache, 0x80 projects, 0x10 patches) and is also passed to the path resolver, so the same
	 * bits can change where the file lands.
	 */
	private int 	kind, expectedBytes, flags;
	private String 	rootFolder;
	
	private String 	message;
	
	public static final int KIND_NONE = 0;
	
	/**
	 * Written by readBody and copyFile and read by serve; it stays false when the license check
	 * fails, the byte count differs or the copy fails.
	 */
	private boolean ok = false;
	/**
	 * Mode 1 makes copyFile create missing parent folders and delete any existing target before
	 * writing; when mode equals kind, closing the output also stamps lastModified and runs
	 * applyReloads.
	 */
	private int mode;
	
	/**
	 * contentLength is not passed on: the superclass always receives 0L.
	 */
	public FileCopyRequest(int sessionId, long contentLength) {
		super(sessionId, 0L);
		flags = 0;
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	public int getCode() {
		return 29;
	}

	@Override
	protected void parseBody(String bodyText) {
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		// The order here must match readBody field for field, or every value after the first
		// mismatch is read from the wrong bytes.
		writeString(output, rootFolder);
		writeLong(output, length);
		writeLong(output, lastModified);
		writeInt(output, kind);
		writeInt(output, mode);
		writeInt(output, expectedBytes);
		writeInt(output, flags);
	}
	
	@Override
	protected void readBody(InputStream input) throws VelroniaException, IOException {
		// The root folder is read with a limit of 1048576 passed to readString; the six numeric
		// fields follow it.
		rootFolder      = readString(input, 1048576 );
		length          = readLong(input);
		lastModified    = readLong(input);
		kind            = readInt(input);
		mode            = readInt(input);		
		expectedBytes   = readInt(input);
		flags           = readInt(input);
		
		// The header fields have already been consumed at this point, but the payload is left
		// unread when the license check fails.
		if(BackupManager.getInstance().getLicenseState() != 1){
			ok = false;
			return;
		}

		// A zero length with kind 0 creates an empty target without reading the payload;
		// createNewFile leaves an existing file as it is, but its time is still set to
		// lastModified.
		if(length == 0 && kind == KIND_NONE){
			ok = true;
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + CommonUtil.formatTimestamp(lastModified) + StringDecoder.xorDecode("") + 0);
			File targetFile = getTargetFile();
			targetFile.createNewFile();
			targetFile.setLastModified(lastModified);
			return;
		}
		LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + rootFolder + StringDecoder.xorDecode("") + 0 + StringDecoder.xorDecode("") + CommonUtil.formatTimestamp(lastModified));

		// The payload is first spooled to a temporary file, so nothing touches the target unless
		// the whole stream arrives with the expected size.
		try{
			// Write the input to a local file first, then copy it to the target file.
			File file = AppEnvironment.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode(""));
			
			FileOutputStream fout = new FileOutputStream(file);
			BufferedOutputStream bout = new BufferedOutputStream(fout);
			
			int readSoFar = 0;
			int read;
			
			byte buf[] = new byte[2048];
	
			// Reading continues to end of stream, so everything after the header counts as
			// payload, whatever expectedBytes says.
			while((read=input.read(buf)) != -1){
				bout.write(buf, 0, read);
				readSoFar += read;
			}
			bout.close();
			
			// For example, with expectedBytes 5000 and a stream that delivers 4096 bytes, ok
			// becomes false, the target is not touched and the temporary file is deleted.
			ok = (readSoFar == expectedBytes);
			
			if(!ok){ 
				LoggingFW.log(40000, LOG_TAG, StringDecoder.xorDecode("") + expectedBytes + StringDecoder.xorDecode("") + readSoFar);
			} else {
				// copyFile can set ok back to false if the target cannot be cleared or written.
				copyFile(file);
			}
			
			if(LoggingFW.isDebugEnabled(LOG_TAG)){
				LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + file.length() + StringDecoder.xorDecode("") + kind + StringDecoder.xorDecode("") + mode + StringDecoder.xorDecode("") + expectedBytes);
			}
			file.delete(); // No worries if this was not successful
		} catch (IOException e) { 
			LoggingFW.log(40000, LOG_TAG, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	@Override
	public void writeStatus(OutputStream output, int code, String bodyText) {
	}

	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response, InputStream input, OutputStream output)
			throws IOException {
		// The license check is repeated here; the rejection carries status code 3 and a message
		// that includes the client IP.
		if(BackupManager.getInstance().getLicenseState() != 1){
			StatusResponse statusResponse = new StatusResponse(sessionId, contentLength);
			String msg = StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode("");
			LoggingFW.log(40000, this, msg);
			statusResponse.setStatusMessage(3, msg);
			statusResponse.writeTo(output);
			return;
		}
		if(ok){
			TextAction textAction = new TextAction(sessionId, contentLength);
			textAction.setContent(""); // This means success
			textAction.writeTo(output);
			return;
		}
		// Any other failure is reported with status code 2 and the message field.
		StatusResponse statusResponse = new StatusResponse(sessionId, contentLength);
		statusResponse.setStatusMessage(2, message);
		statusResponse.writeTo(output);
	}

	/**
	 * Copies the given file to the target file.
	 * @param sourceFile
	 */
	private void copyFile(File sourceFile){
		File targetFile = getTargetFile();

		// Outside mode 1 the target is neither cleared nor created up front, and the output below
		// opens in append mode, so the payload is added to the end of any existing file. For
		// example, 2048 bytes sent with mode 0 onto a 4096-byte file leave 6144 bytes.
		if(mode == 1){
			// Create the folder on disk if required
			if(!targetFile.getParentFile().exists()){
				if(!targetFile.getParentFile().mkdirs()){ 
					LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + targetFile.getParentFile() + StringDecoder.xorDecode(""));
				} else {
					LoggingFW.log(40000, LOG_TAG, StringDecoder.xorDecode("") + targetFile.getParentFile() + StringDecoder.xorDecode(""));
				}
			}

			// Delete the file if it already exists
			if(targetFile.exists() && !targetFile.delete()){
				ok = false;
				LoggingFW.log(40000, LOG_TAG, StringDecoder.xorDecode("") + targetFile);
				return;
			}
		}
		BufferedInputStream  fsin = null;
		BufferedOutputStream fsout = null;

		try {
			fsin = new BufferedInputStream(new FileInputStream(sourceFile));
			// The true argument opens the target in append mode, which is what makes modes other
			// than 1 add to the existing content.
			fsout = new BufferedOutputStream(new FileOutputStream(targetFile, true));
			
			// The source length is cast to int before being passed to copyStream.
			copyStream(fsin, fsout, (int)sourceFile.length(), 0);

		} catch (IOException e) {
			LoggingFW.log(40000, LOG_TAG, StringDecoder.xorDecode("") + targetFile + StringDecoder.xorDecode("") + e.getMessage());
			ok = false;
		} finally {
			if(fsin != null){
				try {
					fsin.close();
				} catch (IOException e) {
					LoggingFW.log(40000, LOG_TAG, StringDecoder.xorDecode("") + targetFile + StringDecoder.xorDecode("") + e.getMessage());
				}					
			}
			
			if(fsout != null){
				try {
					fsout.close();
					// This sits in the finally block, so once the output stream was opened the
					// timestamp and reloads also happen after a copy error.
					if(mode == this.kind){
						targetFile.setLastModified(lastModified);
						applyReloads();
					}
				} catch (IOException e) {
					LoggingFW.log(40000, LOG_TAG, StringDecoder.xorDecode("") + targetFile + StringDecoder.xorDecode("") + e.getMessage());
				}						
			}
		}
	}

	private File getTargetFile(){
		// The path comes entirely from ConfigPathResolver using rootFolder and flags; each call
		// resolves it again and logs it.
		String rPath = ConfigPathResolver.getInstance().resolvePath(rootFolder, flags);

		LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + rPath + StringDecoder.xorDecode("") + flags);
		return new File(rPath);
	}
	/**
	 * 
	 * @return The length of the input. 
	 */
	public long getLength() {
		return length;
	}

	/**
	 * @param length The length of file to be copied. 
	 */
	public void setLength(long length) {
		this.length = length;
	}
	/**
	 * @param rootFolder the rootFolder to set
	 */
	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public String getRootFolder() {
		return rootFolder;
	}
	
	/**
	 * @param flags the flags to set
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}
	
	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @param kind the kind to set
	 */
	public void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * @return the kind
	 */
	public int getKind() {
		return kind;
	}

	/**
	 * @param expectedBytes the expectedBytes to set
	 */
	public void setExpectedBytes(int expectedBytes) {
		this.expectedBytes = expectedBytes;
	}

	/**
	 * @return the expectedBytes
	 */
	public int getExpectedBytes() {
		return expectedBytes;
	}

	/**
	 * @param mode the mode to set; mode 1 prepares the target file before copying
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode(){
		return this.mode;
	}
	
	public long computeVersion(){
		return lastModified;
	}
	
	/**
	 * Each bit is tested on its own, so one file can trigger several actions, always in this
	 * order: config, users, groups, security cache, projects, patches.
	 */
	private void applyReloads(){
		// Check the flag and if set, reload configuration
		if((flags & 4) == 4){
			// First keep the current values in a Hashtable
			Hashtable<String, String> table = new Hashtable<String, String>();

			// The values to keep are taken before reloadFromDisk replaces the in-memory config,
			// and are then written back over the freshly loaded values.
			loadConfig(table);
			// Reload the in memory copy of config file from disk
			AppConfig.getInstance().reloadFromDisk();
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
			
			// Put the kept values back from the temp table
			try {
				Enumeration< String > e = table.keys();
				String key;
				while(e.hasMoreElements()){
					key=e.nextElement();
					AppConfig.getInstance().setConfigValue(key,  table.get(key));
					LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + key);
				}
				// After the kept values are restored, these two keys are always set to empty
				// before saving, whatever the file on disk held.
				AppConfig.getInstance().setConfigValue("drType", "");
				AppConfig.getInstance().setConfigValue("slaveServers", "");
				// Save the config
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e1) {
				LoggingFW.log(40000, LOG_TAG, e1.getMessage(), e1);
			}
		}
		
		// Reload users if needed
		if((flags & 8) == 8){
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
			UserManagerFactory.getInstance().createUserManager().reload();				
		}
		
		// Reload groups if needed
		if((flags & 0x100) == 256){
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
			UserManagerFactory.getInstance().createUserGroupManager().reload();				
		}
		
		// Reload security cache if needed
		if((flags & 0x20) == 32){
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
			com.velronia.sradef.config.SecurityManager.getInstance().reloadCache();				
		}		
		
		//Reload project settings if required
		if((flags & 0x80) == 128){
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
			ProjectManager.getInstance().reload();
		}
		
		// Apply patches and restart the server
		if((flags & 0x10) == 16){
			// Patching runs on its own thread so the current request can finish; applyPatches
			// first sleeps two seconds before it copies files and requests a restart.
			Thread thread = new Thread(
					new Runnable() {
						@Override
						public void run() {
							applyPatches();
						}
					}
			);
			thread.start();
		}
	}
	
	/**
	 * Loads config values that must survive the reload into the given table.
	 * @param table Instance of table to hold the values
	 */
	private void loadConfig(Hashtable<String, String> table){
		// When the keep-list file exists, each line is a config key whose current value is kept;
		// otherwise three built-in keys are kept instead.
		File target = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));

		// The file lists the config keys to keep
		if(target.exists()){
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
			List<String> lines = new ArrayList<String>();
			// If reading fails, whatever lines were already collected are still used, and the
			// built-in keys are not applied as a fallback.
			try {
				CommonUtil.readLines(lines, target);
			} catch (IOException e) {
				LoggingFW.log(40000, LOG_TAG, e.getMessage());
			}
			for(int i = 0; i < lines.size(); i++){
				table.put(lines.get(i), AppConfig.getInstance().getStringValue(lines.get(i)));
			}
		} else {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode(""));
			table.put(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue(StringDecoder.xorDecode("")));
			table.put(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue(StringDecoder.xorDecode("")));
			table.put(StringDecoder.xorDecode(""),  AppConfig.getInstance().getStringValue(StringDecoder.xorDecode("")));
		}
	}
	
	/**
	 * Copies patches from the backup folder and then schedules a restart
	 */
	private void applyPatches(){
		CommonUtil.sleepQuietly(2000);
		File src = BackupManager.getInstance().getBackupFolder();
		File dst = new File("patches");
		
		try {
			FileFilter fileFilter = new FileFilter(){
				@Override
				public boolean accept(File file) {
					// Skip two entries by name
					if(file.getName().equalsIgnoreCase(StringDecoder.xorDecode("")) || file.getName().equalsIgnoreCase(StringDecoder.xorDecode(""))){
						return false;
					}
					return true;
				}

			};
			
			// The backup folder is copied into a relative patches folder, skipping the two names
			// rejected by the filter; the backup folder is deleted and a restart is requested only
			// if no IOException occurs.
			int count = CommonUtil.copyFilesRecursive(src, dst, fileFilter, false);
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + count);
			// Delete the source folder once copied
			FileUtils.deleteRecursively(src); 
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
			ShutdownManager.getInstance().requestRestart("");
		} catch (IOException ioe) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ioe.getMessage());
        }
	}
}
