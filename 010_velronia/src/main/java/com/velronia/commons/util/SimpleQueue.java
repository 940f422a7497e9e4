/*
 * Holds elements in first-in, first-out order over a linked list. add appends at the tail, and pop
 * and peek read from the head. Both pop and peek throw a runtime exception on an empty queue
 * instead of returning null.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import unnamed.StringDecoder;

import java.util.LinkedList;
import java.util.ListIterator;

/*
 * Minimal FIFO queue backed by a LinkedList. Only pop, add and clear are synchronized.
 */

public class SimpleQueue<E>
{
	private LinkedList<E> items;
	
	public SimpleQueue () {
		this.items = new LinkedList<E> ();
	}
		
	synchronized public E pop () {
		// Checking the size first lets an empty queue throw the project's runtime exception rather
		// than the list's own exception.
		if (this.items.size() == 0) {
         throw new VelroniaRuntimeException (StringDecoder.decode("")); //$NON-NLS-1$
		}
		
		return items.removeFirst ();
	}

	synchronized public int add (E element) {
		this.items.add (element);
		// Gives the size after appending, so adding to a queue of two items returns 3.
		return this.items.size();
	}		
	
	public ListIterator<E> iterator () {
		return items.listIterator();
	}

	public boolean isEmpty () {
		if (size () == 0) {
			return true;
		}
		return false;
	}

	public E peek () {
		if (this.items.size() == 0) {
			throw new VelroniaRuntimeException (StringDecoder.decode("")); //$NON-NLS-1$
		}
		
		return this.items.getFirst ();
	}

	public int size () {
		return this.items.size();
	}
	
	synchronized public void clear () {
		this.items.clear();
	}	
	
	public boolean contains (E item) {
		// A null item is reported as absent without searching the list.
		if (item == null) {
			return false;
		}
		return this.items.contains (item);
	}
	
}
