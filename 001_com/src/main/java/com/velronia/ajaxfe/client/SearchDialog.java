/*
 * Lets the user enter a file name, an optional content string and a from/to date range for a
 * search within a fixed folder path, then passes them to a SearchDialogHandler. The constructor
 * stores its arguments and then calls buildLayout, which needs folderPath, daysBack and
 * contentSearchEnabled already set; the resulting eight-row grid becomes the dialog's content.
 * Clicking Search disables both buttons and sets a wait cursor before calling the handler.
 * displayMessage and showHourGlass are public methods for showing a message and switching the
 * cursor back.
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
 * Search dialog - lets users search files within directories
 *
 */
public class SearchDialog extends DialogBox
{
	// Members
	private TextBox pathBox  = new TextBox();
	private static final int ROW_PATH   = 1;
	private static final int ROW_BUTTONS= 6;	
	/**
	 * Number of days before now used for the initial from date.
	 */
	private int daysBack;
	private Grid grid;
	/**
	 * Decides only whether the content row is shown; contentBox text is passed to the handler
	 * either way.
	 */
	private boolean contentSearchEnabled;
	private TextBox contentBox  = new TextBox();
	private DateBox fromDateBox = new DateBox();
	private String folderPath;
	private Button cancelButton = new Button( StringDecoder.decode( ""));
	private static final int ROW_FILE_NAME = 2;	
  private DateBox toDateBox = new DateBox();
  private TextBox fileNameBox = new TextBox();
	private SearchDialogHandler handler;		
  private Button searchButton = new Button( StringDecoder.decode( ""));
  private static final int ROW_CONTENT = 5;
  private static final int ROW_IMAGE   = 0;
  private Label statusLabel = new Label();
  private static final int ROW_STATUS  = 7;
  private static final int ROW_FROM    = 3;
  private static final int ROW_TO      = 4;		

  /**
   * Shows information to users
   */
  public void displayMessage(String message)
	{
	  // Window.alert blocks until the user dismisses it.
	  Window.alert( message);	
	}

  /**
   * Constructor
   * @param   handler       Handler to receive notifications
   * @param   folder        Path to be searched
   * @param   contSrcEnab   True to indicate show content widget, otherwise not
   * @param   defaultDaysBack Days before now
   */
  public SearchDialog( SearchDialogHandler handler, final String folder, boolean contSrcEnab, int defaultDaysBack)
  {
    super();
		this.handler = handler;
		contentSearchEnabled = contSrcEnab;
		folderPath = folder;
		daysBack   = defaultDaysBack;
		setText( StringDecoder.decode( ""));
		buildLayout();
		setWidget( grid);		
	}
	
	/**
	 * Constructs the layout which also makes it looks pretty
	 */
  private void buildLayout()
	{
		// Eight rows match ROW_IMAGE (0) through ROW_STATUS (7); row 5 stays empty when content
		// search is off.
		grid = new Grid( 8, 2);
		grid.setStyleName( StringDecoder.decode( ""));
		searchButton.setStyleName( StringDecoder.decode( ""));
		cancelButton.setStyleName( StringDecoder.decode( ""));
				
		//
		// Deal with button clicks
		//
		searchButton.addClickHandler( new ClickHandler() 
		{ public void onClick( ClickEvent event) 
			{
			  // An empty date box yields 0 instead of a time in milliseconds, so the handler
			  // receives 0 for a missing bound.
			  long s = fromDateBox.getValue() == null ? 0 : fromDateBox.getValue().getTime();	  
			  long e = toDateBox.getValue()   == null ? 0 : toDateBox.getValue().getTime();				  
			  statusLabel.setText( StringDecoder.decode( ""));
				// This class never re-enables these buttons or restores the cursor on its own;
				// showHourGlass(false) can do the latter.
				searchButton.setEnabled( false);
				cancelButton.setEnabled( false);
				showHourGlass( true);
				handler.searchFiles( fileNameBox.getText(), contentBox.getText(), s, e);
			}
		});

		// Cancel is clicked
		cancelButton.addClickHandler( new ClickHandler() 
		{ public void onClick( ClickEvent event) 
			{
				hide();					
			}
		});
				
		HTML infoHtml = new HTML();
		infoHtml.setHTML( StringDecoder.decode( "")); 
		
		Image image = new Image();
		image.setUrl( StringDecoder.decode( ""));
		image.setTitle( StringDecoder.decode( ""));
		image.addStyleName( StringDecoder.decode( ""));	
		
		// Make sure cannot be edited
		String currPath = folderPath;
		// A null folder is shown as empty text, and the box is made read-only so the path cannot
		// be edited.
		if ( folderPath == null || folderPath.isEmpty()) currPath = "";
		pathBox.setText( currPath);
		pathBox.setReadOnly( true);
		pathBox.addStyleName( StringDecoder.decode( ""));
		
		grid.setWidget( ROW_PATH, 0, new Label( StringDecoder.decode( "")));
		grid.setWidget( ROW_PATH, 1, pathBox);
		grid.setWidget( ROW_IMAGE, 0, image);
		grid.setWidget( ROW_IMAGE, 1, infoHtml);
		grid.setWidget( ROW_FILE_NAME, 0, new Label( StringDecoder.decode( "")));
		grid.setWidget( ROW_FILE_NAME, 1, fileNameBox);
		
		// The 24L makes the product a long: with daysBack 30 it is 30 × 86,400,000 = 2,592,000,000
		// ms, more than an int can hold, and the from date lands 30 days before now.
		Date someDay = new Date( System.currentTimeMillis() - daysBack *24L*60*60*1000);
		fromDateBox.setValue( someDay);
		toDateBox.setValue( new Date());
		grid.setWidget( ROW_FROM, 0, new Label( StringDecoder.decode( "")));
		grid.setWidget( ROW_FROM, 1, fromDateBox);
		grid.setWidget( ROW_TO,   0, new Label( StringDecoder.decode( "")));
    grid.setWidget( ROW_TO,   1, toDateBox);		
		if ( contentSearchEnabled)
		{
		  grid.setWidget( ROW_CONTENT, 0, new Label( StringDecoder.decode( "")));
		  grid.setWidget( ROW_CONTENT, 1, contentBox);
		}  // If content search enabled
		
		grid.setWidget( ROW_BUTTONS, 0, searchButton);
		grid.setWidget( ROW_BUTTONS, 1, cancelButton);
		// The status row has a widget only in column 1, leaving column 0 empty.
		grid.setWidget( ROW_STATUS,  1, statusLabel);
		statusLabel.setText( StringDecoder.decode( ""));
		
	}
	
	/**
	 * Displays hour glass when it is processing
	 */
	public void showHourGlass( boolean bolWait)
	{
		// Sets the cursor on the grid's element, so it applies while the pointer is over the grid.
		if ( bolWait)
			grid.getElement().getStyle().setCursor( Style.Cursor.WAIT);
		else
			grid.getElement().getStyle().setCursor( Style.Cursor.DEFAULT);
	}
}
