/*
 * A request that carries a folder name, an owner name and an age offset ahead of the upload body
 * read by FileUploadCommand. Each file extracted from that body is archived as a backup log and
 * then deleted.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.BackupReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileListRequest extends FileUploadCommand {

	protected String	folderName;
	protected String	ownerName;
	protected long	ageOffset;

	@Override
	public int getRevision() {
		return 26;
	}

	public void setFolderName( final String folderName ) { this.folderName = folderName;}
	public void setOwnerName( final String ownerName) { this.ownerName = ownerName;}
	public void setAgeOffset( final long ageOffset ) {this.ageOffset = ageOffset;}

	public FileListRequest( final int clientId, final long timestamp ) {
        super(clientId, timestamp);
    }

	@Override
	protected void readBody(InputStream dataIn) throws VelroniaException, IOException {
		// The first string is read and discarded; writeBody sends a fixed string in its place, so
		// both sides keep the same field order before the superclass body.
		readString(dataIn, 1048576);
		folderName = readString(dataIn, 4096);
		ownerName = readString(dataIn, 4096);
		ageOffset = readContentLength(dataIn);
		super.readBody(dataIn);
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		writeString(out, unnamed.G.L("") );
		writeString(out, folderName);
		writeString(out, ownerName);
		writeLong(out, ageOffset);
		super.writeBody(out);
	}

	@Override
	protected void applyExtractedFiles(List<String> extractedFiles) {
		File theFile;

		// More or fewer than one file only logs a warning: every file in the list is still
		// processed, and an empty list does nothing.
		if ( extractedFiles.size() != 1 ) {
			LoggingFW.log(30000, this,  unnamed.G.L("") + extractedFiles.size() );
		}

		for (int i = 0; i < extractedFiles.size(); i++) {
			theFile = new File(extractedFiles.get(i));
			// The archive time is now minus ageOffset in milliseconds, so an ageOffset of 3600000
			// records the log one hour earlier.
			BackupReporter.getInstance().archiveBackupLog(theFile, folderName, ownerName, System.currentTimeMillis() - ageOffset );
			theFile.delete();
		}
	}

}
