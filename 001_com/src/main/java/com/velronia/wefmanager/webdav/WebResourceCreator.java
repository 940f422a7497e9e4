/*
 * Acts as the WebDAV resource factory: it builds a per-request context, resolves virtual paths to
 * UserWebResource objects and answers permission checks. checkPermission may first refuse uploads
 * whose path matches a configured prefix. It then resolves the path and delegates to the
 * resource's own hasPermission, treating a path that cannot be resolved as denied.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.webdav.DavResource;
import com.velronia.sradef.webdav.RequestWebResourceRoot;
import com.velronia.sradef.webdav.WebResourceFactory;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

import unnamed.StringDecoder;

/**
 * Creates the user specific WebDAV resources and checks their permissions
 */
public class WebResourceCreator implements WebResourceFactory {
	private static final String LOG_TAG = "SynaManWebResourceCreator";

	@Override
	public boolean checkPermission(HttpServletRequest request, String virtualPath, WebResPerm perm) {

		// Only uploads go through this extra check; a matching path is logged and refused before
		// any resource is built.
		if (perm == WebResPerm.allowUpload) {
			String value = System.getProperty("hide.dot.files.in.access.log", StringDecoder.decode(""));
			if (value.equals(StringDecoder.decode("")) && virtualPath.startsWith(StringDecoder.decode(""))) {
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + virtualPath);
				return false;
			}
		} 

		WebResourceRoot ctx = new RequestWebResourceRoot(request);
		UserWebResource x;
		try {
			x = new UserWebResource(request, ctx, virtualPath);
		} catch (VelroniaException e) {
			// The resource could not be resolved; deny the permission
			return false;
		}
		return x.hasPermission(request, virtualPath, perm);
	}

	@Override
	public String getPassword2(HttpServletRequest request, String userName, String realm) {
		// Returns whatever the security manager holds for the user name; the request and realm are
		// not used.
		String pwd = com.velronia.sradef.config.SecurityManager.getInstance().getPassword(userName);
		return pwd;
	}

	/**
	 * Creates the WebDAV context for a single HTTP request
	 */

	@Override
	public RequestWebResourceRoot createRequestContext(HttpServletRequest request) {
		return new RequestWebResourceRoot(request);
	}

	@Override
	public DavResource createResource(HttpServletRequest request, WebResourceRoot loginCtx, String virtualPath) throws VelroniaException {
		// Unlike in checkPermission, a resolution failure here reaches the caller as a
		// VelroniaException.
		DavResource x = new UserWebResource(request, loginCtx, virtualPath);
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + virtualPath + StringDecoder.decode("") + x.getCanonicalPath());
		return x;
	}

}
