/*
 * Receives one file over the transfer protocol and stores it at a local path built from a relative
 * path and option flags, then may reload configuration, users, groups, security data or projects,
 * or apply patches. readBody reads the metadata fields and checks the license state. It then
 * either creates an empty file or spools the rest of the stream to a temporary file, which
 * copyToTarget writes into place only if its byte count equals expectedSize. When mode equals
 * revision, reloadAfterCopy then acts on the option bits. service replies from the copied flag
 * that readBody leaves, and writeBody emits the same metadata fields in the order readBody reads
 * them.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.backup.PathResolver;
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

public class FileCopyRequest extends ProtocolResponse {

	private String relativePath;
	private long fileSize;
	private long lastModified;
	private int revision;
	/**
	 * Mode 1 makes copyToTarget create missing parent folders and delete an existing target before
	 * writing; a mode equal to revision makes it set the timestamp and run the reloads.
	 */
	private int mode;
	/**
	 * Set by readBody and copyToTarget and read by service to choose a success or failure reply;
	 * it stays false until a transfer succeeds.
	 */
	private boolean copied = false;
	/**
	 * Byte count that the streamed content must match exactly for the file to be accepted;
	 * getBuildVersion returns this same value.
	 */
	private int expectedSize;
	private String errorMessage;
	/**
	 * Bit flags passed to the path resolver and tested in reloadAfterCopy; read from the wire as
	 * the last metadata field.
	 */
	private int options = 0;
	private static final  String logTag = "DRFileCopyRequest";

	public static final int defaultFlags = 0;

	//  Setters
	public void setRelativePath(final String relativePath ) {this.relativePath = relativePath;}
	public void setFileSize( final long fileSize ) { this.fileSize = fileSize;}
	public void setLastModified( final long lastModified ) { this.lastModified = lastModified;}
	public void setRevision( final int revision ) { this.revision = revision;}
	public void setExpectedSize( final int expectedSize ) { this.expectedSize = expectedSize; }

	//  Getters
	public int getOptions() { return options; }
	public String getRelativePath() { return relativePath;}
	public long getFileSize() { return fileSize;}
	public int getRevision2() { return revision;}
	public long getLastModified() { return lastModified;}
	public int getBuildVersion() {return expectedSize;}
	public int getMode() { return mode; }

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	public int getRevision() {
		return 29;
	}

	public FileCopyRequest( final int clientId, final long timestamp ) {
        super(clientId, 0L);
    }

	public void setOptions(final int options ) { this.options = options;}

	public void setMode( final int mode ) { this.mode = mode;}

	// Resolves the local target file for the relative path and options
	private File checkQuota() {
		File				deliverFileTo;
		// Only resolves and wraps the path, so relativePath and options must already be set, as
		// readBody does; the file is neither created nor checked here.
		String resolvedPath = PathResolver.getInstance().resolvePath(relativePath, this.options);
		LoggingFW.log(10000, logTag,  unnamed.G.L("") + resolvedPath + unnamed.G.L("") + this.options);
		deliverFileTo = new File( resolvedPath );
	    return deliverFileTo;
	}

	/**
	 * Writes the temporary file's bytes into the resolved target. An open or copy failure sets
	 * copied to false, while a failure to close a stream is only logged.
	 */
	private void copyToTarget( final File temporaryFile ) {
		File				deliverFileTo;
		BufferedInputStream fin		= null;
		BufferedOutputStream fout	= null;

		deliverFileTo = checkQuota();

		// Delete the existing file first
		if ( mode == 1 ) {
			// In mode 1 only, missing parent folders are created, and a failed mkdirs is just
			// logged while the copy goes on; an existing target is then deleted, and if that
			// delete fails the method returns with copied false and nothing written.
			if ( ! deliverFileTo.getParentFile().exists() ) {
				if ( ! deliverFileTo.getParentFile().mkdirs() )
					LoggingFW.log( 10000, logTag, unnamed.G.L("") + deliverFileTo.getParentFile() + unnamed.G.L(""));
				else
					LoggingFW.log( 40000, logTag, unnamed.G.L("") + deliverFileTo.getParentFile() + unnamed.G.L(""));
			}

			if ( deliverFileTo.exists() == true ) {
				if ( ! deliverFileTo.delete() ) {
					copied = false;
					LoggingFW.log( 40000, logTag, unnamed.G.L("") + deliverFileTo );
					return;
				}
			}
		}

		try {
			fin = new BufferedInputStream( new FileInputStream(temporaryFile) );
			// The target is opened in append mode, so outside mode 1 an existing file keeps its
			// bytes and the new content follows them: a 100-byte target plus a 50-byte temporary
			// file ends at 150 bytes. Outside mode 1 parent folders are not created, so a missing
			// parent makes this open throw and copied becomes false.
			fout = new BufferedOutputStream( new FileOutputStream(deliverFileTo, true) );

			copyStream( fin, fout, (int)temporaryFile.length(), 0 );
		} catch (IOException e) {
			// An open or copy failure turns the earlier acceptance into a failure that service
			// reports.
			LoggingFW.log( 40000, logTag,  unnamed.G.L("") + deliverFileTo + unnamed.G.L("") + e.getMessage()  );
			copied = false;
		} finally {
			if (fin != null )
				try {fin.close();} catch (IOException e) {LoggingFW.log( 40000, logTag,  unnamed.G.L("") + deliverFileTo + unnamed.G.L("") + e.getMessage() );}
			if ( fout != null) {
				try {fout.close();
					// The timestamp and reloads happen only when mode equals revision and fout
					// closed without an exception; a close failure skips both.
					if ( mode == revision ) {
						deliverFileTo.setLastModified(lastModified);		// Set timestamp on the file of choice on the backup server
						reloadAfterCopy();
					}
				} catch (IOException e) {LoggingFW.log( 40000, logTag,  unnamed.G.L("") + deliverFileTo + unnamed.G.L("") + e.getMessage() );}
			}

		}

	}

	/**
	 * Fields are read in a fixed order: the path string with a limit of 1048576, two longs, then
	 * four ints. Everything after them, up to the end of the stream, is taken as file content, so
	 * the content must be the last part of the body.
	 */
	@Override
	protected void readBody(InputStream dataIn) throws VelroniaException, IOException {

		File				temporaryFile;
		int					bytesRead;
		int					totalBytes;
		byte[]				dataBuffer	= new byte[2048];
		OutputStream 		fout	= null;

		relativePath = readString(dataIn, 1048576);
		fileSize = readContentLength(dataIn);
		lastModified = readContentLength(dataIn);

		revision = readVersion(dataIn);
		mode = readVersion(dataIn);
		expectedSize = readVersion(dataIn);
		options = readVersion(dataIn);

		// When the license state is not 1, the header fields are kept but the content is not read
		// and copied stays false; service checks the same state and answers with result 3.
		if ( BackupScheduler.getInstance().getLicenseState() != 1 ) {
			copied = false;
			return;
		}

		// A zero size with revision 0 takes a shortcut that sets copied before the file is made.
		// createNewFile leaves an existing file's content untouched, and an IOException from it
		// escapes readBody instead of being logged.
		if ( fileSize == 0 && revision == 0 ) {
			// Create an empty file
			copied = true;
			LoggingFW.log( 10000, logTag,  unnamed.G.L("") + FileUtil.formatTimestamp(lastModified) + unnamed.G.L("") + 0 );
			File outFile = checkQuota();
			outFile.createNewFile();
			outFile.setLastModified(lastModified);
			return;
		}

		LoggingFW.log( 10000, logTag, unnamed.G.L("") + this.relativePath + unnamed.G.L("") + 0  + unnamed.G.L("") + FileUtil.formatTimestamp(lastModified) );
		try {
			// Content goes to a temporary file first, so a stream that is too short or too long
			// never reaches the target.
			temporaryFile = TempFileManager.getInstance().createTempFileOnExit(unnamed.G.L(""));
			fout = new FileOutputStream(temporaryFile);
			fout = new BufferedOutputStream(fout);
			totalBytes = 0;

			// Reads until the end of the stream in 2048-byte chunks; for example, 5000 bytes
			// arrive as 2048, 2048 and 904, giving totalBytes 5000.
			while ((bytesRead = dataIn.read(dataBuffer)) != -1) {
				fout.write(dataBuffer, 0, bytesRead);
				totalBytes += bytesRead;
			}

			fout.close();

			// Only an exact match with expectedSize accepts the file, and fileSize is not
			// compared. With expectedSize 5000 and only 4096 bytes received, copied is false and
			// the target is left untouched.
			if (totalBytes == expectedSize) {
				copied = true;
			}
			else {
				copied = false;
				LoggingFW.log(40000, logTag,  unnamed.G.L("") + expectedSize + unnamed.G.L("") + totalBytes );
			}

			if ( copied )
				copyToTarget( temporaryFile );

			if ( LoggingFW.isDebugEnabled( logTag) == true )
				LoggingFW.log(10000, logTag,  unnamed.G.L("") + temporaryFile.length() + unnamed.G.L("") + revision + unnamed.G.L("") + mode + unnamed.G.L("") + expectedSize );

			// The temporary file is removed whether or not the copy ran, but an IOException thrown
			// earlier in the try block skips this line.
			temporaryFile.delete();

		} catch (IOException e) {
			LoggingFW.log(40000, logTag,  unnamed.G.L("") + e.getMessage() );
		}

	}

	/**
	 * Collects the current values of settings that must survive a configuration reload. When a
	 * key-list file exists in the config folder, each of its lines is taken as a key; otherwise
	 * three fixed keys are used.
	 */
	private void loadSettings( final Hashtable<String, String> properties ) {
		File				propertyFile;

		propertyFile = new File( StaticConfig.getInstance().getConfigFolder(), unnamed.G.L("") );
		if ( propertyFile.exists() ) {
			List<String> keys = new ArrayList<String>();
			LoggingFW.log( 10000, logTag,  unnamed.G.L("") );
			FileUtil.readLines(keys, propertyFile);
			for (int i = 0; i < keys.size(); i++) {
				properties.put( keys.get(i), AppConfig.getInstance().getStringValue(keys.get(i)));
			}

		} else {
			LoggingFW.log(10000, logTag,  unnamed.G.L("") );
			properties.put( unnamed.G.L(""),  		AppConfig.getInstance().getStringValue(unnamed.G.L("")));
			properties.put( unnamed.G.L(""),  		AppConfig.getInstance().getStringValue(unnamed.G.L("")));
			properties.put( unnamed.G.L(""),  	AppConfig.getInstance().getStringValue(unnamed.G.L("")));
		}
	}

	private void reloadAfterCopy() {		// Reloads the parts selected by the option flags

		// Bit 4 takes a snapshot of the chosen settings, reloads configuration from disk, writes
		// the snapshot back over it, blanks drType and slaveServers, then saves. The snapshot must
		// be taken before reloadFromDisk, or it would capture the reloaded values instead of the
		// local ones. Each bit is tested on its own, so options 0x84 (132) runs both this block
		// and the project reload.
		if ( ( options & 4 ) == 4 ) {
			Hashtable<String, String> properties = new Hashtable<String, String>();
			loadSettings( properties );
			AppConfig.getInstance().reloadFromDisk();
			LoggingFW.log( 10000, logTag, unnamed.G.L("") );
			try {
				Enumeration<String> e = properties.keys();
				while ( e.hasMoreElements() ) {
					String key = e.nextElement();
					AppConfig.getInstance().setConfigValue( key, properties.get(key) );
					LoggingFW.log( 10000, logTag, unnamed.G.L("") + key );
				}
				AppConfig.getInstance().setConfigValue("drType", "" );
				AppConfig.getInstance().setConfigValue("slaveServers", "" );
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, logTag,  e.getMessage(), e);
			}
		}

		// Bit 8 reloads users, 0x100 reloads user groups, 0x20 reloads the security cache and 0x80
		// reloads projects.
		if ( ( options & 8 ) == 8 ) {
			LoggingFW.log( 10000, logTag,  unnamed.G.L("") );
			UserManagerFactory.getInstance().createUserManager().reload();
		}

		if ( ( options & 0x100 ) == 256 ) {
			LoggingFW.log( 10000, logTag,  unnamed.G.L("") );
			UserManagerFactory.getInstance().createUserGroupManager().reload();
		}

		if ( ( options & 0x20 ) == 32 ) {
			LoggingFW.log( 10000, logTag,  unnamed.G.L("") );
			com.velronia.sradef.config.SecurityManager.getInstance().reloadCache();
		}

		if ( ( options & 0x80 ) == 128 ) {
			LoggingFW.log( 10000, logTag,  unnamed.G.L("") );
			com.velronia.syncrify.project.ProjectManager.getInstance().reload();
		}

		// Bit 0x10 runs applyPatches on a new thread, so neither copyToTarget nor the reply waits
		// for its two-second sleep or the shutdown it requests.
		if ( ( options & 0x10 ) == 16 ) {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					applyPatches();
				}
			};
			new Thread( runner ).start();		// apply the patches in the background
		}
	}

	/**
	 * Copies the work folder into a folder named patches, relative to the process working
	 * directory, skipping two file names; it then deletes the work folder and requests a delayed
	 * shutdown. An IOException is logged, and the steps after it, including the shutdown, do not
	 * run.
	 */
	private void applyPatches() {
		FileUtil.sleep(2000);
		File source = BackupScheduler.getInstance().getWorkFolder();
		File destination = new File( "patches" );
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if ( pathname.getName().equalsIgnoreCase(unnamed.G.L("")) || pathname.getName().equalsIgnoreCase(unnamed.G.L("")))
					return false;
				return true;
			}
		};

		int count;
		try {
			count = FileUtil.copyWithFilter(source, destination, filter, false);
			LoggingFW.log( 20000, this, unnamed.G.L("") + count);
			FileUtils.deleteRecursively(source);
			LoggingFW.log( 20000, this, unnamed.G.L(""));
			ShutdownManager.getInstance().shutdownWithDelay("");
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage() );
		}
	}


	/**
	 * Emits the same fields in the same order that readBody expects; no file content is written
	 * here.
	 */
	@Override
	protected void writeBody(OutputStream out) throws IOException {
		writeString(out, relativePath);
		writeLong(out, fileSize);
		writeLong(out, lastModified);
		writeInt(out, revision);
		writeInt(out, mode);
		writeInt(out, expectedSize);
		writeInt(out, options);
	}

	/**
	 * Replies from the state readBody left: a license state other than 1 gives result 3 with the
	 * client address in the message, a successful transfer gives a plain text reply, and anything
	 * else gives result 2 with errorMessage.
	 */
	@Override
	public void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse, InputStream dataIn, OutputStream out) throws IOException {
		TextResponse2 response;
		TextResponse  textResponse;

		if ( BackupScheduler.getInstance().getLicenseState() != 1 ) {
			response = new TextResponse2(this.clientId, this.timestamp );
			String message = unnamed.G.L("") + ClientIpResolver.getClientAddress(httpRequest) + unnamed.G.L("");
			LoggingFW.log( 40000, this, message );
			response.setResult(3, message);
			response.writeHeader(out);
			return;
		}

		if ( copied ) {
			textResponse = new TextResponse( this.clientId, this.timestamp );
			textResponse.setMessage("");
			textResponse.writeHeader(out);
		} else {
			response = new TextResponse2(this.clientId, this.timestamp );
			response.setResult(2, errorMessage);
			response.writeHeader(out);
		}
	}

	@Override
	public void writeEntry(OutputStream out, int entryCount,	String entryName) {
	}

	@Override
	protected void setDetail(final String detail) {
	}
}
