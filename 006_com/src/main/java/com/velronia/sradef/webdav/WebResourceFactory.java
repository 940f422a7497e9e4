/*
 * Forwards resource creation, permission checks, path resolution and handler lookup to a
 * WebDavPermissions backend, through a lazily created shared instance. setBackend must be called
 * before any forwarding method, since each one dereferences backend.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

public class WebResourceFactory {

	private static WebResourceFactory me = null;
	private WebDavPermissions backend;

	private WebResourceFactory(){};

	public FileWebResource createResource(HttpServletRequest din, WebResourceRoot root, String websiteSubPath) throws VelroniaException{
		return backend.createResource(din, root, websiteSubPath);
	}

	/**
	 * Returns true if the user is authorized.
	 */
	public boolean checkPermission(HttpServletRequest din, String userId, WebDavPermissions.WebResPerm permission){
		return backend.checkPermission(din, userId, permission);
	}

	public String resolvePath(HttpServletRequest din, String path) {
		// Passes the client address that ClientIpResolver reads from the request as the backend's
		// third argument.
		return backend.resolvePath(din, path, ClientIpResolver.getClientAddress(din));
	}

	public RequestResourceRoot getHandler(HttpServletRequest din) {
		return backend.getHandler(din);
	}

	public void setBackend(WebDavPermissions backend) {
		this.backend = backend;
	}

	public static WebResourceFactory getInstance(){

		if (me == null)
			me = new WebResourceFactory();

		return (me);
	}
}
