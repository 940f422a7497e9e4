/*
 * Modal dialog that shows a message above one text field and hands the typed text to a
 * ProgressListener. The constructor stores the listener, the isPassword flag and choiceIndex,
 * calls buildPrompt to create the widgets into panel, then shows panel. The OK button and the
 * Enter key both call submitInput, which passes the text, the flag and the index to onProgress and
 * hides the dialog; Cancel only hides it, so the listener is not called.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class TextPromptDialog extends DialogBox {

    /**
     * Only forwarded to the listener; whether the field masks its input comes from the separate
     * isPasswordPrompt constructor argument, so the two can differ.
     */
    private boolean isPassword;
    private TextBox inputField;
    private DockPanel panel;
    private ProgressListener handler;
    private int choiceIndex;

    private void submitInput() {
        handler.onProgress(inputField.getText(), isPassword, choiceIndex);
        hide();
    }

    public void focusInput(){
        inputField.setFocus(true);
    }
    /**
     * Here isPassword is the constructor's isPasswordPrompt and shadows the field of the same
     * name.
     */
    private void buildPrompt(String msg, boolean isPassword, String initialText) {

        panel = new DockPanel();

        HTML messageLabel = new HTML(msg);
        Button btnOk = new Button(unnamed.b.g(""));
        Button btnCancel = new Button(unnamed.b.g(""));

        btnOk.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                submitInput();
            }
        });
        btnCancel.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                hide();
            }
        });

        if ( isPassword ){
            inputField = new PasswordTextBox();
        }else {
            inputField = new TextBox();            
        }
        
        // A null initialText leaves the field empty.
        if ( initialText != null )
            inputField.setText(initialText);

        inputField.addKeyUpHandler(new KeyUpHandler() {

            public void onKeyUp(KeyUpEvent event) {
                // Enter is caught on key-up, so the dialog submits on release of the key, just as
                // a click on OK does.
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    submitInput();
                }
            }
        });

        VerticalPanel vp = new VerticalPanel();
        
        vp.setStyleName(unnamed.b.g(""));
        messageLabel.setStyleName(unnamed.b.g(""));
        inputField.setStyleName(unnamed.b.g(""));
        btnOk.setStyleName(unnamed.b.g(""));
        btnCancel.setStyleName(unnamed.b.g(""));

        vp.add(messageLabel);
        vp.add(inputField);

        FlowPanel bp = new FlowPanel();

        bp.add(btnOk);
        bp.add(btnCancel);
        
        panel.add(vp, DockPanel.NORTH);
        panel.add(bp, DockPanel.SOUTH);

    }

    public TextPromptDialog(ProgressListener notificationHandler, boolean isPassword, int choiceIndex,
            String title, String message, String initialText, boolean isPasswordPrompt) {
        // autoHide false and modal true, as in the other dialogs: it closes only through OK, Enter
        // or Cancel.
        super(false, true);

        this.handler = notificationHandler;
        this.isPassword = isPassword;
        this.choiceIndex = choiceIndex;

        // Must run before setWidget, because buildPrompt is what creates panel.
        buildPrompt(message, isPasswordPrompt, initialText);

        setText(title);
        setWidget(panel);

    }
}
