/*
 * Re-indents an XML string by parsing it into a DOM and writing it back out through a transformer
 * with no stylesheet. That transformer copies the document unchanged apart from the output
 * properties set here. Configuration, parse and transform failures are logged, and the original
 * string is returned in their place.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.Document;

public class XmlFormatter {
  private static final String LOGGER_NAME = "com.velronia.commons.util.h";
  
  public static String prettyPrint(String unformatted)
  {
    TransformerFactory tf = TransformerFactory.newInstance();
    String text = null;
    try {
      // newTransformer with no arguments gives an identity transform.
      Transformer transformer = tf.newTransformer();
      transformer.setOutputProperty(unnamed.I.C(""), unnamed.I.C(""));
      transformer.setOutputProperty(unnamed.I.C(""), unnamed.I.C(""));
      // Each handler logs and returns without rethrowing, so whether processing stops after a
      // problem is left to the transformer.
      transformer.setErrorListener(new ErrorListener()
      {
        @Override
        public void warning(TransformerException ex)
          throws TransformerException
        {
          LoggingFW.log(40000, "com.velronia.commons.util.h", unnamed.I.C("")+ex.getMessageAndLocation());
        }
        
        @Override
        public void error(TransformerException ex)
          throws TransformerException
        {
          LoggingFW.log(40000, "com.velronia.commons.util.h", unnamed.I.C("")+ex.getMessageAndLocation());
        }
        
        @Override
        public void fatalError(TransformerException ex)
          throws TransformerException
        {
          LoggingFW.log(40000, "com.velronia.commons.util.h", unnamed.I.C("")+ex.getMessageAndLocation());
        }
      });
      // setOutputProperty throws IllegalArgumentException for a property the transformer does not
      // support. That makes this property optional: the failure is logged and formatting goes on
      // without it.
      try {
        transformer.setOutputProperty(unnamed.I.C(""), unnamed.I.C(""));
      } catch (IllegalArgumentException e) {
        LoggingFW.log(30000, "com.velronia.commons.util.h", unnamed.I.C("") + e.getMessage());
      }
      
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Keep external entities and DTDs out of the parsed document
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Parse failures land in the Throwable catch and return the input as is. So does a
      // setFeature failure on a parser that lacks one of the features above.
      Document doc = dbf.newDocumentBuilder().parse(FileUtil.toInputStream(unformatted));
      DOMSource domSource = new DOMSource(doc);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      transformer.transform(domSource, new StreamResult(baos));
      
      // The commons-io ByteArrayOutputStream.toString decodes with the platform default charset.
      text = baos.toString();
    } catch (TransformerConfigurationException e) {
      LoggingFW.log(40000, "com.velronia.commons.util.h", unnamed.I.C("") + e.getMessage());
      
      return unformatted;
    } catch (TransformerException e) {
      LoggingFW.log(40000, "com.velronia.commons.util.h", unnamed.I.C("") + e.getMessage());
      
      return unformatted;
    } catch (Throwable e) {
      LoggingFW.log(40000, "com.velronia.commons.util.h", unnamed.I.C("") + e.getMessage());
      
      return unformatted;
    }
    return text;
  }
}
