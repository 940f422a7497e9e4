package com.velronia.syncrify.client;

/**
 * This class is a dummy implementation of file access. It is called null, because it is as good as not doing anything.
 */
public class NullFileAccessor implements FileStore {

    @Override
    public void create(String fileName) {}


    @Override
    public boolean exists(String fileName) {
        return false;
    }

    @Override
    public long lastModified(String fileName) {
        return 1;
    }

    @Override
    public boolean canRead(String fileName) {
        return false;
    }

    @Override
    public void delete(String fileName) {}

    /**
     * Read a file
     * @param fileName
     * @return always null
     */
    @Override
    public String read(String fileName) {
        return null;
    }

    /**
     * Create a series of directories
     * @param folderName
     */
    @Override
    public void mkdirs(String folderName) {}

    /**
     * Tells if this implementation can be used or not
     * @return always false
     */
    @Override
    public boolean isConnected() {
        return false;
    }
}
