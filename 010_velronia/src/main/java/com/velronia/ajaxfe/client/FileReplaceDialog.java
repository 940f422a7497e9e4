/*
 * Modal GWT dialog that lists the files from a paste whose action is still 0 and offers two
 * choices. The constructor stores the handler, then buildLayout creates every widget, using
 * buildFileListHtml for the escaped list, and only then installs the dock panel. Both buttons work
 * on the same PasteOptions instance given to the constructor: replace-all rewrites it in place
 * before the handler sees it, abort passes it on untouched, and each button hides the dialog after
 * calling the handler.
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

// User has selected to overwrite some of the files. Now, the question, which ones to overwrite.
public class FileReplaceDialog extends DialogBox {
  /**
   * Receives the PasteOptions after the user chooses; it is set in the constructor before any
   * button can be clicked.
   */
  private FileReplaceDialogHandler handler;
  private DockPanel dockPanel;
  private Label messageLabel;
  private HTML fileListHtml;

  /**
   * Must run before setWidget, since it creates dockPanel, and must call buildFileListHtml before
   * fileListHtml is styled or added, or those calls would meet null.
   */
  private void buildLayout(String message, final PasteOptions opt) {
    dockPanel = new DockPanel();
    messageLabel = new Label(message);

    Button btnReplaceAll = new Button(StringDecoder.decode("")); //$NON-NLS-1$
    Button btnAbort = new Button(StringDecoder.decode("")); //$NON-NLS-1$

    btnReplaceAll.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$
    btnAbort.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$
    VerticalPanel vp = new VerticalPanel();
    FileReplaceDialog.this.addStyleName(StringDecoder.decode("")); //$NON-NLS-1$
    dockPanel.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$

    // Make these buttons do something as appropriate
    btnReplaceAll.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        // The in-place change must come before the handler call so the handler sees the overwrite
        // actions.
        markAllToReplace(opt);
        handler.pasteActionReplaceAllFiles(opt);
        FileReplaceDialog.this.hide();
      }
    });
    btnAbort.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        // opt is passed on unchanged, so entries with action 0 keep that value.
        handler.pasteActionAbortExistingFiles(opt);
        FileReplaceDialog.this.hide();
      }
    });


    // Add a list of all files that need to be replaced
    buildFileListHtml(opt);
    // The list goes into a scroll panel so a long list of names cannot stretch the dialog.
    ScrollPanel sp = new ScrollPanel();
    sp.setStyleName(StringDecoder.decode(""));
    vp.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$

    messageLabel.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$
    fileListHtml.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$

    sp.add(fileListHtml);

    vp.add(messageLabel);
    vp.add(sp);
    FlowPanel fp = new FlowPanel();
    fp.add(btnReplaceAll);
    fp.add(btnAbort);

    btnReplaceAll.setTitle(StringDecoder.decode("")); //$NON-NLS-1$
    btnAbort.setTitle(StringDecoder.decode("")); //$NON-NLS-1$

    // The message and list sit in the north slot and the buttons in the south slot.
    dockPanel.add(vp, DockPanel.NORTH);
    dockPanel.add(fp, DockPanel.SOUTH);
  }

  /**
   * Changes only entries whose action is 0 and leaves the rest alone; for example, actions [0, 1,
   * 0] become [2, 1, 2]. An empty files array leaves nothing changed.
   */
  protected void markAllToReplace(PasteOptions pasteOptions) {
    PasteOptionsForOneFile[] files = pasteOptions.getFiles();
    for (int i = 0; i < files.length; i++) {
      if (files[i].getAction() == 0) {
        files[i].setAction(2); // Force overwrite
      }
    }
  }

  /**
   * Lists only entries with action 0, the same ones markAllToReplace changes, between fixed
   * opening and closing fragments; with no such entry only those fragments remain.
   */
  private void buildFileListHtml(final PasteOptions opt) {
    fileListHtml = new HTML();
    StringBuffer sb = new StringBuffer();
    sb.append(StringDecoder.decode(""));
    for (int i = 0; i < opt.getFiles().length; i++) {
      if (opt.getFiles()[i].getAction() == 0) {
        // File names are escaped since they end up in HTML
        sb.append(StringDecoder.decode("")).append(SafeHtmlUtils.htmlEscape(String.valueOf(opt.getFiles()[i].getFileName())))
            .append(StringDecoder.decode(""));
      }
    }
    sb.append(StringDecoder.decode(""));
    fileListHtml.setHTML(sb.toString());
  }

  // Constructor
  public FileReplaceDialog(FileReplaceDialogHandler fileReplaceDialogHandler, String message, final PasteOptions opt) {
    // DialogBox(false, true) turns off auto-hide and makes the dialog modal, so the user must
    // press one of the two buttons.
    super(false, true);
    handler = fileReplaceDialogHandler;
    setText(StringDecoder.decode("")); //$NON-NLS-1$
    buildLayout(message, opt);
    // dockPanel exists only after buildLayout, so this call must follow it.
    setWidget(dockPanel);
  }
}
