package com.velronia.sradef.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

/**
 * Handles clicks on the save button: copies the current content into the hidden fields and submits the form.
 *
 */
class PageEditor$1 implements ClickHandler {
    @Override
    public void onClick(ClickEvent event) {
      editor.contentField.setValue(editor.selectedTab == 0 ? editor._richEditor.getHtml() : editor.textArea.getText());
      editor.tabField.setValue(editor.selectedTab + (""));
      PageEditor.submitForm();
    }

    PageEditor$1(PageEditor editor) {
        this.editor = editor;
    }

    final PageEditor editor;
}
