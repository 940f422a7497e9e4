/*
 * Links the link dialog's template list to its text box. The text box then holds what
 * SaveClickListener posts, and the first, empty-valued item clears it.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

// when selection is changed, load the value of the selection in the text box
class SelectionChangeListener implements ChangeListener {

    private final TextBox textBox;
    private final ListBox templates;

    SelectionChangeListener(RichTextToolbar.ToolbarListener listener, TextBox textBox, ListBox templates) {
        this.listener = listener;
        this.textBox = textBox;
        this.templates = templates;
    }
    final RichTextToolbar.ToolbarListener listener;

        public void onChange(Widget sender) {
            // The item's value is copied, not its display label.
            textBox.setText(templates.getValue(templates.getSelectedIndex()));
        }
    }
