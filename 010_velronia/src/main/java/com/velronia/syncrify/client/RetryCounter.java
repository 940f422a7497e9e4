package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * Holds a count; reportCount logs it and pauses for it.<br>
 * This object is a singleton obtained via RetryCounter.getInstance()
 */

public class RetryCounter { // Singleton
    private static RetryCounter instance = null;
    private int count = 0;

    // ------------------------------------------
    // getInstance
    // ------------------------------------------
    public static RetryCounter getInstance() {
        if (instance == null) {
            instance = new RetryCounter();
        }
        return instance;
    }

    // ------------------------------------------
    // setCount
    // ------------------------------------------
    public void setCount(int value) {
        this.count = value;
        if (value > 0) {
            LoggingFW.log(20000, this, StringDecoder.decode("") + value + StringDecoder.decode(""));
        }
    }

    // ------------------------------------------
    // reportCount 
    // ------------------------------------------
    public void reportCount() {
        if(this.count <= 0) {
            return;
        }
        LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + count);
        FileUtil.sleepMillis(count);
    }

    /**
     * Make sure that there is only one instance of this object.  To obtain this object, call
     * RetryCounter.getInstance()
     */
    private RetryCounter() { } // Disallow creation of new instance outside
}
