/*
 * Serves Tomcat WebResourceRoot lookups for one servlet request, with most configuration, caching
 * and lifecycle methods as no-ops returning null, zero or false. Every lookup goes through
 * resolveResource, which rejects a path by its first split element's prefix or by its last element
 * being a disallowed extension, and otherwise asks WebResourceFactory for a RequestWebResource
 * tied to the stored request. getResources, list, mkdir and write cast that result and operate on
 * its File.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.TrackedWebResource;
import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;

import unnamed.StringDecoder;

public class RequestWebResourceRoot implements WebResourceRoot {
	/**
	 * Passed to the factory for every resource this root creates; set only by the constructor.
	 */
	protected HttpServletRequest request;
	private static final String EMPTY = "";

	public void setCacheObjectMaxSize(int cacheObjectMaxSize) {

	}

	public WebResourceSet[] getPostResources() {
		return null;
	}

	public String getStateName() {
		return null;
	}

	public void registerTrackedResource(TrackedWebResource trackedResource) {

	}

	/**
	 * Caching is always reported off, and the cache size and TTL getters return 0 to match.
	 */
	public boolean isCachingAllowed() {
		return false;
	}

	public Context getContext() {
		return null;
	}

	public void setTrackLockedFiles(boolean trackLockedFiles) {

	}

	public void setAllowLinking(boolean allowLinking) {

	}

	public void setCachingAllowed(boolean cachingAllowed) {

	}

	public WebResource getResource(String path) {
		return resolveResource(path);
	}

	public void backgroundProcess() {

	}

	/** Returns an array of resources corresponding to the specified path. This
	 * is used to obtain a list of children */
	public WebResource[] getResources(String path) {
		// Children are resolved by absolute path through resolveResource, so each gets the same
		// checks as a direct lookup.
		WebResource resource = getResource(path);
		if (resource.isDirectory()) {
			// The cast holds because resolveResource only returns objects built as
			// RequestWebResource.
			RequestWebResource rwr = (RequestWebResource) resource;
			File[] files = rwr.getFile().listFiles();
			WebResource[] resources = new WebResource[files.length];
			int ee = 0;
			for (File file : files) {
				WebResource wr = resolveResource(file.getAbsolutePath());
				// One rejected child makes the whole call return null instead of a partial array;
				// with three files where the second is rejected, the result is null.
				if (wr == null) {
					return null;
				}
				resources[ee++] = wr;
			}
			return resources;
		}
		return null;
	}

	/**
	 * Returns false when the path is rejected; otherwise the File.mkdir result, which is false if
	 * the directory exists or its parent is missing.
	 */
	public boolean mkdir(String path) {
		WebResource resolveResource = resolveResource(path);
		if (resolveResource == null) {
			return false;
		}

		RequestWebResource rwr = (RequestWebResource) resolveResource;
		return rwr.getFile().mkdir();
	}

	public void addPostResources(WebResourceSet webResourceSet) {

	}

	public String[] list(String path) {
		WebResource resource = getResource(path);
		if (resource.isDirectory()) {
			RequestWebResource rwr = (RequestWebResource) resource;
			// Names come straight from File.listFiles, without the resolveResource checks that
			// getResources applies to each child.
			File[] files = rwr.getFile().listFiles();
			String[] sa = new String[files.length];
			int ii = 0;
			for (File file : files) {
				sa[ii++] = file.getName();
			}
			return sa;
		}
		return null;
	}

	public void init() throws LifecycleException {

	}

	public void removeLifecycleListener(LifecycleListener arg0) {

	}

	public void deregisterTrackedResource(TrackedWebResource trackedResource) {

	}

	public WebResourceSet[] getPreResources() {
		return null;
	}

	/**
	 * The request is the root's only state.
	 */
	public RequestWebResourceRoot(HttpServletRequest req) {
		this.request = req;
	}

	/**
	 * Ignores the path and returns a new single-element set on every call.
	 */
	public Set<String> listWebAppPaths(String path) {
		Set<String> s = new HashSet<String>();
		s.add(StringDecoder.decode(""));
		return s;
	}

	public void gc() {

	}

	public void addPreResources(WebResourceSet webResourceSet) {

	}

	public void addJarResources(WebResourceSet webResourceSet) {

	}

	public String getBasePath() {
		return null;
	}

	public LifecycleState getState() {
		return null;
	}

	public boolean write(String filename, InputStream is, boolean overwrite) {
		WebResource resolveResource = resolveResource(filename);
		if (resolveResource == null) {
			return false;
		}
		RequestWebResource req = (RequestWebResource) resolveResource;
		File file = req.getFile();
		// With overwrite false, an existing file makes the write fail without touching it.
		if (!overwrite && file.exists()) {
			return false;
		}

		is = filterStream(file, filename, is);

		// Runs after filterStream, so an overriding filter still sees the file in its prior state;
		// the old file is then removed before FileUtil.writeToFile writes the new contents.
		file.delete();

		return FileUtil.writeToFile(file, is);
	}

	public long getCacheTtl() {
		return 0;
	}

	public void setCacheTtl(long ttl) {

	}

	public WebResourceSet[] getJarResources() {
		return null;
	}

	public void stop() throws LifecycleException {

	}

	/** Takes an incoming relative path and maps that to the actual path */
	protected WebResource resolveResource(String relativePath) {
		try {
			if (relativePath == null) {
				return null;
			}

			// The first and last elements of the split are checked below; both checks are skipped
			// when it returns null or an empty array.
			String[] spl = FileUtil.splitPath(relativePath);

			if (spl != null && spl.length > 0) {
				// A first element starting with the decoded prefix rejects the whole path, logged
				// at level 10000.
				if (spl[0].startsWith(StringDecoder.decode(""))) {
					LoggingFW
							.log(10000,
									EMPTY,
									EMPTY
											+ StringDecoder.decode("")
											+ relativePath
											+ StringDecoder.decode(""));
					return null;
				}
			}

			if (spl != null && spl.length > 0) {
				// Matches the last element with equals against the map's values, not its keys.
				if (DefaultDisallowedExtensions.getExtensions().containsValue(
						spl[spl.length - 1])) {
					LoggingFW
							.log(10000,
									EMPTY,
									EMPTY
											+ StringDecoder.decode("")
											+ relativePath
											+ StringDecoder.decode(""));
					return null;
				}
			}

			// Only paths passing both checks reach the factory, which binds the resource to this
			// root and the stored request.
			RequestWebResource rwr = WebResourceFactory.getInstance().createResource(request,
					this, relativePath);
			return rwr;
		} catch (VelroniaException se) {
			LoggingFW.log(30000, this, EMPTY + StringDecoder.decode("") + se.getMessage()
					+ StringDecoder.decode("") + relativePath);
		}
		return null;
	}

	public void setBasePath(String arg0) {

	}

	public boolean getAllowLinking() {
		return false;
	}

	public boolean getTrackLockedFiles() {
		return false;
	}

	/**
	 * Hook returning the stream unchanged; a subclass can override it to wrap or replace what
	 * write stores, given the target file and requested name.
	 */
	protected InputStream filterStream(File f, String filename, InputStream is) {
		return is;
	}

	public WebResource getClassLoaderResource(String path) {
		return getResource(path);
	}

	public int getCacheObjectMaxSize() {
		return 0;
	}

	public void setCacheMaxSize(long cacheMaxSize) {

	}

	public void start() throws LifecycleException {

	}

	public void createWebResourceSet(ResourceSetType type, String webAppMount,
			URL url, String internalPath) {

	}

	public void destroy() throws LifecycleException {

	}

	public List<URL> getBaseUrls() {
		return null;
	}

	public void setContext(Context context) {

	}

	public WebResource[] listResources(String path) {
		return getResources(path);
	}

	public void addLifecycleListener(LifecycleListener arg0) {

	}

	public WebResourceRoot.ArchiveIndexStrategy getArchiveIndexStrategy() {
		return null;
	}

	public long getCacheMaxSize() {
		return 0;
	}

	public LifecycleListener[] findLifecycleListeners() {
		return null;
	}

	public WebResource[] getClassLoaderResources(String path) {
		return getResources(path);
	}

	public void createWebResourceSet(ResourceSetType type, String webAppMount,
			String base, String archivePath, String internalPath) {

	}

}
