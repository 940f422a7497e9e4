package com.velronia.task;

/**
 * A block of code, similar to Runnable, to execute later on.
 */
public interface Action {
    public void run2();
}
