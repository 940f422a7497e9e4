/*
 * A modal dialog that picks an image URL for a rich-text editor and posts the editor's content to
 * a server. The constructor builds the UI from the given image options. showFor then binds an
 * editor and an endpoint, puts a placeholder image into the editor and shows the dialog. Picking a
 * list entry copies its value into the URL box and the preview. The post button sends the URL
 * text, the placeholder address and the editor's HTML as a form, and a 200 response replaces the
 * editor's HTML.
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

public class ImageDialog  extends DialogBox {

	/**
	 * The base address for the POST, set by showFor; postContent reads it, so showFor must run
	 * before any post.
	 */
	private String url;
	/**
	 * The editor whose HTML is posted and later replaced; it is also bound by showFor.
	 */
	private RichTextArea editor;
	/**
	 * The placeholder image that is inserted into the editor on every showFor and sent as one of
	 * the posted fields.
	 */
	private static final String defaultImageUrl = "http://images.example/images/imageHolder.gif";
	private Image preview;
	/**
	 * The options for the list box; buildUi reads them once, during construction.
	 */
	private ArrayList<ImageOption> images;
	
	/**
	 * Sends the caption, the placeholder URL and the editor's current HTML as a urlencoded form.
	 * The request is asynchronous, so the editor changes only later, inside the callback.
	 */
	private void postContent( String caption ) {
		String content = this.editor.getHTML();
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add( new NameValuePair( StringDecoder.decode(""), caption ) );
		nvp.add( new NameValuePair( StringDecoder.decode(""), ImageDialog.defaultImageUrl ) );
		nvp.add( new NameValuePair( StringDecoder.decode(""), content ) );
		
		String form = FormEncoder.encodeForm( nvp );
        RequestBuilder builder = new RequestBuilder( RequestBuilder.POST, 
        		URL.encode( this.url + StringDecoder.decode("") ) );
	     try {
		      builder.setHeader("Content-type", "application/x-www-form-urlencoded");
		      builder.sendRequest(form, new RequestCallback() {
		        public void onError(Request request, Throwable exception) {
					Window.alert( exception.getMessage() );
		        }
		        public void onResponseReceived(Request request, Response response) {
		        	try {
		        		// Any status other than 200 is dropped without a message, and the editor
		        		// keeps the content it had.
		        		if( 200 != response.getStatusCode() )
		        			return;
						editor.setHTML( response.getText() );
		        	} catch( Exception e ) {
		        		Window.alert( StringDecoder.decode("") + e.getMessage() );
		        	}
		        }
		      });
		    } catch (RequestException ex) {
			// This catch reports only a failure to send; errors that happen after sending arrive
			// in onError.
			Window.alert( ex.getMessage() );
}

	}
	
	/**
	 * Lays out a five-row table: a title spanning both columns, then the URL box, the image list,
	 * the post button and the preview, all inside a decorator panel.
	 */
	public Widget buildUi() {
		
		FlexTable table = new FlexTable();
		table.setCellSpacing(6);
		FlexTable.FlexCellFormatter cellFormatter = table.getFlexCellFormatter();
		table.setHTML(0, 0,  StringDecoder.decode( "" ) );
	    cellFormatter.setColSpan( 0, 0, 2 );
	    cellFormatter.setHorizontalAlignment( 0, 0, HasHorizontalAlignment.ALIGN_CENTER );
	    
		final Button postImage = new Button( StringDecoder.decode( "" ) );

		Button cancel = new Button( StringDecoder.decode( "" ) );

		final TextBox url = new TextBox();
		final ListBox available = new ListBox( false );
		preview = new Image();
		
		// The first entry's value is empty, so choosing it clears both the URL box and the
		// preview.
		available.addItem( StringDecoder.decode(""), "");
		// Each option's label serves as both the shown text and the value, so selecting it puts
		// the label itself into the URL box and the preview.
		for( int i = 0 ; i < this.images.size() ; i++ )
			available.addItem( this.images.get(i).getLabel(), this.images.get(i).getLabel() );

		available.addChangeHandler(
				new ChangeHandler() {
					public void onChange(ChangeEvent event) {
						String u = available.getValue(available.getSelectedIndex());
						url.setText( u );
						preview.setUrl( u );
					}					
				}
		);
		
		postImage.addClickHandler(new ClickHandler() {
		@Override
			public void onClick(ClickEvent event) {
				String u = null;
				// Posts only when the URL box is non-empty, using its text as the caption. The
				// dialog hides either way, even while the request may still be pending.
				if( ( u = url.getText() ) != null && u.length() > 0 )
					postContent( u );
				hide();
				} 
			});
		cancel.addClickHandler( new ClickHandler() {
			@Override
			public void onClick( ClickEvent event ) {
				hide();
			}
		});
		url.setWidth( StringDecoder.decode("" ) );
		table.setHTML( 1, 0, StringDecoder.decode("") );
		table.setWidget( 1, 1, url );
		
		table.setHTML( 2, 0,  StringDecoder.decode( "" ) );
		table.setWidget( 2, 1, available );
		
		table.setText( 3, 0, "" );
		table.setWidget( 3, 1, postImage );
		
		table.setHTML( 4, 0,  StringDecoder.decode( "" ) );
		table.setWidget( 4, 1, preview );
		
		DecoratorPanel decPanel = new DecoratorPanel();
		decPanel.setWidget( table );
		return decPanel;
	}
	/**
	 * Stores the target editor and endpoint, inserts the placeholder image at the editor's current
	 * selection, then centers and shows the dialog.
	 */
	public void showFor( RichTextArea editor, String url ) {
		this.editor = editor;
		this.url = url;
		editor.getExtendedFormatter().insertImage( ImageDialog.defaultImageUrl );
		center();
		setAnimationEnabled(true);
		show();		
	}
	public ImageDialog( ArrayList<ImageOption> images ) {
		// The dialog does not auto-hide and is modal. The images list must be assigned before
		// buildUi reads it.
		super( false, true );				
		this.images = images;
		setText( StringDecoder.decode( "" ) );									
		setWidget( buildUi() );
	}	
}
