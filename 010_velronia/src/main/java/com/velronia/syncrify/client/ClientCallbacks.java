/*
 * Callback contract a caller implements so client code can resolve paths, pass on values and
 * names, receive files and query state.
 */
package com.velronia.syncrify.client;

import java.io.File;

public interface ClientCallbacks {
	public String				resolvePath( final String a_strInputPath );
	public int					getCount();
	public String				getLabel();	
	public void					setValue( final String a_strValue );
	public void					handleFile( File a_fileBack );
	public boolean				isEnabled();
	public void					setName( final String a_strBackupProfileName );
}
