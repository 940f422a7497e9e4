/*
 * Builds the file difference report only when the current profile exists on the server, and
 * otherwise shows a localized message; an IOException is shown as a message too. Whatever the
 * outcome, the report dialog is then un-busied, hidden, disposed and cleared from the owner, so a
 * later report needs a new dialog.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;

import java.io.IOException;

import unnamed.StringDecoder;

class FileDiffReportTask implements Runnable {
	
	final SyncrifyClientSwing swing;
	
	FileDiffReportTask( SyncrifyClientSwing swing ) {
		this.swing = swing;		
	}
	
	@Override
	public void run() { 
		try {
			if ( ! swing.doesCurrentProfileExistOnServer() ) {
				FileUtil.showMessage( SyncrifyClientSwing.getInstance(), 
							  Localizer.getInstance().getMessage( StringDecoder.decode("") ) );
				
			} else {
				swing.runFileDiffReport();
			}
			
		} catch ( IOException e ) {
			FileUtil.showMessage( SyncrifyClientSwing.getInstance(), 
						  Localizer.getInstance().format( StringDecoder.decode(""), e.getMessage() ) );
		}
		
		// Close and release the report dialog
		FileUtil.setBusy( swing.fileDiffRptDlg, false );
		swing.fileDiffRptDlg.setVisible( false );
		swing.fileDiffRptDlg.dispose();
		swing.fileDiffRptDlg = null;		

	} 
}
