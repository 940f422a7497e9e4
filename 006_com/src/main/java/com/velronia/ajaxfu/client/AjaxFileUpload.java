/*
 * A GWT entry point for a file-upload page. It first fetches a ConfigParamHolder over RPC, then
 * builds either a plain multipart form or a drag-and-drop queue driven by Uploader, and adds that
 * widget to the root panel. Both paths send the user's comment through setFileComment and open a
 * status popup. The popup polls getUploadingFileStatus once a second until it stops running or the
 * server returns a null status. configParams is shared by every handler and is replaced when the
 * server's copy arrives. statusWindow is created lazily, reused, and given this object as its
 * UploadAbortHandler.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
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
 * 
 * This is the main class that controls all aspects of AjaxFileUpload. 
 *
 */
public class AjaxFileUpload implements EntryPoint, UploadAbortHandler {

	/**
	 * Stays null until the first upload starts; displayUploadStatusWindow creates it once, and
	 * later uploads reuse it.
	 */
	FileUploadStatusWindow statusWindow;
	/**
	 * Starts as a default holder, and initialize or loadConfig replaces it with the server's copy;
	 * the widget builders read it only after that.
	 */
	ConfigParamHolder configParams;
	final AjaxFileUploadServiceAsync uploadService;
	/**
	 * Gets one name appended each time a drag-and-drop upload starts; duplicates are kept.
	 */
	private List<String>uploadedFileNames;
	/**
	 * Built in the constructor for either mode but configured only in createDragDropWidget.
	 */
	private Uploader uploader;
	protected static final String COMMUNICATION_ERROR = "";
	/**
	 * Assigned in createFormWidget; loadConfig and the comment callback act on it, so they must
	 * run after the form has been built.
	 */
	private FormPanel formPanel;
	private Label dropLabel;

	/**
	 * Only sets up the RPC proxy and empty state; the real configuration arrives later, through
	 * onModuleLoad.
	 */
	public AjaxFileUpload() {
		// Initializing the service.
		uploadService = GWT.create(AjaxFileUploadService.class);
		statusWindow = null;
		configParams = new ConfigParamHolder();
		uploadedFileNames = new ArrayList<String>();
		uploader = new Uploader();
	}

	/**
	 * Builds a form with a file input, an upload button and a comment box. A click sends the
	 * comment first, and the form is submitted only when that RPC succeeds.
	 */
	private Widget createFormWidget() {
		formPanel = new FormPanel();
		formPanel.setEncoding("");
		formPanel.setMethod(StringDecoder.decode(""));
		
		// Set the accepted charset; failures are ignored
		try {
			// FormElement.as reinterprets the panel's DOM element so that the accept-charset
			// attribute can be set on it directly.
			Element el=formPanel.getElement();
			FormElement fe = FormElement.as(el);
			fe.setAcceptCharset(""); 
		} catch (Throwable th) {
			// Do nothing...
		}
		
		VerticalPanel vPanel = new VerticalPanel();
		final TextArea textArea2 = new TextArea();
		final FileUpload fileUpload=new FileUpload();
		final Button uploadButton=new Button(
				StringDecoder.decode(""), 
				new ClickHandler() {
					@Override
					public void onClick(ClickEvent event) {
						// Only the one selected file name is sent. submitForm=true makes the
						// success callback submit the form, so the comment reaches the server
						// before the file does.
						List<String> items = new ArrayList<String>();
						items.add(fileUpload.getFilename());
						sendFileComments(items, textArea2.getText(), true);
					}
				});
		uploadButton.setTitle(StringDecoder.decode("")); //$NON-NLS-1$
		
		fileUpload.setName(StringDecoder.decode("")); //$NON-NLS-1$
		fileUpload.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		uploadButton.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		
		vPanel.add(new HTML(StringDecoder.decode("")));
		vPanel.add(fileUpload);
		vPanel.add(new HTML(StringDecoder.decode("")));
		vPanel.add(uploadButton);
		vPanel.add(new HTML(StringDecoder.decode("")));
	
		textArea2.setCharacterWidth(40);
		textArea2.setVisibleLines(5);
		vPanel.add(textArea2);

		formPanel.addSubmitHandler(new FormPanel.SubmitHandler() {
			@Override
			public void onSubmit(FormPanel.SubmitEvent event) {
				// An empty file name cancels the submit, so no request is sent and no popup
				// appears. Otherwise polling starts just before the browser posts the form.
				if (fileUpload.getFilename().length() == 0) {
					Window.alert(StringDecoder.decode("")); //$NON-NLS-1$
					event.cancel();
				} else {
					displayUploadStatusWindow();
					// Now, the browser is going to submit the form
				}
			}
		});

		formPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			@Override
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
				// On completion the popup is hidden, and the success URL opens in a new window
				// only when it is non-null and non-empty.
				statusWindow.hide();
				if(configParams.getSuccessUrl()!=null && configParams.getSuccessUrl().length()>0)
					Window.open( configParams.getSuccessUrl(), StringDecoder.decode(""), "");
			}
		});

		formPanel.setWidget(vPanel);
		
		// Without a configuration, load it from the server before setting the action
		if(configParams==null)
			loadConfig();
		else 
			formPanel.setAction(configParams.getUploadUrl());
		return formPanel;
	}

	/**
	 * Delegates to initialize, so nothing is shown until the configuration RPC returns.
	 */
	@Override
	public void onModuleLoad() {
		initialize();
	}

	/**
	 * Fetches the configuration and points the form at its upload URL. Either failure branch
	 * alerts the exception message.
	 */
	private void loadConfig() {
		uploadService.getConfigParameters(new AsyncCallback<ConfigParamHolder>() 	{
			@Override
			public void onSuccess(ConfigParamHolder result) {
				configParams = result;
				formPanel.setAction(configParams.getUploadUrl());
			}
			@Override
			public void onFailure(Throwable caught) {
				if(caught instanceof AFEException)
					showMessage("", caught.getMessage()); //$NON-NLS-1$
				else
					showMessage("", caught.getMessage()); //$NON-NLS-1$
			}
		});
	}
	
	/**
	 * A null, blank or whitespace-only prefix shows just msg. For example, "  " trims to length 0.
	 * Any other prefix is joined to msg by a decoded separator.
	 */
	private void showMessage(String prefix, String msg) {
		if(prefix==null || prefix.trim().length()==0)
			Window.alert( msg);
		else
			Window.alert( prefix + StringDecoder.decode("") + msg); //$NON-NLS-1$
	}

	/**
	 * Sends the file names and comment. A failed RPC is silently dropped, so in form mode the form
	 * is never submitted. On success, drag-and-drop mode returns at once, while form mode submits
	 * the form.
	 */
	protected void sendFileComments(List<String> items, final String comment, final boolean submitForm) {
		uploadService.setFileComment(items, comment, new AsyncCallback<Void>() {
			@Override
			public void onFailure(Throwable caught) {
			}

			@Override
			public void onSuccess(Void result) {
				if(!submitForm) // if submitForm==false, then it means the call is for DND upload
					return;

				try{
					// Submitting fires the form's submit handler, which checks the file name and
					// opens the status window.
					formPanel.submit();
				} catch (Exception e) {
					Window.alert(StringDecoder.decode("")); //$NON-NLS-1$
					statusWindow.hide();
				}
			}
		});
	}
		
	/**
	 * Shows the status window and sets up a Timer object that calls the getUploadingFileStatus method of
	 * the server once per second to get the upload status. 
	 */
	protected void displayUploadStatusWindow(){
		// Later calls reuse the same window and reset its running flag and file-name text.
		if(statusWindow==null) 
			statusWindow = new FileUploadStatusWindow(this);

		// Since this is a new status window, let's clean it up.
		statusWindow.setRunning(true);
		statusWindow.setFileNameText(StringDecoder.decode("")); //$NON-NLS-1$
		statusWindow.setPopupPositionAndShow(
				new PopupPanel.PositionCallback() {
					@Override
					public void setPosition(int offsetWidth, int offsetHeight) {
						// Centers the popup. For example, a client width of 1024 and a popup width
						// of 400 give left = (1024 - 400) / 2 = 312.
						int left = (Window.getClientWidth() - offsetWidth) / 2;
						int top = (Window.getClientHeight() - offsetHeight) / 2;
						statusWindow.setPopupPosition(left, top);
					}
				});

		// This timer will be called every second to get the upload status information from the server
		Timer timer = new Timer() {
			// Each tick sends one status RPC without waiting for the previous one. The running
			// check comes after that send, so one more request goes out on the tick that stops the
			// timer.
			@Override
			public void run() {
				uploadService.getUploadingFileStatus(
						new AsyncCallback<UploadingFileStatus>() {
							@Override
							public void onFailure(Throwable caught) {
								// A failed status call hides the popup and opens the failure URL
								// if one is set.
								statusWindow.hide();
								if(configParams.getFailureUrl()!=null && configParams.getFailureUrl().length()>0)
									Window.open( configParams.getFailureUrl(), StringDecoder.decode(""), "");
							}
							@Override
							public void onSuccess(UploadingFileStatus result) {
								if(result==null) {
									// A null status means that the upload has finished.
									statusWindow.hide();
									if(configParams.getSuccessUrl()!=null && configParams.getSuccessUrl().length()>0)
										Window.open( configParams.getSuccessUrl(), StringDecoder.decode(""), "");
									return;
								}

								// The server's status fields are copied into the window. The
								// percentage is narrowed to int by the cast for the progress
								// value.
								String speedValueStr = result.getApproximateSize();
								statusWindow.setFileNameText(result.getFileName());
								statusWindow.setFileSizeText(speedValueStr);
								statusWindow.setTransferredText(result.getTransferredSoFar());
								
								statusWindow.setPercentCompleteText(result.getPercentDoneString(), 
										(int) result.getPercentDone(),
										result.getTimeElapsed(), 
										result.getTimeRemaining(), 
										result.getSpeed());
							}
						});

				if(!statusWindow.isRunning())
					cancel();
			} // run
		};
		// Runs every 1000 ms; the first run comes one second after scheduling.
		timer.scheduleRepeating(1*1000); // updates the status once every second.
	}
	
	/**
	 * Asks the server to abort the uploads of the given session, passing two decoded form-field
	 * arguments. Both outcomes are ignored, so the caller gets no confirmation.
	 */
	@Override
	public void abortUploads(String iSessionID) {
		uploadService.abortUploads(
				StringDecoder.decode(""), 
				StringDecoder.decode(""), 
				iSessionID, 
				new AsyncCallback<Void>() {
					@Override
					public void onFailure(Throwable caught) {
						// Errors are ignored.
					}
					@Override
					public void onSuccess(Void result) {
					}
				});
	}
	
	/**
	 * On success it stores the configuration, builds the chosen widget and adds it to the root
	 * panel whose id is decoded here. On failure only an alert is shown, and no widget is built.
	 */
	private void initialize() {
		uploadService.getConfigParameters(new AsyncCallback<ConfigParamHolder>() {
			@Override
			public void onFailure(Throwable caught) {
				if(caught instanceof AFEException)
					showMessage("", caught.getMessage()); //$NON-NLS-1$
				else
					showMessage("", caught.getMessage()); //$NON-NLS-1$
			}
			@Override
			public void onSuccess(ConfigParamHolder result) {
				configParams = result;
				Widget widget = createUploadWidget();
				RootPanel.get(StringDecoder.decode("")).add(widget); //$NON-NLS-1$
			}
		});
	}
	
	/**
	 * The drag-and-drop flag from the server decides which of the two widgets is built.
	 */
	private Widget createUploadWidget() {
		if(configParams.isAllowDragDropFileUpload())
			return createDragDropWidget();
		else
			return createFormWidget();
	}
	
	/**
	 * Builds the queue-based upload UI: an optional comment box, a drop label and the Uploader's
	 * select button, with handlers that upload the queued files one after another.
	 */
	private Widget createDragDropWidget() {

		VerticalPanel vPanel = new VerticalPanel();
		final TextArea textArea2 = new TextArea();
		
		// Whether or not the browser supports drag events, only the label text and style change;
		// the drop handlers are still attached.
		if (DragDropEventBase.isSupported()) {
			dropLabel = new Label(configParams.getDndUploadLabelMessage());
			dropLabel.setStyleName(configParams.getLandingAreaStyleName());
		} else {
			dropLabel = new Label(configParams.getDndUploadWhenNotSupported());
			dropLabel.setStyleName(StringDecoder.decode("")); //$NON-NLS-1$
		}

		// getUploadUrl runs once here, so a single CSRF value is used for every file this widget
		// uploads. The select button is a 61x22 image under the module base URL.
		uploader.setUploadURL(configParams.getUploadUrl())
				.setButtonImageURL(GWT.getModuleBaseURL() + StringDecoder.decode(""))
				.setButtonWidth(61).setButtonHeight(22)
				.setButtonCursor(Uploader.Cursor.HAND)
				.setButtonAction(Uploader.ButtonAction.SELECT_FILES);

		// Runs for each file. The comment RPC is not awaited before the upload proceeds, and the
		// status window is shown or reset for every file.
		uploader.setUploadStartHandler(new UploadStartHandler() {
			public boolean onUploadStart(UploadStartEvent event) {
				List<String> items = new ArrayList<String>();
				items.add(event.getFile().getName());
				// Send out comments...
				sendFileComments(items, textArea2.getText(), false);
				uploadedFileNames.add(event.getFile().getName());
				
				// Then, display the status window
				displayUploadStatusWindow();
				return true;
			}
		});

		// This completion handle will get called when the upload is complete.
		uploader.setUploadCompleteHandler(
				new UploadCompleteHandler() {
					// startUpload begins the next queued file. When no files remain queued, the
					// popup is hidden and the success URL, if set, is opened.
					public boolean onUploadComplete(UploadCompleteEvent event) {
						// The list of the finished file's name is not used further.
						List<String> fileNames = new ArrayList<String>();
						fileNames.add(event.getFile().getName());
						
						// Now, start the upload for the next file.
						uploader.startUpload();
						
						if(uploader.getStats().getFilesQueued()==0) {
							// All files have been uploaded so, let's dismiss the dialog window.
							statusWindow.hide();
							if(configParams.getSuccessUrl()!=null && configParams.getSuccessUrl().length()>0)
								Window.open( configParams.getSuccessUrl(), StringDecoder.decode(""), "");
						}
						
						return true;
					}
				});

		uploader.setFileQueueErrorHandler(
				new FileQueueErrorHandler() {
					// Reports the file name, the error code and the library's message in a single
					// alert.
					public boolean onFileQueueError(FileQueueErrorEvent event) {
						Window.alert(
								StringDecoder.decode("")
								+ event.getFile().getName() + StringDecoder.decode("")
								+ event.getErrorCode().toString() + StringDecoder.decode("")
								+ event.getMessage());
						return true;
					}
				});

		uploader.setUploadErrorHandler(
				new UploadErrorHandler() {
					// Same report format as queue errors, but for a failure during transfer.
					public boolean onUploadError(UploadErrorEvent event) {
						Window.alert(
								StringDecoder.decode("")
								+ event.getFile().getName() + StringDecoder.decode("")
								+ event.getErrorCode().toString() + StringDecoder.decode("")
								+ event.getMessage());
						return true;
					}
				});

		uploader.setFileDialogCompleteHandler(
				new FileDialogCompleteHandler() {
					public boolean onFileDialogComplete(
							FileDialogCompleteEvent event) {
						// Starts only when files are queued and none is in progress; the
						// completion handler then chains the rest, so uploads never run side by
						// side.
						if (event.getTotalFilesInQueue() > 0) {
							if (uploader.getStats().getUploadsInProgress() <= 0) {
								uploader.startUpload();
								return true;
							}
						}
						return true;
					}
				});


		dropLabel.addDropHandler(new DropHandler() {
			@Override
			public void onDrop(DropEvent event) {
				// Stops the browser's default handling of the drop, then queues the dropped files
				// and clears the highlight style.
				event.preventDefault();
				uploader.addFilesToQueue(Uploader.getDroppedFiles(event.getNativeEvent()));
				dropLabel.removeStyleName(configParams.getLandingAreaStyleName()+StringDecoder.decode(""));
			}
		});

		dropLabel.addDragOverHandler(new DragOverHandler() {
			@Override
			public void onDragOver(DragOverEvent event) {
				// Drag-over adds a highlight class named from the landing-area style plus a
				// decoded suffix; drag-leave and drop remove it.
				dropLabel.addStyleName(configParams.getLandingAreaStyleName()+StringDecoder.decode(""));
			}
		});

		dropLabel.addDragLeaveHandler(new DragLeaveHandler() {
			@Override
			public void onDragLeave(DragLeaveEvent event) {
				dropLabel.removeStyleName(configParams.getLandingAreaStyleName()+StringDecoder.decode(""));
			}
		});

		// The text area exists even when comments are off, and the start handler still reads its
		// text.
		if(configParams.isAllowComments()){
			textArea2.setCharacterWidth(40);
			textArea2.setVisibleLines(3);
			vPanel.setSpacing(5);
			vPanel.add(new HTML(configParams.getLabelForUserComments()));
			vPanel.add(textArea2);
		}
		// Order: comment label and box, then the drop target, then the uploader's select button.
		vPanel.add(dropLabel);
		vPanel.add(uploader);
		return vPanel;
	}

}
