/*
 * Switches the main form between editable and locked, as a Runnable. The fields and action button
 * follow editable, while busy decides the button's role. Every run also clears the progress and
 * status and shows the wait cursor while locked.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Codec;
import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.SyncrifyClientSwing;

import javafx.scene.control.Tooltip;

class EditStateUpdater implements Runnable {
    private final boolean editable;
    private final boolean busy;
    final MainController owner;

    @Override
    public void run() {
        owner.profileBox.setEditable(this.editable);

        this.owner.serverField.setDisable(!this.editable);
        this.owner.userField.setDisable(!this.editable);
        this.owner.keyField.setDisable(!this.editable);
        this.owner.actionButton.setDisable(!this.editable);
        // Cases: locked and busy gives an enabled abort button; editable and busy restores the
        // normal caption, enabled; not busy leaves it disabled exactly when locked.
        if (this.busy && !this.editable) {
            this.owner.actionButton.setText(SyncrifyClientSwing.CAPTION_ABORT);
            this.owner.actionButton.setTooltip(new Tooltip(Codec.guiFlag));
            this.owner.actionButton.setDisable(false);
        } else if (this.busy && this.editable) {
            this.owner.resetActionButton();
            this.owner.actionButton.setDisable(false);
        }
        this.owner.setProgress(0.0D);

        this.owner.displayStatus(" ");

        Dialogs.setWaitCursor(this.owner.rootPane, !this.editable);
    }

    EditStateUpdater(MainController oa, boolean editable, boolean busy) {
        this.owner = oa;
        this.editable = editable;
        this.busy = busy;
    }
}
