/*
 * Restores the selected tree entry on a worker thread. A file, or a path that no longer exists
 * locally, goes to restoreSelectedFile. A folder is restored with the controls disabled and the
 * progress maximum at 100, and records are written to a temporary file. restoreCompleted then gets
 * that file with the byte count, file count and elapsed time. The running index and restore
 * password on the owner are set first and reset at the end.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.tree.TreePath;

import unnamed.StringDecoder;

class RestoreTask implements Runnable {
	
	final SyncrifyClientSwing owner;
	private final File file;
	private final TreePath path;

	RestoreTask( SyncrifyClientSwing owner, File file, TreePath path ) {
		
		this.owner = owner;
		this.file = file;
		this.path = path;		
	}
	
	@Override
	public void run() {
		
		if ( owner.chkEnableEncryption.isSelected() ) {
			owner.encryptionPasswordDuringRestore = new String( owner.txtEncryptionPassword1.getPassword() );
		}
		
		// Marks a restore as running
		owner.currentlyRunningBackupIndex = -2; 
		
		if ( file.isFile() || ! file.exists() ) {
			owner.restoreSelectedFile( path, file );
		
		} else { // Restoring a folder
			final long ts = System.currentTimeMillis();
			owner.disableControlsDuringBackupRestore( false, false );
			owner.backupProgress.setMaximum( 100 );
			
			// Temporary file passed on to the restore
			File f = null;
			DataOutputStream dos = null;
			try {
				f = TempFileManager.getInstance().createTempFileOnExit( StringDecoder.decode("") );
				dos = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( f ) ) );
				
			} catch ( IOException e ) {
				LoggingFW.log( 40000, this, CounterState.getInstance().getValueString() + e.getMessage(), e );
			}
			
			ProgressState ps = owner.restoreSelectedFolder( path, file, dos, 1, 1 ); 
			final long te = System.currentTimeMillis();		
			owner.disableControlsDuringBackupRestore( true, false );
			
			try {
				if ( dos != null ) {
					dos.close();
				}
				
			} catch ( IOException e ) {
			}
			
			owner.restoreCompleted( ps.bytesDone, ps.filesDone, te - ts, f );
		}
		owner.currentlyRunningBackupIndex = -1;
		owner.encryptionPasswordDuringRestore = "";
	}
}
