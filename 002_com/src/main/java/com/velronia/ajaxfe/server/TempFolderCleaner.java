package com.velronia.ajaxfe.server;

import java.io.File;

/**
 * Removes the temp files of a folder after a short delay.
 */
class TempFolderCleaner implements Runnable {
    private final File folder;
    final FileBrowser browser;

    TempFolderCleaner(FileBrowser browser, File folder) {
        this.browser = browser;
        this.folder = folder;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
        }
        browser.cleanTempFiles(folder);
    }
}
