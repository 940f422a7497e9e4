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
 * GWT entry point of the file upload widget.
 */
public class AjaxFileUpload implements EntryPoint, UploadAbortHandler {

	private List<String> fileNames = new ArrayList<String>();
	
	/**
	 * Create a remote service proxy to talk to the server-side ajax file upload service.
	 */
	final AjaxFileUploadServiceAsync service = (AjaxFileUploadServiceAsync) GWT.create(AjaxFileUploadService.class);

	private Uploader uploader;
	
	/**
	 * This holds the status of the file being uploaded such as the percentage uploaded 
	 *  so far and time elapsed. This gets obtained from the server by the client and gets 
	 *  displayed.
	 */
	FileUploadStatusWindow statusWindow = null;

	private FormPanel form;

	
	/* -----------------------------------------------------------------------------
	                         C O N F I G U R A T I O N
	 ----------------------------------------------------------------------------- */
	/**
	 * Configuration which is loaded from the server
	 */
	ConfigParamHolder config = new ConfigParamHolder();

	private Label dropLabel;

	protected static final String COMMUNICATION_ERROR = "";


	/**
	 * Load the latest configuration parameters
	 */
	private void loadConfigAndShow() {
		service.getConfigParameters(new AsyncCallback<ConfigParamHolder>() {
			public void onSuccess(ConfigParamHolder param) {
				config = param;
				Widget w = createUploadWidget();
				RootPanel.get(StringDecoder.decode("")).add(w);
			}

			public void onFailure(Throwable caught) {
				if (caught instanceof AFEException) {
					showMessage("", caught.getMessage());
				} else {
					showMessage("",	caught.getMessage());
				}
			}
		});
	}


	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		loadConfigAndShow();
	}

	public AjaxFileUpload() {
		uploader = new Uploader();
	}


	/* -----------------------------------------------------------------
	                  F i l e   U p l o a d   P a n e l s 
	 ----------------------------------------------------------------- */
	/**
	 * Create a drag & drop panel in case it is supported. Else create a dialog 
	 *  where user can specify multiple files for upload.
	 */
	private Widget buildDragDropPanel() {

		VerticalPanel mainPanel = new VerticalPanel();
		final TextArea comments = new TextArea();

		if (DragDropEventBase.isSupported()) {	  
			dropLabel = new Label(config.getDndUploadLabelMessage());
			dropLabel.setStyleName(config.getLandingAreaStyleName());
		} else {
			dropLabel = new Label(config.getDndUploadWhenNotSupported());
			dropLabel.setStyleName(StringDecoder.decode(""));	    
		}		

		uploader
		.setUploadURL(config.getUploadUrl())
		.setButtonImageURL(GWT.getModuleBaseURL() + StringDecoder.decode(""))
		.setButtonWidth(61)
		.setButtonHeight(22)
		.setButtonCursor(Uploader.Cursor.HAND)
		.setButtonAction(Uploader.ButtonAction.SELECT_FILES)
		.setUploadStartHandler(new UploadStartHandler() {
			public boolean onUploadStart(UploadStartEvent event) {
				List<String> fn = new ArrayList<String>();
				fn.add(event.getFile().getName());
				sendFileComments(fn , comments.getText(), false);
				AjaxFileUpload.this.fileNames.add(event.getFile().getName());
				displayUploadStatusWindow();
				return true;
			}
		}).setUploadCompleteHandler(new UploadCompleteHandler() {
			public boolean onUploadComplete(UploadCompleteEvent uploadCompleteEvent) {
				List<String> items = new ArrayList<String>();
				items.add(uploadCompleteEvent.getFile().getName());
				uploader.startUpload();

				if (uploader.getStats().getFilesQueued() == 0) {
					statusWindow.hide();
					if (config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0) {
						Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
					}
				}
				return true;
			}
		})		
		.setFileQueueErrorHandler(new FileQueueErrorHandler() {
			public boolean onFileQueueError(FileQueueErrorEvent event) {
				Window.alert(StringDecoder.decode("") + event.getFile().getName() + StringDecoder.decode("") + event.getErrorCode().toString() + StringDecoder.decode("") + event.getMessage());
				return true;
			}
		}).setUploadErrorHandler(new UploadErrorHandler() {
			public boolean onUploadError(UploadErrorEvent event) {
				Window.alert(StringDecoder.decode("")+event.getFile().getName()+StringDecoder.decode("")+event.getErrorCode().toString()+StringDecoder.decode("")+event.getMessage());
				return true;
			}
		}).setFileDialogCompleteHandler(new FileDialogCompleteHandler() {
			public boolean onFileDialogComplete(FileDialogCompleteEvent fileDialogCompleteEvent) {
				if (fileDialogCompleteEvent.getTotalFilesInQueue() > 0 && uploader.getStats().getUploadsInProgress() <= 0) {
					uploader.startUpload();
				}
				return true;
			}
		});




		// Drop event
		dropLabel.addDropHandler(new DropHandler() {
			public void onDrop(DropEvent event) {
				event.preventDefault();
				uploader.addFilesToQueue(Uploader
						.getDroppedFiles(event.getNativeEvent()));
				dropLabel.removeStyleName(config.getLandingAreaStyleName() +  StringDecoder.decode(""));
			}
		});

		// DragOver event
		dropLabel.addDragOverHandler(new DragOverHandler() {
			public void onDragOver(DragOverEvent event) {
				dropLabel.addStyleName(config.getLandingAreaStyleName() + StringDecoder.decode(""));
			}
		});

		// DragLeave event
		dropLabel.addDragLeaveHandler(new DragLeaveHandler() {
			public void onDragLeave(DragLeaveEvent event) {
				dropLabel.removeStyleName(config.getLandingAreaStyleName() + StringDecoder.decode(""));
			}
		});

		if (config.isAllowComments()) {
			comments.setCharacterWidth(40);
			comments.setVisibleLines(3); 
			mainPanel.setSpacing(5);
			mainPanel.add(new HTML(config.getLabelForUserComments()));
			mainPanel.add(comments);
		}
		
		mainPanel.add(dropLabel);
		mainPanel.add(uploader);

		return mainPanel;
	}


	/**
	 * Creates the drag & drop panel or the upload form, depending on the configuration.
	 */
	private Widget createUploadWidget() {	
		if (config.isAllowDragDropFileUpload() ) {
			return buildDragDropPanel(); 
		} else {
			return createFormWidget(); 	
		} 
	}


	/* ----------------------------------------------------------------------
                         S e r v e r   F u n c t i o n s
	 ---------------------------------------------------------------------- */

	/**
	 * Send the comments to the server for the attached files. Note in the case of a DnD
	 *  widget, each file is sent to the server independently of each other. In contrast,
	 *  in the Form based upload, the form gets submitted once the comment has been sent.
	 *  
	 * @param fileNames list of file names for which this comment applies to
	 * @param comment string containing the comment on this file
	 * @param submitForm true to submit the upload form after the comment was sent
	 */
	protected void sendFileComments(List<String> fileNames, String comment, final boolean submitForm) {
		service.setFileComment(fileNames, comment, new AsyncCallback<Void>() {
			public void onSuccess(Void result) {
				if (!submitForm) {
					return;
				}
				try {
					form.submit();
				} catch (Exception  ex) {
					Window.alert(StringDecoder.decode(""));
					statusWindow.hide();
				}
			}
			public void onFailure(Throwable caught) {
			} }
		);
	}


	/**
	 * Asks the server to abort the uploads of the given files.
	 */
	@Override
	public void abortUploads(String fileNameCSV) {

		AsyncCallback<Void> abortUploadsCallback = new AsyncCallback<Void>() {
			public void onSuccess(Void result) {
			}
			public void onFailure(Throwable caught) {
			}
		};
		
		service.abortUploads(StringDecoder.decode(""), StringDecoder.decode(""), fileNameCSV, abortUploadsCallback);
	}


	/* -----------------------------------------------------------------
	                     F O R M  I M P L E M E N T A T I O N
	 ----------------------------------------------------------------- */
	
	/**
	 * Load the latest configuration parameters. This gets called only in the case
	 *  of the form based submission.
	 */
	private void loadFormConfig() {
		service.getConfigParameters(new AsyncCallback<ConfigParamHolder>() {
			public void onSuccess(ConfigParamHolder param) {
				config = param;
				/* the form may be created already. lets set the action value */
				form.setAction(config.getUploadUrl());
			}

			public void onFailure(Throwable caught) {
				if (caught instanceof AFEException) {
					showMessage("", caught.getMessage());
				} else {
					showMessage("",	caught.getMessage());
				}
			}
		});
	}


	/**
	 * Create a form with a file upload field, a send button and a comment area.
	 *  We use this panel when drag & drop upload is not enabled in the configuration.
	 */
	private Widget createFormWidget() {
		form = new FormPanel();
		form.setEncoding("");
		form.setMethod(StringDecoder.decode(""));
		
		try {
		FormElement fe = FormElement.as(form.getElement());
			fe.setAcceptCharset("");
		} catch (Throwable t) {}
		
		VerticalPanel vPanel = new VerticalPanel();
		final FileUpload fileInput = new FileUpload();
		final TextArea comments = new TextArea();
		
		Button uploadButton = new Button(StringDecoder.decode(""), new ClickHandler() {
			public void onClick(ClickEvent event) {
				ArrayList<String> al = new ArrayList<String>();
				al.add(fileInput.getFilename());
				sendFileComments(al, comments.getText(), true);
			}
		});
		uploadButton.setTitle(StringDecoder.decode(""));
		
		fileInput.setName(StringDecoder.decode(""));
		// CSS Styles
		fileInput.setStyleName(StringDecoder.decode(""));
		uploadButton.setStyleName(StringDecoder.decode(""));
		 
		vPanel.add(new HTML(StringDecoder.decode("")));
		vPanel.add(fileInput);
		vPanel.add(new HTML(StringDecoder.decode("")));
		vPanel.add(uploadButton);
		vPanel.add(new HTML(StringDecoder.decode("")));
		comments.setCharacterWidth(40);
		comments.setVisibleLines(5); 
		vPanel.add(comments);
		
		form.addSubmitHandler(new FormPanel.SubmitHandler() {
			public void onSubmit(FormPanel.SubmitEvent event) {
				
				// This event is fired just before the form is submitted.
				if (fileInput.getFilename().length() == 0) {
					Window.alert(StringDecoder.decode(""));
					event.cancel();
				} else {
					displayUploadStatusWindow();
				}
			}
		});
		
		form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
	      public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
	        //	This event is fired after a successful form submission has been made.
	    	  statusWindow.hide();
	    	  if (config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0) {
	    		  Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
	    	  }
	      }
	    });
		
		form.setWidget(vPanel);
		if (config == null) {
			loadFormConfig();
		} else {
			form.setAction(config.getUploadUrl());
		}
		return form;
	}
	
	/* ------------------------------------------------------------------
	                    C l i e n t   H e l p e r   M e t h o d s
	 ------------------------------------------------------------------ */
	/**
	 * This displays the Upload status window and asks the server for file upload status.
	 *  The server is asked as long as the file upload is running. Once done, the user
	 *  is navigated to the success_url as specified in configuration.
	 */
	protected void displayUploadStatusWindow() {
		if (statusWindow == null) {
			statusWindow = new FileUploadStatusWindow(this);
		}
		statusWindow.setRunning(true);
		statusWindow.setFileNameText(StringDecoder.decode(""));
		statusWindow.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			public void setPosition(int offsetWidth, int offsetHeight) {
				int left = (Window.getClientWidth() - offsetWidth) / 2;
				int top =  (Window.getClientHeight() - offsetHeight) / 2;
				statusWindow.setPopupPosition(left, top); 
			}
		});
		
		Timer timer = new Timer() {

			/*
			 * Poll the server for the upload status at a set interval.
			 */
			@Override
			public void run() {
				// Now ask the server for status on the file being uploaded
				service.getUploadingFileStatus(new AsyncCallback<UploadingFileStatus>() {

					@Override
					public void onSuccess(UploadingFileStatus result) {
						if (result == null) {
							statusWindow.hide();
							
							if (config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0) {
								Window.open(config.getSuccessUrl(), StringDecoder.decode(""), "");
							}
						} else {
							String approximateSize = result.getApproximateSize();
							statusWindow.setFileNameText(result.getFileName());
							statusWindow.setFileSizeText(approximateSize);
							statusWindow.setTransferredText(result.getTransferredSoFar());
							statusWindow.setPercentCompleteText(result.getPercentDoneString(), (int)result.getPercentDone(),   result.getTimeElapsed(), result.getTimeRemaining(), result.getSpeed());
						}
					} // onSuccess
					
					@Override
					public void onFailure(Throwable caught) {
						statusWindow.hide();
						if (config.getFailureUrl() != null && config.getFailureUrl().length() > 0) {
							Window.open(config.getFailureUrl(), StringDecoder.decode(""), "");
						}
					} // onFailure
					
				});

				if (!statusWindow.isRunning()) {
					cancel();
				}
			}

		};
		timer.scheduleRepeating(1000);
	}


	/**
	 * Utility method. Displays the value of caught exception as a message on the page.
	 * 
	 * @param title The title to show
	 * @param message The message to show
	 */
	private void showMessage(String title, String message) {
		if (title == null || title.trim().length() == 0) {
			Window.alert(message);
		} else {
			Window.alert(title + StringDecoder.decode("") + message);
		}
	}	
}
