/*
 * Shows an upload's progress in a modal popup laid out as a grid of caption and value rows, with a
 * progress bar image and an action button. Callers fill it through updateProgress, setHeader,
 * setCount and reportStatus. reportStatus counts how often one particular status text arrives and
 * hides the popup once that count reaches five. setPolling resets that count, and hide clears the
 * polling flag. Clicking the button hands the header text to the TextSubmitter given at
 * construction.
 */
package com.velronia.upload;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import unnamed.StringDecoder;

/**
 * This is the status popup that shows progress. It is updated while polling
 * is active, and hides itself if the status stalls for a certain number of
 * intervals.
 *
 */
public class StatusPopup extends PopupPanel
{
	/**
	 * Receives the header text when the action button of this popup is
	 * clicked.
	 */
	private TextSubmitter listener = null;

	/**
	 * These are the labels and widgets in the popup.
	 */
	private Label headerLabel;
	private Label statusLabel;
	private Label countLabel;
	private Label summaryLabel;
	private Label nameLabel;
	private Label sizeLabel;
	private Label detailLabel;
	private Image progressBar;
	private Button actionButton;

	/**
	 * Set only by setPolling and cleared by hide; within this class only isPolling reads it.
	 */
	private boolean polling;
	/**
	 * Counts status reports matching the stall text since the last setPolling call; reaching 5
	 * hides the popup.
	 */
	private int stallCount = 0;

	public void setCount(String text) 
	{
		countLabel.setText(text);
	}

	public void setHeader(String text)
	{
		headerLabel.setText(text);
	}

	public int getStallCount() 
	{
		return stallCount;
	}

	/**
	 * Overridden so that every way of closing the popup, including the stall check in
	 * reportStatus, also clears the polling flag.
	 */
	@Override
	public void hide(
		)
	{
		super.hide(
			);
		
		polling = false;
	}

	public void updateProgress(String summary, int percentage, String fileName, String sizeText, String detailText)
	{
		// Width is twice the percentage with a fixed 12-pixel height, so 50 gives a 100 x 12 bar
		// and 100 gives 200 x 12; the value is used as given.
		progressBar.setPixelSize((int)percentage*2, 12);
		
		// Null or whitespace-only values blank the label instead of passing null to setText; the
		// summary is set below without this check.
		if( fileName == null || fileName.trim().length() == 0 )
			nameLabel.setText("");
		else
			nameLabel.setText(fileName);

		if( sizeText == null || sizeText.trim().length() == 0 )
			sizeLabel.setText("");
		else
			sizeLabel.setText(sizeText);

		if( detailText == null || detailText.trim().length() == 0 )
			detailLabel.setText("");
		else
			detailLabel.setText(detailText);

		
		summaryLabel.setText(summary);
	}

	public void setPolling(
			boolean polling
			)
	{
		// Restarts the stall count for a new polling run and clears the action button's caption
		// each time.
		stallCount = 0;
		actionButton.setText("");
		this.polling = polling;
	}

	public void reportStatus(
			String text
			)
	{
		statusLabel.setText(text);
	
		// Only a case-insensitive match on one status string adds to the count; any other text
		// leaves the count as it is rather than resetting it.
		if( text != null && text.equalsIgnoreCase(StringDecoder.decode("")) )
			stallCount++;

		// Checked on every call, so once the count is 5 or more, each further report calls hide
		// again.
		if( stallCount >= 5 )
			hide();
	}

	public boolean isPolling()
	{
		return polling;
	}
	
	/**
	 * Constructor: Creates the object and sets up UI elements.
	 */
	public StatusPopup(
			TextSubmitter listener
			)
	{
		headerLabel = new Label(StringDecoder.decode(""));
		statusLabel = new Label();
		countLabel = new Label();
		summaryLabel = new Label();
		nameLabel = new Label();
		sizeLabel = new Label();
		detailLabel = new Label();
		progressBar = new Image(StringDecoder.decode(""));
		polling = false;
		actionButton = new Button("");
		this.listener = listener;
		
		addStyleName(StringDecoder.decode(""));
		progressBar.addStyleName(StringDecoder.decode(""));
		
		
		// With auto-hide off and modal on, clicks outside the popup neither close it nor reach the
		// page beneath.
		setAutoHideEnabled(false);
		setModal(true);
		
		Label h = new Label(StringDecoder.decode("")); 
		Label s = new Label(StringDecoder.decode(""));
		Label c = new Label(StringDecoder.decode(""));
		Label n = new Label(StringDecoder.decode(""));
		Label l = new Label(StringDecoder.decode(""));
		Label m = new Label(StringDecoder.decode(""));
		Label d = new Label(StringDecoder.decode(""));
		
		h.addStyleName(StringDecoder.decode(""));
		s.addStyleName(StringDecoder.decode(""));
		c.addStyleName(StringDecoder.decode(""));
		
		d.addStyleName(StringDecoder.decode(""));
		n.addStyleName(StringDecoder.decode(""));
		l.addStyleName(StringDecoder.decode(""));
		m.addStyleName(StringDecoder.decode(""));
		
		// Column 0 holds only an image in row 0, and column 1 holds seven caption labels in rows
		// 0-6. Column 2 holds the value widgets beside them, with the progress bar in row 7 and
		// the action button in row 8.
		Grid grid = new Grid(9,3);
		grid.setWidget(0,0, new Image(StringDecoder.decode("")) );		

		grid.setWidget(0,1, h );
		grid.setWidget(1,1, s );
		grid.setWidget(2,1, c );
		grid.setWidget(3,1, n );
		grid.setWidget(4,1, l );
		grid.setWidget(5,1, m );
		grid.setWidget(6,1, d );

		grid.setWidget(0,2, headerLabel );
		grid.setWidget(1,2, statusLabel );
		grid.setWidget(2,2, countLabel );
		grid.setWidget(3,2, nameLabel );
		grid.setWidget(4,2, sizeLabel );
		grid.setWidget(5,2, detailLabel );
		grid.setWidget(6,2, summaryLabel );
		grid.setWidget(7,2, progressBar );
		grid.setWidget(8,2, actionButton );

		summaryLabel.setWidth(StringDecoder.decode(""));
		
		setWidget(grid);

		actionButton.addClickHandler(
			new ClickHandler()
			{
				public void onClick(ClickEvent event)
				{
					// The button does nothing until the header has text; it then changes its own
					// caption and passes that header text to the listener.
					if( headerLabel != null && headerLabel.getText().length() > 0 )
					{
						actionButton.setText(StringDecoder.decode(""));
						StatusPopup
							.this
							.listener
							.submitText(headerLabel.getText());
					}
				}
			});
			
		actionButton.setStyleName(StringDecoder.decode(""));
	}
}
