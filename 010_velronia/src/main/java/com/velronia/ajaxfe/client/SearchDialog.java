/*
 * Shows a dialog box that collects a file-name snippet, an optional content snippet and a
 * modified-date range, then passes them to a SearchDialogHandler. The constructor stores the
 * handler, path, content-search flag and day count before building an 8-row, 2-column grid,
 * because buildLayout reads those fields. The search click disables both buttons, sets a wait
 * cursor and calls the handler. The buttons then stay disabled for the life of this dialog, while
 * the cursor can be reset through showHourGlass.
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

/**
 * Search Dialogue; displays prompt used to search for files
 *
 */
public class SearchDialog extends DialogBox {

	private TextBox contentTextBox = new TextBox();
	private TextBox pathBox = new TextBox();
	private String folderPath;
	private DateBox endDateBox = new DateBox();
	private Button searchButton = new Button(StringDecoder.decode(""));
	/**
	 * Row indices into the 8-row layout grid, from 0 for the image and title row to 7 for the
	 * status row.
	 */
	private static final int FOURTH_INDEX = 3;
	private static final int SIXTH_INDEX = 5;
	private TextBox nameTextBox = new TextBox();
	private static final int SECOND_INDEX = 1;
	private static final int SEVENTH_INDEX = 6;
	private Button cancelButton = new Button("");
	private Grid layoutGrid;
	private DateBox startDateBox = new DateBox();
	private Label statusLabel = new Label();
	private static final int FIFTH_INDEX = 4;
	/**
	 * When false, the content row is left unfilled, yet contentTextBox's text is still sent with
	 * each search.
	 */
	private boolean showContentSearch = true;
	private static final int THIRD_INDEX = 2;
	/**
	 * Width of the default date range in days; buildLayout subtracts it from the current time to
	 * set the start date.
	 */
	private int daysBack;
	private SearchDialogHandler handler;
	private static final int FIRST_INDEX = 0;
	private static final int EIGHTH_INDEX = 7;

	public SearchDialog(SearchDialogHandler handler, String initialPath, boolean showContentSearchOption, int initialTimeInterval) {
		this.handler = handler;
		showContentSearch = showContentSearchOption;
		folderPath = initialPath;
		daysBack = initialTimeInterval;

		this.setText(StringDecoder.decode(""));
		buildLayout();
		this.setWidget(layoutGrid);
	}

	/**
	 * Switches the grid's cursor between wait and default; it needs layoutGrid, which exists once
	 * the constructor has run.
	 */
	public void showHourGlass(boolean show) {
		if (show) {
			layoutGrid.getElement().getStyle().setCursor(Style.Cursor.WAIT);
		} else {
			layoutGrid.getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
		}
	}

	private void buildLayout() {
		layoutGrid = new Grid(8, 2);
		layoutGrid.setStyleName(StringDecoder.decode(""));
		searchButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));

		searchButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// A date box left empty gives 0 for that bound instead of a timestamp, so the
				// handler receives 0 rather than null.
				long start=0, end=0;
				if (startDateBox.getValue() != null) {
					start = startDateBox.getValue().getTime();
				}
				if (endDateBox.getValue() != null) {
					end = endDateBox.getValue().getTime();
				}
				statusLabel.setText(StringDecoder.decode(""));
				// Both buttons are disabled before the handler is called, which blocks a second
				// search or a close through the button while one is pending.
				searchButton.setEnabled(false);
				cancelButton.setEnabled(false);
				showHourGlass(true);
				handler.searchFiles(nameTextBox.getText(), contentTextBox.getText(), start, end);
			}
		});

		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				SearchDialog.this.hide();
			}
		});

		HTML title = new HTML();
		title.setHTML(StringDecoder.decode(""));

		Image image = new Image();
		image.setUrl(StringDecoder.decode(""));
		image.setTitle(StringDecoder.decode(""));
		image.addStyleName(StringDecoder.decode(""));

		// A null folder path is replaced so the read-only box never gets null; a non-null path is
		// shown as it stands.
		String p = folderPath;
		if (folderPath == null || p.isEmpty()) {
			p = "";
		}
		pathBox.setText(p);
		pathBox.setReadOnly(true);
		pathBox.addStyleName(StringDecoder.decode(""));
		layoutGrid.setWidget(SECOND_INDEX, FIRST_INDEX, new Label(StringDecoder.decode("")));
		layoutGrid.setWidget(SECOND_INDEX, 1, pathBox);
		layoutGrid.setWidget(FIRST_INDEX, 0, image);
		layoutGrid.setWidget(FIRST_INDEX, 1, title);
		layoutGrid.setWidget(THIRD_INDEX, FIRST_INDEX, new Label(StringDecoder.decode("")));
		layoutGrid.setWidget(THIRD_INDEX, 1, nameTextBox);

		// Start date is daysBack days before the current date.
		Date now = new Date();
		// The span is daysBack days in milliseconds, built with a long factor so large counts
		// don't overflow int. For example, 7 days gives 604,800,000 ms, which is subtracted from
		// now to set the start date a week back; a negative count would put the start after now.
		Date dayBeforeEpoch = new Date(86400000L * daysBack);
		Date oneDayBefore = new Date(now.getTime()-dayBeforeEpoch.getTime());
		

		startDateBox.setValue(oneDayBefore); 
		// The end date is the moment the dialog is built, not the end of that day.
		endDateBox.setValue(new Date());
		layoutGrid.setWidget(FOURTH_INDEX, FIRST_INDEX, new Label(StringDecoder.decode("")));
		layoutGrid.setWidget(FOURTH_INDEX, 1, startDateBox);
		layoutGrid.setWidget(FIFTH_INDEX, FIRST_INDEX, new Label(StringDecoder.decode("")));
		layoutGrid.setWidget(FIFTH_INDEX, 1, endDateBox);

		if (showContentSearch) {
			layoutGrid.setWidget(SIXTH_INDEX, 0, new Label(StringDecoder.decode("")));
			layoutGrid.setWidget(SIXTH_INDEX, 1, contentTextBox);
		}
		layoutGrid.setWidget(SEVENTH_INDEX, 0, searchButton);
		layoutGrid.setWidget(SEVENTH_INDEX, 1, cancelButton);

		layoutGrid.setWidget(EIGHTH_INDEX, 1, statusLabel);

		statusLabel.setText(StringDecoder.decode(""));

	}

	/**
	 * Shows the text in a blocking browser alert rather than in statusLabel.
	 */
	public void displayMessage(String str) {
		Window.alert(str);
	}
}
