/*
 * A search form for a single folder. It shows the folder read-only and takes a query, a from/to
 * date range and, when showContent is set, a content term, then passes them to
 * SearchDialogHandler.searchFiles. Pressing Search disables both buttons and turns on a wait
 * cursor through showHourGlass. showHourGlass and displayMessage are public, so the caller can
 * clear the cursor and report an outcome once the search finishes.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.datepicker.client.DateBox;

import java.util.Date;

import unnamed.StringDecoder;

public class SearchDialog extends DialogBox {
	private SearchDialogHandler handler;
	
	private static final int ROW_0 = 0;
	private static final int ROW_1 = 1;
	private static final int ROW_2 = 2;
	private static final int ROW_3 = 3;
	private static final int ROW_4 = 4;
	private static final int ROW_5 = 5;
	private static final int ROW_6 = 6;
	private static final int ROW_7 = 7;
	
	private String folder;
	/**
	 * When false, row 5 stays empty and contentBox is never shown, but its text is still passed to
	 * searchFiles.
	 */
	private boolean showContent = true;
	/**
	 * Number of days before now that the from date defaults to.
	 */
	private int daysBack;
	private Grid grid;
	private Button searchButton = new Button(StringDecoder.xorDecode(""));
	private Button closeButton = new Button("");
	
	private TextBox contentBox = new TextBox();
	private TextBox folderBox = new TextBox();
	private TextBox queryBox = new TextBox();
	private DateBox fromDate = new DateBox();
	private DateBox toDate = new DateBox();
	private Label statusLabel = new Label();
	
	public SearchDialog(SearchDialogHandler handler, String folder,
			boolean showContent, 
			int daysBack) {
		super();
		this.handler = handler;
		this.showContent = showContent;
		this.folder = folder;
		this.daysBack = daysBack;
		
		setText(StringDecoder.xorDecode(""));
		buildLayout();
		setWidget(grid);
	}
	
	/**
	 * The cursor is set on the grid element, so the wait cursor shows only while the pointer is
	 * over the form.
	 */
	public void showHourGlass(boolean showHourGlass) {
		if (showHourGlass) {
			grid.getElement().getStyle().setCursor(Style.Cursor.WAIT);
		} else {
			grid.getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
		}
	}
	
	private void buildLayout() {
		grid = new Grid(8, 2);
		grid.setStyleName(StringDecoder.xorDecode(""));
		searchButton.setStyleName(StringDecoder.xorDecode(""));
		closeButton.setStyleName(StringDecoder.xorDecode(""));
		
		searchButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Dates are sent as epoch milliseconds. A cleared date box yields 0, so the
				// handler receives 0 for an unset bound.
				long f = (fromDate.getValue() == null ? 0 : fromDate.getValue().getTime());
				long t = (toDate.getValue() == null ? 0 : toDate.getValue().getTime());
				
				statusLabel.setText(StringDecoder.xorDecode(""));
				searchButton.setEnabled(false);
				closeButton.setEnabled(false);
				showHourGlass(true);
				// The buttons remain disabled after this call; this class never enables them
				// again.
				handler.searchFiles(queryBox.getText(), contentBox.getText(), f, t);
			}
		});
		
		closeButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		
		HTML logo = new HTML();
		String html =StringDecoder.xorDecode("");
		logo.setHTML(html);
		
		Image logoImage = new Image();
		logoImage.setUrl(StringDecoder.xorDecode(""));
		logoImage.setTitle(StringDecoder.xorDecode(""));
		logoImage.addStyleName(StringDecoder.xorDecode(""));
		
		String folderName = folder;
		// A null or empty folder is replaced with a fixed text before it is shown.
		if (folder == null || folder.isEmpty()) {
			folderName = "";
		}
		folderBox.setText(folderName);
		folderBox.setReadOnly(true);
		folderBox.addStyleName(StringDecoder.xorDecode(""));
		grid.setWidget(ROW_1, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_1, 1, folderBox);
		
		grid.setWidget(ROW_0, 0, logoImage);
		grid.setWidget(ROW_0, 1, logo);
		
		
		grid.setWidget(ROW_2, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_2, 1, queryBox);
		
		// 1000L*60*60*24 is one day in milliseconds, and the long literal keeps the multiplication
		// in long arithmetic. For example, daysBack 30 gives 2,592,000,000 ms, which already
		// exceeds Integer.MAX_VALUE.
		Date from = new Date(System.currentTimeMillis() - 1000L*60*60*24*daysBack);
		fromDate.setValue(from);
		toDate.setValue(new Date());
		grid.setWidget(ROW_3, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_3, 1, fromDate);
		grid.setWidget(ROW_4, 0, new Label(StringDecoder.xorDecode("")));
		grid.setWidget(ROW_4, 1, toDate);
		if (showContent) {
			grid.setWidget(ROW_5, 0, new Label(StringDecoder.xorDecode("")));
			grid.setWidget(ROW_5, 1, contentBox);
		}
		// The buttons and status keep fixed rows 6 and 7, so they sit in the same place whether or
		// not row 5 is filled.
		grid.setWidget(ROW_6, 0, searchButton);
		grid.setWidget(ROW_6, 1, closeButton);
		grid.setWidget(ROW_7, 1, statusLabel);
		statusLabel.setText(StringDecoder.xorDecode(""));
	}
	
	/**
	 * Public hook for the caller to report a result with a browser alert.
	 */
	public void displayMessage(String message) {
		Window.alert(message);
	}
}
