package com.velronia.dom;

import org.w3c.dom.DOMException;

import unnamed.StringDecoder;

/**
 * <p>
 * Attribute map backed by a linked list of attribute nodes that can be
 * accessed by name or by position.
 *
 */
public class DomNamedNodeMap implements org.w3c.dom.NamedNodeMap {
    private AttrNode head;

    /**
     * Constructor.
     *
     * @param root The head of the list
     */
    protected DomNamedNodeMap(AttrNode root) {
        head = root;
    }

    /**
     * Returns the number of attributes in the list.
     *
     * @return The number of Attributes in this DomNamedNodeMap.
     */
    public int getLength() {
        AttrNode c = head;
        int size = 0;
        for (; c != null; c = c.next) {
            size++;
        }
        return size;
    }

    /**
     * Finds the attribute that has a particular name.
     *
     * @param name The name of the property to look for
     * @return The object or null if it was not found.
     */
    public org.w3c.dom.Node getNamedItem(String name) {
        AttrNode c = head;
        for (; c != null; c = c.next) {
            if (c.name.equals(name)) {
               	break;
            }
        }
        return ( c == null ? null : c.toAttr());
    }

    public org.w3c.dom.Node getNamedItemNS(String arg0, String arg1) {
    	throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
    }

    /**
     * Retrieves the item from the list that has the specified index. If the
     * index is not smaller than the size of the list, a null will be returned.
     *
     * @param i The index.
     * @return The item at the specified index.
     */
    public org.w3c.dom.Node item(int i) {
        int j = 0;
        AttrNode c = head;
        for (; c != null; c = c.next) {
            if (j >= i) {
                break;
            }
            j++;
        }
        return ( c == null ? null : c.toAttr());
    }

    /**
     * Removes an object from the list.
     *
     * @param name The name of the property.
     * @return The reference that was removed.
     * @throws DOMException An exception with the message type NOT_FOUND_ERR.
     */
    public org.w3c.dom.Node removeNamedItem(String name)
        								throws DOMException {
        AttrNode c = head;
        AttrNode p = null;
        for (; c != null; c = c.next) {
            if (c.name.equals(name)) {
               	break;
            }
            p = c;
        }
        if (c == null) {
        	throw new DOMException(DOMException.NOT_FOUND_ERR, StringDecoder.decode("") + name + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (p == null) {
        	head = c.detach();
        } else {
            p.setNext(c.detach());
        }
        return c.toAttr();
    }

    public org.w3c.dom.Node removeNamedItemNS(String arg0, String arg1)
    							throws DOMException {
    			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$ 
    }

    public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg0)
			throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
	}

	public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node arg0)
			throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, StringDecoder.decode("")); //$NON-NLS-1$
	}
}
