package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

import unnamed.StringDecoder;

public class LinkedQueue<E> {

    private LinkedList<E> items;

    public LinkedQueue () {
        items = new LinkedList<>();
    }

	/*
	 * Adds an item to the end of the queue.
	 * Returns the number of items in the queue
	 */
    public synchronized int enqueue (E item) {
    	items.add(item);
        return items.size();
    }

	/*
	 * Returns a reference to the first item without removing it.
	 * Use isEmpty() method to determine whether there are any elements
	 * or not.
	 */
    public E peek () {
    	if (items.size() == 0) {
    		throw new VelroniaRuntimeException(StringDecoder.d(""));
    	}
        return items.getFirst();
    }

	/*
	 * Removes and returns the first item. Use isEmpty() method to determine
	 * whether there are any elements or not.
	 * Subsequent call to peek() will yield the next value
	 */
    public synchronized E dequeue () {
    	if (items.size() == 0) {
    		throw new VelroniaRuntimeException(StringDecoder.d(""));
    	}
    	
        return items.removeFirst();
    }

	/*
	 * Returns true if there are no elements in the queue
	 */
    public boolean isEmpty () {
        if (size() == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns true if this list contains the specified element
     * 
     * @param item
     *            is element whose presence in this list is to be tested
     * @return true if this list contains the specified element; false for null
     */

    public boolean contains (E item) {
    	if (item == null) {
    		return false;
    	}
    	
        return items.contains(item);
    }

    /**
     * Returns a list iterator over the elements in this list i.e. items are
     * returned in the same order in which they appear in this list.
     * 
     * @return a ListIterator over the elements in this list in proper sequence
     */
    public ListIterator<E> iterator () {
        return items.listIterator();
    }


    /**
    * Returns the number of items this list contains.
    * 
    * @return the number of items this list contains
    */
    public int size () {
            return items.size();
    }

    public synchronized void clear() {
    	items.clear();
    }
}
