/*
 * Stores the settings form in one pass: each parameter is read, checkboxes count as true when
 * present, and each value is written to the SettingsRegistry singleton before a single save().
 * Most keys call updateValue and fall back to addSetting when it returns false, while some use
 * only setIfAbsent; the short argument is 1 for text values, 4 for booleans and 2 for the flags
 * number. A message key starts with a default and may be replaced by the license and file-locking
 * rules. If an AppCheckedException is thrown, the remaining steps are skipped and an error message
 * is set; after either path the settings page is rendered.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.BitMath;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.branding.LicenseLimits;

import unnamed.StringDecoder;

public class SaveSettingsHandler extends BaseActionHandler {

	@Override
	public boolean process() {
		try{
			// When updateValue returns false the same value is passed to addSetting; the pairs
			// below follow this pattern.
			if( !SettingsRegistry.getInstance().updateValue( "publicIPForUrl", request.getParameter( "publicIPForUrl" ) ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "publicIPForUrl", request.getParameter( "publicIPForUrl" ), (short) 1 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if( !SettingsRegistry.getInstance().updateValue( "privateIPForUrl", request.getParameter( "privateIPForUrl" ) ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "privateIPForUrl", request.getParameter( "privateIPForUrl" ), (short) 1 ); //$NON-NLS-1$ //$NON-NLS-2$
			}

			
			String ip = request.getParameter( "httpIP" ); //$NON-NLS-1$
			String userHomeRoot = request.getParameter( StringDecoder.decode( "" ) );
			// Checkbox values are not read; a present parameter means true and an absent one
			// false.
			boolean useSSLForPublicLinks = request.getParameter( "useSSLForPublicLinks" ) != null; //$NON-NLS-1$
			boolean enablePublicLinks = request.getParameter( "enablePublicLinks" ) != null; //$NON-NLS-1$
			boolean additionalOption = request.getParameter( StringDecoder.decode( "" ) ) != null;
			boolean allowBrowserSwitching = request.getParameter( "allowBrowserSwitching" ) != null;					
			boolean enableNotes = request.getParameter( "enableNotes" ) != null;			
			boolean allowSubDirs4PublicFolders = request.getParameter( "allowSubDirs4PublicFolders" ) != null;//$NON-NLS-1$
			boolean overwriteExistingFileWhenUploading = request.getParameter( StringDecoder.decode( "" ) ) != null;
			boolean enableFileLocking = request.getParameter( StringDecoder.decode( "" ) ) != null;
			boolean autoRestart = request.getParameter( "autoRestart" ) != null;
			// This one is the reverse: it is true when its parameter is absent, and it is stored
			// under the disableDragDropUpload key.
			boolean enableDragDropUpload = request.getParameter( StringDecoder.decode( "" ) ) == null;
			boolean autoUpdate = request.getParameter( StringDecoder.decode( "" ) ) != null;
			boolean showIntroVideo = request.getParameter( "showIntroVideo" ) != null;
			boolean flagChecked = request.getParameter( StringDecoder.decode( "" ) ) != null;
			// flagChecked becomes 0 or 1 and later decides whether 256 is combined into flags with
			// orLong or andNotLong.
			int flagCheckedNum = 0;
			if( flagChecked ){
				flagCheckedNum = 1; 
			}
						
			// A submitted value matching the decoded string, in any letter case, is stored as an
			// empty string.
			if( ip.equalsIgnoreCase( StringDecoder.decode( "" ) ) ){
				ip = "";
			}
			if( !SettingsRegistry.getInstance().updateValue( "httpIP", ip ) ){ //$NON-NLS-1$
				SettingsRegistry.getInstance().addSetting( "httpIP", ip, (short) 1 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
						
			// Booleans are stored as the text "true" or "false" through string concatenation.
			if( !SettingsRegistry.getInstance().updateValue( "useSSLForPublicLinks", "" + useSSLForPublicLinks ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "useSSLForPublicLinks", "" + useSSLForPublicLinks, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if( !SettingsRegistry.getInstance().updateValue( "enablePublicLinks", "" + enablePublicLinks ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "enablePublicLinks", "" + enablePublicLinks, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			

			if( !SettingsRegistry.getInstance().updateValue( "allowBrowserSwitching", "" + allowBrowserSwitching ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "allowBrowserSwitching", "" + allowBrowserSwitching, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
						
			if( !SettingsRegistry.getInstance().updateValue( "enableNotes", "" + enableNotes ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "enableNotes", "" + enableNotes, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			if( !SettingsRegistry.getInstance().updateValue( "disableDragDropUpload", "" + enableDragDropUpload ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "disableDragDropUpload", "" + enableDragDropUpload, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
						
			if( !SettingsRegistry.getInstance().updateValue( "allowSubDirs4PublicFolders", "" + allowSubDirs4PublicFolders ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "allowSubDirs4PublicFolders", "" + allowSubDirs4PublicFolders, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// Unlike the pairs above, these keys use a single setIfAbsent call with no addSetting
			// fallback.
			SettingsRegistry.getInstance().setIfAbsent( "", "" + additionalOption, (short) 4 ); //$NON-NLS-1$
			SettingsRegistry.getInstance().setIfAbsent( "autoRestart", "" + autoRestart, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			SettingsRegistry.getInstance().setIfAbsent( "showIntroVideo", "" + showIntroVideo, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			
			String messageKey = StringDecoder.decode( "" );
			// Below level 3 a request to enable locking changes the message and passes "false"
			// through setIfAbsent; at level 3 or above, or when locking is unchecked, the
			// submitted value is stored.
			if( LicenseLimits.getInstance().getLevel() < 3 && enableFileLocking ){
				messageKey = StringDecoder.decode( "" ); 
				SettingsRegistry.getInstance().setIfAbsent( "fileLockingEnabled", "false", (short) 4 ); //$NON-NLS-1$
			}else if( !SettingsRegistry.getInstance().updateValue( "fileLockingEnabled", "" + enableFileLocking ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "fileLockingEnabled", "" + enableFileLocking, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			if( !SettingsRegistry.getInstance().updateValue( "overwriteExistingFileWhenUploading", "" + overwriteExistingFileWhenUploading ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "overwriteExistingFileWhenUploading", "" + overwriteExistingFileWhenUploading, (short) 4 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			SettingsRegistry.getInstance().setIfAbsent( "AutoUpdate", "" + autoUpdate, (short) 4 ); //$NON-NLS-1$
			
			/** File locking requires overwriting existing files on upload */
			if( enableFileLocking && !overwriteExistingFileWhenUploading ){
				SettingsRegistry.getInstance().updateValue( "overwriteExistingFileWhenUploading", StringDecoder.decode( "" ) );
				messageKey = StringDecoder.decode( "" ); 
			}
			
			// Flags default to 0 when the key is absent; the result goes through setIfAbsent
			// rather than an update pair.
			long flags = SettingsRegistry.getInstance().getLongWithDefault( "flags", 0L );
			long mask = 0;
			if( flagCheckedNum != 0 ){
				mask = BitMath.orLong(flags, 256L );
			}else{
				mask = BitMath.andNotLong(flags, 256L );
			}
			SettingsRegistry.getInstance().setIfAbsent( "flags", "" + mask, (short) 2 ); //$NON-NLS-1$
			
			// userHomeRoot is stored as received, without trimming.
			if( !SettingsRegistry.getInstance().updateValue( "userHomeRoot", userHomeRoot ) ){ //$NON-NLS-1$ //$NON-NLS-2$
				SettingsRegistry.getInstance().addSetting( "userHomeRoot", userHomeRoot, (short) 1 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
				
			// save() runs once after every value is set, and the message attribute is set only
			// after it returns.
			SettingsRegistry.getInstance().save();
			
			request.setAttribute( StringDecoder.decode( "" ), messageKey ); //$NON-NLS-1$
		}catch( AppCheckedException exception ){
			LoggingFW.log( 40000, this, exception.getMessage(), exception );
			// The error text joins a decoded prefix with the exception message, and the page is
			// still rendered below.
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ) + exception.getMessage() );
		}

		pageRenderer.render( StringDecoder.decode( "" ), request, response );
		return true;
	}
}
