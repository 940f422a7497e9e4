package com.velronia.syncrify.contract;

/**
 * <p>Handler for "change", an event when a value associated with a key is changed</p>
 */
public interface ChangeHandler2
{
    /**
     * Handler for the change event
     * @param key The key whose value is changed
     * @param value Value associated with the key 
     */
    public void handle( String key, String value );
}
