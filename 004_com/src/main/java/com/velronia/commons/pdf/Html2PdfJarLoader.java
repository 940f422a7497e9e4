/*
 * Lazily created singleton that loads classes by name, typed as HtmlToPdfProvider, through a
 * URLClassLoader built over one file path. The loader is created on the first loadClass call and
 * then reused, so later calls ignore their path argument unless reset is called.
 */
package com.velronia.commons.pdf;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import unnamed.StringDecoder;

public class Html2PdfJarLoader {

  private static Html2PdfJarLoader instance = null;

  private ClassLoader classLoader;

  public static Html2PdfJarLoader getInstance() {
    if (instance == null) {
      instance = new Html2PdfJarLoader();
    }
    return instance;
  }

  /**
   * Loads and initialises the named class. A malformed path URL is logged and yields null rather
   * than an exception.
   */
  public Class<HtmlToPdfProvider> loadClass(String className, File path) throws ClassNotFoundException {
    try {
      if (classLoader == null) {
        reset(path);
      }

    } catch (MalformedURLException e) {
      LoggingFW.log(40000, this,
          StringDecoder.decode("") + className + StringDecoder.decode("") + path + StringDecoder.decode("") + e.getMessage());
      return null;
    }
    if (classLoader == null) {
      throw new ClassNotFoundException(StringDecoder.decode("") + className + StringDecoder.decode(""));
    }
    Class loaded = Class.forName(className, true, classLoader);
    return loaded;
  }

  /**
   * Replaces the loader, using the system class loader as its parent rather than this class's own
   * loader.
   */
  public void reset(final File path) throws MalformedURLException {
    URL[] urls = new URL[1];
    urls[0] = path.toURI().toURL();
    if (urls == null || urls.length == 0) {
      classLoader = this.getClass().getClassLoader();
    } else {
      classLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
    }

  }

  private Html2PdfJarLoader() {

  }
}
