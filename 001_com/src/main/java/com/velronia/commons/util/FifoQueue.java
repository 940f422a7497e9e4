package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

import unnamed.StringDecoder;

/**
 * A first-in first-out queue backed by a linked list.
 *
 * @param <E> the type of the elements in the queue
 */
public class FifoQueue<E> {

	private LinkedList<E> items = new LinkedList<E>();

	/**
	 * Removes all the elements in the queue
	 * 
	 */
	public synchronized void clear() {
		items.clear();
	}

	/**
	 * Indicates whether or not the queue has any more elements.
	 * 
	 * @return true if the queue is empty. false if the collection has one or more elements.
	 */
	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Indicates whether or not the queue contains the given element.
	 * 
	 * @param o the element to check.
	 * @return true if the queue contains the given element; false 
	 * if not or if the element is null.
	 */
	public boolean contains(E o) {
		if(o == null) {
			return false;
		}
		return items.contains(o);
	}

	/**
	 * Adds a new item to the tail end of the queue.
	 * 
	 * @return the number elements in the queue. 
	 */
	public synchronized int add(E target) {
		items.add(target);
		return items.size();
	}

	/**
	 * Returns the element at the head of the queue.  The element is
	 * returned but not removed.
	 * 
	 * @return the element at the head of the queue.
	 * @throws VelroniaRuntimeException if the queue is empty.
	 * @see #pop
	 */
	public E peek() {

		if (items.size() == 0) {
			throw new VelroniaRuntimeException(StringDecoder.decode(""));
		}
		return items.getFirst();

	}

	/**
	 * Returns the element at the head of the queue and removes the
	 * element from the queue. This is thread-safe.
	 * 
	 * @return the element at the head of the queue.
	 * @throws VelroniaRuntimeException if the queue is empty.
	 * @see #peek
	 */
	public synchronized E pop() {
		if(items.size() == 0) {
			throw new VelroniaRuntimeException(StringDecoder.decode(""));
		}
		return items.removeFirst();
	}
	
	/**
	 * Returns the size of the queue.
	 * 
	 * @return the number of elements in the queue.
	 */
	public int size() {
		return items.size();
	}

	public ListIterator<E> listIterator() {
		return items.listIterator();
	}

}
