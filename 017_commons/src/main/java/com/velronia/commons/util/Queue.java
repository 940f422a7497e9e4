package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Provides a simple first-in, first-out queue.
 */
public class Queue<E> {

	/**
	 * Only push, pop and clear are synchronized. A check with isEmpty or front followed by pop is
	 * not atomic, so pop can still throw if another thread empties the queue in between.
	 */
	private LinkedList<E> list = new LinkedList<E>();

	/**
	 * This method will also remove all elements from the queue. Use it with
	 * care.
	 */
	public synchronized void clear() {
		list.clear();
	}

	/**
	 * Returns true if the queue already contains a copy of the item
	 * 
	 * @param element
	 *            The element to check for
	 * @return true only if the element exists.
	 */
	public boolean contains(final E element) {
		// null is always reported as absent, even though push accepts null.
		if (element == null) {
			return false;
		}

		return list.contains(element);
	}

	/**
	 * Return the first item in the queue without removing it.
	 * 
	 * @throws VelroniaRuntimeException if the queue is empty
	 */
	public E front() {
		if (list.size() == 0) {
			throw new VelroniaRuntimeException("Queue is empty");
		}

		return list.getFirst();
	}

	/**
	 * Returns an iterator over the queue. Modifying the queue from another
	 * thread while iterating may cause a ConcurrentModificationException.
	 */
	public ListIterator<E> getIterator() {
		return list.listIterator();
	}

	/**
	 * Returns true if the queue has no items.
	 */
	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Return the item at the front of the queue and remove it.
	 * 
	 * @throws VelroniaRuntimeException if the queue is empty
	 */
	public synchronized E pop() {
		if (list.size() == 0) {
			throw new VelroniaRuntimeException("Queue is empty");
		}

		// Removes from the head, so items come out in the order they were pushed.
		return list.removeFirst();
	}

	/**
	 * Adds the new item to the end of the queue. The number of the position (1
	 * based) is returned.
	 */
	public synchronized int push(final E element) {

		list.add(element);
		// The size after adding; pushing onto a queue of two items returns 3.
		return list.size();
	}

	/**
	 * Returns the number of items in the queue
	 */
	public int size() {
		return list.size();
	}

}
