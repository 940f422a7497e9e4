/*
 * Builds the browser upload page once the server's configuration arrives. It offers either a plain
 * form post or a drag-and-drop queue, depending on a config flag. onModuleLoad fetches the config,
 * builds the chosen widget and adds it to the page. Both paths store the user's comment through
 * setFileComment before or as each upload starts. Both also open a status window that a one-second
 * timer refreshes from the server. The constructor creates the Uploader and file list first, so
 * the drag-and-drop builder can configure them later. Success and failure URLs from the config are
 * opened when an upload finishes or polling fails.
 */
package com.velronia.upload;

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

import com.velronia.ajaxfu.client.AFEException;
import com.velronia.ajaxfu.client.AjaxFileUploadService;
import com.velronia.ajaxfu.client.AjaxFileUploadServiceAsync;
import com.velronia.ajaxfu.client.ConfigParamHolder;
import com.velronia.ajaxfu.client.FileUploadStatusWindow;
import com.velronia.ajaxfu.client.UploadAbortHandler;
import com.velronia.ajaxfu.client.UploadingFileStatus;

import unnamed.StringDecoder;

/**
 * This is the entry point class. It builds the UI and sets up event handlers
 * for various buttons.
 */
public class UploadApp implements EntryPoint, UploadAbortHandler 
{

/**
 *  This widget is created to show progress popup.
 */
	FileUploadStatusWindow popup = null;

    /**
     * Used wherever a blank title, encoding, charset or window feature string is passed.
     */
    protected static final String emptyText = "";
	/**
	 * This object is created ahead of time. It is replaced later once the
	 * configuration is read from the server.
	 */
	ConfigParamHolder config = new ConfigParamHolder();


	/**
	 * The object that executes remotely on the web server (via RPC).
	 */
	final AjaxFileUploadServiceAsync service = (AjaxFileUploadServiceAsync) GWT
			.create(AjaxFileUploadService.class);

	/**
	 * Created in the constructor and only configured and added to the page on the drag-and-drop
	 * path.
	 */
	private Uploader uploader;
	/**
	 * Receives the name of each file whose upload starts on the drag-and-drop path.
	 */
	private List<String> queuedFiles;
	private Label dropZone;
	private FormPanel formPanel;


	/**
	 * Shows the progress popup. It also sets up async polling to get
	 * information from server on timed interval.
	 */
	protected void showProgressPopup() 
	{
		// The status window is created on first use and reused for later uploads.
		if (popup == null) 
			popup = new FileUploadStatusWindow(this);
			
		popup.setRunning(true);
		popup.setFileNameText(StringDecoder.decode(""));

		popup.setPopupPositionAndShow(new PopupPanel.PositionCallback() 
		{
			public void setPosition(int offsetWidth, int offsetHeight) 
			{
				// Centres the window, e.g. a 1000-pixel-wide client area and a 400-pixel popup
				// give left = 300.
				int left = (Window.getClientWidth() - offsetWidth) / 2;
				int top = (Window.getClientHeight() - offsetHeight) / 2;
				popup.setPopupPosition(left, top);
			}
		});

		// Each call schedules its own timer, which requests status every 1000 ms.
		new Timer() 
		{
			public void run() 
			{
				service.getUploadingFileStatus(new AsyncCallback<UploadingFileStatus>() 
				{
					public void onFailure(Throwable caught) 
					{
						// A failed status request ends the display and sends the user to the
						// failure URL if one is configured.
						popup.hide();
						if( config.getFailureUrl() != null && config.getFailureUrl().length() > 0 )
							Window.open(config.getFailureUrl(), StringDecoder.decode(""), emptyText);						
					}

					public void onSuccess(UploadingFileStatus result) 
					{
						// A null status is taken to mean no upload is in progress, so the window
						// closes and the success URL, if set, is opened.
						if( result == null )
						{
							popup.hide();
							
							if( config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0 )
								Window.open(config.getSuccessUrl(), StringDecoder.decode(""), emptyText);
						}
						else
						{
							String newStatus = result.getApproximateSize();
							
							popup.setFileNameText(result.getFileName());
							popup.setFileSizeText(newStatus);							
							popup.setTransferredText(result.getTransferredSoFar());

							popup.setPercentCompleteText(result.getPercentDoneString(), (int)result.getPercentDone(), result.getTimeElapsed(), result.getTimeRemaining(), result.getSpeed());
						}
					}
				});

				// The running check follows the request, so the tick that finds the window stopped
				// still sends one last request before cancelling.
				if (!popup.isRunning())
					this.cancel();
			}
		}.scheduleRepeating(1000);
	}

	@Override
	public void abortUploads(String text) 
	{
		// Both outcomes are ignored, so the caller gets no signal whether the abort reached the
		// server.
		service.abortUploads(
				StringDecoder.decode(""), 
				StringDecoder.decode(""),
				text,
				new AsyncCallback<Void>() 
				{
					public void onFailure(Throwable caught) 
					{
					}

					public void onSuccess(Void result) 
					{
					}
				});
	}

	private Widget createContent() 
	{
		// The config must already be loaded, since the flag chooses which uploader widget is
		// built.
		if( config.isAllowDragDropFileUpload() )
			return createDragDropUploader();
		else
			return createFormUploader();
	}


	public UploadApp() 
	{
		// The uploader and queue list must exist before createDragDropUploader configures them.
		setupUploader();
	}
	
	/** 
	 * Loads the configuration parameter from the server 
	 */
	private void loadConfig() 
	{
		service.getConfigParameters(new AsyncCallback<ConfigParamHolder>() 
		{
			public void onFailure(Throwable caught) 
			{
				if (caught instanceof AFEException)
					showMessage(emptyText, caught.getMessage());
				else
					showMessage(emptyText, caught.getMessage());
			}

			public void onSuccess(ConfigParamHolder config) 
			{
				// Replaces the whole config and points the form at the server's upload URL.
				UploadApp.this.config = config;
				formPanel.setAction( UploadApp.this.config.getUploadUrl() );
			}
		});
	}

	/**
	 * Sets up the UI (using simple HTML) and event handlers 
	 */
	private Widget createFormUploader() 
	{
		this.formPanel = new FormPanel();
		formPanel.setEncoding(emptyText);		
		formPanel.setMethod(StringDecoder.decode(""));
		
		// Try to set the accept charset.
		try 
		{
			// Any failure while setting the accept-charset is swallowed, so the form is still
			// built.
			FormElement fe = FormElement.as(formPanel.getElement());
			fe.setAcceptCharset(emptyText);
		} 
		catch (Throwable ignored) 
		{
		}

		// Create a panel to hold all of the form widgets.
		VerticalPanel panel = new VerticalPanel();

		final FileUpload fileUpload = new FileUpload();
		final TextArea textArea = new TextArea();

		Button button = new Button(StringDecoder.decode(""), new ClickHandler() 
			{
				public void onClick(ClickEvent event) 
				{
					// The click does not submit directly: sendFiles first stores the comment for
					// this one file name, and its success callback submits the form.
					ArrayList<String> list = new ArrayList<String>();
					list.add( fileUpload.getFilename() );

					sendFiles(list, textArea.getText(), true);
				}
			});

		button.setTitle(StringDecoder.decode(""));

		fileUpload.setName(StringDecoder.decode(""));
		fileUpload.setStyleName(StringDecoder.decode(""));
		button.setStyleName(StringDecoder.decode(""));
		

		panel.add(new HTML(StringDecoder.decode("")));
		panel.add(fileUpload);
		panel.add(new HTML(StringDecoder.decode("")));
		panel.add(button);
		panel.add(new HTML(StringDecoder.decode("")));

		textArea.setCharacterWidth(40);
		textArea.setVisibleLines(5);
		panel.add(textArea);

		// Add an event handler to the form.
		formPanel.addSubmitHandler(new FormPanel.SubmitHandler() 
		{
			public void onSubmit(FormPanel.SubmitEvent event) 
			{
				// This event is fired just before the form is submitted. We can take
				// this opportunity to perform validation.
				if (fileUpload.getFilename().length() == 0) 
				{
					Window.alert(StringDecoder.decode(""));
					event.cancel();
					return;
				}
				
				showProgressPopup();
			}
		});

		formPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() 
		{			
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) 
			{
				// The post has finished, so the status window is closed and the success URL opened
				// if configured.
				popup.hide();
				if( config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0 )
					Window.open(config.getSuccessUrl(), StringDecoder.decode(""), emptyText);
			}
		});

		formPanel.setWidget(panel);

		// The server is asked for config only when none is held; otherwise the form's action comes
		// from the current config.
		if( config == null )
			loadConfig();
		else
			formPanel.setAction( config.getUploadUrl() );
		
		return formPanel;
	}

	/**
	 * Sets up the drag and drop uploader 
	 */
	private Widget createDragDropUploader() 
	{
	    VerticalPanel vp = new VerticalPanel();
	    
		final TextArea textArea = new TextArea();

		// The drop zone text comes from the config and depends on whether the browser supports
		// drag-and-drop events.
		if( DragDropEventBase.isSupported() )
		{
		    dropZone = new Label(config.getDndUploadLabelMessage());
		    dropZone.setStyleName(StringDecoder.decode(""));
		}
		else
		{
		    dropZone = new Label(config.getDndUploadWhenNotSupported());
		    dropZone.setStyleName(StringDecoder.decode(""));		    
		}

		// The upload URL is read from config at build time, so the config must already be loaded.
		uploader
	      .setUploadURL(config.getUploadUrl())
	      .setButtonImageURL(GWT.getModuleBaseURL() + StringDecoder.decode(""))
	      .setButtonWidth( 61 ).setButtonHeight( 22 )
	      .setButtonCursor(Uploader.Cursor.HAND)
	      .setButtonAction(Uploader.ButtonAction.SELECT_FILES);
	    
		uploader.setUploadStartHandler(new UploadStartHandler() 
	    {
			// Stores the comment for just this file without submitting any form, records the name
			// and shows the progress window. Returning true lets the upload go ahead.
			public boolean onUploadStart(UploadStartEvent event) 
			{
				List<String> l = new ArrayList<String>();
				l.add( event.getFile().getName() );

				sendFiles(l, textArea.getText(), false);

				queuedFiles.add( event.getFile().getName() );
				
				showProgressPopup();
			    return true;
			}
	    });
		    
		uploader.setUploadCompleteHandler(new UploadCompleteHandler() 
		{
			public boolean onUploadComplete(UploadCompleteEvent event) 
			{
				List<String> l = new ArrayList<String>();
				String fileName = event.getFile().getName();

				// Starting the next upload here makes the queue send files one after another.
				uploader.startUpload();
				l.add( fileName );
				
				// Only once no files remain queued does the window close and the success URL open.
				if( uploader.getStats().getFilesQueued() == 0 )
				{
					popup.hide();				
					if( config.getSuccessUrl() != null && config.getSuccessUrl().length() > 0 )
						Window.open(config.getSuccessUrl(), StringDecoder.decode(""), emptyText);						
				}
				
				return true;
			}			
		});
		
	    uploader.setFileQueueErrorHandler(new FileQueueErrorHandler() {
			// Reports the file name, error code and message; returning true lets the uploader
			// carry on with other files.
			public boolean onFileQueueError(FileQueueErrorEvent event) {
				Window.alert( StringDecoder.decode("") + event.getFile().getName() 
						+ StringDecoder.decode("") + event.getErrorCode().toString()
						+ StringDecoder.decode("") + event.getMessage() );
				return true;
			}
		});
		
		uploader.setUploadErrorHandler(new UploadErrorHandler() {
			public boolean onUploadError(UploadErrorEvent event) {
				Window.alert( StringDecoder.decode("") + event.getFile().getName() 
						+ StringDecoder.decode("") + event.getErrorCode().toString()
				 		+ StringDecoder.decode("") + event.getMessage() );
				return true;
			}
		});
		
		uploader.setFileDialogCompleteHandler(new FileDialogCompleteHandler() 
		{
			public boolean onFileDialogComplete(FileDialogCompleteEvent event) {
				// Starts uploading only when files are queued and none is already in progress, so
				// a new selection never starts a second concurrent upload.
				if (event.getTotalFilesInQueue() > 0 && uploader.getStats().getUploadsInProgress() <= 0) {
					uploader.startUpload();					
			    }
				return true;
			}
		});
	    
	    dropZone.addDropHandler(new DropHandler() {
	        public void onDrop(DropEvent event) {
	          // Stops the browser's own handling of the dropped files so they go only to the
	          // uploader queue.
	          event.preventDefault();

	          uploader.addFilesToQueue(Uploader.getDroppedFiles(event.getNativeEvent()));

	          // Removes the highlight style that the drag-over handler adds; drag-leave removes it
	          // as well.
	          dropZone.removeStyleName(StringDecoder.decode(""));
	        }
	    });
	    
	    dropZone.addDragOverHandler(new DragOverHandler() {
	        public void onDragOver(DragOverEvent event) {
	          dropZone.addStyleName(StringDecoder.decode(""));
	        }
	    });

	    dropZone.addDragLeaveHandler(new com.google.gwt.event.dom.client.DragLeaveHandler() {
	        public void onDragLeave(DragLeaveEvent event) {
	          dropZone.removeStyleName(StringDecoder.decode(""));
	        }
	    });
	    
	    // Without this flag the text area is never shown, so its empty text is what sendFiles
	    // stores as the comment.
	    if( config.isAllowComments() )
	    {
	    	textArea.setCharacterWidth(40);
	    	textArea.setVisibleLines(3);
	    	
	    	vp.setSpacing(5);
	    	vp.add( new HTML(config.getLabelForUserComments()));
	    	vp.add( textArea );
	    }
	    
	    vp.add( dropZone );
	    vp.add( uploader );
	    
	    return vp;
	}

	private void setupUploader()
	{
	    queuedFiles = new ArrayList<String>();
	    uploader = new Uploader();
	}
	
	/**
	 * The comment is stored for the given names first. Only on success, and only when startUpload
	 * is true (the form path), is the form submitted. A failed call is ignored, so the form then
	 * never posts.
	 */
	protected void sendFiles(List<String> files, String text, final boolean startUpload) {
		service.setFileComment(files, text,
				new AsyncCallback<Void>() 
				{
					public void onFailure(Throwable caught) 
					{
					}

					public void onSuccess(Void result) 
					{
						if( startUpload )
						{
							try 
							{
								formPanel.submit();
							} 
							catch( Exception ex )
							{
								// If submit throws, the user is alerted and the status window is
								// hidden.
								Window.alert(StringDecoder.decode(""));
								popup.hide();
							}
						}
					}
				});
	}

	private void showMessage(String title, String text) 
	{
		// A blank or null title shows the text alone, which is what both callers here get by
		// passing emptyText.
		if( title == null || title.trim().length() == 0 )
			Window.alert(text);
		else
			Window.alert(title + StringDecoder.decode("") + text);
	}

	
	/**
	 * Performs the initial loading of config file from server and creates the
	 * initial UI
	 */
	private void loadAndRender() 
	{
		service.getConfigParameters(new AsyncCallback<ConfigParamHolder>() 
		{
			public void onSuccess(ConfigParamHolder result) 
			{
				// The config must be set before createContent, because both builders read it.
				config = result;

				Widget widget = createContent();
				// The built widget is added to a page element found by a fixed id.
				RootPanel.get(StringDecoder.decode("")).add(widget);
			}

			public void onFailure(Throwable caught) 
			{
				if (caught instanceof AFEException)
					showMessage(emptyText, caught.getMessage());
				else
					showMessage(emptyText, caught.getMessage());
			}
		});
	}

	/**
	 * This is the entry point. 
	 */
	public void onModuleLoad() 
	{
		// All page building waits for the asynchronous config request made here.
		loadAndRender();
	}
}
