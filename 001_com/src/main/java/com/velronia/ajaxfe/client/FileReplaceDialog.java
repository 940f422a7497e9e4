/*
 * Shows a modal dialog listing the paste entries whose action is 0, and lets the user either mark
 * all of them for replacement or abort them. The constructor builds the layout, which also builds
 * the escaped HTML file list from the same PasteOptions, and then installs the dock panel as the
 * dialog's widget. Both buttons share the options object captured at construction and report it to
 * the FileReplaceDialogHandler before hiding the dialog. The replace-all path changes the entries'
 * actions before the handler sees them.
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
	private FileReplaceDialogHandler handler;
	private DockPanel mainPanel;
	private HTML fileListHtml;
	
	/**
	 * Builds one HTML string from a fixed prefix, one entry per file whose action is 0, and a
	 * fixed suffix. File names pass through SafeHtmlUtils.htmlEscape before reaching setHTML, so
	 * markup characters in a name show as text. If no file has action 0, only the prefix and
	 * suffix remain.
	 */
	private void buildFileList(PasteOptions options) {
		fileListHtml = new HTML();		
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		for (int i = 0; i < options.getFiles().length; i++) {
			if ( options.getFiles()[i].getAction() == 0) {
				sb.append(StringDecoder.decode("")).append(SafeHtmlUtils.htmlEscape(options.getFiles()[i].getFileName())).append(StringDecoder.decode(""));
			}
		}
		sb.append(StringDecoder.decode(""));					
		fileListHtml.setHTML(sb.toString());
	}

	public FileReplaceDialog(FileReplaceDialogHandler handler, String sourcename, final PasteOptions options) {
		// DialogBox(autoHide, modal): the dialog does not close on an outside click and blocks the
		// rest of the page.
		super(false, true);

		this.handler = handler;
		
		setText(StringDecoder.decode(""));
		buildLayout(sourcename, options);
		setWidget(mainPanel);
	}

	/**
	 * Only entries still at action 0 are switched to 2, and entries with any other action keep it.
	 * For example, actions [0, 1, 0] become [2, 1, 2]. The change is made on the file objects
	 * themselves, so anything else holding them sees it too.
	 */
	protected void markAllToReplace(PasteOptions options) {
		PasteOptionsForOneFile[] itemarray = options.getFiles();
		for (int i = 0; i < itemarray.length; i++) {
			if ( itemarray[i].getAction() == 0) {
				itemarray[i].setAction(2);
			}			
		}
	}	
	
	private void buildLayout(String src, final PasteOptions options) {
		mainPanel = new DockPanel();
		messageLabel = new Label(src);
		
		Button yestoallButton = new Button(StringDecoder.decode(""));
		Button canceltoallButton = new Button("");
		yestoallButton.setStyleName(StringDecoder.decode(""));
		canceltoallButton.setStyleName(StringDecoder.decode(""));
		
		VerticalPanel vpanel = new VerticalPanel();
		this.addStyleName(StringDecoder.decode(""));
		mainPanel.setStyleName(StringDecoder.decode(""));
						
		yestoallButton.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				// Marking has to come before the handler call, because the handler receives these
				// same options and reads the updated actions.
				markAllToReplace(options);
				handler.pasteActionReplaceAllFiles(options);
				hide();				
			}});
		
		canceltoallButton.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				// The options go out unchanged, so the conflicting entries are still at action 0
				// when the handler sees them.
				handler.pasteActionAbortExistingFiles(options);
				hide();				
			}});
		
		// Must run before the styling and scroller code below, because it is what creates
		// fileListHtml.
		buildFileList(options);
		
		ScrollPanel scroller = new ScrollPanel();
		scroller.setStyleName(StringDecoder.decode(""));
		vpanel.setStyleName(StringDecoder.decode(""));
		messageLabel.setStyleName(StringDecoder.decode(""));
		
		fileListHtml.setStyleName(StringDecoder.decode(""));
		scroller.add(fileListHtml);
		vpanel.add(messageLabel);
		vpanel.add(scroller);
		
		FlowPanel oPanel = new FlowPanel();
		oPanel.add(yestoallButton);
		oPanel.add(canceltoallButton);
		
		yestoallButton.setTitle(StringDecoder.decode(""));
		canceltoallButton.setTitle(StringDecoder.decode(""));
		
		mainPanel.add(vpanel, DockPanel.NORTH);
		mainPanel.add(oPanel, DockPanel.SOUTH);
	}
}
