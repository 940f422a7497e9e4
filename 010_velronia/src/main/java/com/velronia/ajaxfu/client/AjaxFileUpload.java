/*
 * GWT entry point that fetches upload settings from the server, then builds either a drag-and-drop
 * uploader or a plain form upload widget and mounts it in the page. Both widgets send the user's
 * comment for each file through the RPC service, and the form path submits only after that call
 * succeeds. While an upload runs, a centred status popup polls the service once a second for
 * progress and closes on completion or failure, opening a success or failure URL when one is
 * configured. The loaded config is shared state that the widget builders read, so the UI is built
 * only after it arrives.
 */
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
 * Ajax File Upload framework. This class can be included as a module in the
 * project and allows files to be uploaded from the clients machine to the
 * server
 */
public class AjaxFileUpload implements EntryPoint, UploadAbortHandler {

	/**
	 * Created once through deferred binding; every RPC call in this class goes through this proxy.
	 */
	final AjaxFileUploadServiceAsync service = (AjaxFileUploadServiceAsync) GWT.create(AjaxFileUploadService.class);
	/**
	 * Created lazily by displayUploadStatusWindow and reused afterwards; the handlers that hide it
	 * expect that method to have run first.
	 */
	FileUploadStatusWindow fileUploadStatusWindow = null; // Popup panel that will
														  // monitor upload's progress
	ConfigParamHolder config = new ConfigParamHolder();	  // Holds parameters received from the server

	/**
	 * Used only by the drag-and-drop widget; all of its event handlers are wired in
	 * createDragDropWidget.
	 */
	private Uploader uploader = new Uploader();
	/**
	 * Set only when the form widget is built; sendFileComments submits it and loadConfigForForm
	 * sets its action.
	 */
	private FormPanel formPanel;
	private Label dropLabel;
    private List<String> fileNames = new ArrayList<String>(); // Keeps track of all the file names whose upload has started
    	
	protected static final String COMMUNICATION_ERROR = "";

	
	/**
	 * Nothing is drawn here; the UI appears only when the config request returns.
	 */
	public void onModuleLoad() {
		loadConfigAndInitUi();
	}

	/**
	 * Shows the message alone when the prefix is null or blank, otherwise one alert joining the
	 * prefix, a decoded fixed string and the message.
	 */
	private void showAlert(String prefix, String message) {
		if (prefix==null || prefix.trim().length()==0)
			Window.alert(message);
		else
			Window.alert(new StringBuilder(prefix).append(StringDecoder.decode("")).append(message).toString());
	}

	/**
	 * Builds the drag and drop upload widget.
	 */
	private Widget createDragDropWidget(){
		// This is where the widget will be added
		final VerticalPanel panel = new VerticalPanel();
		
		// Final so the upload-start handler can read it; it joins the panel only when comments are
		// allowed, but its text is sent either way.
		final TextArea commentArea = new TextArea();
		// The label is the drop target in both cases and the drop handlers are attached
		// regardless; only its text and style depend on browser support.
		if(DragDropEventBase.isSupported()) {
			// Drag/Drop is Supported
			dropLabel = new Label(config.getDndUploadLabelMessage());
			dropLabel.setStyleName(config.getLandingAreaStyleName());
		} else {
			// Drag/Drop is Not Supported
			dropLabel = new Label(config.getDndUploadWhenNotSupported());
			dropLabel.setStyleName(StringDecoder.decode(""));
		}
		
		// The upload URL is read once here, and getUploadUrl appends a freshly generated token
		// when a CSRF parameter is configured, so this uploader keeps that one token.
		uploader.setUploadURL(config.getUploadUrl())
		.setButtonImageURL(new StringBuilder(GWT.getModuleBaseURL()).append(StringDecoder.decode("")).toString())
		.setButtonWidth(61)
		.setButtonHeight(22)
		.setButtonCursor(Uploader.Cursor.HAND)
		.setButtonAction(Uploader.ButtonAction.SELECT_FILES);
		
		// Runs as each queued file begins: sends that file's comment without form submission,
		// records the name and shows the status popup.
		uploader.setUploadStartHandler(new UploadStartHandler() {
						
			public boolean onUploadStart(UploadStartEvent event) {
				ArrayList<String> fileNames = new ArrayList<String>(); // Array list to hold all the files
				fileNames.add(event.getFile().getName());
				sendFileComments(fileNames, commentArea.getText(), false); // Send the comments associated with these file names
                AjaxFileUpload.this.fileNames.add(event.getFile().getName());

                // Called once per file, so each start shows the popup again and schedules another
                // one-second polling timer.
                displayUploadStatusWindow();
				return true;
			}
		});
		
		uploader.setUploadCompleteHandler(new UploadCompleteHandler() {

			// After one file finishes it starts the next queued file; when none remain it hides
			// the popup and opens the success URL if one is set.
			public boolean onUploadComplete(UploadCompleteEvent event) {
				ArrayList<String> fileNames = new ArrayList<String>();
				fileNames.add(event.getFile().getName());

                // Start the next queued upload; close the status window once the queue is empty
                uploader.startUpload();

                // Zero queued files means nothing further will start, so the whole batch is
                // treated as finished.
                if(uploader.getStats().getFilesQueued() == 0) {
                    fileUploadStatusWindow.hide();
                    if (config.getSuccessUrl()!=null  && config.getSuccessUrl().length()>0) {
                        Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
                    }
                }


				return true;
			}
		});
		uploader.setFileQueueErrorHandler(new FileQueueErrorHandler() {
			// The alert joins the file name, error code and message, separated by decoded fixed
			// strings.
			public boolean onFileQueueError(FileQueueErrorEvent event) {
				Window.alert(new StringBuilder(StringDecoder.decode("")).append(event.getFile().getName()).append(StringDecoder.decode("")).append(event.getErrorCode().toString()).append(StringDecoder.decode("")).append(event.getMessage()).toString());
				return true;
			}
		});
		uploader.setUploadErrorHandler(new UploadErrorHandler() {
			// Same alert layout as the queue-error handler, for failures during the transfer
			// itself.
			public boolean onUploadError(UploadErrorEvent event) {
				Window.alert(new StringBuilder(StringDecoder.decode("")).append(event.getFile().getName()).append(StringDecoder.decode("")).append(event.getErrorCode().toString()).append(StringDecoder.decode("")).append(event.getMessage()).toString());
				return true;
			}
		});
		uploader.setFileDialogCompleteHandler(new FileDialogCompleteHandler() {
			// Starts uploading as soon as the dialog adds files, but only when nothing is already
			// in progress; otherwise the completion handler picks up the queue.
			public boolean onFileDialogComplete(FileDialogCompleteEvent event) {
				if(event.getTotalFilesInQueue() > 0 && uploader.getStats().getUploadsInProgress() <= 0) {
					uploader.startUpload();
				}
				return true;
			}
		});
		
        dropLabel.addDropHandler(new DropHandler() {
            public void onDrop(DropEvent event) {
                // Keeps the browser from handling the dropped file itself so the uploader can
                // queue it.
                event.preventDefault();
                uploader.addFilesToQueue(Uploader.getDroppedFiles(event.getNativeEvent()));
                // Removes the hover style that onDragOver adds; String.valueOf turns a null style
                // name into text instead of throwing, so the built names still match.
                dropLabel.removeStyleName(new StringBuilder(String.valueOf(config.getLandingAreaStyleName())).append(StringDecoder.decode("")).toString());
            }
        });
        dropLabel.addDragOverHandler(new DragOverHandler() {
            public void onDragOver(DragOverEvent event) {
                dropLabel.addStyleName(new StringBuilder(String.valueOf(config.getLandingAreaStyleName())).append(StringDecoder.decode("")).toString());
            }
        });
        dropLabel.addDragLeaveHandler(new DragLeaveHandler() {
            public void onDragLeave(DragLeaveEvent event) {
                dropLabel.removeStyleName(new StringBuilder(String.valueOf(config.getLandingAreaStyleName())).append(StringDecoder.decode("")).toString());
            }
        });

        // The comment label falls back to a default text in ConfigParamHolder when none is set.
        if(config.isAllowComments()) {
        	commentArea.setCharacterWidth(40);
        	commentArea.setVisibleLines(3);
			panel.setSpacing(5);
			panel.add(new HTML(config.getLabelForUserComments()));
			panel.add(commentArea);
        }
		// Panel order is comments first, then the drop label, then the uploader's select button.
		panel.add(dropLabel);
        panel.add(uploader);

        return panel;
	}

	private Widget createUploadWidget() {
		// The choice is made once at load, from the server's drag-and-drop flag.
		return config.isAllowDragDropFileUpload()?createDragDropWidget():createFormWidget();
	}
	
	/**
	 * This method is where the FileUpload widget is created for simulation of
	 * normal browser based file upload process
	 */
	private Widget createFormWidget() {
		
		// The form's encoding and method are set before any submit can happen.
		formPanel = new FormPanel();
		formPanel.setEncoding("");
		formPanel.setMethod(StringDecoder.decode(""));
		// Accept-charset is set on the underlying DOM element; any Throwable is swallowed so the
		// widget still builds.
		try {
			FormElement fe = FormElement.as(formPanel.getElement());
			fe.setAcceptCharset("");
		} catch (Throwable t) {
			// Browser does not support this.
			// Ignore it
		}
				
		VerticalPanel panel = new VerticalPanel();
		final FileUpload fileUpload = new FileUpload();
		final TextArea comments = new TextArea();
		// Clicking does not submit directly: it sends the chosen file name and comment first, and
		// sendFileComments submits the form once that call succeeds.
		final Button button = new Button(StringDecoder.decode(""), new ClickHandler() {
			public void onClick(ClickEvent event) {
				ArrayList<String> fileNames = new ArrayList<String>();
				fileNames.add(fileUpload.getFilename()); // Send the file name associated with this upload
				sendFileComments(fileNames, comments.getText(), true);
			}
		});
		button.setTitle(StringDecoder.decode(""));
		// The name set here is the field name the file is posted under when the form submits.
		fileUpload.setName(StringDecoder.decode(""));
		fileUpload.setStyleName(StringDecoder.decode(""));
		button.setStyleName(StringDecoder.decode(""));
		
		panel.add(new HTML(StringDecoder.decode("")));
		panel.add(fileUpload);
		panel.add(new HTML(StringDecoder.decode("")));
		panel.add(button);
		panel.add(new HTML(StringDecoder.decode("")));
		comments.setCharacterWidth(40);
		comments.setVisibleLines(5);
		panel.add(comments);
		
		formPanel.addSubmitHandler(new FormPanel.SubmitHandler() {
			public void onSubmit(FormPanel.SubmitEvent event) {
				// An empty selection is cancelled with an alert, so the status popup opens only
				// for a real submit.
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
				// Depends on onSubmit having opened the popup before the form was posted.
				fileUploadStatusWindow.hide();  // Hide the status window
				if (config.getSuccessUrl()!=null  && config.getSuccessUrl().length()>0)	
					Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
			}
		});
		
		formPanel.setWidget(panel);
		if (config == null) {
			// the config object may not be filled up yet, because the async callback hasn't completed
			loadConfigForForm();
		} else {
			// Reading the URL here generates its CSRF token once for this form.
			formPanel.setAction(config.getUploadUrl());
		}
		return formPanel;
	}

	// submitForm is false for Drag and Drop uploads. For Normal Form Submission,
	// the comments are sent first, and then the form is submitted
	protected void sendFileComments(List<String> fileNames, String comment, final boolean submitForm) {
		// Form submission happens only in onSuccess, so if this call fails the form is not
		// submitted.
		service.setFileComment(fileNames, comment, new AsyncCallback<Void>() {
			public void onFailure(Throwable caught) {
			}
			public void onSuccess(Void result) {
				
				// Drag-and-drop uploads are driven by the uploader, so there is nothing more to
				// do.
				if (!submitForm) return;
				
				// Form upload: submit the form once the comments have been sent
				try {
					// submit() fires the SubmitHandler, which checks the file name and opens the
					// status popup.
					formPanel.submit();
				} catch (Exception e) {
					Window.alert(StringDecoder.decode(""));
					fileUploadStatusWindow.hide();  // Hide the status window
				}	
				
			}
		});
	}


	/**
	 * Shows the progress popup centred in the window, then polls the service every 1000 ms until
	 * the popup stops running.
	 */
	protected void displayUploadStatusWindow() {
    	// Created once, then the same popup serves every later upload.
    	if (fileUploadStatusWindow==null) 
			fileUploadStatusWindow = new FileUploadStatusWindow(AjaxFileUpload.this); 
		fileUploadStatusWindow.setRunning(true);
		fileUploadStatusWindow.setFileNameText(StringDecoder.decode(""));
		
		fileUploadStatusWindow.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			public void setPosition(int offsetWidth, int offsetHeight) {
				// Centres the popup: a 400x200 popup in a 1000x800 window gives left (1000-400)/2
				// = 300 and top (800-200)/2 = 300.
				int left = (Window.getClientWidth() - offsetWidth) / 2;
				int top = (Window.getClientHeight() - offsetHeight) / 2;
				fileUploadStatusWindow.setPopupPosition(left, top);
			}
		});
		
		Timer statusTimer = new Timer() {
			public void run() {
				// Create an async callback
				AsyncCallback<UploadingFileStatus> uploadingFileStatusCallback = new AsyncCallback<UploadingFileStatus>() {
					
					public void onSuccess(UploadingFileStatus result) {
						// A null status marks the end of the upload.
						if (result==null) {
							// This is null only when the request has finished. So close the window
							fileUploadStatusWindow.hide();  // Hide the status window
							if (config.getSuccessUrl()!=null  && config.getSuccessUrl().length()>0)	
								Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
						} else {
							String fileSize = result.getApproximateSize();
							fileUploadStatusWindow.setFileNameText(result.getFileName());
							fileUploadStatusWindow.setFileSizeText(fileSize);
							fileUploadStatusWindow.setTransferredText(result.getTransferredSoFar());
							
							// The percent arrives both as display text and as a number cast to
							// int.
							fileUploadStatusWindow.setPercentCompleteText(
									result.getPercentDoneString()
									, (int) result.getPercentDone()
									, result.getTimeElapsed()
									, result.getTimeRemaining()
									, result.getSpeed());
						}
					}
					
					// The timer is not stopped here; only the isRunning check below cancels it.
					public void onFailure(Throwable caught) {
						// Hide the status window
						fileUploadStatusWindow.hide(); 
						if (config.getFailureUrl()!=null  && config.getFailureUrl().length()>0)	
							Window.open(config.getFailureUrl(), StringDecoder.decode(""), "");
					}
				};
				
				// The request goes out before the running check, so one final poll is still sent
				// on the tick that cancels the timer.
				service.getUploadingFileStatus(uploadingFileStatusCallback);
				if (!fileUploadStatusWindow.isRunning()) {
					cancel(); // Cancel this timer
				}
			}
		};
		// A new repeating timer is created on every call to this method.
		statusTimer.scheduleRepeating(1000);
		
	}

	@Override
	public void abortUploads(String uploadId) {
			service.abortUploads(StringDecoder.decode(""), StringDecoder.decode(""), uploadId, new AsyncCallback<Void>(){
				public void onFailure(Throwable caught) {
				}
				
				public void onSuccess(Void result) {
				}
			});
	}	

	
	/**
	 * Stores the fetched config, then points the form's action at its upload URL.
	 */
	private void loadConfigForForm() {
		// Load the configuration information from the server
		service.getConfigParameters(new AsyncCallback<ConfigParamHolder>() {
			public void onFailure(Throwable caught) {
				// Both branches show the same alert with the exception's message.
				if( caught instanceof AFEException )
					showAlert(COMMUNICATION_ERROR, caught.getMessage());
				else
					showAlert(COMMUNICATION_ERROR, caught.getMessage());
			}

			public void onSuccess(ConfigParamHolder result) {
				config = result;
				formPanel.setAction(config.getUploadUrl()); // Set the correct action 
			}
			
		});
	}
	
	/**
	 * The widget choice, labels and URLs all come from the config, so it must arrive before
	 * anything is built.
	 */
	private void loadConfigAndInitUi() {
		// Load the configuration information from the server
		service.getConfigParameters(new AsyncCallback<ConfigParamHolder>() {
			public void onFailure(Throwable caught) {
				if( caught instanceof AFEException )
					showAlert(COMMUNICATION_ERROR, caught.getMessage());
				else
					showAlert(COMMUNICATION_ERROR, caught.getMessage());
			}

			public void onSuccess(ConfigParamHolder result) {
				config = result;
				Widget uploadWidget = createUploadWidget();
				// Mounts the widget into the root panel looked up by a decoded id.
				RootPanel.get(StringDecoder.decode("")).add(uploadWidget);
			}
		});
	}
	
}
