package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

import unnamed.StringDecoder;

/**
 * It is a generic Queue implementation of the Linked type. It uses LinkedList
 * internally.
 * 
 */

public class LinkedQueue<E>
{
	private LinkedList<E> items = new LinkedList<E>();

	/**
	 * This method is used to determine the size of this queue.
	 * 
	 * @return Size of this Queue.
	 */
	public int size()
	{
		return items.size();
	}

	/**
	 * This method is used to add to the end of the Queue
	 */

	public synchronized int add(E e)
	{
		items.add(e);
		return items.size();
	}

	/**
	 * This method returns the object at the front of the Queue. The object is
	 * not removed from the Queue.
	 * 
	 * @return Object at the front of the Queue.
	 */
	public E peek()
	{
		if (items.size() == 0)
		{
			throw new VelroniaRuntimeException(StringDecoder.decode(""));
		}
		return items.getFirst();
	}

	/**
	 * This method removes an object from the front of the Queue and sends it
	 * back.
	 * 
	 * @return Object at the front of the Queue.
	 */
	public synchronized E poll()
	{
		if (items.size() == 0)
		{
			throw new VelroniaRuntimeException(StringDecoder.decode(""));
		}
		E e = items.removeFirst();
		return e;
	}

	public synchronized void clear()
	{
		items.clear();
	}

	public ListIterator<E> iterator()
	{
		return items.listIterator();
	}

	public boolean contains(E o)
	{
		if (o == null)
			return false;
		return items.contains(o);
	}

	public boolean isEmpty()
	{
		if (size() == 0)
		{
			return true;
		}
		return false;
	}
}
