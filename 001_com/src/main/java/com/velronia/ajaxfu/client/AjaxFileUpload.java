package com.velronia.ajaxfu.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragDropEventBase;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import org.moxieapps.gwt.uploader.client.Uploader;
import org.moxieapps.gwt.uploader.client.events.FileDialogCompleteEvent;
import org.moxieapps.gwt.uploader.client.events.FileDialogCompleteHandler;
import org.moxieapps.gwt.uploader.client.events.FileQueueErrorEvent;
import org.moxieapps.gwt.uploader.client.events.FileQueueErrorHandler;
import org.moxieapps.gwt.uploader.client.events.UploadCompleteEvent;
import org.moxieapps.gwt.uploader.client.events.UploadCompleteHandler;
import org.moxieapps.gwt.uploader.client.events.UploadErrorEvent;
import org.moxieapps.gwt.uploader.client.events.UploadErrorHandler;
import org.moxieapps.gwt.uploader.client.events.UploadStartEvent;
import org.moxieapps.gwt.uploader.client.events.UploadStartHandler;

import unnamed.StringDecoder;

/**
 * Entry point of the file upload widget. A drag and drop area is used when
 * configured, otherwise an ordinary upload form.
 */
public class AjaxFileUpload implements EntryPoint, UploadAbortHandler {

	private List<String> fileNames;
	private Label dropLabel;
	/**
	 * Internal form panel for Non-DnD.
	 */
	private FormPanel formPanel;
	/**
	 * Upload Status Window
	 */
	FileUploadStatusWindow statusWindow;
	/**
	 * Service object that is used to make server side calls.
	 */
	final AjaxFileUploadServiceAsync service;
	/**
	 * DnD Uploader instance
	 */
	private Uploader uploader;
	/**
	 * Instance of configuration parameter to hold the values
	 */
	ConfigParamHolder config;
	/**
	 * Message shown to the user when the communication between the application
	 * and GWT service fails.
	 */
	protected static final String COMMUNICATION_ERROR = "";

	public AjaxFileUpload() {
		service = (AjaxFileUploadServiceAsync) GWT
				.create(AjaxFileUploadService.class);
		statusWindow = null; // Lazy initialization
		config = new ConfigParamHolder();
		fileNames = new ArrayList<String>();

		this.uploader = new Uploader();
	}

	private Widget createUploadWidget() {
		if (config.isAllowDragDropFileUpload()) {
			return createDragDropWidget();
		} else {
			return createFormWidget();
		}
	}

	/**
	 * Reads the configuration from the server and sets the upload widget in the
	 * body of the document.
	 */
	private void loadConfig() {

		service.getConfigParameters(new AsyncCallback<ConfigParamHolder>() {

			public void onSuccess(ConfigParamHolder result) {

				config = result;
				Widget upload = createUploadWidget();
				// Set the upload widget in the HTML DIV
				RootPanel.get(StringDecoder.decode("")).add(upload);
			}

			public void onFailure(Throwable caught) {

				if (caught instanceof AFEException) {
					showAlert(COMMUNICATION_ERROR, caught.getMessage());
				} else {
					showAlert(COMMUNICATION_ERROR, caught.getMessage());
				}
			}
		});
	}

	/**
	 * This is the entry point method.
	 */
	@Override
	public void onModuleLoad() {
		loadConfig();
	}

	/**
	 * Action performed if the user clicks the Cancel button on upload status
	 * window
	 */
	@Override
	public void abortUploads(String message) {
		service.abortUploads(StringDecoder.decode(""), StringDecoder.decode(""), message,
				new AsyncCallback<Void>() {

					@Override
					public void onSuccess(Void result) { /* NO_OP */
					}

					public void onFailure(Throwable caught) { /* NO_OP */
					}
				});
	}

	/**
	 * Construct a <code>FormPanel</code> used when drag and drop is not
	 * enabled. The form action is taken from the configuration parameter read
	 * from the server.
	 * 
	 * @return the form panel
	 */
	private Widget createFormWidget() {

		formPanel = new FormPanel();
		formPanel.setEncoding("");
		formPanel.setMethod(StringDecoder.decode(""));

		// Try to add the charset to the form. If it fails to add the attribute,
		// it just moves on.

		try {
			FormElement fe = FormElement.as(formPanel.getElement());
			fe.setAcceptCharset("");
		} catch (Throwable e) {
		}

		// Create a panel to hold all of the form widgets.
		VerticalPanel panel = new VerticalPanel();
		final FileUpload fileUpload = new FileUpload();
		final TextArea commentArea = new TextArea();
		Button submitButton = new Button(StringDecoder.decode(""), new ClickHandler() {

					public void onClick(ClickEvent event) {
						// Update the file names and comments
						List<String> l = new ArrayList<String>();
						l.add(fileUpload.getFilename());

						sendFileComments(l, commentArea.getText(), true);
					}
				});
		submitButton.setTitle(StringDecoder.decode(""));
		fileUpload.setName(StringDecoder.decode(""));
		fileUpload.setStyleName(StringDecoder.decode(""));
		submitButton.setStyleName(StringDecoder.decode(""));

		panel.add(new HTML(StringDecoder.decode("")));
		panel.add(fileUpload);
		panel.add(new HTML(StringDecoder.decode("")));
		panel.add(submitButton);
		panel.add(new HTML(StringDecoder.decode("")));
		commentArea.setCharacterWidth(40);
		commentArea.setVisibleLines(5);
		panel.add(commentArea);

		// Add an event handler to the form.
		formPanel.addSubmitHandler(new FormPanel.SubmitHandler() {

			public void onSubmit(FormPanel.SubmitEvent event) {
				// This event is fired just before the form is submitted. We
				// can take this opportunity to perform validation.
				if (fileUpload.getFilename().length() == 0) {
					Window.alert(StringDecoder.decode(""));
					event.cancel();
					return;
				}
				displayUploadStatusWindow();
			}
		});
		formPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {

				statusWindow.hide();
				if (config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0) {
					Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
				}
			}
		});

		formPanel.setWidget(panel);

		if (config == null) {
			loadConfigForFormAction();
		} else {
			formPanel.setAction(config.getUploadUrl());
		}

		return formPanel;
	}

	/**
	 * Get the file name list and send it to the server together with the
	 * comment.
	 * 
	 * @param filenames
	 *            the names of the file that were selected on the form
	 * 
	 * @param comment
	 *            the user comment for the file
	 * 
	 * @param startFormSubmission
	 *            whether the form is submitted once the comment was sent
	 */
	protected void sendFileComments(List<String> filenames, String comment, boolean startFormSubmission) {
		final boolean submit = startFormSubmission;
		service.setFileComment(filenames, comment, new AsyncCallback<Void>() {

			@Override
			public void onSuccess(Void result) {
				if (!submit) {
					return;
				}

				try {
					formPanel.submit();
				} catch (Exception ex) {

					Window.alert(StringDecoder.decode(""));
					AjaxFileUpload.this.statusWindow.hide();
				}
			}

			@Override
			public void onFailure(Throwable caught) { /* NO OP */
			}

		});
	}

	private void loadConfigForFormAction() {

		service.getConfigParameters(new AsyncCallback<ConfigParamHolder>() {

			@Override
			public void onFailure(Throwable caught) {

				if (caught instanceof AFEException) {
					showAlert(COMMUNICATION_ERROR, caught.getMessage());
				} else {
					showAlert(COMMUNICATION_ERROR, caught.getMessage());
				}
			}

			@Override
			public void onSuccess(ConfigParamHolder result) {
				// Form is now ready to submit
				config = result;
				formPanel.setAction(config.getUploadUrl());
			}
		});
	}

	/**
	 * This method creates a drag and drop area. The upload widget is placed
	 * at the bottom of the panel.
	 * 
	 * @return the drag and drop panel
	 */
	private Widget createDragDropWidget() {

		VerticalPanel theDnD = new VerticalPanel();

		final TextArea commentArea = new TextArea();

		if (DragDropEventBase.isSupported()) {
			dropLabel = new Label(config.getDndUploadLabelMessage());
			dropLabel.setStyleName(StringDecoder.decode(""));
		} else { // Browser does not support DnD
			dropLabel = new Label(config.getDndUploadWhenNotSupported());
			dropLabel.setStyleName(StringDecoder.decode(""));
		}

		// Configure the uploader and its button
		this.uploader.setUploadURL(config.getUploadUrl())
				.setButtonImageURL(GWT.getModuleBaseURL() + StringDecoder.decode(""))
				.setButtonWidth(61).setButtonHeight(22).setButtonCursor(Uploader.Cursor.HAND)
				.setButtonAction(Uploader.ButtonAction.SELECT_FILES);

		// Send the comment and show the status window when an upload starts
		this.uploader.setUploadStartHandler(new UploadStartHandler() {
			public boolean onUploadStart(UploadStartEvent event) {
				List<String> sl = new ArrayList<String>();
				sl.add(event.getFile().getName());
				// Need to send the file comment before the files are uploaded
				sendFileComments(sl, commentArea.getText(), false);
				fileNames.add(event.getFile().getName());
				displayUploadStatusWindow();

				return true;
			}
		});
		// Start the next queued upload when one is done
		this.uploader.setUploadCompleteHandler(new UploadCompleteHandler() {
			public boolean onUploadComplete(UploadCompleteEvent event) {

				List<String> sl = new ArrayList<String>();
				sl.add(event.getFile().getName());

				uploader.startUpload();

				if (uploader.getStats().getFilesQueued() == 0) {
					statusWindow.hide();
					if (config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0) {
						Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
					}
				}

				return true;
			}
		});
		this.uploader.setFileQueueErrorHandler(new FileQueueErrorHandler() {
			public boolean onFileQueueError(FileQueueErrorEvent event) {
				Window.alert(StringDecoder.decode("") + event.getFile().getName() + StringDecoder.decode("")
						+ event.getErrorCode().toString() + StringDecoder.decode("") + event.getMessage());

				return true;
			}
		});
		this.uploader.setUploadErrorHandler(new UploadErrorHandler() {

			public boolean onUploadError(UploadErrorEvent event) {
				Window.alert(StringDecoder.decode("") + event.getFile().getName() + StringDecoder.decode("")
						+ event.getErrorCode().toString() + StringDecoder.decode("") + event.getMessage());

				return true;
			}
		});
		this.uploader.setFileDialogCompleteHandler(new FileDialogCompleteHandler() {
			public boolean onFileDialogComplete(FileDialogCompleteEvent event) {
				if (event.getTotalFilesInQueue() > 0 && uploader.getStats().getUploadsInProgress() <= 0) {
					uploader.startUpload();
				}

				return true;
			}
		});

		// Uploader has been configured, now add the drop handlers to dropLabel
		dropLabel.addDropHandler(new DropHandler() {
			public void onDrop(DropEvent event) {
				event.preventDefault();
				uploader.addFilesToQueue(Uploader.getDroppedFiles(event.getNativeEvent()));
				dropLabel.removeStyleName(StringDecoder.decode(""));
			}
		});

		// Highlight the drop area
		dropLabel.addDragOverHandler(new DragOverHandler() {
			public void onDragOver(DragOverEvent event) {
				dropLabel.addStyleName(StringDecoder.decode(""));
			}
		});

		// Remove the highlighting
		dropLabel.addDragLeaveHandler(new DragLeaveHandler() {
			public void onDragLeave(DragLeaveEvent event) {
				dropLabel.removeStyleName(StringDecoder.decode(""));
			}
		});

		// Create the comment box above DnD only if comments are needed
		if (config.isAllowComments()) {

			// Comment area
			commentArea.setCharacterWidth(40);
			commentArea.setVisibleLines(3);
			theDnD.setSpacing(5);

			theDnD.add(new HTML(config.getLabelForUserComments()));
			theDnD.add(commentArea);
		}

		theDnD.add(dropLabel);

		// Place the uploaded widget at the bottom
		theDnD.add(this.uploader);

		return theDnD;
	}

	protected void displayUploadStatusWindow() {
		if (statusWindow == null) {
			statusWindow = new FileUploadStatusWindow(this);
		}
		statusWindow.setRunning(true);
		statusWindow.setFileNameText(StringDecoder.decode(""));
		statusWindow.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			public void setPosition(int offsetWidth, int offsetHeight) {
				// Center the popup
				int left = (Window.getClientWidth() - offsetWidth) / 2;
				int top = (Window.getClientHeight() - offsetHeight) / 2;
				statusWindow.setPopupPosition(left, top);
			}
		});

		// Start updating the status information
		Timer timer = new Timer() {

			public void run() {

				// Ask the server for the current upload status
				service.getUploadingFileStatus(new AsyncCallback<UploadingFileStatus>() {

					public void onSuccess(UploadingFileStatus ufileStatus) {
						// If we are done, ufileStatus will be null
						if (ufileStatus == null) {
							statusWindow.hide();
							if (config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0) {
								Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
							}
						} else {
							String le = ufileStatus.getApproximateSize();
							statusWindow.setFileNameText(ufileStatus.getFileName());
							statusWindow.setFileSizeText(le);
							statusWindow.setTransferredText(ufileStatus.getTransferredSoFar());
							statusWindow.setPercentCompleteText(ufileStatus.getPercentDoneString(),
									(int) ufileStatus.getPercentDone(), ufileStatus.getTimeElapsed(),
									ufileStatus.getTimeRemaining(), ufileStatus.getSpeed());
						}
					}

					public void onFailure(Throwable caught) {
						statusWindow.hide();
						if (config.getFailureUrl() != null && config.getFailureUrl().length() > 0) {
							Window.open(config.getFailureUrl(), StringDecoder.decode(""), "");
						}
					}
				});

				// If no longer running, stop the timer
				if (statusWindow.isRunning() == false) {
					cancel();
				}
			}
		};

		// Schedule to run after every 1 second.
		timer.scheduleRepeating(1000);
	}
	
	/**
	 * Shows the summary in an alert. If the detail is not empty, it is shown
	 * in front of the summary.
	 * 
	 * @param msgDetail
	 * @param msgSummary
	 */
	private void showAlert(String msgDetail,  String msgSummary) {
		
		if (msgDetail == null || msgDetail.trim().length() == 0) {
			Window.alert(msgSummary);
		} else {
			Window.alert(msgDetail + StringDecoder.decode("") + msgSummary);
		}
	}
}
