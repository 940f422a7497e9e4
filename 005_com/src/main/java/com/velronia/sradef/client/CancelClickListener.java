/*
 * Closes the link dialog without keeping its changes. The editor gets back the HTML captured
 * before the link was created.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Widget;

class CancelClickListener implements ClickListener {

    private final String originalHtml;
    private final DialogBox dialog;

    CancelClickListener(RichTextToolbar.ToolbarListener listener, String originalHtml, DialogBox dialog) {
        this.listener = listener;
        this.originalHtml = originalHtml;
        this.dialog = dialog;
    }
    final RichTextToolbar.ToolbarListener listener;

        /**
         * The HTML is restored through listener.toolbar.editor, which is the same editor the
         * toolbar formats.
         */
        public void onClick(Widget sender) {
            listener.toolbar.editor.setHTML(originalHtml);
            dialog.hide();
        }
    }
