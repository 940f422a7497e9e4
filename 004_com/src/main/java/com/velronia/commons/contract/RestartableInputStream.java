package com.velronia.commons.contract;

/**
 *
 * @structure   All streams that are to be read multiple time should implement this interface.  All streams should be
 *              strictly forward.
 *
 */
public interface RestartableInputStream {

    /**
     * Sets the position to the start of the stream
     */
    void repositionToStart();
}
