package com.velronia.util;

import com.velronia.crypto.ProcessingRuntimeException;

import java.util.LinkedList;
import java.util.ListIterator;

import unnamed.StringDecoder;

/**
 * The Class ObjectQueue is a queue of objects of specified type. The queue
 * is implemented by using a {@link java.util.LinkedList}
 * 
 * @param <E> Type of objects stored in the queue
 */
public class ObjectQueue<E>{
    /** Holds the items (of specified type) in this queue. */
    private LinkedList<E> items = new LinkedList<E>();

    /**
     * Clears this queue.
     */
    public synchronized void clear(){
        items.clear();
    }

    /**
     * To verify if the queue contains the supplied object
     * @param obj
     * @return true if the object exists else false
     */
    public boolean contains(E obj) {
    	if (obj == null) {
    		return false;
    	}
    	return items.contains(obj);
    }
    

    
    /**
     * Size.
     * 
     * @return the number of objects in the queue
     */
    public int size() {
        return items.size();
    }


    /**
     * Inserts the specified object into the tail of the queue.
     * 
     * @param obj Object to add to the tail of the queue
     * @return Size of the queue
     */
    public synchronized int enqueue(E obj){
        items.add(obj);
        return items.size();
    }
    
    /**
     * @return true if the queue holds no objects
     */
    public boolean isEmpty() {
    	if (size() == 0) {
    		return true;
    	}
    	return false;
    }

    /**
     * Removes an object from the head of the queue and returns the object.
     * 
     * @return The object of specified type removed from the head of the queue.
     * @throws ProcessingRuntimeException if the queue is empty
     */
    public synchronized E dequeue(){
        if(items.size() == 0){
            throw new ProcessingRuntimeException(StringDecoder.decode(""));
        }

        return (E) items.removeFirst();
    }
    
    
    /**
     *	Returns but does not remove the entry from head of the queue
     *
     * @return The object of specified type at the head of the queue.
     * @throws ProcessingRuntimeException if the queue is empty
     */
    public E peek(){
        if(items.size() == 0){
            throw new ProcessingRuntimeException(StringDecoder.decode(""));
        }

        return (E) items.getFirst();
    }

    /**
     * Returns a iterator over the list of objects in this queue.
     * 
     * @return the list iterator
     */
	public ListIterator<E> iterator() {
		return items.listIterator();
	}
    
}
