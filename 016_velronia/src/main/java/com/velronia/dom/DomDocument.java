/*
 * Document node over a TreeNode root. The factory methods build detached TreeNode or AttrNode
 * objects and return their DOM wrappers. getDoctype, getDocumentElement and getElementsByTagName
 * read the tree below the root. Namespace-aware creation, fragments, CDATA, entity references,
 * processing instructions, import, adoption and renaming all throw a DOMException with code 9. The
 * XML-declaration and URI setters keep nothing.
 */
package com.velronia.dom;

import org.w3c.dom.Node;

import unnamed.ConstantStrings;

public class DomDocument extends NodeBase implements org.w3c.dom.Document {

	protected DomDocument(TreeNode root){
		super(root);
	}
	
	/**
	 * One Encoder per document. createElement passes it to every element it builds, so all of this
	 * document's elements share it.
	 */
	private Encoder stringPool = new Encoder();

	@Override
	public org.w3c.dom.Attr createAttribute(String name) throws org.w3c.dom.DOMException {
		AttrNode node = new AttrNode(null, null, 34, name, null);
		if ( node != null){
			node.domNode = NodeFactory.getInstance().wrap(node);
			return node.toDomAttr();
		}		
		return null;
	}

	@Override
	public org.w3c.dom.Attr createAttributeNS(String namespaceURI, String qualifiedName) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.CDATASection createCDATASection(String data) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.Comment createComment(String data) {
		// The text is encoded to bytes once, and the new TreeNode covers the whole array, from
		// offset 0 to its length.
		byte [] bytes = textEncoder.encode(data);
		TreeNode node = new TreeNode( (short) 2, bytes, 0, bytes.length);
		if ( node != null)
			return (org.w3c.dom.Comment)node.toDomNode();
		return null;
	}

	@Override
	public org.w3c.dom.DocumentFragment createDocumentFragment() {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.Element createElement(String tagName) throws org.w3c.dom.DOMException {
		// An element carries no byte content (null array, offset 0, length 0); only its tag name
		// and the document's stringPool are given.
		TreeNode node = new TreeNode( (short) 7, null, 0, 0, tagName, stringPool );
		if ( node != null){
			
			// Fall back to the shared default encoder.
			if ( node.encoder == null){
				node.encoder = Encoder.DEFAULT;
			}
			return (org.w3c.dom.Element)node.toDomNode();
		}
		return null;
	}

	@Override
	public org.w3c.dom.Element createElementNS(String namespaceURI, String qualifiedName) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.EntityReference createEntityReference(String name) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String target, String data) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.Text createTextNode(String data) {
		byte [] bytes = textEncoder.encode(data);
		TreeNode node = new TreeNode( (short) 4, bytes, 0, bytes.length);
		if ( node != null){
			return (org.w3c.dom.Text)node.toDomNode();
		}
		return null;

	}

	@Override
	public org.w3c.dom.DocumentType getDoctype() {
		// Only direct children of the root are examined, and the first child of type 1 is
		// returned. Without one, the result is null.
		TreeNode node = treeNode.firstChild;
		TreeNode ba = null;
		while ( node != null){
			if ( node.type == 1){
				ba = node;
				break;
			}
			node = node.nextSibling;
		}
		if ( ba != null){
			return (org.w3c.dom.DocumentType)ba.toDomNode();
		}
		return null;
	}

	@Override
	public org.w3c.dom.Element getDocumentElement() {
		// Whichever direct child of type 5 or 7 comes first is returned. Deeper nodes are never
		// checked, so a document whose children hold neither type yields null.
		TreeNode node = treeNode.firstChild;
		TreeNode ba = null;
		while ( node != null){
			if ( node.type == 5){
				ba = node;
				break;
			}
			if ( node.type == 7){
				ba = node;
				break;
			}
			node = node.nextSibling;
		}
		if ( ba != null){
			return (org.w3c.dom.Element)ba.toDomNode();
		}
		return null;
	}

	@Override
	public org.w3c.dom.DOMImplementation getImplementation() {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public String getNodeName() {
		return ConstantStrings.l("");
	}

	@Override
	public short getNodeType() {
		return org.w3c.dom.Node.DOCUMENT_NODE;
	}

	@Override
	public org.w3c.dom.NodeList getElementsByTagName(String tagname) {
		// No snapshot is taken. TagNodeList re-walks the tree from this document's root on each
		// item or getLength call, so results follow later changes to the tree.
		return new TagNodeList( this.treeNode, tagname);
	}

	@Override
	public org.w3c.dom.NodeList getElementsByTagNameNS(String  namespaceURI, String localName ) {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.Element getElementById(String elementId) {
		// No lookup is performed, so this returns null for every id.
		return null;
	}

	@Override
	public String getInputEncoding() {
		return null;
	}

	@Override
	public String getXmlEncoding() {
		return null;
	}

	@Override
	public boolean getXmlStandalone() {
		return false;
	}

	@Override
	public String getXmlVersion() {
		// Returns an empty string, whereas the encoding getters return null.
		return "";
	}

	@Override
	public boolean getStrictErrorChecking() {
		// setStrictErrorChecking stores nothing, so this always reports true.
		return true;
	}

	@Override
	public void setStrictErrorChecking(boolean strictErrorChecking) {
	}

	@Override
	public String getDocumentURI() {
		return null;
	}

	@Override
	public void setDocumentURI(String documentURI) {
	}

	@Override
	public org.w3c.dom.Node adoptNode(Node source ) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.DOMConfiguration getDomConfig() {
		return null;
	}

	@Override
	public void normalizeDocument() {
	
	}

	@Override
	public org.w3c.dom.Node renameNode(Node n, String namespaceURI, String qualifiedName ) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}

	@Override
	public void setXmlVersion(String xmlVersion) throws org.w3c.dom.DOMException {
	}

	@Override
	public void setXmlStandalone(boolean xmlStandalone) throws org.w3c.dom.DOMException {
	}

	@Override
	public org.w3c.dom.Node importNode(Node importedNode, boolean deep) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException((short) 9, ConstantStrings.l(""));
	}
}
