package com.velronia.commons.contract;

import com.velronia.commons.util.TaskBase;

/**
 * @structure
 *  A long running task needs to be run in a different thread.
 *  The interface runInADifferentThread() is responsible for
 *  achieving this goal
 *
 */
public interface ThreaderTask {

    /**
     * Run the specified task in a different thread.
     * @param task TaskBase
     */
    void runInADifferentThread(final TaskBase task);

}
