/*
 * Shows a modal dialog that lists image labels. Picking a label fills the text box and the preview
 * image. Confirming posts the chosen image, the placeholder URL and the editor's HTML as a
 * form-encoded request, then replaces the editor's HTML with the response body. openFor must run
 * before a confirm, because it supplies the editor and post URL that submitImage reads, and it
 * inserts the placeholder image into the editor before showing the dialog.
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

/*
This customized Popup dialog class displays a list of images to the user. When an image
is chosen and the confirm button pressed, the image and the editor content are posted to
the server and the RichTextArea content is replaced with the server's response.
 */
public class ImageChooserDialog extends DialogBox {
	
	private ArrayList<ImageItem> images;
	private Image preview;
	/**
	 * The same URL is inserted into the editor by openFor and sent as a request parameter, so the
	 * posted content carries the marker that the parameter names.
	 */
	private static final String PLACEHOLDER_URL = "http://placeholder.example/images/imageHolder.gif";

	private String postUrl;
	private RichTextArea editor;
	
	public ImageChooserDialog(ArrayList<ImageItem> images) {
		// In DialogBox(autoHide, modal), false and true give a modal dialog that closes only
		// through hide().
		super(false, true);
		this.images = images; 
		setText(StringDecoder.xorDecode("")); 
		setWidget(buildPanel());
	}
	
	/**
	 * Reads editor and postUrl, which are null until openFor has been called.
	 */
	private void submitImage(String image) {
		String content = editor.getHTML();
		
		ArrayList<NameValuePair2> parameters = new ArrayList<NameValuePair2> (3);
		parameters.add(new NameValuePair2(StringDecoder.xorDecode(""), image));
		parameters.add(new NameValuePair2(StringDecoder.xorDecode(""), PLACEHOLDER_URL));
		
        parameters.add(new NameValuePair2(StringDecoder.xorDecode(""), content));
				
		String url = postUrl + StringDecoder.xorDecode(""); 	        
        RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, URL.encode(url));
        try {
          builder.setHeader("Content-type", "application/x-www-form-urlencoded");
          // The request runs asynchronously, so the dialog is already hidden when a callback
          // fires.
          builder.sendRequest(QueryStringBuilder.buildQuery(parameters), new RequestCallback() {
            public void onError(Request request, Throwable exception) {
                 Window.alert(exception.getMessage());
            }

            public void onResponseReceived(Request request, Response response) {
              try {
                // Any status other than 200 leaves the editor unchanged, placeholder image
                // included, with no message.
                if (Response.SC_OK != response.getStatusCode())
                    return;
                
                editor.setHTML(response.getText());
              } catch (Exception ex) {
            	  Window.alert(new StringBuilder(StringDecoder.xorDecode("")).append(ex.getMessage()).toString());
              }
            }
          });
        } catch (RequestException ex) {
        	Window.alert(ex.getMessage());
        }		
	}

	/*
	 * Build the dialog contents with a FlexTable widget
	 */
	public Widget buildPanel() {
		final FlexTable contents = new FlexTable();
		contents.setCellSpacing(6);
		FlexTable.FlexCellFormatter cellFormatter = contents.getFlexCellFormatter();
		contents.setHTML(0, 0, StringDecoder.xorDecode("")); 
		cellFormatter.setColSpan(0, 0, 2);
		cellFormatter.setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
		final Button ok = new Button(""); 
		final Button cancel = new Button("Cancel"); 
		final TextBox tb = new TextBox();
		final ListBox lb = new ListBox(false);
		preview = new Image();
		
		// The first entry has an empty value, so selecting it clears the text box and sets an
		// empty preview URL.
		lb.addItem(StringDecoder.xorDecode(""), ""); 
		// Each item's label is used as both the shown text and the value, since the label doubles
		// as the image URL.
		for (int i = 0; i < this.images.size(); i++) 
			lb.addItem(images.get(i).getLabel(),images.get(i).getLabel());
		
		lb.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				// getSelectedIndex gives the chosen row, and its value is the label, which becomes
				// both the typed image and the preview source.
				String image = lb.getValue(lb.getSelectedIndex());
				tb.setText(image);
				preview.setUrl(image);
			}
		});
		
		ok.addClickHandler(new ClickHandler() {
		      public void onClick(ClickEvent sender) {
		    	  // The text box can also be edited by hand, so the posted value need not come
		    	  // from the list.
		    	  String image = tb.getText();
		    	  // Empty text posts nothing, but the dialog still hides on the next line.
		    	  if (image != null && image.length() > 0)
			    	  submitImage(image);
		    	  ImageChooserDialog.this.hide();
		      }
		    });
		
		cancel.addClickHandler(new ClickHandler() {
		      public void onClick(ClickEvent sender) {
		    	  ImageChooserDialog.this.hide();
		      }
		    });		

		tb.setWidth(StringDecoder.xorDecode("")); 
		contents.setHTML(1, 0, StringDecoder.xorDecode(""));
		contents.setWidget(1, 1, tb);
		contents.setHTML(2, 0, StringDecoder.xorDecode(""));
		contents.setWidget(2, 1, lb);
		contents.setText(3, 0, ""); 
		contents.setWidget(3, 1, ok);
		contents.setHTML(4, 0, StringDecoder.xorDecode(""));
		contents.setWidget(4, 1, preview);
		
		final DecoratorPanel panel = new DecoratorPanel();		
		panel.setWidget(contents);		
	    return panel;
	}	
	
	public void openFor(RichTextArea editor, String url) {
		this.editor = editor;
		this.postUrl = url;
		// Inserted before show(), so the placeholder is already in the HTML that submitImage later
		// reads.
		editor.getExtendedFormatter().insertImage(PLACEHOLDER_URL);
		center();
		setAnimationEnabled(true);
		show();
	}
	
}
