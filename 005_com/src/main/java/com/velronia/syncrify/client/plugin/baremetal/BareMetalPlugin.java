/*
 * Adds a bare-metal step to a backup by extending the pre/post script plugin: at level 0, setUp
 * runs the inherited script, checks that it produced changed files in the log folder, and then
 * sends the server a rename request naming the first path found there. The log folder is derived
 * on each call from the settings' second key, so settings must be filled before setUp,
 * getOptionsPanel or renderTemplate run. Configuration reading and writing is delegated to
 * BareMetalPluginXml, and renderTemplate fills an HTML-style resource template with the same
 * settings.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.transfer.FileRenameRequest;
import com.velronia.syncrify.transfer.StatusResponse;
import com.velronia.syncrify.transfer.SyncResponse;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

public class BareMetalPlugin extends PrePostPlugin implements BackupPlugin {
	
	/**
	 * Shared by every method that resolves the log folder; replacing it through setSettings
	 * changes the folder that later calls see.
	 */
	private BareMetalSettings settings = new BareMetalSettings ();	
	private static final String DEFAULT_TAG = "";
	private static final String  DEFAULT_NAME = ""; 
	
	@Override
	public int getPluginType() {
		return 5;
	}

	@Override
	public boolean tearDown(int level, TearDownStatus status, StringBuffer out, BackupListener bl, int serverVersion ) {
		LoggingFW.log(20000,  this, StringDecoder.xorDecode("" ) + level + StringDecoder.xorDecode("" ) + status.name());
		return true;
	}

	/**
	 * Builds a FileRenameRequest whose new name is the first entry under the log folder and posts
	 * it to the profile's URL for the listener's preferred host. It returns true only when the
	 * server answers with code 5. Code 1 logs the server's status message, and any other code is
	 * logged. Either case, like any exception during connect, write or parse, gives false.
	 */
	private boolean sendBackupRequest(BackupProfile p,BackupListener listener) {			
	
		// A null result means the folder is missing or empty; the method returns before opening
		// any connection, and readSettingLine has already logged why.
		String logFileName = this.readSettingLine( true );
		
		if ( logFileName == null  ) {
			return false;
		}

		String cgi = p.getUrl(listener.getPreferredHostIndex(),true );

		String urlString = BackupRunner.toUrl( cgi );

		try {

			FileRenameRequest srq = new FileRenameRequest( 0, 0L );
			srq.setNewName( logFileName );
			srq.setOldName( DEFAULT_NAME );
			srq.setType( 1 );

			srq.setServerName(p.getServerName());
			srq.setFolder(p.getFolder() );
			srq.setSubFolder(DEFAULT_NAME);
			srq.setRootFolder(p.getRootFolder());

			// Opens the connection with a 60000 ms timeout.
			HttpURLConnection uc = BackupRunner.openConnection( urlString, 60000 );
		
			OutputStream os = uc.getOutputStream();
			// The body must be written before getInputStream, because HttpURLConnection sends the
			// request when the response stream is first requested.
			srq.writeTo(os);

			InputStream is = uc.getInputStream();
			
			SyncResponse response = SyncResponse.parseStream(is);
			
			try {			
				if (response.getCode() == 1) {
					LoggingFW.log(40000, this,  ((StatusResponse) response).getMessage() );
					return false;
				} else if (response.getCode() == 5) {
					return true;
				} else {
					LoggingFW.log(40000, this, StringDecoder.xorDecode("" ) + srq.getCode());
				}						
			} finally {
				os.close();
				is.close();							
			}

		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("" ) + e.getMessage());
			return false;
		}
		
		return false;
	}

	@Override
	public boolean setUp( BackupProfile profile, int level, StringBuffer out, 
			 BackupListener transferListener, int serverVersion ) {
		
		// Servers below version 842 refuse the plugin outright, so no script runs.
		if ( serverVersion < 842 ) {
			LoggingFW.log(40000,  this, StringDecoder.xorDecode("" ));
			return false;
		}
		
		boolean status;

		LoggingFW.log(20000,  this, StringDecoder.xorDecode("" ) + level );
		
		if ( level == 0 ) {
			// The time is taken before the script starts, so the change check counts only files
			// the script itself touched during this run.
			long startTime = System.currentTimeMillis();
			status = this.runScript(out, transferListener);
			if ( !status ) {
				return status;
			}
			
			status = this.checkFilesChangedSince( startTime, out );
			if ( status ) {
				status = this.sendBackupRequest(profile, transferListener);
				if ( !status ) {
					// The failure text is appended to out, so the caller's report explains why
					// setUp returned false.
					out.append( StringDecoder.xorDecode("" ));
				}
				return status;
			} else {
				return status;
			}
		}
		
		// Any level other than 0 skips the script and the request entirely.
		return true; // allow backup to proceed 
	}

	/**
	 * Lists the directory tree under the log folder and returns its first entry, or null when the
	 * folder is missing or the listing is null or empty. Several entries log a warning with the
	 * joined list but still return entry 0. The flag controls only the error logging, not the
	 * result.
	 */
	private String readSettingLine(boolean logError ) {
		
		File dir = new File( this.getLogFile(), ""  );
		if (!dir.exists()) {
			if ( logError )
				LoggingFW.log(40000, this, dir.getAbsolutePath() + StringDecoder.xorDecode("" ));
			
			return null;
		}
		
		List list = FileUtils.listDirectoryTree( dir, CommonUtil.FILE_SEPARATOR, "");		
		
		if ( list  == null || list.size() == 0) {
			if ( logError )
				LoggingFW.log(40000, this, StringDecoder.xorDecode("" ));
			return null;
		}
		
		if ( list.size() != 1 )
			LoggingFW.log(30000, this, StringDecoder.xorDecode("" ) + CommonUtil.join( list,  StringDecoder.xorDecode("") ));
		
		return (String) list.get(0);
	}	

	
	/**
	 * Counts, recursively and including directories, the files matching the two include patterns
	 * that the filter treats as modified since the given time. Any count above zero passes; zero
	 * appends a localized message to out and returns false.
	 */
	private boolean checkFilesChangedSince( long time, StringBuffer out ) {
		PatternFileFilter filter = new PatternFileFilter();		
		filter.addInclude( StringDecoder.xorDecode("") );
		filter.addInclude( StringDecoder.xorDecode("") );
	    filter.setModifiedSince( time );
	    filter.setAcceptDirectories(true);
	    filter.setMode( 3 );  
	    
	    long count = FileUtils.countFiles( new File(this.getLogFile(), ""), true , filter );
	    if ( count > 0 ) {
	    	return true;
	    }
	    
	    out.append( Messages.getInstance().getMessage(StringDecoder.xorDecode("" )));
	    return false;
	}

	@Override
	public FolderEntry getOptionsPanel() {
		File folder = new File( this.getLogFile(), ""  );
		// The entry is hidden and preselected, so the log folder always joins the backup without
		// the user choosing it.
		FolderEntry log = new FolderEntry(folder.getAbsolutePath(), DEFAULT_TAG, this.getDescription() );
		log.setHidden(true);
		log.setSelected(true);		
		return log;
	}
	
	@Override
	public File getLogFile() {			
		return new File( this.settings.getSecondKey() );
	}

	@Override
	public boolean readConfig(Document doc, Node parent )  {		
		// True is returned whatever readConfig2 finds, unless it throws.
		new BareMetalPluginXml().readConfig2( doc, parent, this.settings, this.model );
		return true;
	}

	@Override
	public boolean writeConfig(Document doc, Node parent ) {		
		new BareMetalPluginXml().writeConfig( doc, parent, this.settings, this.model );
		return true;
	}

	public void setSettings (BareMetalSettings settings) {
		this.settings = settings;
	}

	public BareMetalSettings getSettings() {
		return this.settings;
	}

	@Override
	public int getPhase() {
		return 5;
	}

	@Override
	public String getFriendlyName() {
		return this.model.getName();
	}

	/**
	 * Renders a template and returns the string.
	 */	
	@Override
	public String renderTemplate(boolean isEdit ) {
		String templateName ;
		
		if ( isEdit ) {
			templateName = StringDecoder.xorDecode("" );
		} else {
			templateName = StringDecoder.xorDecode("" );
		}
		
		InputStream is =  this.getClass().getResourceAsStream( templateName );
		
		if ( is == null ) {
			LoggingFW.log(40000,this, StringDecoder.xorDecode("" ));
			return "";
		} 
		
		String tmp = CommonUtil.readStream( is );
		
		Hashtable table  = new Hashtable();
		table.put( StringDecoder.xorDecode("" ), this.getDisplayName());
		table.put( StringDecoder.xorDecode("" ), Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		table.put( StringDecoder.xorDecode("" ), Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		table.put( StringDecoder.xorDecode("" ), Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		table.put( StringDecoder.xorDecode("" ), this.getModel().getName());
		table.put( StringDecoder.xorDecode("" ), this.getSettings().getFirstKey());
		table.put( StringDecoder.xorDecode("" ),  new StringBuilder().append( this.getSettings().getSecondKey()).toString());
		
		return  CommonUtil.substitute(tmp, table, StringDecoder.xorDecode("") );	
	}	
}
