/*
 * Connects the WebDAV layer to per-user resources: every permission check and every resource
 * request builds a new UserWebResource for the path. Path resolution and access rules therefore
 * live in that class, with this factory only wrapping them. Uploads can be refused by name before
 * that, depending on a system property.
 */
package com.velronia.wefmanager.webaccess;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.webdav.FileWebResource;
import com.velronia.sradef.webdav.RequestResourceRoot;
import com.velronia.sradef.webdav.WebDavPermissions;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

public class WebResourceFactory implements WebDavPermissions {

	private static final String LOG_NAME = "SynaManWebResourceCreator";

	@Override
	public RequestResourceRoot createResource(HttpServletRequest request) {
	    RequestResourceRoot resourceRoot = new RequestResourceRoot(request);
	    return resourceRoot;
	}


	@Override
	public boolean hasPermission(HttpServletRequest request, String path, WebResPerm perm) {

		// Depending on a system property, some uploads are refused by their name
		if ( perm == WebResPerm.allowUpload && System.getProperty("hide.dot.files.in.access.log", unnamed.I.d("")).equals(unnamed.I.d("")) ) {
			if ( path.startsWith(unnamed.I.d(""))) {
				LoggingFW.log(10000, LOG_NAME, unnamed.I.d("") + path);
				return false;
			}
		}

		RequestResourceRoot resourceRoot = new RequestResourceRoot(request);
	    try {
			UserWebResource resource = new UserWebResource(request, resourceRoot, path);
			return resource.checkPermission(request, path, perm);
		} catch (VelroniaException e) {
			// A VelroniaException while building the resource counts as a refusal, not an error.
			return false;
		}
	}

	@Override
	public String getPassword2(HttpServletRequest request, String username, String resource) {
		// The password is looked up by username alone; request and resource are ignored.
		return com.velronia.sradef.config.SecurityManager.getInstance().getPassword(username);
	}


	/**
	 * @param request
	 * @param resourceRoot
	 * @param path
	 * @return
	 */
	@Override
	public FileWebResource createWebResource(HttpServletRequest request, WebResourceRoot resourceRoot, String path) throws  VelroniaException {
		FileWebResource res = new UserWebResource(request, resourceRoot, path);
		// The requested path and the resolved canonical path are logged together for tracing.
		LoggingFW.log(10000, LOG_NAME, unnamed.I.d("") + path + unnamed.I.d("") + res.getCanonicalPath() );
		return res;
	}

}
