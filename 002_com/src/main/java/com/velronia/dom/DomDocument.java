package com.velronia.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DomDocument extends NodeBase implements Document {
	private DocumentContext context;

	protected DomDocument(DomNodeImpl value) {
		super(value);

        this.context = new DocumentContext();
    }

	/**
     *  The actual encoding of this document. Not tracked, always
     * <code>null</code>.
     */
     public String getInputEncoding() {
         return null;
     }

     /**
      *  The encoding from the XML declaration. Not tracked, always
      * <code>null</code>.
      */
     public String getXmlEncoding() {
         return null;
     }

     /**
      *  Whether this document is standalone. Always <code>false</code>.
      */
     public boolean getXmlStandalone() {
         return false;
     }

     /**
      *  Ignored.
      */
     public void setXmlStandalone(boolean value) throws DOMException {
         // do nothing
     }

     /**
      *  The XML version of this document. Always an empty string.
      */
     public String getXmlVersion() {
         return "";
     }

     /**
      *  Ignored.
      */
     public void setXmlVersion(String version) throws DOMException {
     }

     /**
      *  Error checking is always enforced, so this returns <code>true</code>.
      */
     public boolean getStrictErrorChecking() {
         return true;
     }

     public void setStrictErrorChecking(boolean value) {
         // do nothing
     }

     /**
      *  The location of the document. Always <code>null</code>.
      */
     public String getDocumentURI() {
         return null;
     }

     /**
      *  Ignored.
      */
     public void setDocumentURI(String value) {
         // do nothing
     }

     /**
      *  Not supported; returns <code>null</code>.
      */
     public DOMConfiguration getDomConfig() {
         return null;
     }

     /**
      *  Does nothing.
      */
     public void normalizeDocument() {
     }

     /**
      *  Not supported.
      * @throws DOMException
      *   NOT_SUPPORTED_ERR: always.
      */
     public Node renameNode(Node n, String namespaceURI, String qualifiedName) 
                                                               throws DOMException {
         throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
     }

     /**
      *  Not supported.
      * @throws DOMException
      *   NOT_SUPPORTED_ERR: always.
      */
     public Node adoptNode(Node source) throws DOMException {
         throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
     }

     /**
      *  Not supported.
      * @throws DOMException
      *   NOT_SUPPORTED_ERR: always.
      */
     public DOMImplementation getImplementation() {
         throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
     }

     /**
     * Returns the Doctype for this document
     * 
     * @return the document type node, or <code>null</code> if there is none
     */
    public org.w3c.dom.DocumentType getDoctype() {
        DomNodeImpl c = NodeRoot.head;
        for (; c != null; c = c.next) {
            if (c.type == 1) {
                break;
            }
        }
        return (c == null ? null : (org.w3c.dom.DocumentType) c.toNode());
    }

    /**
     *  This is a convenience attribute that allows direct access to
     * the child node that is the document element of the document. 
     * 
     * @return The dom's document element. Otherwise this method returns <code>null</code>.
     */
    public Element getDocumentElement() {
        DomNodeImpl c = NodeRoot.head;
        for (; c != null; c = c.next) {
            if (c.type == 5 || c.type == 7) {
                break;
            }
        }
        return (c == null ? null : (Element) c.toNode());
    }

    public Element getElementById(String id) {
        return null;
    }

    /**
     * 
     * @return An element list
     */
    public org.w3c.dom.NodeList getElementsByTagName(String name) {
        return new NodeListImpl(NodeRoot, name);
    }

    /**
     *  Returns the node name of the document.
     */
    public String getNodeName() {
        return StringDecoder.decode(""); //$NON-NLS-1$
    }

    /**
     * Creates a new DOM Element.
     * 
     * @param tagName the name of the desired Element
     * @return the desired Element
     */
    public Element createElement(String tagName) throws DOMException{
        DomNodeImpl elem = new DomNodeImpl((short) 7, null, 0, 0, tagName, context);
        if (elem != null) {
            if (elem.name == null) {
                elem.name = DocumentContext.DEFAULT;
            }
            return (Element) elem.toNode();
        }
        return null;
    }

    /**
     * Creates a new DOM TextNode.
     * 
     * @return the newly created node.
     */
    public org.w3c.dom.Text createTextNode(String data) {
        byte[] bytes = StringBytes.toBytes(data);
        DomNodeImpl elem = new DomNodeImpl((short) 4, bytes, 0, bytes.length);
        if (elem != null) {
            return (org.w3c.dom.Text) elem.toNode();
        }
        return null;
    }

    public Element createElementNS(String namespaceURI,
            String qualifiedName) throws DOMException {
    	throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
    }

    public Attr createAttribute(String name)
            throws DOMException {
        AttrNode attr = new AttrNode(null, null, 34, name, null);
        if (attr != null) {
            attr.nameRef = NameTable.instance().register(attr);
            return attr.toAttr();
        }
        return null;
    }

    public Attr createAttributeNS(String namespaceURI,
            String qualifiedName) throws DOMException {
    	throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
    }

    public NodeList getElementsByTagNameNS(String namespaceURI,
            String localName) {
    	throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
    }

	public org.w3c.dom.DocumentFragment createDocumentFragment() {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
	}

	public org.w3c.dom.Comment createComment(String data) {
        byte[] bytes = StringBytes.toBytes(data);
        DomNodeImpl elem = new DomNodeImpl((short) 2, bytes, 0, bytes.length);
        if (elem != null) return (org.w3c.dom.Comment) elem.toNode();
        return null;
	}

	public org.w3c.dom.CDATASection createCDATASection(String data)
			throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
	}

	public org.w3c.dom.ProcessingInstruction createProcessingInstruction(
			String target, String data) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
	}

	public org.w3c.dom.EntityReference createEntityReference(String name)
			throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
	}

	public Node importNode(Node importedNode, boolean deep)
			throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
	}

	public short getNodeType() {
		return org.w3c.dom.Node.DOCUMENT_NODE;
	}
}
