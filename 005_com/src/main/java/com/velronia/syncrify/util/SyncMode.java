/*
 * Keeps one shared mode value for the process, reached through getInstance and starting at
 * MODE_TWO until setMode changes it.
 */
package com.velronia.syncrify.util;

/**
 * Simple Singleton class containing a flag that tells us the global sync
 * mode. 
 *
 */
public class SyncMode {
    public static final int MODE_ONE = 1; 
    public static final int MODE_TWO = 2; 
    public static final int MODE_THREE = 3; 
    public static final int MODE_FOUR = 4; 
    public static final int MODE_FIVE = 5; 
    
    private int mode; 
    private static SyncMode instance = null;
    
    private SyncMode() {
        mode = MODE_TWO; 
    }
    
    public static SyncMode getInstance() {
        if ( instance == null) {
            instance = new SyncMode();
        }
        return instance;
    }
    
    public int getMode() {
        return mode;
    }
    
    /**
     * Any int is stored as given; nothing checks it against the five mode constants.
     */
    public void setMode( int mode) {
        this.mode = mode;
    }
}
