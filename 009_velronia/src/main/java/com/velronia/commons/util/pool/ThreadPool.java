package com.velronia.commons.util.pool;

/**
 * <br>
 * <br>
 * Class name: ThreadPool<br>
 * Base classes/interfaces: ObjectPool<br>
 * Thread safe: N/A<br>
 * Singleton: Yes<br>
 * Immutable: No<br>
 * <br>
 */
public final class ThreadPool extends ObjectPool {

   private static ThreadPool instance = null;

   /**
    * These are passed to ObjectPool only when the single instance is first built.
    */
   private static int size = 1;
   private static int timeout = 5000;
   private static int growth = 1;

   private ThreadPool() { super( size, timeout, growth ); }

   public static ThreadPool getInstance() {
      if ( instance == null ) {
         instance = new ThreadPool();
      }
      return instance;
   }

   @Override
   public final Object createWorker() {
      // Starts the thread at once; it idles in waitForWork until notified.
      PooledThread pt = new PooledThread();
      pt.start();
      return pt;
   }

   /** A worker from the pool, as acquire() gives it. */
   public Object getObject() {
      return acquire();
   }
}
