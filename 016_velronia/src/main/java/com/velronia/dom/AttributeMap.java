package com.velronia.dom;

import unnamed.ConstantStrings;

public class AttributeMap implements org.w3c.dom.NamedNodeMap{

	/**
	 * A null head means an empty map: getLength returns 0, and getNamedItem and item return null.
	 */
	private AttrNode head = null; // The first node

	protected AttributeMap( AttrNode first){
		head = first;		
	}
	@Override
	public org.w3c.dom.Node getNamedItem(String name) {
		// Linear scan from head. With duplicate names the first node in the chain wins, and a name
		// that is absent leaves node null, so the method returns null.
		AttrNode node = head;
		AttrNode prev = node;

		while( node != null ){
			if ( node.name.equals( name) ){
				break;
			 }
			 prev = node;
			 node = prev.next;
		}
		if ( node != null){
			return node.toDomAttr();
		}
		return null;
	}

	@Override
	public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName) {
		throw new org.w3c.dom.DOMException( org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.Node item(int index) {
		// Walks until the counter reaches index. For example, index 2 over three nodes stops on
		// the third node, and index 3 runs off the end and returns null.
		int i = 0;
		AttrNode node = head;
		AttrNode prev = node;

		while( node != null ){
			if (  i >= index ){
				break;
			 }
			 i++;
			 prev = node;
			 node = prev.next;
		}
		if ( node != null){
			return node.toDomAttr();
		}
		return null;
	}

	@Override
	public int getLength() {
		// The length is not stored, so each call re-walks the whole chain to count it.
		int i = 0;
		AttrNode node = head;
		while( node != null ){
			 i++;
			 node = node.next; // Next node
		}
		return i;
	}

	@Override
	public org.w3c.dom.Node removeNamedItem(String name) throws org.w3c.dom.DOMException {
		
		// Removes only the first attribute with the given name.
		
		AttrNode node = head;
		AttrNode prev = null;;
		while( node != null){
			if ( node.name.equals( name) ){
				// A match at the head has no predecessor, so head itself is reset to the value
				// unlink returns. Otherwise the predecessor is relinked past the removed node.
				if ( prev == null) head = node.unlink();
				else prev.setNext( node.unlink() );
				break;
			}
			prev = node;
			node = prev.next; // Next node
		}	

		// node is non-null only when the loop broke on a match. Walking off the end instead raises
		// NOT_FOUND_ERR, with the requested name placed in the message.
		if ( node != null){
			return node.toDomAttr();
		} else {
			throw new org.w3c.dom.DOMException( org.w3c.dom.DOMException.NOT_FOUND_ERR, ConstantStrings.l("") + name + ConstantStrings.l(""));
		}
	}

	@Override
	public org.w3c.dom.Node removeNamedItemNS(String namespaceURI, String localName) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException( org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException( org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, ConstantStrings.l(""));
	}

	@Override
	public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node arg) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException( org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, ConstantStrings.l(""));
	}
}
