/*
 * Enumerates a DiskCache's keys or values by walking its bucket directory tree depth first and
 * deserializing each leaf file. Each tree level keeps its own file listing and position in
 * levelFiles and levelIndexes, so each call resumes where the previous one stopped.
 * hasMoreElements only peeks at the next file, while nextElement also moves past it.
 */
package com.velronia.commons.util.diskcache;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

class DiskCacheEnumerator<E> implements Enumeration<E>
{

    final DiskCache cache;
    File[][] levelFiles;
    int mode;
    /**
     * Position within levelFiles for each level; NONE (-1) means that level's directory has not
     * been listed yet.
     */
    int[] levelIndexes;

    DiskCacheEnumerator(DiskCache cache, int mode)
    {
        this.cache = cache;
        levelFiles = new File[DiskCache.MAX_LEVELS][];
        levelIndexes = new int[DiskCache.MAX_LEVELS];
        this.mode = mode;
        for (int i = 0; i < DiskCache.MAX_LEVELS; i++)
            levelIndexes[i] = DiskCache.NONE;
        // Creates the key and value directories if they are missing, so the walk has a root to
        // list.
        cache.init();
    }

    @Override
    public boolean hasMoreElements()
    {
        try {
            return nextFile(mode == DiskCache.MODE_KEYS ? cache.keyDir : cache.valueDir, 0, true) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Depth first search to find the next element.
     */
    @Override
    public E nextElement()
    {
        E nextElement = null;
        try {
            File nextSubFile = nextFile(mode == DiskCache.MODE_KEYS ? cache.keyDir : cache.valueDir, 0, false);
            if (nextSubFile == null)
                return null;
            nextElement = (E) cache.readValue(nextSubFile);
        } catch (IOException e) {
            // Ignore.
        }
        return nextElement;
    }

    private File nextFile(File nextSubFile, int level, boolean peek) throws IOException
    {
        // Lists a level on its first visit. An exhausted level is reset to -1, so the next sibling
        // directory is listed afresh.
        if (levelIndexes[level] == -1)
        {
            levelFiles[level] = nextSubFile.listFiles();
            levelIndexes[level] = 0;
        }
        if (levelIndexes[level] == levelFiles[level].length)
        {
            levelIndexes[level] = -1;
            return null;
        }
        nextSubFile = levelFiles[level][levelIndexes[level]];
        if (nextSubFile.isDirectory())
        {
            File nextElement;
            // When a subdirectory yields nothing, moves on to the next sibling, and returns null
            // upward once this level runs out.
            while ((nextElement = nextFile(nextSubFile, level + 1, peek)) == null)
            {
                levelIndexes[level]++;
                if (levelIndexes[level] == levelFiles[level].length)
                {
                    levelIndexes[level] = -1;
                    return null;
                }
                nextSubFile = levelFiles[level][levelIndexes[level]];
            }
            return nextElement;
        }
        // Peeking leaves the index on this file, so hasMoreElements then nextElement returns the
        // same file.
        if (!peek)
            levelIndexes[level]++;
        return nextSubFile;
    }
}
