package com.velronia.delta;

public interface ProgressListener2 {

    /**
     * Reports progress.
     * 
     * @param percent progress value
     */
    public void progress(int percent);
}
