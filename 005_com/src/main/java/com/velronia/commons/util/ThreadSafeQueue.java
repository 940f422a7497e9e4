package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * FIFO queue backed by a LinkedList
 * 
 */
public class ThreadSafeQueue<E> {

	private LinkedList<E> items = new LinkedList<E>();

	// ---------------------------------------------------------------------------------------------
	/**
	 * Takes an item out from the head of the list and returns it. In case the
	 * list is empty, RuntimeException is raised.
	 */
	public synchronized E pop() {
		if (items.size() == 0)
			throw new VelroniaRuntimeException(
					unnamed.F.c(""));
		return items.removeFirst();
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Returns false for a null item.
	 */
	public boolean contains(E item) {
		if (item == null)
			return false;
		return items.contains(item);
	}

	// ---------------------------------------------------------------------------------------------
	public boolean isEmpty() {
		if (size() == 0)
			return true;
		else
			return false;
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * The first element of the list. In case, the list is empty, RuntimeException is raised.
	 */
	public E peek() {
		if (items.size() == 0)
			throw new VelroniaRuntimeException(
					unnamed.F.c(""));
		return items.getFirst();
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Returns an iterator to iterate through the linked list.
	 */
	public ListIterator<E> iterator() {
		return items.listIterator();
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Adds the item to the end and returns the new size.
	 */
	public synchronized int push(E item) {
		items.add(item);
		return items.size();

	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Removes all items.
	 */
	public synchronized void clear() {
		items.clear();
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Returns the current length of the list.
	 */
	public int size() {
		return items.size();
	}
}
