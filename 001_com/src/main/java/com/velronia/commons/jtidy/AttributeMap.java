/*
 * Exposes a singly linked chain of AttributeValue entries, starting at first, as a read-mostly DOM
 * NamedNodeMap. Lookup, removal by name, length and indexed access each walk the chain from the
 * head and return the entry's adapter node. The namespace-aware methods and both setters always
 * throw NOT_SUPPORTED_ERR.
 */
package com.velronia.commons.jtidy;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AttributeMap implements NamedNodeMap {
    private AttributeValue first;
    
    @Override
    public Node setNamedItem(Node arg) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, unnamed.StringDecoder.decode(""));
    }

    @Override
    public Node setNamedItemNS(Node arg) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, unnamed.StringDecoder.decode(""));
    }

    protected AttributeMap(AttributeValue first) {
        this.first = first;
    }
    
    @Override
    public Node getNamedItemNS(String namespaceURI, String localName) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, unnamed.StringDecoder.decode(""));
    }

    /**
     * Stops at the first entry whose name equals the argument, so when names are duplicated only
     * the earliest is visible; returns null when nothing matches or the chain is empty.
     */
    @Override
    public Node getNamedItem(String name) {
        // Gets a specified attribute
        AttributeValue att = first;
        while (att != null) {
            if (att.attribute.equals(name)) break;
            att = att.next;
        }
        return (att != null) ? att.getAdapter() : null;
    }

    /**
     * Unlinks the first entry whose name matches, either by advancing first or by pointing the
     * predecessor at the successor, and returns that entry's adapter. next stays non-null only
     * when a match was found, so an empty chain or an absent name raises NOT_FOUND_ERR.
     */
    @Override
    public Node removeNamedItem(String name) throws DOMException {
        // Removes a specified attribute 
        AttributeValue prev = null;
        AttributeValue next = first;
        AttributeValue f = first;
        while (next != null) {
            if (f.attribute.equals(name)) {
                if (prev == null) {
                    // Is first. Point first to next
                    next = first;
                    first = first.getNext();
                } else {
                    // Attribute in between. Point previous to next
                    next = f;
                    prev.setNext(f.getNext());
                }
                break;
            }
            prev = f;
            f = f.next;
            next = f;
        }
        if (next != null) {
            return f.getAdapter();
        } else {
            throw new DOMException(DOMException.NOT_FOUND_ERR, new StringBuilder(unnamed.StringDecoder.decode("")).append(name).append(unnamed.StringDecoder.decode("")).toString());
        }
    }

    /**
     * Counts by walking the whole chain on each call, so the cost grows with the number of
     * attributes.
     */
    @Override
    public int getLength() {
        // Gets the number of nodes in this map
        int count = 0;
        AttributeValue att = first;
        while (att != null) {
            count++;
            att = att.next;
        }
        return count;
    }

    @Override
    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, unnamed.StringDecoder.decode(""));
    }

    /**
     * Index 0 or any negative index yields the head entry, because count starts at 0 and the check
     * passes at once. An index at or past the length returns null; for example, item(2) on a
     * two-entry chain returns null.
     */
    @Override
    public Node item(int i) {
        // Returns the item in the collection corresponding to the given index 
        int count = 0;
        AttributeValue att = first;
        while (att != null) {
            if (count >= i) break;
            count++;
            att = att.next;
        }
        return (att != null) ? att.getAdapter() : null;
    }

}
