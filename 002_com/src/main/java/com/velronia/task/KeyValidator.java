/*
 * Declares checking whether a String key is valid for a given long ts.
 */
package com.velronia.task;

public interface KeyValidator {

    public boolean isValid(String key, long ts);

}
