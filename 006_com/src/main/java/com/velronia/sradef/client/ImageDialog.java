/*
 * A modal dialog lets the user pick an image URL, either typed or chosen from a list built from
 * UrlOption entries, and shows a preview of the chosen one. When Done is pressed with a non-empty
 * URL, it posts that URL with the editor's current HTML as a URL-encoded form, and a 200 response
 * replaces the editor's HTML with the response body. The constructor builds the layout once from
 * the options. showFor must run before Done is pressed, because submitImage reads the editor and
 * post URL that showFor stores.
 */
package com.velronia.sradef.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class ImageDialog extends DialogBox  {
  /**
   * Set by showFor and read by submitImage; both this and postUrl stay null until showFor has been
   * called.
   */
  private RichTextArea _editor;
  private ArrayList<UrlOption> options;
private Image preview;
private String postUrl;
private static final String emptyValue = "";//$NON-NLS-1$
  
  public ImageDialog(ArrayList<UrlOption> _options) {
    // autoHide is false and modal is true, so clicks outside neither close the dialog nor reach
    // other widgets while it is showing.
    super(false, true);
    
    options = _options;
    setText(StringDecoder.decode(""));//$NON-NLS-1$
    setWidget(buildContent());
  }
  
  public void showFor(RichTextArea editor, String _postUrl) {
    _editor = editor;
    postUrl = _postUrl;
    
  	// The image insert into the editor happens at once, before the user chooses anything, and
  	// Cancel does not undo it.
  	editor.getExtendedFormatter().insertImage(emptyValue); 
  	
    center();
    setAnimationEnabled(true);
    show();
  }
  
  public Widget buildContent() {
    FlexTable layout = new FlexTable();
    
    layout.setCellSpacing(6);
    FlexTable.FlexCellFormatter cellFormatter = layout.getFlexCellFormatter();
    
    // Row 0 is a header spanning both columns and centered above the label/widget rows below.
    layout.setHTML(0, 0, StringDecoder.decode(""));//$NON-NLS-1$
    cellFormatter.setColSpan(0, 0, 2);
    cellFormatter.setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
    
    // Create the buttons
    Button done = new Button(emptyValue);
    Button cancel = new Button(StringDecoder.decode(""));//$NON-NLS-1$
    final TextBox imageUrlBox = new TextBox();
    final ListBox urlList = new ListBox(false);
    preview = new Image();
    
    
    done.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
      	String value;
      	
      	// A request is sent only for non-empty text, but the dialog hides in every case, so the
      	// response arrives after the dialog has closed.
      	if((value = imageUrlBox.getText()) != null && value.length() > 0) {
      	  submitImage(value);
      	}
        hide();
      }
    });
    
    cancel.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        hide();
      }
    });
    
    // A fixed first entry comes before the options, so list index i+1 matches options.get(i).
    urlList.addItem(StringDecoder.decode(""), emptyValue);//$NON-NLS-1$
    for(int i=0;i<options.size();i++) {
    	// Each option's URL is both the label and the value; repeated URLs appear as separate
    	// entries.
    	urlList.addItem(options.get(i).getUrl(), options.get(i).getUrl());
    }
    urlList.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// Choosing an entry overwrites the text box and the preview, so Done submits
				// whatever was last picked or typed; typing in the box does not update the
				// preview.
				int selected = urlList.getSelectedIndex(); 
				String value = urlList.getValue(selected);
				imageUrlBox.setText(value);
				preview.setUrl(value);
			}
		});
    
    imageUrlBox.setWidth(StringDecoder.decode(""));//$NON-NLS-1$
    
    // Rows 1 to 4 pair a label in column 0 with a widget in column 1: URL box, URL list, Done
    // button, preview.
    layout.setHTML(1, 0, StringDecoder.decode(""));//$NON-NLS-1$
    layout.setWidget(1, 1, imageUrlBox);

    
    layout.setHTML(2, 0, StringDecoder.decode(""));//$NON-NLS-1$
    layout.setWidget(2, 1, urlList);
    layout.setText(3, 0, emptyValue);
    layout.setWidget(3, 1, done);
    
    
    layout.setHTML(4, 0, StringDecoder.decode(""));//$NON-NLS-1$
    layout.setWidget(4, 1, preview);
    
    
    // Wrap the layout in a decorator panel.
    DecoratorPanel decPanel = new DecoratorPanel();
    decPanel.setWidget(layout);
    return decPanel;
  }

	/**
	 * Sends three form fields (the URL, emptyValue and the editor's whole HTML), encoded by
	 * FormEncoder, to postUrl with a suffix appended.
	 */
	private void submitImage(String url) {
  	String contents = _editor.getHTML();
  	ArrayList<NameValuePair2> list = new ArrayList<NameValuePair2>(3); 
  	list.add(new NameValuePair2(StringDecoder.decode(""), url));//$NON-NLS-1$
  	list.add(new NameValuePair2(StringDecoder.decode(""), emptyValue));//$NON-NLS-1$
  	list.add(new NameValuePair2(StringDecoder.decode(""), contents));//$NON-NLS-1$
  	
  	String paramsEncoded = FormEncoder.encode(list);

  	// URL.encode escapes characters that are illegal in a URL but leaves reserved ones such as /
  	// and ?, so the path and query keep their structure.
  	RequestBuilder reqBuilder = new RequestBuilder(RequestBuilder.POST, URL.encode(postUrl + StringDecoder.decode("")));//$NON-NLS-1$
    try {
			reqBuilder.setHeader("","");//$NON-NLS-1$
			reqBuilder.sendRequest(paramsEncoded, new RequestCallback() {
	      @Override
	      public void onResponseReceived(Request request, Response response) {
	        try {
		      	// Any status other than 200 is dropped with no message, leaving the editor
		      	// unchanged.
		      	if((200 != response.getStatusCode())) return;
		      	_editor.setHTML(response.getText());
	        } catch (Exception e) {
	          // Errors from applying the response text to the editor are shown to the user in an
	          // alert.
	          Window.alert(StringDecoder.decode("") + e.getMessage());//$NON-NLS-1$          
	        }
	      }
	
	      @Override
	      public void onError(Request request, Throwable exception) {
	        // Transport-level failures reported by GWT after sending are shown in an alert.
	        Window.alert(exception.getMessage());
	      }
	    });
	    
		} catch (RequestException e) {
      // sendRequest throws this synchronously when the request cannot be started, so the callback
      // never runs.
      Window.alert(e.getMessage());			
		}
  }
}
