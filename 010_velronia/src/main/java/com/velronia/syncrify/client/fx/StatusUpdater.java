/*
 * Applies the result of a key check to the main form. It puts the given text in the key field and
 * marks the key and user fields with a tick when ok, another tick image when not ok, or a cross
 * and an error dialog when an error message is present. It then copies server, user and key from
 * the fields into settings and clears the wait cursor.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.Localizer;

import unnamed.StringDecoder;

class StatusUpdater implements Runnable {
    private final String text;
    private final String error;

    private final boolean ok;

    final MainController owner;

    StatusUpdater(MainController oa, String text, String error, boolean ok) {
        this.owner = oa;
        this.text = text;
        this.error = error;
        this.ok = ok;
    }

    @Override
    public void run() {
        this.owner.keyField.setText(this.text);
        // A non-null error takes precedence over ok; ok only chooses between the two non-error
        // icons.
        if (this.error == null) {
            if (this.ok) {
                this.owner.keyField.setRight(Icons.loadImageView("/images/tick.gif"));
                this.owner.userField.setRight(Icons.loadImageView("/images/tick.gif"));
            } else {
                this.owner.keyField.setRight(Icons.loadImageView("/images/tickw.gif"));
                this.owner.userField.setRight(Icons.loadImageView("/images/tickw.gif"));
            }

        } else {
            this.owner.keyField.setRight(Icons.loadImageView("/images/cross.gif"));
            this.owner.userField.setRight(Icons.loadImageView("/images/cross.gif"));
            
            Dialogs.showErrorWithHeader(Localizer.getInstance().getMessage(StringDecoder.decode("")), Localizer.getInstance().getMessage(StringDecoder.decode("")), this.error);
        }
        // Runs after keyField is set, so settings receive the new text, and runs in every branch,
        // including the error one.
        this.owner.settings.setServer(this.owner.serverField.getText());
        this.owner.settings.setUser(this.owner.userField.getText());
        this.owner.settings.setKey(this.owner.keyField.getText());
        Dialogs.setWaitCursor(this.owner.rootPane, false);
    }
}
