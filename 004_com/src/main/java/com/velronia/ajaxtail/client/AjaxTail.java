/*
 * Browser entry point of a GWT page that lets the user pick a server-side file and poll its tail
 * through AjaxTailService. Startup runs layoutWidgets and then fetchInitialParameters, whose
 * success callback fills the file list. Picking an entry calls startWatching, which sends
 * watchFile; a valid reply that does not stop makes it schedule itself again through
 * scheduleRefresh. The toggle button's text acts as shared pause state, because startWatching
 * refuses to poll while the button shows stopLabel. selectedFileKey and sessionId go with every
 * watchFile request, while onModuleLoadXXX builds a separate greeting dialog around greetServer.
 */
package com.velronia.ajaxtail.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class AjaxTail implements EntryPoint {
	private TextBox refreshIntervalBox;
	private TextBox filterBox;
	private final AjaxTailServiceAsync service;
	private Button toggleButton;
	ListBox fileList;
	Label lastModifiedLabel;
	private TextBox keywordBox;
	private InitialParamHolder initialParams;
	/**
	 * Used to blank the size and date labels after a failed poll.
	 */
	private static final String emptyValue = "";
	Label fileSizeLabel;

	/**
	 * Key of the file being polled; null or empty means there is nothing to poll, and a rule abort
	 * resets it to null.
	 */
	String selectedFileKey = null;
	private static String startLabel = "";
	private static String stopLabel = "";
	/**
	 * Per-instance id built from the load time in milliseconds and sent with every watchFile call;
	 * a page reload constructs a new instance and so a new id.
	 */
	private String sessionId;
	HTML output;


	public AjaxTail() {
		service = GWT.create(AjaxTailService.class);
		selectedFileKey = null;
		fileList = new ListBox();
		keywordBox = new TextBox();
		refreshIntervalBox = new TextBox();
		filterBox = new TextBox();
		toggleButton = new Button(startLabel);
		output = new HTML();
		fileSizeLabel = new Label();
		lastModifiedLabel = new Label();
		sessionId = "" + System.currentTimeMillis();
	}

	@Override
	public void onModuleLoad() {
		layoutWidgets();
		loadInitialParameters();

		// Stays hidden until startWatching first gets past its interval and pause checks.
		toggleButton.setVisible(false);
		refreshIntervalBox.setText(StringDecoder.decode(""));

		// The list only gains items after initialParams is set, because loadFileList runs from
		// that callback, so this handler can read the loading message.
		fileList.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				output.setHTML(initialParams.getLoadingMessage());
				// Reads the entry's key rather than its display text; the placeholder at index 0
				// yields an empty key, which startWatching ignores.
				selectedFileKey = fileList.getValue(fileList.getSelectedIndex());
				startWatching();
			}
		});

		toggleButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				toggleWatching();
			}
		});
	}

	/**
	 * Must succeed before the file list is fetched; on failure only an alert is shown, so the list
	 * stays empty and no file can be picked.
	 */
	private void loadInitialParameters() {
		service.fetchInitialParameters(new AsyncCallback<InitialParamHolder>() {

			public void onFailure(Throwable caught) {
				Window.alert(StringDecoder.decode(""));
			}

			public void onSuccess(InitialParamHolder result) {
				initialParams = result;
				output.setHTML(initialParams.getStartupMessage());
				loadFileList();
			}
		});
	}

	/**
	 * Attaches each widget to the page container that RootPanel.get finds by id, then gives the
	 * widgets their own element ids and tooltips; it runs before any data arrives, so the widgets
	 * start empty.
	 */
	private void layoutWidgets() {
		RootPanel.get("").add(fileList);
		RootPanel.get(StringDecoder.decode("")).add(keywordBox);
		RootPanel.get(StringDecoder.decode("")).add(refreshIntervalBox);
		RootPanel.get(StringDecoder.decode("")).add(filterBox);
		RootPanel.get("").add(toggleButton);
		RootPanel.get(StringDecoder.decode("")).add(output);
		RootPanel.get(StringDecoder.decode("")).add(fileSizeLabel);
		RootPanel.get(StringDecoder.decode("")).add(lastModifiedLabel);

		fileList.getElement().setId(StringDecoder.decode(""));
		keywordBox.getElement().setId(StringDecoder.decode(""));
		refreshIntervalBox.getElement().setId(StringDecoder.decode(""));
		filterBox.getElement().setId(StringDecoder.decode(""));
		toggleButton.getElement().setId(StringDecoder.decode(""));
		output.getElement().setId(StringDecoder.decode(""));
		fileSizeLabel.getElement().setId(StringDecoder.decode(""));
		lastModifiedLabel.getElement().setId(StringDecoder.decode(""));

		keywordBox.setTitle(StringDecoder.decode(""));
		refreshIntervalBox.setTitle(StringDecoder.decode(""));
		filterBox.setTitle(StringDecoder.decode(""));

	}

	// Polls the watched file again one second later.
	final void scheduleRefresh() {
		// Each timer fires only once; the loop goes on only because the success callback in
		// startWatching schedules the next timer.
		new Timer() {
			@Override
			public void run() {
				startWatching();
			}
		}.schedule(1000);
	}

	/**
	 * The placeholder goes in at index 0 before the server list arrives, so real files start at
	 * index 1 and selecting index 0 again means no file.
	 */
	private void loadFileList() {
		fileList.addItem(StringDecoder.decode(""), "");
		service.fetchFileList(new AsyncCallback<LogFileHolder[]>() {
			public void onFailure(Throwable caught) {
				Window.alert(StringDecoder.decode(""));
			}

			public void onSuccess(LogFileHolder[] result) {
				// Entries keep the server's order; an empty array leaves only the placeholder.
				for (int i = 0; i < result.length; i++) {
					fileList.addItem(result[i].getFileDisplayName(), result[i].getFileKey());
				}
			}
		});
	}

	/**
	 * Pausing only changes the label and adds a style to the output, so the pending timer still
	 * fires but startWatching stops at its stopLabel check. Resuming restores the label and polls
	 * at once to restart the loop.
	 */
	private void toggleWatching() {
		if (toggleButton.getText().equals(startLabel)) {
			toggleButton.setText(stopLabel);
			output.addStyleName(StringDecoder.decode(""));
		} else {
			output.removeStyleName(StringDecoder.decode(""));
			toggleButton.setText(startLabel);
			startWatching();
		}
	}

	private void startWatching() {
		// A non-numeric or non-positive interval ends polling without a request: "abc" or "0"
		// return here, while "5" goes on and is sent to the server as refresh.
		int refresh = -1;
		try {
			refresh = Integer.parseInt(refreshIntervalBox.getText());
		} catch (Exception e) {
			return;
		}

		if (refresh <= 0) {
			return;
		}

		if (toggleButton.getText().equals(stopLabel)) {
			return;
		}
		// Shown only after the interval and pause checks pass, so the pause control appears once
		// polling can really run.
		toggleButton.setVisible(true);
		if (selectedFileKey == null || selectedFileKey.equals("")) {
			return;
		}

		service.watchFile(sessionId, selectedFileKey, keywordBox.getText(), refresh, filterBox.getText(),
				new AsyncCallback<TailDataHolder>() {

					public void onSuccess(TailDataHolder data) {
						// A stop reply shows the returned HTML plus a notice. A kicked-out abort
						// reloads the page, a rule abort resets the selection to the placeholder,
						// and any other abort type just stops.
						if (data.isStopWatching()) {
							if (data.getAbortType() == TailDataHolder.ABORT_TYPE_KICKED_OUT) {
								output.setHTML(data.getHtmlData() + StringDecoder.decode(""));
								Window.Location.reload();
							} else if (data.getAbortType() == TailDataHolder.ABORT_TYPE_RULE) {
								output.setHTML(
										data.getHtmlData() + StringDecoder.decode(""));
								fileList.setSelectedIndex(0);
								selectedFileKey = null;
							} else {
								output.setHTML(data.getHtmlData() + StringDecoder.decode(""));
							}
						} else {
							output.setHTML(data.getHtmlData());
						}

						fileSizeLabel.setText(data.getFileSize());
						lastModifiedLabel.setText(data.getLastModifiedDate());

						// An invalid reply still shows its data but ends the loop until the
						// selection changes or the button resumes polling.
						if (data.isValid() && !data.isStopWatching()) {
							scheduleRefresh();
						}
					}

					// A failed call blanks the size and date and does not reschedule, so polling
					// stops here.
					public void onFailure(Throwable caught) {
						output.setHTML(StringDecoder.decode(""));
						fileSizeLabel.setText(emptyValue);
						lastModifiedLabel.setText(emptyValue);
					}
				});
	}

	/**
	 * Builds a separate text box and send button whose text goes to greetServer; the reply, passed
	 * through SimpleHtmlSanitizer, appears in a centred dialog box.
	 */
	public void onModuleLoadXXX() {
		final Button sendButton = new Button(StringDecoder.decode(""));
		final TextBox inputField = new TextBox();
		inputField.setText(StringDecoder.decode(""));
		sendButton.addStyleName(StringDecoder.decode(""));
		RootPanel.get(StringDecoder.decode("")).add(inputField);
		RootPanel.get(StringDecoder.decode("")).add(sendButton);
		inputField.setFocus(true);
		inputField.selectAll();

		final DialogBox dialogBox = new DialogBox();
		dialogBox.setText(StringDecoder.decode(""));
		dialogBox.setAnimationEnabled(true);
		final Button closeButton = new Button(StringDecoder.decode(""));
		closeButton.getElement().setId(StringDecoder.decode(""));
		final Label sentTextLabel = new Label();
		final HTML responseHtml = new HTML();
		VerticalPanel panel = new VerticalPanel();
		panel.addStyleName(StringDecoder.decode(""));
		panel.add(new HTML(StringDecoder.decode("")));
		panel.add(sentTextLabel);
		panel.add(new HTML(StringDecoder.decode("")));
		panel.add(responseHtml);
		panel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
		panel.add(closeButton);
		dialogBox.setWidget(panel);

		closeButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				dialogBox.hide();
				sendButton.setEnabled(true);
				sendButton.setFocus(true);
			}
		});

		// Serves both button clicks and the Enter key; sendText disables the send button, and only
		// the dialog's close button enables it again.
		class MyHandler implements ClickHandler, KeyUpHandler {
			@Override
			public void onClick(ClickEvent event) {
				sendText();
			}

			private void sendText() {
				sendButton.setEnabled(false);
				String text = inputField.getText();
				sentTextLabel.setText(text);
				responseHtml.setText("");
				service.greetServer(text, new AsyncCallback<String>() {
					@Override
					public void onSuccess(String result) {
						dialogBox.setText(StringDecoder.decode(""));
						responseHtml.removeStyleName(StringDecoder.decode(""));
						responseHtml.setHTML(SimpleHtmlSanitizer.sanitizeHtml(result));
						dialogBox.center();
						closeButton.setFocus(true);
					}

					@Override
					public void onFailure(Throwable caught) {
						dialogBox.setText(StringDecoder.decode(""));
						responseHtml.addStyleName(StringDecoder.decode(""));
						responseHtml.setHTML("");
						dialogBox.center();
						closeButton.setFocus(true);
					}
				});
			}

			@Override
			public void onKeyUp(KeyUpEvent event) {
				// 13 is the Enter key
				if (event.getNativeKeyCode() == 13) {
					sendText();
				}
			}
		}

		MyHandler handler = new MyHandler();
		sendButton.addClickHandler(handler);
		inputField.addKeyUpHandler(handler);
	}

}
