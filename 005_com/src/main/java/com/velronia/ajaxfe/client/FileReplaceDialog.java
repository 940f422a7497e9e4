/*
 * Modal dialog that settles a paste for the entries of a PasteOptions whose action code is 0. The
 * constructor builds the widgets through buildContent, which calls buildFileList to render those
 * entries as HTML, and then installs the result as the dialog body. One button rewrites every
 * action-0 entry to action 2 through markAllToReplace and then hands the same PasteOptions to
 * handler.pasteActionReplaceAllFiles. The other button passes it unchanged to
 * pasteActionAbortExistingFiles, and both buttons close the dialog afterwards.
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
	
	private Label messageLabel;
	private HTML fileListHtml;
	private FileReplaceDialogHandler handler;
	private DockPanel dockPanel;
	
	/**
	 * Names are HTML-escaped because the result is set with setHTML, so a character such as < or &
	 * shows as text instead of being parsed as markup. Only action-0 entries appear; with none,
	 * the string holds just the opening and closing fragments.
	 */
	private void buildFileList(PasteOptions po) {
		
		fileListHtml = new HTML();
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.xorDecode(""));
		
		for(int i = 0; i < po.getFiles().length; i++) {
			if(po.getFiles()[i].getAction() == 0) {
				sb.append(StringDecoder.xorDecode("")).append(SafeHtmlUtils.htmlEscape(po.getFiles()[i].getFileName())).append(StringDecoder.xorDecode(""));
			}
		}
		
		sb.append(StringDecoder.xorDecode(""));
		fileListHtml.setHTML(sb.toString());
	}
	
	/**
	 * Edits the PasteOptionsForOneFile objects in place, so the caller's PasteOptions itself
	 * carries the new codes; entries with any other action keep theirs.
	 */
	protected void markAllToReplace(PasteOptions po) {
		
		PasteOptionsForOneFile fileO1[] = po.getFiles();
		
		for(int i = 0; i < fileO1.length; i++)
			if(fileO1[i].getAction() == 0)
				fileO1[i].setAction(2);
	}

	private void buildContent(String message, final PasteOptions po) {
		
		dockPanel = new DockPanel();
		
		messageLabel = new Label(message);
		
		Button replaceAllButton = new Button(StringDecoder.xorDecode(""));
		Button abortButton = new Button(StringDecoder.xorDecode(""));
		replaceAllButton.setStyleName(StringDecoder.xorDecode(""));
		abortButton.setStyleName(StringDecoder.xorDecode(""));
		
		VerticalPanel vp = new VerticalPanel();
		addStyleName(StringDecoder.xorDecode(""));
		dockPanel.setStyleName(StringDecoder.xorDecode(""));
		
		replaceAllButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Marking must come before the handler call so the handler sees action 2 on those
				// entries.
				markAllToReplace(po);
				handler.pasteActionReplaceAllFiles(po);
				hide();
			}
		});
		
		abortButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				handler.pasteActionAbortExistingFiles(po);
				hide();
			}
		});
		
		// Creates fileListHtml, which must exist before its style is set and before it is added to
		// the scroll panel below.
		buildFileList(po);
	
		ScrollPanel sp = new ScrollPanel();
		sp.setStyleName(StringDecoder.xorDecode(""));
		
		vp.setStyleName(StringDecoder.xorDecode(""));
		messageLabel.setStyleName(StringDecoder.xorDecode(""));
		fileListHtml.setStyleName(StringDecoder.xorDecode(""));
		
		sp.add(fileListHtml);
		vp.add(messageLabel);
		vp.add(sp);

		FlowPanel fp = new FlowPanel();
		fp.add(replaceAllButton);
		fp.add(abortButton);
		
		replaceAllButton.setTitle(StringDecoder.xorDecode(""));
		abortButton.setTitle(StringDecoder.xorDecode(""));

		dockPanel.add(vp, DockPanel.NORTH);
		dockPanel.add(fp, DockPanel.SOUTH);
	}
	
	/**
	 * super(false, true) makes the dialog non-auto-hiding and modal; setWidget has to follow
	 * buildContent because that method creates dockPanel.
	 */
	public FileReplaceDialog(FileReplaceDialogHandler handler, String message, PasteOptions po) {
		super(false, true);
		this.handler = handler;
		this.setText(StringDecoder.xorDecode(""));
		
		buildContent(message, po);
		setWidget(dockPanel);
	}
}
