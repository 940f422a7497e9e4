/*
 * Simple message dialog: a caption, an HTML message and one OK button centred beneath it, which
 * hides the box when clicked.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class SynMessageBox extends DialogBox {
	public SynMessageBox(String caption, String message, String okText) {
		this.setText(caption);
		// The box is only built here; a caller must show it, and the OK click merely hides it.
		Button ok = new Button(okText);
        ok.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                SynMessageBox.this.hide();
            }
        });
        ok.setStyleName(StringDecoder.decode(""));
        
        VerticalPanel vPanel = new VerticalPanel();
        // The message is set as HTML, so any markup in it is rendered rather than shown as text.
        HTML lablel = new HTML(message); 
        lablel.setStyleName(StringDecoder.decode(""));
        vPanel.add(lablel);
        vPanel.add(ok);
        vPanel.setCellHorizontalAlignment(ok, HasHorizontalAlignment.ALIGN_CENTER);
        
		this.setWidget(vPanel);
	}
}
