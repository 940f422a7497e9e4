/*
 * Builds a search form laid out in an eight-row, two-column grid. The form holds a read-only
 * folder field, a name box, a start and end date, an optional content box, Search and Close
 * buttons, and a status label. Clicking Search blanks the status text, disables both buttons and
 * shows the wait cursor. It then passes the name text, the content text and both dates as epoch
 * milliseconds to the SearchDialogHandler. showHourGlass and displayMessage are public so the
 * handler side can change the cursor and show alerts. The constructor stores its arguments before
 * calling buildLayout, because buildLayout reads folderPath, daysBack and showContentBox.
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
	private Label statusLabel ;
	/**
	 * Row indices into the 8 by 2 grid run from 0 to 7. Each must stay distinct and below the
	 * grid's row count, or setWidget would overwrite a cell or throw an index error.
	 */
	private static final int buttonRow = 6;
	private Grid grid ;
	private static final int iconRow = 0;
	private static final int folderRow = 1;
	private static final int nameRow = 2;
	private static final int fromDateRow = 3;
	private static final int toDateRow = 4;
	private TextBox contentBox;
	private TextBox nameBox;
	private String folderPath;
	private static final int optionRow = 5;
	private SearchDialogHandler searchHandler;
	private Button searchButton = new Button(StringDecoder.decode(""));
	private TextBox folderBox;
	private static final int statusRow = 7;
	private Button closeButton = new Button(StringDecoder.decode(""));
	private DateBox endDate;
	/**
	 * Number of days before now that the start date box defaults to. A value of 0 makes the range
	 * begin at the moment the dialog is built.
	 */
	private int daysBack;
	
	private boolean showContentBox = true;
	private DateBox startDate;

	/**
	 * Changes only the grid element's CSS cursor. Passing true shows the wait cursor and false
	 * restores the default cursor.
	 */
	public void showHourGlass(boolean b) {
		if (b){
			grid.getElement().getStyle().setCursor(Style.Cursor.WAIT);
		} else {
			grid.getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
		}
		
	}

	public SearchDialog(SearchDialogHandler searchHandler, String folderPath, boolean showContentBox, int daysBack) {
		this.searchHandler = searchHandler;
		this.showContentBox = showContentBox;
		this.folderPath = folderPath;
		this.daysBack = daysBack;
		
		setText(StringDecoder.decode(""));
		buildLayout(); 
		setWidget(grid);
	}

	public void displayMessage(String m){
		Window.alert(m);
	}
	
	private void buildLayout() {
		contentBox = new TextBox();
		folderBox = new TextBox();
		nameBox = new TextBox();
		startDate = new DateBox();
		endDate = new DateBox();
		
		statusLabel = new Label();
		
		grid = new Grid(8, 2);
		grid.setStyleName(StringDecoder.decode(""));

		searchButton.setStyleName(StringDecoder.decode(""));
		closeButton.setStyleName(StringDecoder.decode(""));
		
		searchButton.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				// A cleared date box returns null. Such a box is sent as 0 milliseconds instead of
				// failing on getTime.
				long startDateMilis = startDate.getValue() == null ? 0 : startDate.getValue().getTime();
				long endDateMilis = endDate.getValue() == null ? 0 : endDate.getValue().getTime();
				
				statusLabel.setText(StringDecoder.decode(""));
				// The buttons are disabled and the cursor changed before the handler is called, so
				// a second Search or a Close cannot be clicked while this request is pending.
				searchButton.setEnabled(false);
				closeButton.setEnabled(false);
				showHourGlass(true);
				searchHandler.searchFiles(nameBox.getText(), contentBox.getText(), startDateMilis, endDateMilis);
			}
		});
		
		closeButton.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				SearchDialog.this.hide();
			}
		});
		
		HTML nameCaption = new HTML();
		nameCaption.setHTML(StringDecoder.decode(""));
 
		Image image = new Image();
		image.setUrl(StringDecoder.decode(""));
		image.setTitle(StringDecoder.decode(""));
		image.addStyleName(StringDecoder.decode(""));
		
		String path = folderPath;
		// A null folder path is replaced so that setText never receives null. An empty path is
		// handled the same way.
		if (folderPath == null || folderPath.isEmpty()){
			path = "";
		}
		
		folderBox.setText(path);
		folderBox.setReadOnly(true);
		folderBox.addStyleName(StringDecoder.decode(""));
		
		grid.setWidget(folderRow, 0, new Label(StringDecoder.decode(""))); 
		grid.setWidget(folderRow, 1, folderBox);
		
		grid.setWidget(iconRow, 0, image); 
		grid.setWidget(iconRow, 1, nameCaption);
		
		grid.setWidget(nameRow, 0, new Label(StringDecoder.decode(""))); 
		grid.setWidget(nameRow, 1, nameBox);
		
		// Multiplying by 24L widens daysBack to long, so large day counts do not overflow int. For
		// example, daysBack 7 gives 7 × 86,400,000 = 604,800,000 ms, which puts the start date one
		// week before now.
		long daysBackMilis = System.currentTimeMillis() - daysBack * 24L * 60L * 60 * 1000L ;
		Date date = new Date(daysBackMilis);
		startDate.setValue(date);
		endDate.setValue(new Date(System.currentTimeMillis()));

		grid.setWidget(fromDateRow, 0, new Label(StringDecoder.decode(""))); 
		grid.setWidget(fromDateRow, 1, startDate);
		
		grid.setWidget(toDateRow, 0, new Label(StringDecoder.decode(""))); 
		grid.setWidget(toDateRow, 1, endDate);
		
		
		// When showContentBox is false, row 5 stays empty and the grid keeps all eight rows, so
		// the buttons and the status label do not move.
		if (showContentBox){
			grid.setWidget(optionRow, 0, new Label(StringDecoder.decode("")));
			grid.setWidget(optionRow, 1, contentBox);
		}
		
		grid.setWidget(buttonRow, 0, searchButton);
		grid.setWidget(buttonRow, 1, closeButton);
		
		// The status label sits in column 1 only, and column 0 of that row stays empty.
		grid.setWidget(statusRow, 1, statusLabel);
		statusLabel.setText(StringDecoder.decode(""));
    }
}
