/*
 * Builds a dialog box holding a grid with a read-only folder path, a name box, start and end date
 * pickers and an optional extra text box, and hands the entered values to a SearchListener when
 * Search is clicked. The constructor stores its arguments before buildLayout, which reads them,
 * and only then puts the finished grid into the dialog. setBusy switches the grid's cursor and
 * needs that grid, so it works only after construction.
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

public class SearchDialog extends DialogBox {
	private Grid grid;
	private Button searchButton = new Button(unnamed.b.g(""));
	private Button cancelButton = new Button(unnamed.b.g(""));
	private TextBox extraBox = new TextBox();
	private TextBox pathBox = new TextBox();
	private TextBox nameBox = new TextBox();;
	private DateBox startDate = new DateBox();
	private DateBox endDate = new DateBox();
	private boolean showExtraRow = true;
	/**
	 * Row indexes of the 8 by 2 grid built in buildLayout; LAST_ROW 7 is the final row of that
	 * grid.
	 */
	private static final int FIRST_ROW = 0;
	private static final int FOLDER_ROW = 1;
	private static final int NAME_ROW = 2;
	private static final int DATE_ROW = 3;
	private static final int END_DATE_ROW = 4;
	private static final int OPTION_ROW = 5;
	private static final int SUBMIT_ROW = 6;
	private static final int LAST_ROW = 7;
	private Label statusLabel = new Label();
	private String folderName;
	private SearchListener listener;
	/**
	 * Number of days before now to which the start date picker is preset.
	 */
	private int days;
	
	public void showAlert(String string) {
		Window.alert(string);
	}
	
	public void setBusy(boolean busy) {
		if (busy) {
			grid.getElement().getStyle().setCursor(Style.Cursor.WAIT);
			
		} else {
			grid.getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
		}
	}
	
	public SearchDialog(SearchListener listener, String folderName, boolean showExtraRow, int days) {
		this.listener = listener;
		this.showExtraRow = showExtraRow;
		this.folderName = folderName;
		this.days = days;
		setText(unnamed.b.g(""));
		buildLayout();
		
		setWidget(grid);
	}

	private void buildLayout() {
		grid = new Grid(8, 2);
		grid.setStyleName(unnamed.b.g(""));
		
		searchButton.setStyleName(unnamed.b.g(""));
		cancelButton.setStyleName(unnamed.b.g(""));
		
		searchButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// An empty date picker yields 0 rather than a timestamp, so the listener receives
				// 0 for a missing bound.
				long dateStart = startDate.getValue() == null ?  0 : startDate.getValue().getTime();
				long dateEnd = endDate.getValue() == null ?  0 : endDate.getValue().getTime();
				statusLabel.setText(unnamed.b.g(""));
				// Both buttons are disabled and the cursor is set to wait before the listener
				// runs, so a second click cannot start another search while this one is handled.
				searchButton.setEnabled(false);
				cancelButton.setEnabled(false);
				setBusy(true);
				listener.onSearch(nameBox.getText(), extraBox.getText(), dateStart, dateEnd);
			}
			
		});
		
		cancelButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		
		HTML html = new HTML();
		html.setHTML(unnamed.b.g(""));
		
		Image image = new Image();
		
		// Layout
		image.setUrl(unnamed.b.g(""));
		image.setTitle(unnamed.b.g(""));
		image.addStyleName(unnamed.b.g(""));
		
		// A null or empty folder name shows as an empty box.
		String fName = folderName == null || folderName.isEmpty() ? "" : folderName;
		pathBox.setText(fName);
		pathBox.setReadOnly(true);
		pathBox.addStyleName(unnamed.b.g(""));
		
		grid.setWidget(FOLDER_ROW, 0, new Label(unnamed.b.g("")));
		grid.setWidget(FOLDER_ROW, 1, pathBox);
		
		grid.setWidget(FIRST_ROW, 0, image);
		grid.setWidget(FIRST_ROW, 1, html);
		grid.setWidget(NAME_ROW, 0, new Label(unnamed.b.g("")));
		grid.setWidget(NAME_ROW, 1, nameBox);
		// The 24L makes the product long; with int arithmetic 25 days would already overflow,
		// since 25 × 86,400,000 = 2,160,000,000. For days = 7 the start is 604,800,000 ms before
		// now.
		Date sd = new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
		startDate.setValue(sd);
		
		Date ed = new Date();
		endDate.setValue(ed);
		
		grid.setWidget(DATE_ROW, 0, new Label(unnamed.b.g("")));
		grid.setWidget(DATE_ROW, 1, startDate);
		grid.setWidget(END_DATE_ROW, 0, new Label(unnamed.b.g("")));
		grid.setWidget(END_DATE_ROW, 1, endDate);
		
		// Without the extra row, OPTION_ROW stays empty and onSearch still receives extraBox's
		// text, which stays empty because the box is never shown.
		if (showExtraRow) {
			grid.setWidget(OPTION_ROW, 0, new Label(unnamed.b.g("")));
			grid.setWidget(OPTION_ROW, 1, extraBox);
		}
		
		grid.setWidget(SUBMIT_ROW, 0, searchButton);
		grid.setWidget(SUBMIT_ROW, 1, cancelButton);
		
		grid.setWidget(LAST_ROW, 1, statusLabel);
		
		statusLabel.setText(unnamed.b.g(""));
	}
}
