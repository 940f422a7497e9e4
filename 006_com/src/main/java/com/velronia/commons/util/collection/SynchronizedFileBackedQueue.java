package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

/**
 * This is a synchronized wrapper to the {@link com.velronia.commons.util.collection.FileBackedQueue FileBackedQueue}.
 * You add an element using <i>put()</i> and retrieve the oldest one
 * using <i>removeOldest()</i>.
 * <p><div style=font-size:9pt;color:#06f;>For more information, please refer to the
 * {@link com.velronia.commons.util.collection.FileBackedQueue FileBackedQueue} class.</div>
 * 
 * @see com.velronia.commons.util.collection.FileBackedQueue FileBackedQueue
 */
public class SynchronizedFileBackedQueue<K, V> extends FileBackedQueue<K, V> {

   /**
    * @see FileBackedQueue#FileBackedQueue(File)
    */
   public SynchronizedFileBackedQueue(File deployDir){
      super(deployDir);
   }

    /**
    * @see FileBackedQueue#remove(Object)
    */
	@Override
    public synchronized V remove( K key) throws IOException{
		return super.remove(key);
	}

    /**
    * @see com.velronia.commons.util.collection.FileBackedQueue#put(Object, Object)
    */
   @Override
	public synchronized V put(K key, V value) throws IOException{
   	return super.put(key, value);
   }

   /**
    * @see com.velronia.commons.util.collection.FileBackedQueue#get(Object)
    */
   @Override
	public synchronized V get(K key) throws IOException{
		return super.get(key);
	}

	 /**
    * @see com.velronia.commons.util.collection.FileBackedQueue#compactFiles()
    */
   @Override
	public synchronized V compactFiles() throws IOException{
		return super.compactFiles();
	}

	 /**
    * @see com.velronia.commons.util.collection.FileBackedQueue#removeOldest()
    */
   @Override
	public synchronized V removeOldest() throws IOException{
		return super.removeOldest();
	}


   
}
