package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The @RemoteServiceRelativePath annotation gives the relative path of the servlet that 
 * implements this service 
 *
 */
@RemoteServiceRelativePath(value = "openfiledlg")
public interface OpenFileDlgService extends RemoteService
{

	public String[] getRootNames();
	
	public String[] getFolderNames(String pOld);
	
	public String   getFileSeparator();
	
	public String[] getFileNames(String locationToRead, String filter);
}
