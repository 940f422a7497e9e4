/*
 * Starts the controller if it is ready, otherwise shows a localized error; an IOException is shown
 * with its message.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.Localizer;

import java.io.IOException;

import unnamed.StringDecoder;

class ValidationTask implements Runnable {
    final MainController owner;
    
    public @Override void run() {
        try {
            if (!owner.isReady()) {
                owner.displayError(Localizer.getInstance().getMessage(StringDecoder.decode("")));
            } else {
                owner.start();
            }
        } catch (IOException ioe) {
            owner.displayError(Localizer.getInstance().format(StringDecoder.decode(""), ioe.getMessage()));
        }
        // Reached after a start, a not-ready result or an IOException, so each of these clears the
        // cursor and notifies the startup listener.
        Dialogs.setWaitCursor(owner.rootPane, false);
        this.owner.startupListener.finished();  
    }
    
    ValidationTask(MainController oa) {
        this.owner = oa;
    }
}
