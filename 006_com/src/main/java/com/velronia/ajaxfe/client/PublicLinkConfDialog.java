package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

/**
 *         <p>
 *         The dialog appears once the creation of the public link is confirmed.
 *         The dialog displays all the information about the public link
 *         including a URL and the message.
 *         </p>
 */
public class PublicLinkConfDialog extends DialogBox {

	/**
	 * Makes the dialog visible
	 * @param meta	Meta data of the public link
	 */
	public PublicLinkConfDialog(final PublicLinkMeta meta) {
		super(false, true);

		// Basic setup, note that we give different titles depending upon
		// whether the public link was created successfully or not
		setText(meta.isSuccess() ? StringDecoder.decode(
				"") : StringDecoder
				.decode(""));
		addStyleName(StringDecoder.decode(
				""));

		// Dismiss button
		final Button cancelButton = new Button(
				StringDecoder.decode(""));
		cancelButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		cancelButton.setStyleName(StringDecoder.decode(
				""));

		final VerticalPanel vPanel = new VerticalPanel();
		int row = 0;
		final FlexTable panel = new FlexTable();
		final FlexTable.FlexCellFormatter formatter = panel.getFlexCellFormatter();
		panel.setCellSpacing(5);
		panel.setCellPadding(5);

		panel.setHTML(row, 0, StringDecoder.decode(
				""));
		panel.setText(row++, 1, StringDecoder.decode(""));

		// Status of the link creation
		panel.setHTML(row, 0, StringDecoder.decode(""));
		panel.setText(row, 1, meta.isSuccess() ? StringDecoder.decode(
						"") : StringDecoder.decode(
						""));
		formatter.setHorizontalAlignment(row++, 0,
				HasHorizontalAlignment.ALIGN_RIGHT);

		// Password
		panel.setHTML(row, 0, StringDecoder.decode(""));
		panel.setText(row, 1, meta.isPassword() ? StringDecoder
				.decode("") : StringDecoder.decode(
				""));
		formatter.setHorizontalAlignment(row++, 0,
				HasHorizontalAlignment.ALIGN_RIGHT);

		// Notification
		panel.setHTML(row, 0, StringDecoder.decode(""));
		panel.setText(row, 1, meta.isNotify() ? StringDecoder
				.decode("") : StringDecoder.decode(
				""));
		formatter.setHorizontalAlignment(row++, 0,
				HasHorizontalAlignment.ALIGN_RIGHT);

		// Expires
		panel.setHTML(row, 0, StringDecoder.decode(""));
		panel.setText(row, 1, meta.getExpiresOnStr());
		formatter.setHorizontalAlignment(row, 0,
				HasHorizontalAlignment.ALIGN_RIGHT);

		// Error if present
		if (!meta.isSuccess()) {
			panel.setHTML(++row, 0, StringDecoder.decode(""));
			panel.setText(row, 1, meta.getErrorMessage());
			formatter.setHorizontalAlignment(row, 0,
					HasHorizontalAlignment.ALIGN_RIGHT);
		}

		++row;
		// URL TextBox
		final TextBox urlBox = new TextBox();
		urlBox.setText(meta.getUrl());
		urlBox.setWidth(StringDecoder.decode(""));
		urlBox.setReadOnly(true);
		final int tempRow = row;
		panel.setHTML(row, 0, StringDecoder.decode(""));
		panel.setWidget(row++, 1, urlBox);
		formatter.setHorizontalAlignment(tempRow, 0,
				HasHorizontalAlignment.ALIGN_RIGHT);

		panel.setHTML(row, 0, StringDecoder.decode(""));
		panel.setText(row++, 1, StringDecoder.decode(""));
		vPanel.add(panel);

		// Focuses the URL box, selects all of its text and copies it to the clipboard
		final Button copyButton = new Button(
				StringDecoder.decode(""));
		copyButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				urlBox.setFocus(true);
				urlBox.selectAll();
				copyToClipboard();
			}
		});

		copyButton.setStyleName(StringDecoder.decode(
				""));

		final Button openButton = new Button(
				StringDecoder.decode(""));
		openButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				Window.open(meta.getUrl(),
						StringDecoder.decode(""), "");
			}
		});
		openButton.setStyleName(StringDecoder.decode(
				""));

		final HorizontalPanel buttonsPanel = new HorizontalPanel();
		buttonsPanel.add(copyButton);
		buttonsPanel.add(openButton);
		buttonsPanel.add(cancelButton);
		buttonsPanel.setSpacing(10);

		copyButton.setTitle(StringDecoder.decode(""));
		openButton.setTitle(StringDecoder.decode(""));
		cancelButton.setTitle(StringDecoder.decode(""));

		final DockPanel dockPanel = new DockPanel();
		dockPanel.setSpacing(10);

		dockPanel.add(new HTML(meta.getMessage()), DockPanel.NORTH);
		dockPanel.add(vPanel, DockPanel.CENTER);
		dockPanel.add(buttonsPanel, DockPanel.SOUTH);

		// Set everything in our main widget
		setWidget(dockPanel);
	}

	/**
	 * Native call to the method that copies the selected text to the clipboard.
	 * @return true if copy was successful, false otherwise.
	 */
	private native static boolean copyToClipboard() /*-{
		var address = $doc.querySelector("[name='authing###URLADDR']");
		var addressValue;
		
		//Try to get value, if it fails, stop any further action
		try {
			if (!address.value)
				throw -1;
			addressValue = address.value;
		} catch (err) {
			return false;
		}

		//Checking the address value
		if (addressValue) {
			//Internet Explorer
			if ($wnd.clipboardData && $wnd.clipboardData.setData) {
				$wnd.clipboardData.setData('Text', addressValue);
			} else { //All other browsers
				if ($doc.queryCommandSupported && $doc.queryCommandSupported('copy')) {
					try{
						$doc.execCommand('copy');
						return true;
					}
					catch (err) //In case of errors, try executing via script
					{
						try {
							$wnd.execScript("document.execCommand('copy')");
							return true;
						} catch
						(err2) //in case of second time failure, warn user about problem.
						{
							alert('Copy failed.  Press OS specific keys to copy content (e.g. Win: Ctrl+C, Mac:\uF8FFC');

						}
					} 
					return true;
				} else {
					alert('Copy support isn\'t enabled on this browser. Press OS specific copy keys (for e.g., Win: Ctrl+C, Mac: \uF8FFC)');
					return false;
				}
			}
		}
	}-*/;

}
