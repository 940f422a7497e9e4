/*
 * Modal dialog that lets a user choose or type an image address for a rich-text editor. showFor
 * records the target editor and upload base address, inserts a placeholder image at the editor's
 * cursor and shows the dialog. When OK is pressed with a non-empty address, submitImage posts that
 * address, the placeholder address and the editor's full HTML as a form. On status 200 it replaces
 * the editor's HTML with the response body. showFor must run before OK is pressed, because
 * submitImage reads targetEditor and uploadUrl.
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

public class ImageDialog extends DialogBox {

	private Image preview;
	private static final String placeholderUrl = "http://images.example/images/imageHolder.gif";
	private RichTextArea targetEditor;
	private String uploadUrl;
	private ArrayList<ImageOption> options;

	public void showFor(RichTextArea targetEditor, String uploadUrl){
		this.targetEditor = targetEditor;
		this.uploadUrl = uploadUrl;
		targetEditor.getExtendedFormatter().insertImage(placeholderUrl);
		this.center();
		this.setAnimationEnabled(true);
		this.show();
	}

	public ImageDialog(ArrayList<ImageOption> imageOptions) {
		// autoHide is false and modal is true, so clicks outside neither close the dialog nor
		// reach other widgets.
		super(false, true);
		this.options = imageOptions;
		this.setText(StringDecoder.decode(""));
		this.setWidget(this.buildContent());
	}

	public Widget buildContent(){
		final ArrayList<ImageOption> opt1 = this.options;
		FlexTable t = new FlexTable();
		t.setCellSpacing(6);
		FlexTable.FlexCellFormatter f1 = t.getFlexCellFormatter();
		int r = 0;
		t.setHTML(r, 0, StringDecoder.decode(""));
		f1.setColSpan(r, 0, 2);
		f1.setHorizontalAlignment(r, 0, HasHorizontalAlignment.ALIGN_CENTER);
		r++;
		final Button okButton = new Button(StringDecoder.decode(""));
		final Button cancelButton = new Button(StringDecoder.decode(""));
		final TextBox urlBox = new TextBox();
		final ListBox list = new ListBox(false);
		this.preview = new Image();
		// The first entry has an empty value, so choosing it empties the address box and the
		// preview address.
		list.addItem(StringDecoder.decode(""), "");
		for( int i=0; i<opt1.size(); i++)
			list.addItem(opt1.get(i).getLabel(), opt1.get(i).getLabel());
		list.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent e) {
				String url = list.getValue(list.getSelectedIndex());
				urlBox.setText(url);
				preview.setUrl(url);
			}
		});
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				String url = urlBox.getText();
				// An empty box skips the request, but the dialog still hides and the placeholder
				// stays in the editor.
				if(url != null && url.length() > 0)
					submitImage(url);
				hide();
			}
		});
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		urlBox.setWidth(StringDecoder.decode(""));
		// Rows start at 1 because row 0 holds the header spanning both columns, with labels in
		// column 0 and widgets in column 1.
		t.setHTML(r, 0, StringDecoder.decode("")); t.setWidget(r, 1, urlBox); r++;
		t.setHTML(r, 0, StringDecoder.decode("")); t.setWidget(r, 1, list); r++;
		t.setText(r, 0, ""); t.setWidget(r, 1, okButton); r++;
		t.setHTML(r, 0, StringDecoder.decode("")); t.setWidget(r, 1, preview); r++;
		DecoratorPanel panel = new DecoratorPanel();
		panel.setWidget(t);
		return panel;
	}

	private void submitImage(String imageUri) {
		String content = this.targetEditor.getHTML();
		// Capacity matches the three fields added below.
		ArrayList<FormParam> fp1 = new ArrayList<FormParam>(3);
		fp1.add(new FormParam(StringDecoder.decode(""), imageUri));
		fp1.add(new FormParam(StringDecoder.decode(""), placeholderUrl));
		fp1.add(new FormParam(StringDecoder.decode(""), content));
		String formUT1F8 = FormEncoder.encodeParams(fp1);

		// URL.encode runs on the whole address after the suffix is appended.
		RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, 
				URL.encode(this.uploadUrl + StringDecoder.decode("")));
		try {
			builder.setHeader("Content-type", "application/x-www-form-urlencoded");
			builder.sendRequest(formUT1F8, new RequestCallback() {
				public void onError(Request request, Throwable exception) {
					Window.alert(exception.getMessage());
				}
				public void onResponseReceived(Request request, Response response) {
					try{
						// Non-200 responses are ignored, leaving the editor as it was with the
						// placeholder in place.
						if (200 == response.getStatusCode())
							targetEditor.setHTML(response.getText());
					}catch(Exception e1){
						Window.alert(StringDecoder.decode("") + e1.getMessage());
					}
				}
			});
		} catch (RequestException e) {
			// Couldn't send the request
			Window.alert(e.getMessage());
		}
	}
}
