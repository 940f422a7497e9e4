/*
 * Singleton that creates and licenses an HtmlToPdfProvider whose class name comes from a decoded
 * string. createProvider uses system properties to decide whether to look for the class in an
 * external jar. instantiateProvider then loads it through Html2PdfJarLoader when the path exists,
 * or from this class's own class path otherwise. It initialises the provider with the license key
 * turned into a stream.
 */
package com.velronia.commons.pdf;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.InputStream;

import unnamed.StringDecoder;

public class HtmlToPdfFactory {

  private static HtmlToPdfFactory instance = null;

  private static final String EMPTY = "";

  public HtmlToPdfProvider createProvider(String licenseKey) {
    String className = StringDecoder.decode("");
    
    File pathToJar = new File(EMPTY, EMPTY);

    if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {

      // If the default path is missing, a path given in a system property takes its place.
      if (pathToJar.exists() == false && System.getProperty(StringDecoder.decode("")) != null) {
        pathToJar = new File(System.getProperty(StringDecoder.decode("")));
      }

      // A jar that is still missing returns null only when a further property check matches.
      // Otherwise the missing path falls through to a class-path lookup in instantiateProvider.
      if (pathToJar.exists() == false
          && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
        LoggingFW.log(40000, this, StringDecoder.decode(""));
        return null;
      }
      return instantiateProvider(className, pathToJar, TGlob.strToInputStream(licenseKey));

    }
    return instantiateProvider(className, null, TGlob.strToInputStream(licenseKey));

  }

  /**
   * Returns null when loading, instantiating or initialising the provider fails, and each caught
   * failure is logged.
   */
  private HtmlToPdfProvider instantiateProvider(String className, File pathToJar, InputStream license) {
    HtmlToPdfProvider anObject = null;
    try {
      if (pathToJar != null && pathToJar.exists()) {
        anObject = (HtmlToPdfProvider) Html2PdfJarLoader.getInstance().loadClass(className, pathToJar).newInstance();
      } else {
        anObject = (HtmlToPdfProvider) Class.forName(className).newInstance();
      }
      LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
      if (anObject != null) {
        try {
          anObject.initialize(license);
        } catch (VelroniaException e) {
          LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
          return null;
        }
      }
    } catch (ClassNotFoundException e) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + className + StringDecoder.decode("") + e.getMessage());

    } catch (InstantiationException e) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());

    } catch (IllegalAccessException e) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());

    }
    return anObject;

  }

  private HtmlToPdfFactory() {

  }

  public static HtmlToPdfFactory getInstance() {
    if (instance == null) {
      instance = new HtmlToPdfFactory();
    }

    return instance;
  }


}
