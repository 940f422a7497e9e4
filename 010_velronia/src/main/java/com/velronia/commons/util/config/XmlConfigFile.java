package com.velronia.commons.util.config;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import unnamed.StringDecoder;

/**
 * 
 * Implementation may want to define a set of methods that read specific tags
 * from the configuration file.
 * <p>
 * This file includes two base methods:<br>
 *     protected getEmbeddedNodeValue(String tag)<br>
 *     public getAttributeValue(Node node, String attribute, StringBuffer value)
 * <p>
 * These should be used from within the specific methods and not directly by the client.
 * <p>
 * It is a good practice to expose the following methods to the client.
 * <pre>
 * protected boolean readConfig(String file);
 * protected boolean readConfig(File file);
 * public Document getDocument();
 * public boolean setDocument(Document doc);
 * </pre>  
 *
 */
public class XmlConfigFile
                                     implements ErrorListener {

     private static final String blankValueTwo = "";
     private static final String blankValueThree = "";
     private static final String blankValueOne = "";
     public static final String GLOBAL_XML_ENCODING = "";
     /** XML Document representing the underlying configuration file */
     protected Document document;
     
     /** Stores value of last seen error while reading the XML file */
     protected String lastError;
     
     protected Throwable lastException;
     
     protected boolean allowExternalDtd = false;
     
      /**
      * Sets whether external DTDs may be processed by the configuration loader.
      * @param option
      */
     public void setAllowExternalDtd(final boolean option){
          allowExternalDtd = option;
     }
     
     
     /**
      * Sets the permissions of the Java process on the given file. 
      * If the file doesn't exist, it has no impact.
      * @param file
      */
     protected void setFilePermissions(File file) {

          // Ensure that the file is readable by everyone, but writable only by the owner
          file.setReadable(true, false);       // set file to be readable by all
          file.setWritable(true, true);        // set file to be writable by the owner
     }

     /**
      * Reads and returns the value of the given attribute.
      * @param node The <code>Node</code> whose attribute is being looked for.
      * @param attribute The name of the attribute to read
      * @param value Value of the given attribute, if found
      * @return True if the attributes is found. False otherwise.
      */
     public boolean getAttributeValue(Node node, String attribute, StringBuffer value) {

          if (node == null)
               return false;
          
          if (((Element) node).hasAttribute(attribute) == false)
               return false;

          value.append(((Element) node).getAttribute(attribute));
          return true;
     }

     /**
      * Creates a backup copy of the original, updates the contents with the current memory
      * content and then deletes backup (if succeeded). If failed, the backup copy is kept.
      * @param fileName Name of the file under which to save
      * @return True if all seems well
      */
     public boolean saveDocumentWithBackup(String fileName) {

          File backupFile = backupOriginal(fileName);
          
          if(saveDocument(fileName) == true) {
               
               // Delete the backup copy after the original copy has been updated. Failure is OK
               if(backupFile != null) {
                    backupFile.delete();
               }
               LoggingFW.log(10000, this, StringDecoder.decode("")+fileName);
               
               return true;
          }
          
          LoggingFW.log(10000, this, StringDecoder.decode(""));
          return false;
     }

     /**
      * Saves the document under the given file name. If the file exists, it is prepared
      * through the file tool before saving and restored afterwards when that preparation
      * changed it.
      * @param fileName Name of the file under which to save
      * @param keepFileAttributes Not used
      * @return True if the document was saved
      */
     public boolean saveDocumentWithBackup(String fileName, boolean keepFileAttributes) {

          File file = new File(fileName);
          FileInfoTool fileTool = FileOperations.getInstance();
          boolean unlocked = false;

          try {
               if(file.exists()) {
                    unlocked = fileTool.unlockFile(file);
               }
          } catch(IOException e) {
               LoggingFW.log(40000, this, StringDecoder.decode("")+fileName+StringDecoder.decode("")+e.getMessage());
          }

          boolean saved = saveDocument(fileName);
          if(saved && unlocked) {
               try {
                    fileTool.lockFile(file);
               } catch(IOException e) {
                    LoggingFW.log(30000, this, StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+fileName+StringDecoder.decode("")+e.getMessage());
               }
          }

          return saved;
     }

     /**
      * Same as saveDocumentWithBackup, but writes the document in pretty XML format.
      * @param fileName Name of the file under which to save
      * @return True if all seems well
      */
     public boolean saveDocumentWithBackupPretty(String fileName) {

          File backupFile = backupOriginal(fileName);
          
          if(savePretty(new File(fileName)) == true) {
               
               // Delete the backup copy after the original copy has been updated. Failure is OK
               if(backupFile != null) {
                    backupFile.delete();
               }
               LoggingFW.log(10000, this, StringDecoder.decode("")+fileName);
               
               return true;
          }
          
          LoggingFW.log(10000, this, StringDecoder.decode(""));
          return false;
     }

     /**
      * Renames the given file to its backup name, replacing an older backup.
      * @param fileName Name of the file to back up
      * @return The backup file, or null if the existing file could not be renamed
      */
     protected File backupOriginal(String fileName) {

          File originalFile = new File(fileName);
          File backupFile = new File(originalFile.getAbsolutePath()+StringDecoder.decode(""));

          if(backupFile.exists()) {
               backupFile.delete();
          }

          if(!originalFile.renameTo(backupFile) && new File(fileName).exists()) {
               LoggingFW.log(40000, this, StringDecoder.decode("")+originalFile.getAbsolutePath()+StringDecoder.decode(""));
               return null;
          }

          return backupFile;
     }

     /**
      * Replaces the given file with its last backup copy, if such a copy exists.
      * @param fileName Name of the file to restore
      */
     protected void restoreLastBackup(String fileName) {

          File backupFile = new File(fileName+StringDecoder.decode(""));
          File originalFile = new File(fileName);

          if(backupFile.exists()) {
               LoggingFW.log(10000, this, StringDecoder.decode("")+fileName);

               if(originalFile.exists() && !originalFile.delete()) {
                    LoggingFW.log(40000, this, StringDecoder.decode(""));
                    return;
               }

               if(backupFile.renameTo(originalFile)) {
                    LoggingFW.log(20000, this, StringDecoder.decode(""));
                    return;
               }

               LoggingFW.log(40000, this, StringDecoder.decode(""));
          }
     }

     /**
      * Adds a bunch of parameters to the given node. This may keep the callers code
      * uniform and simpler. 
      * @param parent <i>Parent</i> node to hang these parameters under
      * @param params List of <code>ConfigParameters</code> objects to be written out
      * @return The newly created element holding the parameters. It can be used to hang
      *          more nodes. May not be null.
      */
     protected Element addParameters(Element parent, List<ConfigParameter> params) {
          
          // Create an element and add parameters to it
          Element params1 = document.createElement("");

          Element tempNode;
          // Loop through and add all the parameters
          for (Iterator iter = params.iterator(); iter.hasNext();) {
               ConfigParameter param = (ConfigParameter) iter.next();
               
               if(param.isEncrypted()) {
                    tempNode = addPasswordElement(params1, "", param.getValue());
               }
               else if(param.getValue().indexOf('\n') > 0) {
                    tempNode = addCDATAElementWithValue(params1, "", param.getValue());
               }
               else {
                    tempNode = addElementWithValue(params1, "", param.getValue());
               }
               tempNode.setAttribute("", param.getName());
               params1.appendChild(tempNode);
          }
          
          // Add this element to where it belongs
          parent.appendChild(params1);
          
          return params1;
     }

     /**
      * Reads the parameters stored under the given node.
      * @param node Node from where the search for the parameters element begins
      * @return List of parameters; empty if none are found
      */
     protected List<ConfigParameter> getParameters(Node node) {

          Node paramsNode = goDeepAndGetElementNode(node, "", 2);
          List<ConfigParameter> list = new ArrayList<>();
          if(paramsNode == null) {
               return list;
          }

          NodeList nl = paramsNode.getChildNodes();
          for(int i = 0; i < nl.getLength(); i++) {
               Node child = nl.item(i);
               if(child.getNodeType() == Node.ELEMENT_NODE) {
                    String name = ((Element) child).getAttribute("");
                    boolean encrypted = ((Element) child).getAttribute("").equals(StringDecoder.decode(""));
                    boolean forceEncrypted = ((Element) child).getAttribute(StringDecoder.decode(""))
                              .equals(StringDecoder.decode(""));

                    String value = encrypted ? getEmbeddedPassword(child) : getEmbeddedNodeValue(child);

                    // The value is kept as read, but still flagged as encrypted
                    if(forceEncrypted) {
                         encrypted = true;
                    }

                    list.add(new ConfigParameter(name, value, encrypted));
               }
          }

          return list;
     }

     /**
      * Protected default constructor
      */
     protected XmlConfigFile() {
     }

     /**
      * Recursively searches the child elements of the given node and returns the first
      * element with the given tag name.
      * @param num_level the depth. Method will end when num_level reaches 0
      * @return Node of interest. Null means not found
      */
     protected Node goDeepAndGetElementNode(Node node, String tagName, int num_level) {

          // Ensure valid/sensible value is passed
          if(node == null) {
               return null;
          }
          
          if(num_level <= 0) {
               return null;
          }
          
          Node ret_node;
          Node tmp_node;

          NodeList nl = node.getChildNodes();		
          int k = 0;

          for(int i=0; i < nl.getLength(); i++) {
               k=i;
               tmp_node = nl.item(k);

               // Only be interested if found a node of type Element
               if (tmp_node.getNodeType()==Node.ELEMENT_NODE) {
                    // If we found our node, we simply return it and exit
                    if (tmp_node.getNodeName().equals(tagName)) {
                         return tmp_node;
                    }
                    
                    // Otherwise, we go deeper
                    ret_node = goDeepAndGetElementNode(tmp_node, tagName, num_level - 1);
                    
                    // If we have found the node, we return it
                    if(ret_node != null) {
                         return ret_node; 
                    }
               }
          }
          
          // If we have reached here, the node of interest was not found
          return null;
     }

     /**
      * Searches for the given tag starting at the document's root element.
      * @return Node of interest. Null means not found
      */
     protected Node goDeepAndGetElementNode(String tagName, int num_level) {
          return goDeepAndGetElementNode(document.getDocumentElement(), tagName, num_level);
     }

     /**
      * Saves the underlying document under the given file name.
      * File is fully qualified (including the path).
      * Ensures safety while saving the updating the file. If problem occurs while saving the
      * XML file, we can restore it back to original state before the updated content is
      * written out.
      * Example: After writing out the first 1000 bytes, if empty disk space occurs, the original
      * file should be retained as a backup whereas the mangled copy should be deleted.
      * @param name Fully qualified file name.
      * @return True if the saving operation went smoothly.
      */
     public boolean saveDocument(String name) {

          // Values to remember our current state
          File newFile;
          File originalFile;
          boolean error_saving = false;

          PrintWriter out = null;

          // Backup the original
          originalFile = new File(name);
          newFile = new File(name+StringDecoder.decode("")+CommonUtil.randomNumber(1000, 10000));

          if (originalFile.exists())
               originalFile.renameTo(newFile);

          try {
               File file = new File(name);

               out = new PrintWriter(file,XmlWriter.getEncoding());

               try {
                    // Use the encoding given through the system property, if any
                    if (System.getProperty(blankValueTwo)!=null)
                    	  XmlWriter.setEncoding(System.getProperty(blankValueThree));
                  XmlWriter xmlWriter = new XmlWriter(out);
                  xmlWriter.writeNode(document);
               } catch (Exception e) {
                    LoggingFW.log(40000,this,e.getMessage(),e);
                    error_saving = true;
               }

               out.close();

               // Ensure that file is readable by all
               setFilePermissions(file);
          } catch (FileNotFoundException fnf) {
               // If came here, we will not be able to save this file.
               // Perhaps there is an issue with the path or the permissions
               error_saving = true;
               LoggingFW.log(40000,this,fnf.getMessage(),fnf);
          } 
          catch (IOException e) {
               error_saving = true;
               LoggingFW.log(40000,this,e.getMessage(),e);
          }
          catch (Exception e) {
               error_saving = true;
               LoggingFW.log(40000,this,e.getMessage(),e);
          } finally {

             // See if all went smoothly or not 
             if (error_saving == true) {

                  // If not, we keep the older version -- safest thing to do 
                  originalFile.delete();
                  newFile.renameTo(originalFile);
             }
             else {

                  // Case success
                  newFile.delete();
             }
        }

          return !error_saving;
     }

     /**
      * Returns the value embedded in the given tag, or the default value if it is empty
      * @param tag name of tag that needs to be searched
      * @param ifnull value returned if the tag's value is null or blank
      * @return Value of interest or the default value
      */
     protected String getEmbeddedNodeValue(String tag, String ifnull) {

          String value = getEmbeddedNodeValue(tag);
          if ((value==null)||(value.trim().length()==0))
               return ifnull;

          return value;
     }

     /**
      * Returns the value embedded in the given tag as an integer
      * @param tag name of tag that needs to be searched
      * @param ifnull value returned if the value cannot be converted
      */
     protected int getEmbeddedNodeValueInt(String tag, int ifnull) {
          try {
               return Integer.parseInt(getEmbeddedNodeValue(tag));
          }
          catch(NumberFormatException nfe) {
               return ifnull;
          }
     }

     /**
      * Returns the value embedded in the given tag as a long
      * @param tag name of tag that needs to be searched
      * @param ifnull value returned if the value cannot be converted
      */
     protected long getEmbeddedNodeValueLong(String tag, int ifnull) {
          try {
               return Long.parseLong(getEmbeddedNodeValue(tag));
          }
          catch(NumberFormatException nfe) {
               return (long) ifnull;
          }
     }

     /**
      * Given a tag name returns the text embedded in that element 
      * @param tag name of tag that needs to be searched
      * @return Value of interest. Empty string if not found
      */
     protected String getEmbeddedNodeValue(String tag) {
          Node node = goDeepAndGetElementNode(tag,10);
          if (node == null) {
         	  return blankValueThree;
          }

          Node child;
          String returnString = blankValueThree;

          // Search all the children
          NodeList nl = node.getChildNodes();		
          int k=0;
          for (int i=0; i < nl.getLength(); i++) {
               k=i;
               child = nl.item(k);

              // If a node of type Node.TEXT_NODE is found, we return its value
              if ((child.getNodeType()==Node.TEXT_NODE) || (child.getNodeType()==Node.CDATA_SECTION_NODE))  {
                    returnString = child.getNodeValue();
                    break;
              }
          }
          return returnString;
     }
     
     /**
      * Given a tag name (as laid out in XML file) this method will search for 
      * the tag under the given node, going up to 10 levels deep in the parse tree.
      * When it finds the tag, it will return the embedded value. 
      * If cannot find the selected tag, returns an empty string.
      */
     
     protected String getEmbeddedNodeValue(Node node, String tag) {

          // Go deep and get the value eventually
          Node foundNode = goDeepAndGetElementNode(node, tag, 10);
          if(foundNode == null) {
               return blankValueThree;
          }

          // Return the first text or CDATA child, even if blank
          NodeList nl = foundNode.getChildNodes();
          for (int i=0; i < nl.getLength(); i++) {
               Node child = nl.item(i);
               if ((child.getNodeType()==Node.TEXT_NODE) || (child.getNodeType()==Node.CDATA_SECTION_NODE)) {
                    return child.getNodeValue();
               }
          }
          return blankValueThree;
     }

     /**
      * Tells whether the given tag is found under the node and holds a text or CDATA value
      * @param node from where the search begins
      * @param tag name of the tag to look for
      * @return True if the tag with a value was found
      */
     protected boolean isNodeFound(Node node, String tag) {

          Node foundNode = goDeepAndGetElementNode(node, tag, 10);
          if(foundNode == null) {
               return false;
          }

          NodeList nl = foundNode.getChildNodes();
          for (int i=0; i < nl.getLength(); i++) {
               Node child = nl.item(i);
               if ((child.getNodeType()==Node.TEXT_NODE) || (child.getNodeType()==Node.CDATA_SECTION_NODE)) {
                    return true;
               }
          }
          return false;
     }
     
     /**
      * Exactly as the earlier method (by the same name) with an additional feature 
      * where in if the value cannot be read, we can return a default value (pass in as
      * a parameter)
      * @param node from where the search begins
      * @param tag embedded in tag whose value is of interest
      * @param ifnull return this value if tag cannot be found or its value is null
      * @return Anything but null
      */
     protected String getEmbeddedNodeValue(Node node, String tag, String ifnull){
          String value = getEmbeddedNodeValue(node, tag);
          
          if((value == null) || (value.trim().length() == 0)) {
               return ifnull;
          }
          
          return value;
     }
     
     /**
      * Returns the value embedded in the given tag as a long
      * @param node from where the search begins
      * @param tag embedded in tag whose value is of interest
      * @param ifnull return this value if the value cannot be converted
      *
      */
     protected long getEmbeddedNodeValueLong(Node node, String tag, int ifnull) {
          String value = getEmbeddedNodeValue(node, tag);
          try {
               // Attempt the conversion
               long ret = Long.parseLong(value);
               return ret;
          }
          catch(NumberFormatException nfe) {
               // Something went wrong. Look like let us just use the default 
               return (long) ifnull;
          }
     }

     /**
      * Returns the value embedded in the given tag as an integer
      * @param node from where the search begins
      * @param tag embedded in tag whose value is of interest
      * @param ifnull return this value if the value cannot be converted
      */
     protected int getEmbeddedNodeValueInt(Node node, String tag, int ifnull) {
          try {
               return Integer.parseInt(getEmbeddedNodeValue(node, tag));
          }
          catch(NumberFormatException nfe) {
               return ifnull;
          }
     }
     
     
     /**
      * Returns the first non-blank text or CDATA value among the direct children of
      * the given node. Returns an empty string if there is none.
      */
     protected String getEmbeddedNodeValue(Node node) {
          Node child;
          String s;
          NodeList nl=node.getChildNodes();		
          int k=0;
          for(int i=0; i<nl.getLength(); i++) {
               k=i;
               child=nl.item(k);
               if (((child.getNodeType()==Node.TEXT_NODE) || (child.getNodeType()==Node.CDATA_SECTION_NODE)) && ((s=child.getNodeValue())!=null) && (s.trim().length()!=0))
                    return s;
          }
          return blankValueThree;
     }
     
     
     /**
      * Returns an embedded password in its clear text form
      * @param node Node from where to begin searching
      * @param tag Tag name 
      * @return Empty string if no password field is found.
      */
     protected String getEmbeddedPassword(Node node, String tag) {
          
          // Go deeper and find out if we can the proper Node
          final int level = 10;
          final Node foundNode = goDeepAndGetElementNode(node, tag, level);
          if(foundNode == null) {
               return blankValueThree;
          }
          
          // If we have reached here, we have come to the right place
          String password = getEmbeddedNodeValue(node, tag);
          if(foundNode instanceof Element) {
               Element currentElement = (Element) foundNode;
               String attributeValue = currentElement.getAttribute(blankValueOne);
               if(attributeValue != null) {
                    
                    // Password is decoded only if the element is marked accordingly. Otherwise, rely
                    // on the value found in password variable
                    if(attributeValue.equalsIgnoreCase(StringDecoder.decode(""))) {
                         password =  CommonUtil.decrypt(password, 0x10);
                    }
               }
          }
          
          // Return the password
          return password;
     }
     
     
     
     /**
      * Returns an embedded password in its clear text form
      * @param node Node from where to hunt for an embedded password
      * @return Empty string if no password field is found.
      */
     protected String getEmbeddedPassword(Node node) {
          
          // Get the embedded password and return it
          String password = getEmbeddedNodeValue(node);
          if(password == null) {
               return blankValueThree;
          }
                    
          return CommonUtil.decrypt(password, 0x10);
     }

     /**
      * Tries to read and open an XML file under the given name.
      * @param fileName XML file be used as the content. fully qualified name (with path).
      * @return True if file was opened and read ok and document created.
      */
     protected boolean readConfigFile(String fileName) {

          // See if something wrong
          if (fileName == null) {
               LoggingFW.log(30000,this,StringDecoder.decode(""));
               return false;
          }
          // If not, we read the file
          else
               return readConfigFile(new File(fileName));

     }

     /**
      * Reads the configuration file and initializes the parse tree with this. Returns false
      * if init failed, for example when the file cannot be found.
      * @param configFile The configuration file to read
      * @return True if document was created ok
      */
     protected boolean readConfigFile(File configFile) {

          // If we intend to read from a null file, we exit
          if (configFile == null) {
               LoggingFW.log(30000,this,StringDecoder.decode(""));
               return false;
          }

          // See if possible to open this file
          try {
               InputStream in = new BufferedInputStream(new FileInputStream(configFile));
               boolean tmp=readConfig(in);
               try {
                    in.close();
               }
               catch(IOException e) {
                    LoggingFW.log(40000,this,e.getMessage(),e);
               }
               return tmp;
          }
          // If can't read, we're in a problem -- log it!
          catch(FileNotFoundException e) {
               LoggingFW.log(30000,this,StringDecoder.decode("")+configFile.getPath()+StringDecoder.decode(""));
               return false;
          }
     }

     /**
      * Does the hard work of parsing through and building the document
      * @param in Input stream for accessing the xml file
      * @return True if document was created ok
      */
     protected boolean readConfig(InputStream in) {

          final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

          try {

               final String tmp = System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""));

               // The parser feature is turned on only when the system property asks for it
               final boolean propertyEnabled = tmp.equalsIgnoreCase(StringDecoder.decode(""));
               
               if(!allowExternalDtd && propertyEnabled) {
                    factory.setFeature(StringDecoder.decode(""), true);
               }

               if(!allowExternalDtd) {
                    // Do not resolve external entities
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               }
               
               DocumentBuilder builder = factory.newDocumentBuilder();

               // Now, let us attempt to read the configuration file
               document = builder.parse(in);

               return true;

          } 
          // If anything is not correct, the configuration file is badly formed
          catch (SAXParseException e) {
               
               String errorMessage = e.getMessage();
               String extraMessage = blankValueOne;
               
               if(errorMessage != null) {
                    if(errorMessage.toLowerCase().contains(StringDecoder.decode(""))) {
                         extraMessage = StringDecoder.decode("");
                    }
               }
               
               final String msg = StringDecoder.decode("") + extraMessage + errorMessage;
               LoggingFW.log(40000, this, msg, e);

               // Set the last error value. This may be useful to the implementation of this class
               lastError = e.getMessage();
               lastException = e;
          }
          catch (Throwable e) {
               LoggingFW.log(40000,this,StringDecoder.decode("")+e.getMessage(),e);

               // Set the last error value. This may be useful to the implementation of this class
               lastError = e.getMessage();
               lastException = e;
          }


          return false;
     }

     /**
      * Returns the message of the last error seen while reading the XML file
      */
     public String getLastError() {
          return lastError;
     }

     /**
      * Returns the last exception seen while reading the XML file
      */
     public Throwable getLastException() {
          return lastException;
     }

     /**
      * Saves the underlying document in the given file.
      * Saved in pretty XML format
      * @param file The file to write to.
      * @return True if the saving operation went smoothly.
      */
     public boolean savePretty(File file) {
          TransformerFactory tFactory = TransformerFactory.newInstance();

          Transformer transformer;
          try {
               transformer = tFactory.newTransformer();

               transformer.setOutputProperty( StringDecoder.decode(""), StringDecoder.decode(""));
               transformer.setOutputProperty( StringDecoder.decode(""), StringDecoder.decode(""));
               transformer.setErrorListener( this);

               try { transformer.setOutputProperty( StringDecoder.decode(""), StringDecoder.decode("")); } catch ( IllegalArgumentException e) { LoggingFW.log( 30000, this, StringDecoder.decode("") + e.getMessage()); }
               transformer.transform( new DOMSource( document), new StreamResult( file));

               return true;
          } catch ( TransformerConfigurationException e) {
               LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
          } catch ( TransformerException e) {
               LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
          }
          return false;
     }

     /**
      * Writes the given node as XML text.
      * @param argDocument The node to write
      * @return The XML text, or null if it could not be written.
      */
     public String savePretty( Node argDocument) {
          return savePretty( argDocument, false);
     }

     /**
      * Writes the given node as XML text, optionally with one more output property set.
      * @param argDocument The node to write
      * @param argAlternateFormat Whether to set the extra output property
      * @return The XML text, or null if it could not be written.
      */
     public String savePretty( Node argDocument, boolean argAlternateFormat) {
          TransformerFactory tFactory = TransformerFactory.newInstance();

          Transformer transformer;
          try {
               transformer = tFactory.newTransformer();

               transformer.setOutputProperty( StringDecoder.decode(""), StringDecoder.decode(""));
               transformer.setOutputProperty( StringDecoder.decode(""), StringDecoder.decode(""));
               if ( argAlternateFormat) transformer.setOutputProperty( StringDecoder.decode(""), StringDecoder.decode(""));
               transformer.setErrorListener( this);

               try { transformer.setOutputProperty( StringDecoder.decode(""), StringDecoder.decode("")); } catch ( IllegalArgumentException e) { LoggingFW.log( 30000, this, StringDecoder.decode("") + e.getMessage()); }
               
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               transformer.transform( 
                    new DOMSource( argDocument), new StreamResult( bytes));
               
               return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
          } catch ( TransformerConfigurationException e) {
               LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
          } catch ( TransformerException e) {
               LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage());
          }
          return null;
     }

     /**
      * Creates a new empty document
      */
     protected Document createNewDocument() {

          Document tmpDoc;
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          
          try {
               DocumentBuilder builder = factory.newDocumentBuilder();
               tmpDoc = builder.newDocument();
          } catch (ParserConfigurationException e1) {
               tmpDoc = null;
          }
          
          return tmpDoc;
     }

     /**
      * Returns the document as XML text
      */
     public String printDocument() {
          
          final StringWriter out = new StringWriter(); 
          final PrintWriter printWriter = new PrintWriter(out);

          new XmlWriter(printWriter).writeNode(document);   
          printWriter.close();
          
          return out.toString();
     }
     
     /**
      * Returns the inner document. Null if none has been read or created yet.
      */
     public Document getDocument() {
          return document;
     }
     
     /** Provide a simple default implementation of the fatalError(TransformerException) method. */
     public void fatalError(TransformerException exception) throws TransformerException {
          LoggingFW.log(40000, this, StringDecoder.decode("")+exception.getMessageAndLocation());
    }

    /** Provide a simple default implementation of the error(TransformerException) method. */
    public void error(TransformerException exception) throws TransformerException {
          LoggingFW.log(40000, this, StringDecoder.decode("")+exception.getMessageAndLocation());
    }

   /** Provide a simple default implementation of the warning(TransformerException) method. */
   public void warning(TransformerException exception) throws TransformerException {
         LoggingFW.log(40000, this, StringDecoder.decode("")+exception.getMessageAndLocation());
   }

   public static void main(String[] args) {
   }
    
    /**
    * Invokes every public method of the object whose name has the first prefix with one
    * fixed argument and prints its name, then invokes every public method whose name has
    * the second prefix without arguments and prints the name with the result.
    *
    * @param document config document; not used
    * @param obj object whose methods are invoked
    **/
   protected static void objectToXml(Document document, Object obj) {

   	int i;

   	// First pass: methods taking one argument
   	Method methods[] = obj.getClass().getMethods();
       for(i = 0; i < methods.length; ++i) {
           String methodName = methods[i].getName();
           if (methodName.startsWith(StringDecoder.decode("")) == true) {
               try {
                   methods[i].getParameterTypes();

                   Object[] o = new Object[1];
                   o[0] = StringDecoder.decode("");
                   
                   String name = methodName.substring(3);
        	     methods[i].invoke(obj, o);
                   System.out.println(StringDecoder.decode("")+name);
               }
               catch(Exception e) {
                   System.out.println(StringDecoder.decode("")+e.getMessage());
               }
           }
      	}
	    
       // Second pass: methods without arguments, printing their results
       for(i = 0; i < methods.length; ++i) {
           String methodName = methods[i].getName();
           if (methodName.startsWith(StringDecoder.decode("")) == true) {
               try {
                   Object[] o = null;
                   
                   String name = methodName.substring(3);
                   String obj1 = methods[i].invoke(obj, o).toString();
                   System.out.println(name+StringDecoder.decode("")+obj1);
               }
               catch(Exception e) {
                   System.out.println(StringDecoder.decode("")+e.getMessage());
               }
           }
       }
   } 
     
     /**
      * Finds the given tag in the document and returns it as XML text.
      * @param tagName Name of the tag for which tag chunk has to be extracted
      * @param preferrable Passed on to savePretty
      * @return Complete XML chunk for the particular tag or empty string
      */
     public String getDeeperXml(String tagName, boolean preferrable) {
          
          // if there was nothing to begin with, we have little to do with this
          if(document == null) {
               return blankValueThree;
          }
          
          final String xml = getDeeperXml(document, tagName, preferrable);
          return xml;
     }
     
     
     /**
      * Finds the given tag under the node and returns it as XML text.
      * @param node FRom where the search for the particular tage must begin
      * @param tagName Name of the tag for which tag chunk has to be extracted
      * @param preferrable Passed on to savePretty
      * @return Complete XML chunk for the particular tag
      */
     public String getDeeperXml(Node node, String tagName, boolean preferrable) {

          // if there was nothing to begin with, we have little to do with this
          if(node == null) {
               return blankValueThree;
          }
          
          final int depth = 10;
          final Node selectedNode = goDeepAndGetElementNode(node, tagName, depth);
          if(selectedNode == null) {
               return blankValueThree;
          }
          
          return savePretty(selectedNode, preferrable);
     }
     
     
     /**
      * Writes the given document to a string and then returns it to the caller 
      * @return String containing document's XML version
      */
     public String saveDocumentToString() {
          
          String tmp;

          try {
               final StringWriter out = new StringWriter(); 
                PrintWriter pout = new PrintWriter(out);

                try {
                    XmlWriter xmlWriter = new XmlWriter(pout);
                    xmlWriter.writeNode(document);
                } catch (Exception e) {
                     LoggingFW.log(40000,this,e.getMessage(),e);
                }
                pout.close();
                out.close();
                tmp = out.toString();

          } catch (FileNotFoundException e) {
               LoggingFW.log(40000,this,e.getMessage(),e);
               tmp = blankValueOne;
          } catch (IOException e) {
               LoggingFW.log(40000,this,e.getMessage(),e);
               tmp = blankValueOne;
          } catch (Exception e) {
               LoggingFW.log(40000,this,e.getMessage(),e);
               tmp = blankValueOne;
          }
          
          return tmp;
     }
     


    /**
     * Utility method for adding an element to the allConfig file.
     *
     * @param parent parent node to which element has to be added
     * @param tag tag name to be used
     * @param value value to be entered as children under this tag
     * @return reference to the recently created element node. The node is already
     *         added to the parent we got.
     */
    protected Element addElementWithValue(Element parent, String tag, String value) {
     	if (value==null)
         	value=blankValueOne;

         Element elem=addElementWithValue(parent, tag, value, 0);
         return elem;
    }

    /**
     * Utility method for adding an element to the allConfig file.
     *
     * @param parent parent node to which element has to be added
     * @param tag tag name to be used
     * @param value value to be entered as children under this tag
     * @param locations number of indentation units added before the element
     * @return reference to the recently created element node. The node is already
     *         added to the parent we got.
     */
    protected Element addElementWithValue(Element parent, String tag, String value, int locations) {
        Element elem = document.createElement(tag);
        elem.appendChild(document.createTextNode(value));
        if (locations>0)
        	parent.appendChild(extraPadding(locations));
        parent.appendChild(elem);
        return elem;
    }

    /**
     * Utility method for adding a special password element to the allConfig file. 
     * 
     * @param parent parent node to which element has to be added
     * @param tag tag name to be used
     * @param value value to be entered as children under this tag
     * @return reference to the recently created element node. The node is already
     *         added to the parent we got.
     */
    protected Element addPasswordElement(Element parent, String tag, String value) {

         if(value == null) {
              value = blankValueOne;
         }
         
         // Encrypt the given value
         value = CommonUtil.encrypt(value, 0x10);
         
         // Populate an element with the encrypted value 
         Element passwordElement;

         if(value.indexOf('\n') > 0) {
              passwordElement = addCDATAElementWithValue(parent, tag, value);
         }
         else {
              passwordElement = addElementWithValue(parent, tag, value);
         }
         
         // Mark the element as holding an encoded value
         passwordElement.setAttribute(blankValueOne, StringDecoder.decode(""));   

         // Return the element someone may need to set more values
         return passwordElement;
    }

    /**
     * Utility method for adding an element to the allConfig file.
     *
     * @param parent parent node to which element has to be added
     * @param tag tag name to be used
     * @param value value to be entered as children under this tag
     * @return reference to the recently created element node. The node is already
     *         added to the parent we got.
     */
    protected Element addCDATAElementWithValue(Element parent, String tag, String value) {
         if (value==null)
              value=blankValueOne;

         Element elem=addCDATAElementWithValue(parent, tag, value, 0);
         return elem;
    }

    /**
     * Utility method for adding an element to the allConfig file.
     *
     * @param parent parent node to which element has to be added
     * @param tag tag name to be used
     * @param value value to be entered as children under this tag
     * @param locations number of indentation units added before the element
     * @return reference to the recently created element node. The node is already
     *         added to the parent we got.
     */
    protected Element addCDATAElementWithValue(Element parent, String tag, String value, int locations) {
        Element elem = document.createElement(tag);
        elem.appendChild(document.createCDATASection(value));
        if (locations>0)
        	parent.appendChild(extraPadding(locations));
        parent.appendChild(elem);
        return elem;
    }

    
    /**
     * Returns a text node holding a line break followed by the given number of indentation units.
     * @param index Number of indentation units
     * @return The new text node, or null if there is no document
     */
    protected Node extraPadding(int index) {
         
         if(document == null) {
              return null;
         }
         
         StringBuffer pad = new StringBuffer(512);
         
    		pad.append(CommonUtil.LINE_SEPARATOR);
    		for (int i=0;i<index;i++)
    			pad.append(StringDecoder.decode(""));
    			return document.createTextNode(pad.toString());
    }
    
    
    /**
     * Utility method for setting the value for the given attribute
     * @param attributeNode element that contains this tag
     * @param attributeName name of the attribute to be set
     * @param attributeValue new value of the attribute
     * @return True if the node is an element and the value was set
     */
    protected boolean setAttributeValue(Node attributeNode, String attributeName, String attributeValue) {

        if (attributeNode instanceof Element) {
            Element retNode = (Element) attributeNode;
            retNode.setAttribute(attributeName, attributeValue);
            return true;
        }           

        return false;
    }
    
}
