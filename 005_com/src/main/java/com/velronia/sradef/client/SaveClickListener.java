/*
 * Handles the link dialog's save button. It reads the text box, the checkbox and the editor's
 * HTML, sends them as three name/value pairs in a POST to the toolbar's contentUrl, and closes the
 * dialog. The request is asynchronous, so the dialog is hidden before any reply comes back. A
 * later 200 reply replaces the editor content; errors and other statuses leave the editor as it
 * was.
 */
package com.velronia.sradef.client;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

// when clicked, post the editor's HTML to the server and show the returned HTML in the editor
class SaveClickListener implements ClickListener {

    private final DialogBox dialog;
    private final String originalHtml;
    private final TextBox textBox;
    private final CheckBox askForEntries;

    SaveClickListener(RichTextToolbar.ToolbarListener listener, TextBox textBox, CheckBox askForEntries, String originalHtml, DialogBox dialog) {
        this.listener = listener;
        this.textBox = textBox;
        this.askForEntries = askForEntries;
        this.originalHtml = originalHtml;
        this.dialog = dialog;
    }
    final RichTextToolbar.ToolbarListener listener;

        /**
         * The first branch sends the request. The else branch instead restores originalHtml, which
         * removes the link created when the dialog opened.
         */
        public void onClick(Widget sender) {
            if (textBox.getText().trim() != "") {
                String html = listener.toolbar.editor.getHTML();
                RequestBuilder reqBuilder = new RequestBuilder(RequestBuilder.POST, URL.encode(listener.toolbar.contentUrl + StringDecoder.xorDecode("")));
                try {
                    reqBuilder.setHeader("", "");

                    List<NameValuePair2> nvPairs = new ArrayList<NameValuePair2>();
                    nvPairs.add(new NameValuePair2(StringDecoder.xorDecode(""), textBox.getText().trim()));
                    // The flag pair carries one fixed string when the checkbox is ticked and the
                    // "" literal when it is not.
                    nvPairs.add(new NameValuePair2(StringDecoder.xorDecode(""), (askForEntries.isChecked() ? StringDecoder.xorDecode("") : "")));
                    nvPairs.add(new NameValuePair2(StringDecoder.xorDecode(""), html));

                    // QueryStringBuilder.buildQuery turns the pairs into the request body. The
                    // callback runs after onClick has already hidden the dialog.
                    reqBuilder.sendRequest(QueryStringBuilder.buildQuery(nvPairs), new RequestCallback() {

                        public void onError(Request request, Throwable exception) {
                        }

                        public void onResponseReceived(Request request, Response response) {
                            try {
                                // Only a 200 reply changes the editor. Other statuses and onError
                                // leave it unchanged and show no message.
                                if (200 != response.getStatusCode()) {
                                    return;
                                }
                                listener.toolbar.editor.setHTML(response.getText());
                            } catch (Exception e) {
                                Window.alert(StringDecoder.xorDecode("") + e.getMessage());
                            }
                        }
                    });
                } catch (RequestException e1) {
                    e1.printStackTrace();
                }
            } else {
                listener.toolbar.editor.setHTML(originalHtml);
            }
            dialog.hide();
        }
    }
