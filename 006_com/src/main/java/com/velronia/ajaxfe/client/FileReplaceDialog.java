/*
 * Shows a modal dialog listing the pasted files to be replaced, which are the PasteOptions entries
 * with action 0. It lets the user replace them all or abort. The constructor builds the layout,
 * where buildFileList turns those entries into escaped HTML, and then installs it as the dialog's
 * widget. Replace-all sets every action-0 entry to 2 and passes the options to
 * pasteActionReplaceAllFiles. Abort passes them unchanged to pasteActionAbortExistingFiles. Both
 * buttons then hide the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class FileReplaceDialog extends DialogBox {
    
    private DockPanel dockPanel;

    private HTML messageHtml;
    private Label fileLabel;

    private FileReplaceDialogHandler handler;
    
    /**
     * Only entries still at action 0 change, and any other action is kept; actions [0,1,0] become
     * [2,1,2].
     */
    protected void markAllToReplace (PasteOptions popts) {
        for (int i=0; i<popts.getFiles().length; i++)
            if (popts.getFiles()[i].getAction() == 0)
                popts.getFiles()[i].setAction(2);
    }
    
    public FileReplaceDialog (final FileReplaceDialogHandler _handler, String label, final PasteOptions _popts) {
        // With autoHide false and modal true, clicks outside neither close the dialog nor reach
        // other widgets, so the shown code closes it only through its two buttons.
        super(false,true);
        handler = _handler;
        setText(StringDecoder.decode(""));
        // buildLayout creates dockPanel, so it must run before setWidget.
        buildLayout(label, _popts);
        setWidget(dockPanel);
    }
    
    // Build the list of files that will be replaced
    private void buildFileList (PasteOptions popts) {
        
        messageHtml = new HTML();
        
        StringBuffer sb = new StringBuffer();
        sb.append(StringDecoder.decode(""));
        for (int i=0; i<popts.getFiles().length; i++)
            if (popts.getFiles()[i].getAction() == 0)
                sb.append(StringDecoder.decode("")).append(SafeHtmlUtils.htmlEscape(String.valueOf(popts.getFiles()[i].getFileName()))).append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        
        messageHtml.setHTML(sb.toString());
        
    }
    
    private void buildLayout (String label, final PasteOptions popts) {
        
        dockPanel = new DockPanel();
        
        // Create and set up widgets
        fileLabel = new Label(label);
        Button replaceAllButton = new Button(StringDecoder.decode(""));
        Button abortButton = new Button("");
        
        replaceAllButton.setStyleName(StringDecoder.decode(""));
        abortButton.setStyleName(StringDecoder.decode(""));
        
        final VerticalPanel vp = new VerticalPanel();
        addStyleName(StringDecoder.decode(""));
        dockPanel.setStyleName(StringDecoder.decode(""));
        
        replaceAllButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // Actions are rewritten before the handler runs, so the handler sees every listed
                // file marked 2.
                markAllToReplace(popts);
                handler.pasteActionReplaceAllFiles(popts);
                hide();
            }
            
        });
        
        abortButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // The options are passed on untouched, so the listed entries keep action 0.
                handler.pasteActionAbortExistingFiles(popts);
                hide();
            }
            
        });
        
        // Creates messageHtml, so it must come before messageHtml is styled and added to the
        // scroll panel.
        buildFileList(popts);
        
        ScrollPanel sp = new ScrollPanel();
        sp.setStyleName(StringDecoder.decode(""));
        vp.setStyleName(StringDecoder.decode(""));
        fileLabel.setStyleName(StringDecoder.decode(""));
        messageHtml.setStyleName(StringDecoder.decode(""));
        sp.add(messageHtml);
        vp.add(fileLabel);
        vp.add(sp);
        
        // Button row
        FlowPanel fp = new FlowPanel();
        fp.add(replaceAllButton);
        fp.add(abortButton);
        
        // Tool tips
        replaceAllButton.setTitle(StringDecoder.decode(""));
        abortButton.setTitle(StringDecoder.decode(""));
        
        // Add the widgets to dock panel in different areas
        dockPanel.add(vp, DockPanel.NORTH);
        dockPanel.add(fp, DockPanel.SOUTH);
        
    }

}
