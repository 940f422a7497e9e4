/*
 * Declares writing a String or an int, each tagged with an int code.
 */
package com.velronia.task;

public interface Writer2 {
    public void writeString(int code, String s);

    public void writeInt(int code, int value);
}
