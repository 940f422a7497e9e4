package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PropertyReplacer {

  private String parseXmlAttribute(String message) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Document type declarations are rejected so no external entities get resolved
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      org.w3c.dom.Document document = builder.parse(new ByteArrayInputStream(message.getBytes()));
      Element rootElement = document.getDocumentElement();
      String attributeValue = rootElement.getAttribute("");
      if (attributeValue == null || attributeValue.isEmpty()) {
        return "";
      }
      return attributeValue;
    } catch (SAXException e) {
      LoggingFW.log(40000, this, unnamed.I.d("") + message + unnamed.I.d("") + e.getMessage());
      return "";
    } catch (IOException e) {
      LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
      return "";
    } catch (ParserConfigurationException e) {
      LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
      return "";
    }
  }
  
  public void substituteInHtmlAttributes(File file, Properties newProperties) throws IOException {
    if ( newProperties == null) {
      return;
    }
 
    String content = null;
    content = FileUtils.readFile(file);
    
    String originalContent = content;
    String updatedContent = content;
    Document doc = Jsoup.parse(content);
    boolean changesMade = false;
    
    try {
      doc = Jsoup.parse(originalContent);
      Elements elements = doc.getAllElements();
      String attributeName = "";
      // Iterate over the result set
      for (org.jsoup.nodes.Element element : elements) {
        if (element.hasAttr(attributeName)) {
          String orAtVa = element.attr(attributeName); // My attribute value
          String orAtVaRes = orAtVa;
          Enumeration<?> e = newProperties.propertyNames();
          while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = newProperties.getProperty(key);
            if (orAtVaRes.indexOf(key) >= 0) {
              String opConText = unnamed.I.d("") + orAtVaRes + "";
              String npConText = FileUtils.replaceString(opConText, key, value);
              updatedContent = FileUtils.replaceString(updatedContent, opConText, npConText);
              changesMade = true;
            }
          }
        }
      }
      if (changesMade) {
        FileUtils.writeFile(file, updatedContent);
      }
    } catch (Throwable t) {
      LoggingFW.log(10000, this, unnamed.I.d("") + t.getMessage());
    }
  } 
  /**
   * Substitutes the tokens in the file with the values of the given properties.
   * @param file File whose contents, if applicable, has tokens that needs substitution
   * @param newProperties Token names mapped to their values
   * @throws IOException if the updated file could not be written
   */
  public void substitutePropertiesInFile(File file, Properties newProperties) throws IOException {
    if ( newProperties == null) {
      return;
    }
    
    String originalContent = null;
    String updatedContent = null;
    originalContent = FileUtils.readFile(file);
    
    updatedContent = originalContent;

    for (Enumeration<Object> e = newProperties.keys(); e.hasMoreElements();) {
      String key = e.nextElement().toString();
      updatedContent = replaceTokens(updatedContent, key, newProperties.getProperty(key));
    }
    
    if (originalContent.equals(updatedContent) == false) {
      boolean b = FileUtils.writeFile(file, updatedContent);
      if (b == false) {
        throw new IOException(unnamed.I.d("") + file.getName());
      }
    }
  }
  
  /**
   * Replaces instances of the token with its value
   */
  String replaceTokens(String data, String token, String value) {
    
    String pattern = unnamed.I.d("");
    
    // Extract out the sections in between the tags
    List matches = new ArrayList();
    int result = RegexMatcher.findMatches(data, pattern, matches);
    
    if (result == 0) {  // No matches found
      return data;
    }
    
    int lastIndexOfsomething = 0;
    StringBuffer pw = new StringBuffer();
    for (Iterator p = matches.iterator(); p.hasNext();) {
      RegexMatch m = (RegexMatch) p.next();
      
      String token1 = unnamed.I.d("");
      String matchedString = m.getText();

      pw.append(data.substring(lastIndexOfsomething, m.getStart()));
      
      List matches2 = new ArrayList();
      result = RegexMatcher.findMatches(matchedString, token1, matches2);
      if (result == 0) { // No matches found
        pw.append(data.substring(m.getStart(), m.getEnd()));
        lastIndexOfsomething = m.getEnd();
        continue;
      } else {
      
        for (Iterator m2 = matches2.iterator(); m2.hasNext();) {
          RegexMatch p2 = (RegexMatch) m2.next();
          String repString = p2.getText().replaceAll(unnamed.I.d("") + token + unnamed.I.d(""), value);
          
          pw.append(matchedString.substring(0, p2.getStart()));
          pw.append(repString);
          pw.append(matchedString.substring(p2.getEnd()));
          
          if (pw.length() > 1024 * 1024) {
            System.out.println(unnamed.I.d(""));
          }
          
          lastIndexOfsomething = m.getEnd();
        }
      }
    }
    
    pw.append(data.substring(lastIndexOfsomething));
    return pw.toString();
  }
  
  /**
   * Replaces the token with the value in the given file.
   * @param dataFile File whose contents, if applicable, has tokens that needs substitution
   * @param token Name of the token to replace
   * @param value Value that replaces the token
   * @throws FileNotFoundException if the file does not exist
   * @throws IOException if the updated file could not be written
   */
  void replaceInFile(File dataFile, String token, String value) throws FileNotFoundException, IOException {
    if (dataFile.exists() == false) {
      throw new FileNotFoundException(unnamed.I.d("") + dataFile.getName() + unnamed.I.d(""));
    }
    
    
    String originalData = FileUtils.readFile(dataFile);
    String correctedData = replaceTokens(originalData, token, value);
    
    if (originalData.equals(correctedData) == false) {
      boolean b = FileUtils.writeFile(dataFile, correctedData);
      if (b == false) {
        throw new IOException(unnamed.I.d("") + dataFile.getName());
      }
    }
  }
}
