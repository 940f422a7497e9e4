package com.velronia.commons.util.pool;

/**
 * This class provides a singleton pool of threads that can be recycled.
 * New threads are created and started on demand by create().
 */
public class ThreadPool extends GenericPool{

    /** Singleton instance */
    private static ThreadPool instance = null;

    /** Minimum number of threads in the pool */
    public  static int MINSIZE = 1;

    /** Maximum number of threads in the pool */
    public  static int MAXSIZE = 5000;

    /** How many new threads to create if the pool is short */
    public  static int INCREMENTS = 1;

    /**
     * Constructor
     */
    private ThreadPool(){
        // The static sizes are passed by value when the single instance is first built. Changing
        // them afterwards does not affect the existing pool.
        super(MINSIZE,MAXSIZE, INCREMENTS);
    }

    /**
     * Gets the singleton instance of ThreadPool.
     * @return the instance of ThreadPool.
     */
    public static ThreadPool getInstance(){
        // The instance is built lazily on the first call.
        if (instance == null){
            instance = new ThreadPool();
        }
        return instance;
    }

    /**
     * Creates and starts a new thread for the pool.
     */
    public Object create(){
        CustomThread customThread = new CustomThread();
        // Each thread is started before it is returned to the pool, so it is already running when
        // pooled.
        customThread.start();
        return customThread;
    }

}
