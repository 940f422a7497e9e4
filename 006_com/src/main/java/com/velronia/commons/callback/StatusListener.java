package com.velronia.commons.callback;

public interface StatusListener {
    /**
     * Method invoked whenever the status of the object on which it is being called is created/changed
     * @param percentage Percentage to show progress
     * @param description Description/status of the structure
     * @param timeLeft Estimated time left
     */
    public void onStatus(int percentage, String description, int timeLeft);
}
