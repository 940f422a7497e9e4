package com.velronia.commons.util;

import java.util.ArrayList;

/**
 *  Helper class implementing an arrayList as a queue, but with the added
 *  capability of being able to remove internal elements.  The get() operation
 *  removes and returns an element matching the given object, searching from
 *  the end of the queue.  The put() operation adds a new element to
 *  the queue.<P>
 */
public class ArrayQueue {
    ArrayList<Object> list = new ArrayList<Object>();


    public synchronized void put (Object elem) {
        list.add(elem);
        // notifyAll rather than notify, because each waiting get() looks for its own match and a
        // single wake-up could reach the wrong waiter.
        notifyAll();
    }

    /**
     * Remove and return an element matching the argument object from the queue.
     */
    public synchronized Object get (Object match) {
        // A timeout of 0 blocks until a matching element is put or the thread is interrupted.
        return get(match,0L);
    }


    /**
     * Remove and return an element matching the argument object from the queue.
     * Set timeout to 0 if you want an indefinite wait.
     */
    public synchronized Object get (Object match, long timeout) {
    	boolean shouldFinish = false;
    	
    	try {
            while (true) {
                for (int i=list.size()-1; i>=0; i--) {
                    Object element = list.get(i);
                    if (match.equals(element)) {
                        list.remove(i);
                        return element;
                    }
                }
                
                if (shouldFinish) {
                	return null;
                }

                // With a non-zero timeout there is only one wait followed by one more search. Any
                // put, even a non-matching one, ends the wait early, after which null is returned.
                // An interrupt also returns null.
                wait(timeout);
                
                // If timeout is non-zero, give it one more try
                if (timeout != 0) {
                	shouldFinish = true;
                }
            }
        } catch (InterruptedException ex){
            return null;
        }
    }


	public synchronized int size() {
        return list.size();
    }

}
