package config;

import app.support.PasswordDecoder;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * This class helps reading XML files. The method {@link #loadConfig(File)} must be called starting the XML parsing.
 * <p/>
 * If an element value has attribute encrypted set to TRUE, then the value is assumed to be encrypted.
 * <xmp>
 *     <driver name="jdbc">
 *       <database encrypted="false" />
 *       <user name="abc" />
 *		 <password encrypted="true">Hhwi&3§</password>
 *	  </driver>
 * </xmp>
 *
 */
public class XmlConfigReader implements ErrorListener {
	private boolean ready = false;
	private Document document;

	/**
	 * Only subclasses or classes in this package can create instances.
	 */
	protected XmlConfigReader() {		
	}

	/**
	 * Called by the XML transformer engine. Currently only used to log the problem.
	 */
	public void error(final TransformerException exception) throws TransformerException {
		// This only logs and never rethrows, so the transformer carries on.
		LoggingFW.log(40000, this, "ERROR - " + exception.getMessageAndLocation());
	}

	/**
	 * Called by the XML transformer engine. Currently only used to log the problem.
	 */
	public void fatalError(final TransformerException exception) throws TransformerException {
		LoggingFW.log(40000, this, "FATAL ERROR - " + exception.getMessageAndLocation());
	}

	/**
	 * Returns the text value of the first element with the given tag name below the relative node.
	 * <p/> 
	 * Value of the first tag is returned.
	 * 
	 * @param relativeNode Node below which the tag is searched. If NULL, a blank string is returned.
	 * @param fullTagName Tag name to discover value for. Give list of possible 
	 * tags separated by a vertical bar - "|". The code will then return first tag's value that has length > 0. This is handy when different
	 * configuration files may have different names for the same tag. Example: "abc|xyz" 
	 * @return Value of the first Tag if list of tags are supplied, or a blank string if none has a value. 
	 */
	public final String getValue(final Node relativeNode, final String fullTagName) {
		if (fullTagName == null || fullTagName.trim().length() == 0) {
			return "";
		}
		
		// See if the fullTagName contains many tags.
		if (fullTagName.indexOf('|') > 0) {
			String[] fullTagNames = fullTagName.split("\\|");
			for (String s : fullTagNames) {
				String ss = null;
				// Blank candidates are skipped, and a hit is returned untrimmed. The single-name
				// path below returns whitespace-only text as is.
				if ((ss = getNodeText(relativeNode, s)) != null && ss.trim().length() > 0){
					// Return the very first tag that has length > 0.
					return ss;
				}				
			}
			return "";
		} 

		return getNodeText(relativeNode, fullTagName);		
	}

    private String getNodeText(final Node relativeNode, final String fullTagName) {
        Node n = null;
        // The search goes at most 10 levels below relativeNode.
        if ((n = findElement(relativeNode, fullTagName, 10)) == null) {
            return "";
        }
        
        NodeList list = n.getChildNodes();
        
        // The first text or CDATA child holds the value.
        for (int i=0; i<list.getLength(); i++) {
            Node n2 = list.item(i);
            // Only the first text or CDATA child is used, so text broken up by a comment or nested
            // element yields just its first piece.
            if (n2.getNodeType()==Node.TEXT_NODE || n2.getNodeType()==Node.CDATA_SECTION_NODE) {
                return n2.getNodeValue();
            }
        }
            
        return ""; // Empty tags will get no data.
	}	

	/**
	 * Just like {@link #getValue(Node, String)} but the text is decrypted if the attribute 'encrypted' 
	 * is true.
	 * @param relativeNode Node relative to which the fullTagName should be traversed.
	 * @param fullTagName Tag name to find.
	 * 
	 * @return decrypted value.
	 */
	public final String getDecryptedValue(final Node relativeNode, final String fullTagName) {
		Node node = null;

		// The tag name is used as one literal name here and is not split at bars.
		if ((node = findElement(relativeNode, fullTagName, 10)) == null) {
			return "";
		}
		
		// Get the value of the text node.
		String value = getValue(relativeNode, fullTagName);
		
		// This cast cannot fail because findElement only returns element nodes. A missing
		// attribute gives an empty string, so the value is returned undecoded.
		String encrypted = ((Element) node).getAttribute("encrypted");
		if (encrypted != null && encrypted.equalsIgnoreCase("true")) {
			try {
				return new PasswordDecoder().decodeStored(value, 16);
			} catch (Throwable t) {
				// The log names the tag but not the value. Any decoding failure yields an empty
				// string.
				LoggingFW.log(30000, this, "Unable to decrypt " + fullTagName
						+ " from XML file.");
				return "";
			}
		}

		return value;
	}
	
	/**
	 * Returns the first child node of the document.
	 */
	public final Node getRootNode() {
		// The first child may be a comment or processing instruction rather than the document
		// element. This throws if no document has been loaded.
		return this.document.getFirstChild();
	}

	/**
	 * Returns the first tag that it finds. Very simple minded implementation that just parses all child nodes 
	 * till elemName is found.
	 * @param rootNode Node to begin traversal from. If it is null, then null is returned.
	 * @param elemName Name of the Tag to find
	 * @param maxIterations Maximum depth of the search. This is used to prevent coding errors. 
	 * @return First element that matches the tag name.
	 */
	protected final Node findElement(final Node rootNode, final String elemName, final int maxIterations) {
		Node node = null;
		if (rootNode == null) {
			return null;
		}
		int i = maxIterations;
		// Depth counts levels below rootNode. For example, 1 checks only the direct children, and
		// 2 also checks the grandchildren.
		if(i<=0) {
			return null;
		}
		NodeList list = rootNode.getChildNodes();		
		// The search is depth-first, so the first match in document order wins, even if a
		// shallower match exists further on.
		for (int i1 = 0; i1 < list.getLength(); i1++) {
			node = list.item(i1);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals(elemName)) {
					// Found the Tag
					return node;
				}
				if ((node = findElement(node, elemName, i-1)) != null) {
					// Found it somewhere down the chain.
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first tag that it finds below the document element. The search depth is always 2.
	 * @param elemName Name of the Tag to find
	 * @param maxIterations Not used.
	 * @return First element that matches the Tag name.
	 */	
	protected final Node findElementInDocument(final String elemName, final int maxIterations) {
		// The maxIterations argument is ignored. Only children and grandchildren of the document
		// element are searched.
		return findElement(this.document.getDocumentElement(), elemName,2);
	}

	/**
	 * Parses the XML document.
	 * @param xmlFileIn InputStream to read for the XML file.
     */
    private boolean parseDocument(InputStream xmlFileIn) {   
      //
      // Get instance of document builder factory
      //
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
      
      try { 
        // The DOCTYPE ban is on unless the prevent.external.dtd property is set to something other
        // than "true". If the parser does not support this feature, setFeature throws, the
        // catch-all below logs it, and parsing fails.
        boolean bExpected=System.getProperty("prevent.external.dtd", "true").equalsIgnoreCase("true");
        if (bExpected) {
        	 factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }       
        
        //
        // Use documentBuilderFactory to create DocumentBuilder object
        //
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        
        //
        // Use documentBuilder to parse the file and get the DOM
        //
        this.document = docBuilder.parse(xmlFileIn);
          
        // Return true
        return true;
      }
      catch(SAXParseException spe) {    
          
        //
        // Error generated by the parser
        //
        String fatalError=spe.getMessage();
        String instruction="";
        if (fatalError!=null && fatalError.toLowerCase().contains("doctype")) {
        	instruction="Consider setting prevent.external.dtd to true if necessary.";
        }
        LoggingFW.log(40000, this, "Error reading XML input. "+instruction+fatalError, spe);
        
        spe.getMessage();
        return false;
      }
      catch(Throwable t) {
    	  LoggingFW.log(40000, this, "Error reading XML input. "+t.getMessage(), t );
    	  t.getMessage();
    	  return false;
      }
    }  

    /*
	 * Parse only the document into memory. 
	 * Returns TRUE if document is read and FALSE otherwise.
	 * @param xmlFile XML File to read. The file must exist.
	 */
	protected final boolean loadConfig(final File xmlFile) {
		
		InputStream input = null;

		if (xmlFile == null) {
			// Return empty-handed
			LoggingFW.log(30000,this,"Config file name is null. Cannot continue reading.");
			return false;
		}
		
		// Initialize XML File Input stream		
		try{
			input = new BufferedInputStream(new FileInputStream(xmlFile));
		} catch(FileNotFoundException fnfe) {
			LoggingFW.log(30000, this, "Config file "+xmlFile.getPath()+" not found. Cannot continue reading.");
			return false;
		}
		
		boolean ready = parseDocument(input);		
		
		// The stream is closed whether or not parsing succeeded, and a close failure does not
		// change the result.
		try {input.close();}catch(IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
		}
		
		return ready;	
	}
	
	/**
	 * Called by the XML transformer engine. Currently only used to log the problem.
	 */	
	public void warning(final TransformerException exception) throws TransformerException {
		LoggingFW.log(40000, this, "WARNING - " + exception.getMessageAndLocation());		
	}
}
