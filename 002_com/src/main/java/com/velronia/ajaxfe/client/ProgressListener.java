/*
 * Receives progress text, a final flag and a percent loaded.
 */
package com.velronia.ajaxfe.client;

public interface ProgressListener {
    public void onProgress (String s, boolean isFinal, int percentLoaded);
}
