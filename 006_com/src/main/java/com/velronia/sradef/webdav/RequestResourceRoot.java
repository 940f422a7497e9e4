/*
 * Implements Tomcat's WebResourceRoot for a single HTTP request and resolves each path to a
 * file-backed resource through WebResourceFactory. Every read, listing, mkdir and write passes
 * through lookupResource, which rejects a path whose first segment has a set prefix or whose last
 * segment is in IgnoredFileList. Most lifecycle, cache, linking and resource-set methods do
 * nothing and return null, zero or false. Directory listings resolve each child through the same
 * lookup. write can refuse to overwrite a file and passes the incoming stream through an
 * overridable filter first.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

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

public class RequestResourceRoot implements WebResourceRoot {

    private static final String EMPTY_PATH = "";
    /**
     * Passed to WebResourceFactory each time a resource is created, so each instance serves only
     * the request it was built with.
     */
    protected HttpServletRequest request;
    public RequestResourceRoot(HttpServletRequest request) {
        this.request = request;
    }

    @Override public void addPostResources(WebResourceSet postResources) {
    }
    @Override public void setCacheTtl(long ttl) {
    }
    @Override public void addJarResources(WebResourceSet jarResources) {
    }
    @Override public boolean getAllowLinking() {return false;}
    @Override public void setAllowLinking(boolean allowLinking) { }
    @Override public void registerTrackedResource(TrackedWebResource trackedResource) { }
    @Override public void deregisterTrackedResource(TrackedWebResource trackedResource) { }
    @Override public WebResourceSet[] getPreResources() { return null; }
    @Override public void addPreResources(WebResourceSet webResourceSet) {}
    @Override public void setContext(Context context) {}
    @Override public String getStateName() { return null; }
    @Override public void setCacheMaxSize(long cacheMaxSize) { }
    @Override public WebResourceSet[] getPostResources() {return null;}
    @Override public void createWebResourceSet(ResourceSetType arg0, String arg1, URL u, String dr) { }
    @Override public WebResourceSet[] getJarResources() { return null; }
    @Override public List<URL> getBaseUrls() {return null;}
    @Override public ArchiveIndexStrategy getArchiveIndexStrategyEnum() { return null;}
    @Override public void init() throws LifecycleException {}
    /**
     * Ignores the argument and always returns a set holding one fixed path.
     */
    @Override public Set<String> listWebAppPaths(String arg0) {
        Set<String> s = new HashSet<>();
        s.add(StringDecoder.decode(""));
        return s;
    }
    @Override public void gc() {}
    @Override public void addLifecycleListener(LifecycleListener arg0) {}
    @Override public long getCacheTtl() { return 0; }
    @Override public int getCacheObjectMaxSize() { return 0; }
    @Override public String getArchiveIndexStrategy() { return null;}
    @Override public void setCacheObjectMaxSize(int arg0) { }
    @Override public void setTrackLockedFiles(boolean arg0) {}
    @Override public long getCacheMaxSize() { return 0; }
    @Override public boolean getTrackLockedFiles() { return false; }
    @Override public void setArchiveIndexStrategy(String arg0) {}
    @Override public void backgroundProcess() {}
    /**
     * The lookup must succeed and must yield a FileWebResource; the method returns the child names
     * of a directory in the order listFiles gives them, and null for anything that is not a
     * directory.
     */
    @Override public String[] list(String path) {
        FileWebResource w = (FileWebResource) this.getResource(path);
        if (w.isDirectory()) {
            File[] files = w.getFile().listFiles();
            String []sa=new String[files.length];
            int rc=0;
            for (File f: files) {
                sa[rc++]= f.getName();
            }
            return sa;
        }
        
        return null;
    }
    @Override public void createWebResourceSet(ResourceSetType arg0, String arg1, String arg2, String arg3, String arg4) { }
    @Override public boolean isCachingAllowed() { return false; }

    @Override
    public WebResource[] getResources(String path) {
        // Each child is resolved again through lookupResource by its absolute path, so if any
        // child is rejected, for example because its name is ignored, the whole result is null
        // instead of a shorter array.
        FileWebResource w = (FileWebResource) this.getResource(path);
        if (w.isDirectory()) {
            File[] files = w.getFile().listFiles();
            WebResource[] a = new WebResource[files.length];
            int rc = 0;
            for (File f: files) {
                WebResource ww = lookupResource(f.getAbsolutePath());
                if (ww == null) {
                	return null;
                }
                a[rc++] = ww;
            }
            return a;
        }
        return null;
    }

    @Override
    public WebResource[] listResources(String path) {
        return getResources(path);
    }

    @Override
    public boolean mkdir(String path) {
        // A rejected path returns false; otherwise File.mkdir creates only the last directory and
        // returns false if it already exists or its parent is missing.
        WebResource w = lookupResource(path);
        if (w == null) {
            return false;
        }
        FileWebResource fw = (FileWebResource) w;
        File f = fw.getFile();
        
        return f.mkdir();
    }

    @Override
    public WebResource getResource(String path) {
        return lookupResource(path);
    }

    /**
     * Returns null for a null path, for a path rejected by either segment check, and when the
     * factory throws VelroniaException. Each rejection and each failure is logged together with
     * the path before null is returned.
     */
    protected WebResource lookupResource(String path) {
        try {
            if (path == null) {
                return null;
            }
            String [] sa;
            sa=FileUtils.splitPath(path);
            if (sa != null && sa.length>0 && sa[0].startsWith(StringDecoder.decode(""))) {
                LoggingFW.log(10000, EMPTY_PATH, new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).toString());
                return null;
            }
            // Only the last segment is checked against IgnoredFileList, so an ignored name is
            // refused at any depth, but it still works as a directory name within a longer path.
            if (sa!=null && sa.length>0 && IgnoredFileList.getInstance().containsValue(sa[sa.length-1])) {
                LoggingFW.log(10000, EMPTY_PATH, new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).toString());
                return null;
            }
            
            // Paths that pass both checks are handed to the factory with this root and the
            // request, which decide the resource type.
            return WebResourceFactory.getInstance().createResource(request, this, path);
        } catch (VelroniaException e) {
            LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).append(StringDecoder.decode("")).append(path).toString());
            return null;
        }
    }

    /**
     * Class loader lookups use the same resolution and the same checks as ordinary resource
     * requests.
     */
    @Override
    public WebResource getClassLoaderResource(String arg0) {
        return getResource(arg0);
    }

    @Override
    public WebResource[] getClassLoaderResources(String arg0) {
        return getResources(arg0);
    }

    @Override public LifecycleListener[] findLifecycleListeners() { return null; }
    @Override public LifecycleState getState() { return null; }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void removeLifecycleListener(LifecycleListener arg0) {
        // Do nothing, no listeners
    }

    @Override
    public void setCachingAllowed(boolean arg0) {
        //we won't do caching
    }

    @Override
    public void stop() throws LifecycleException {
    }

    @Override
    public void destroy() throws LifecycleException {
    }

    @Override
    public void start() throws LifecycleException {
    }

    @Override
    public boolean write(String path, InputStream is, boolean arg2) {
        WebResource w = lookupResource(path);
        if (w == null) { return false; }
        File f = ((FileWebResource)w).getFile();
        if (!arg2 && f.exists()) {
            return false;
        } else {
            //See if we have any filters
            InputStream is2 = is;
            // The filter runs before the existing file is deleted, so a subclass can still read
            // the old content; the stream it returns is what gets written.
            is2 = filterWriteStream(f, path, is);
            f.delete();
            return FileUtils.writeToFile(f, is2);
        }
    }

    /**
     * Receives the target file, the request path and the incoming stream, and returns the stream
     * to store; a subclass that overrides it must return a readable stream.
     */
    protected InputStream filterWriteStream(File existingFile, String path, InputStream source) {
        //Hook for subclasses to filter the stream being written; unchanged by default
        return source;
    }
}
