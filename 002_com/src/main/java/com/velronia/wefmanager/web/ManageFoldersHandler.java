/*
 * Handles one form action per request for a shared-folder catalog and a recycle bin. process reads
 * the action parameter, sets a default message and tab table, and sends control to one handler, or
 * to prepareView when the action is missing or unmatched. Folder handlers look up entries by root
 * id in the LicenseCatalog singleton and change or add them; add and remove then call save(). Most
 * paths end in prepareView, which puts the folder list and feature attributes on the request and
 * redirects; loadFolderInfo and loadFileList redirect to their own pages, and deleteFile relists
 * through loadFileList, which keeps the last file selection in the session.
 */
package com.velronia.wefmanager.web;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.branding.FileEntry;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.recyclebin.RecycleBin;
import com.velronia.wefmanager.recyclebin.RecycleEntry;
import com.velronia.wefmanager.auth.ScanLogger;

import unnamed.StringDecoder;

public class ManageFoldersHandler extends BaseActionHandler {

	@Override
	public boolean process() {
		// The base step runs first so its level-based attribute is set before the default message
		// and table, which a chosen action may then replace.
		super.process();
		
		String formAction = request.getParameter( StringDecoder.decode( "" ) );
		putMessage( StringDecoder.decode( "" ) );
		putTable( new String[][] { { "", 
			StringDecoder.decode( "" ) }, 
			{ StringDecoder.decode( "" ), 
			StringDecoder.decode( "" ) } } );			
		
		// Actions are compared in order and only the first match runs; a null action falls through
		// every branch to prepareView.
		if( formAction != null && formAction.equals( StringDecoder.decode( "" ) ) ){
			addFolder();
		}else if( formAction != null && formAction.equals( StringDecoder.decode( "" ) ) ){
			removeFolder();
		}else if( formAction != null && formAction.equals( StringDecoder.decode( "" ) ) ){
			deleteFolderContents();					
		}else if( formAction != null && formAction.equals( StringDecoder.decode( "" ) ) ){
			loadFolderInfo();
		}else if( formAction != null && formAction.equals( StringDecoder.decode( "" ) ) ){
			updateFolder();
		}else if( formAction != null && formAction.equals( StringDecoder.decode( "" ) ) ){
			loadFileList();
		}else if( formAction != null && formAction.equals( StringDecoder.decode( "" ) ) ){
			deleteFile();
		}else{
			prepareView();		
		}
		return true;
	}
	
	private void removeFolder() {		
		String rootId = request.getParameter( StringDecoder.decode( "" ) );
		// A blank or whitespace-only id stops before the catalog is touched, so nothing is removed
		// or saved.
		if( rootId == null || rootId.trim().length() == 0 ){

			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
						
			prepareView();
			return;
		}
		
		LicenseCatalog catalog = LicenseCatalog.getInstance();
		
		// save() runs right after removal so the change is stored before prepareView reads the
		// folder list again.
		catalog.removeSharedFolder( rootId );
		catalog.save();
		prepareView();
	}

	private void loadFolderInfo() {
		String rootId = request.getParameter( StringDecoder.decode( "" ) );
		FileInfo info = LicenseCatalog.getInstance().findSharedFolderByName( rootId );
		// When no folder matches the id, the main view is shown instead of the edit page.
		if( info == null ){					
			prepareView();
			return;
		}
		request.setAttribute( StringDecoder.decode( "" ), rootId );
		request.setAttribute( StringDecoder.decode( "" ), info.getRoot() );
		// Each flag is sent as a decoded string when true and an empty string when false.
		request.setAttribute( StringDecoder.decode( "" ), ( info.isDirectory() ? StringDecoder.decode( "" ) : "" ) );
		request.setAttribute( StringDecoder.decode( "" ), ( info.isEnabled() ? StringDecoder.decode( "" ) : "" ) );
		redirectTo( StringDecoder.decode( "" ) );
	}
	
	private void deleteFolderContents() {
		String rootId = request.getParameter( StringDecoder.decode( "" ) );
		// Only a null id is rejected here; a blank id still reaches the lookup.
		if( rootId == null ){
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}else{
			FileInfo fileInfo = LicenseCatalog.getInstance().findSharedFolderByName( rootId );
			// The scan starts only for an existing entry that is a directory; otherwise nothing
			// happens and no message is set.
			if( fileInfo != null && fileInfo.isDirectory() ){
				new ScanLogger( true ).scanAsync( new File( fileInfo.getRoot() ), true );
				// The message joins fixed text with a value read from the settings registry.
				request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) + SettingsRegistry.getInstance().getString( "" ) + StringDecoder.decode( "" ) );
			}
		}
		prepareView();
	}

	/**  
	 * Adds a folder entry or updates an existing one, creating the directory when it is missing.
	 */
	private void addFolder() {
		
		String rootId = request.getParameter( "" );
		String folder = request.getParameter( StringDecoder.decode( "" ) );
		// directory and enabled are true only when their parameter is present and equals the
		// expected value; a missing parameter gives false.
		boolean directory = request.getParameter( "" ) != null &&
							request.getParameter( "" ).equals( "" );
		boolean enabled = request.getParameter( StringDecoder.decode( "" ) ) != null &&
							request.getParameter( StringDecoder.decode( "" ) ).equals( "" );

		// Both id and folder must be non-blank; each failure sets its own message and returns to
		// the main view before any file system work.
		if( rootId == null || rootId.trim().length() == 0 ){

			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
						
			prepareView();
			return;
		}
		
		if( folder == null || folder.trim().length() == 0 ){

			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
						
			prepareView();
			return;
		}
		
		// Trimming follows validation, so " docs " is looked up and stored as "docs".
		rootId = rootId.trim();
		folder = folder.trim();
		
		// The entry is looked up here but changed only after the directory step, so a failed
		// directory creation leaves the catalog as it was.
		FileInfo info = LicenseCatalog.getInstance().findSharedFolderByName( rootId );
		
		/** First see if the target directory exist, if not then create it */		
		File targetDir = new File( folder );
		String message = "";
		// An existing path, file or directory, skips creation and leaves message empty.
		if( !targetDir.exists() ){

			LoggingFW.log ( 20000, this, StringDecoder.decode( "" ) + rootId + StringDecoder.decode( "" ) + folder );
			// mkdirs also creates missing parents; on failure the error is logged and shown and
			// the method returns.
			if( !targetDir.mkdirs() ){
				LoggingFW.log ( 40000, this, StringDecoder.decode( "" ) + folder );
				request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) + folder + StringDecoder.decode( "" ) );
				prepareView();
				return;
			}else{
				// message is appended to the success text later, so a new directory is mentioned
				// only when the save succeeds.
				message = StringDecoder.decode( "" ) + folder + StringDecoder.decode( "" );
			}
		}

		// A new id adds an entry; a known id has its root and four flags overwritten in place. The
		// two middle flags are true whenever their parameter is present at all, unlike directory
		// and enabled, which also check the value.
		if( info == null ){
			LicenseCatalog.getInstance().addSharedFolder( rootId, folder, 
				request.getParameter( StringDecoder.decode( "" ) ) != null ? true : false, 
				request.getParameter( StringDecoder.decode( "" ) ) != null ? true : false, 
				directory, enabled );
		}else{
			info.setRoot( folder );
			info.setWritable( request.getParameter( StringDecoder.decode( "" ) ) != null ? true : false );
			info.setVisible( request.getParameter( StringDecoder.decode( "" ) ) != null ? true : false );
			info.setDirectory( directory );
			info.setEnabled( enabled );
		}
				
		/** Save the catalog */
		boolean rc = LicenseCatalog.getInstance().save();
		
		// When save() returns false no success message is set, but the view is still prepared.
		if( rc ){
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) + message );
		}
		prepareView();
	}
	
	/**
	 * Puts the current folder list and fixed attributes on the request, adds optional ones from
	 * license level, a boolean setting and a system property, then redirects to the main view.
	 */
	private void prepareView(){
		 
		request.setAttribute( StringDecoder.decode( "" ), LicenseCatalog.getInstance().getSharedFolders() );
		request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );				
		request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		// Two level checks are used, hasAtLeastLevelThree here and getLevel() >= 3 below; each
		// controls its own attribute.
		if( LicenseLimits.getInstance().hasAtLeastLevelThree() ){
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );						
		}		
		if( SettingsRegistry.getInstance().getBoolean( "" ) ){
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		if( LicenseLimits.getInstance().getLevel() >= 3 ){
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		// When the property is unset the decoded default is compared; the else branch stores an
		// empty string so the attribute is set in both cases.
		if( System.getProperty( "", StringDecoder.decode( "" ) ).equals( StringDecoder.decode( "" ) ) ){
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}else{
			request.setAttribute( StringDecoder.decode( "" ), "" );
		}
		
		redirectTo( StringDecoder.decode( "" ) );		
	}

	private void loadFileList() {
		
		String fileSelector;
		String lastSelection = StringDecoder.decode( "" );
		// The request parameter takes precedence; the remembered session selection is used only
		// when the parameter is absent.
		if( ( fileSelector = request.getParameter( StringDecoder.decode( "" ) ) ) == null ) {			
			/** Fall back to the selection remembered in the session */
			fileSelector = ( String )request.getSession().getAttribute( lastSelection );
		}
		// With neither a parameter nor a remembered selection, the main view is shown with a
		// message.
		if( fileSelector == null ){
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			prepareView();
			return;
		}
		// Below level 3 the handler redirects elsewhere without listing entries or updating the
		// session.
		if( LicenseLimits.getInstance().getLevel() < 3 ) {
			redirectTo( StringDecoder.decode( "" ) );
			return;
		}
		putMessage( StringDecoder.decode( "" ) + fileSelector + StringDecoder.decode( "" ));		
		String tabTable[][] = new String[][]{ { "", StringDecoder.decode( "" ) }, 
			{ StringDecoder.decode( "" ), response.encodeURL( StringDecoder.decode( "" ) ) },  
			{ StringDecoder.decode( "" ), StringDecoder.decode( "" ) } };		
		putTable( tabTable );
		// RecycleBin parses the sort order from a request parameter and listByKind uses it with
		// the selector.
		SortOrder sortOrder = RecycleBin.getInstance().parseSortOrder( request.getParameter( StringDecoder.decode( "" ) ) );
		/** Get the list of artifacts that are in the recycle bin */
		List recycledArtifacts = RecycleBin.getInstance().listByKind( sortOrder, fileSelector );
		
		List uiEntries = new ArrayList();
		// The raw list has no generic type, so the cast expects every element to be a
		// RecycleEntry; each is wrapped in a FileEntry for the page.
		for( Iterator iterator = recycledArtifacts.iterator(); iterator.hasNext(); ){
			RecycleEntry recycleEntry = ( RecycleEntry )iterator.next();
			FileEntry viewEntry = new FileEntry( recycleEntry );
			uiEntries.add( viewEntry );			
		}
		
		request.setAttribute( StringDecoder.decode( "" ), uiEntries );
		// The selector is remembered only after a listing, so later requests without the
		// parameter, such as the relist after deleteFile, reuse it.
		request.getSession().setAttribute( lastSelection, fileSelector );
		
		redirectTo( StringDecoder.decode( "" ) );		
	}

	private void deleteFile() {
		
		String key = request.getParameter( StringDecoder.decode( "" ) );
		// The entry is fetched by key and removed, then loadFileList relists with the same
		// selector so the page shows the removal.
		RecycleEntry entry = RecycleBin.getInstance().getArtifact( key );
		RecycleBin.getInstance().removeArtifact( entry );
		
		loadFileList();
	}
	
	private void updateFolder() {
		String rootId = request.getParameter( StringDecoder.decode( "" ) );
		String folder = request.getParameter( StringDecoder.decode( "" ) );
		// Here the flags are true whenever their parameter is present, with no value check, and
		// the folder value is used untrimmed.
		boolean directory = request.getParameter( StringDecoder.decode( "" ) ) != null;
		boolean enabled = request.getParameter( StringDecoder.decode( "" ) ) != null;
		
		FileInfo info = LicenseCatalog.getInstance().findSharedFolderByName( rootId );
		// An unknown id changes nothing and shows the main view.
		if( info == null ){
			prepareView();
			return;
		}
		
		// Only root, directory and enabled are set; writable and visible keep their values.
		info.setRoot( folder );
		info.setDirectory( directory );
		info.setEnabled( enabled );
		
		prepareView();
	}
}
