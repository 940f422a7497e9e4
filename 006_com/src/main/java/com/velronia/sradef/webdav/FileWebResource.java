/*
 * Adapts a local file to Tomcat's WebResource interface so a WebResourceRoot can serve it. The
 * constructor hands the request and path to the subclass's load, which must set file, and baseFile
 * for getCodeBase. Every other method then delegates to java.io.File or java.nio.file.Files on
 * that file. URL and read failures are logged at level 40000 and answered with null, while an
 * unopenable file in doGetInputStream yields null without logging.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.AbstractResource;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import unnamed.StringDecoder;

/**
 * File-backed web resource; subclasses decide which file a request path maps to.
 */
public abstract class FileWebResource extends AbstractResource implements WebResource{

	protected static final org.apache.juli.logging.Log logger = LogFactory.getLog(FileWebResource.class);
	
    protected File file;
    protected File baseFile;

    public FileWebResource(HttpServletRequest request, WebResourceRoot root, String path) throws VelroniaException {
    	
		super(root, path);
		// load runs inside the superclass constructor, before any subclass field initializers, so
		// it must set file and baseFile without relying on subclass instance state.
		load(request, path);
	}

    protected abstract void load(HttpServletRequest request, String path) throws VelroniaException;
    
    @Override
	public boolean exists() {
		return file.exists();
	}
	@Override
	public boolean canRead() {
		return file.canRead();
	}
	@SuppressWarnings("deprecation")
	@Override
	public URL getCodeBase() {
        try {
			// The code base comes from baseFile, not from the resource's own file.
			return (baseFile.toURI().toURL());
		} catch (MalformedURLException e) { 
			LoggingFW.log(40000, this, StringDecoder.d("") + file + StringDecoder.d("") + e.getMessage());
		}
		return (null);
	}

	@Override
	public Certificate[] getCertificates() {
		return null;
	}

	@Override
	protected Log getLog() {
		return logger;
	}


	@Override
	public long getContentLength() {
		return file.length();
	}

	@Override
	public long getCreation() {
		// Reports the file's last-modified time, since java.io.File exposes no creation time.
		return file.lastModified();
	}

	@Override
	protected InputStream doGetInputStream() {
		try {
			// The caller owns and must close the returned stream; null means the file could not be
			// opened.
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return (null);
		}
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}

	public File getFile() {
		return file;
	}
	
	@Override
	public String getName() {
		return file.getName();
	}
	@Override
	public boolean isDirectory() {
		return (file.isDirectory());
	}

	@Override
	public boolean isFile() {
		return (file.isFile());
	}

	@Override
	public boolean delete() {
		return (file.delete());
	}

	@Override
	public byte[] getContent() {
		try {
			// Reads the whole file into memory at once; null is returned after logging if reading
			// fails.
			return java.nio.file.Files.readAllBytes(file.toPath());
		} catch (IOException e) { 
			LoggingFW.log(40000, this, StringDecoder.d("") + file + StringDecoder.d("") + e.getMessage());
		}
		return (null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public URL getURL() {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, StringDecoder.d("") + file + StringDecoder.d("") + e.getMessage());
		}
		return null;
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

	@Override
	public Manifest getManifest() {
		return null;
	}

	@Override
	public String getCanonicalPath() {
		try {
			// Falls back to the absolute path when canonical resolution throws an IOException.
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

}
