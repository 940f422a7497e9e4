/*
 * Implements the ResourceCreator hooks that build WebdavResource objects for request paths and
 * decide whether access is allowed. checkAccess first refuses READ access to paths with a
 * configured prefix when a system property matches. It then builds a short-lived WebdavResource
 * and asks it, treating any ErrorCodeException as a denial. createResource builds a resource and
 * logs its path and canonical path, and encodePath returns the password that UserStore holds for
 * the path.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.resources.AccessType;
import com.velronia.sradef.resources.ResourceBase;
import com.velronia.sradef.resources.ResourceCreator;
import com.velronia.sradef.resources.ResourceInfo;
import com.velronia.sradef.settings.UserStore;
import com.velronia.wefmanager.config.SettingKeys;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

import unnamed.StringDecoder;

public class WebResourceCreator implements ResourceCreator {
	private static final String LOGGER_NAME = "SynaManWebResourceCreator"; 

	@Override
	public boolean checkAccess( HttpServletRequest request, String path, AccessType accessType ) {
		if( accessType == AccessType.READ && System.getProperty( SettingKeys.hideDotFilesInAccessLogKey, StringDecoder.decode("") ).equals( StringDecoder.decode("") ) && path.startsWith( StringDecoder.decode("") ) ){
			LoggingFW.log( 10000, LOGGER_NAME, new StringBuilder(StringDecoder.decode("")).append(path).toString());
			return false;
		}
		ResourceInfo info = new ResourceInfo( request );
		try {
			// canAccess relies on this object's home and folder state. A Home path is always
			// allowed; a folder path needs a writable folder or the user's entry to grant the
			// access type, and an unresolved folder is refused.
			WebdavResource ref = new WebdavResource( request, info, path );
			return ref.canAccess( request, path, accessType);
		} catch (ErrorCodeException e){
			return false;
		}
	}

	@Override
	public String encodePath(HttpServletRequest request, String path,
			String realm) {
		// The realm argument is not used; only the path is looked up.
		return UserStore.getInstance().getPassword(path);
	}
	
	@Override
	public ResourceBase createResource(HttpServletRequest request, WebResourceRoot resources, String path) throws ErrorCodeException {
		ResourceBase resource = new WebdavResource(request, resources, path );
		LoggingFW.log(10000, LOGGER_NAME, 
				new StringBuilder(StringDecoder.decode("")).append(path).append(
						StringDecoder.decode("")).append(resource.getCanonicalPath()).toString());
		return resource;
	}
	
	@Override
	public ResourceInfo createWebResourceInfo(HttpServletRequest request) {
		ResourceInfo resource = new ResourceInfo(request);
		return resource;
	}	
}
