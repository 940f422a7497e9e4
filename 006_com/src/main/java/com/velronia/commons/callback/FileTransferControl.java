package com.velronia.commons.callback;

public interface FileTransferControl {
    /**
     * Get the file name to be copied
     * @return name of the file (such as c:\temp\ClassFile.txt)
     */
    String getName3();

    /**
     * Get the source directory where the file will be copied from
     * @return source directory from where the file will be copied from (such as
     * c:\jdk1.5\src\bin)
     */
    String getSource();

    /**
     * Get the destination directory where the file will be copied into
     * @return target directory (destination) where the file will be copied to
     * (such as c:\temp\)
     */
    String getTarget();

    /**
     * @return priority of the file
     */
    int getPriority();

    /**
     * @return the status of the file
     */
    String getStatus();

    /**
     * Check if the file transfer has been paused
     * @return true if paused, false otherwise
     */
    boolean isPaused();

    /**
     * Check if the file is still being transferred
     * @return true if it is, false otherwise
     */
    boolean isRunning();

    /**
     * Pause the file transfer
     */
    void pause();

    /**
     * Resume the file transfer
     */
    void resume();

    /**
     * Cancel the file transfer
     */
    void cancel();
}
