package com.velronia.sradef.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SourcesTabEvents;
import com.google.gwt.user.client.ui.TabListener;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PageEditor implements EntryPoint, TabListener {

	final RichEditor richEditor = new RichEditor();	
	final TextArea textEditor = new TextArea();	
	final Hidden contentField = new Hidden();	// Field containing the text or rich editor's data
	final Hidden tabField = new Hidden();		// Field containing the information on which tab is selected
	final Button saveButton = new Button();		// Button to save the data
	int currentTab = 1;		// 0 = rich editor, 1 = text editor
	final TabPanel tabPanel = new TabPanel();

	String pageId = "";
	String pageName = "";

	final ScrollPanel scrollPanel = new ScrollPanel(); 

	private void sendRequest(final boolean bRic, String url, String args)  {
		try {
			RequestBuilder req = new RequestBuilder(RequestBuilder.POST, url);
			req.setHeader( "" , "" );
			
			req.sendRequest(args, new RequestCallback() {

				@Override
				public void onResponseReceived(Request request, Response response) {
					
					if ( 200 == response.getStatusCode() ) {
						Document doc = XMLParser.parse(response.getText());
						
						String strValue = doc.getElementsByTagName( StringDecoder.decode("") ).item(0).getFirstChild()
							.getNodeValue();
						
						if ( bRic ) {
							richEditor.setHtml(strValue);
						} else {
							textEditor.setText(strValue);
						}
						
					}
				}

				@Override
				public void onError(Request request, Throwable exception) {
					Window.alert( new StringBuilder( StringDecoder.decode("") ).append(exception.getMessage()).toString() );
				}			
				
			});
		} catch  (RequestException x) {
			Window.alert( new StringBuilder( StringDecoder.decode("") ).append(x.getMessage()).toString() );
		}
	}

	
	/**
	 * Request the page contents from the server
	 * 
	 * @param bRich If true, the contents go to the rich text editor
	 */
	
	private void submitToServer(boolean bRich) {

		// We will read the data using the Request Builder and then populate the page
		// URI we will use
		String urlToUse = ""; 
		Element elemAddr = DOM.getElementById( StringDecoder.decode("") );
		if (elemAddr != null) {
			HiddenElementWidget urlWidget = new HiddenElementWidget(elemAddr);
			if ( urlWidget.getValue() != null ) {
				urlToUse = urlWidget.getValue();
			}
		}
		urlToUse = new StringBuilder(String.valueOf(urlToUse)).append( StringDecoder.decode("") ).toString();
		
		List<NameValuePair2> list = new ArrayList<NameValuePair2>();
		list.add(new NameValuePair2( StringDecoder.decode("") , pageId));
		list.add(new NameValuePair2( StringDecoder.decode("") , pageName));
		list.add(new NameValuePair2( StringDecoder.decode("") , (bRich?StringDecoder.decode(""):"")) );
		sendRequest(bRich, urlToUse, QueryStringBuilder.buildQuery(list));
		
	}
	
	public void onTabSelected(SourcesTabEvents arg0, int arg1) {
	}
	
	public boolean onBeforeTabSelected(SourcesTabEvents arg0, int arg1) {
		if ( arg1 == this.currentTab ) {
			// Tab did not change
			return true;
		}
		
		this.currentTab = arg1; 

		if ( this.currentTab == 0 ) {
			// Switching to Rich Text Editor; save text
			saveEditedContent(true, textEditor.getText());
		} else {
			// Switching to Text Editor; save RTE content
			saveEditedContent(false, richEditor.getHtml());
		}

		return true;

	}
	
	
	public void onModuleLoad() {

		// This is the hidden field used in the form submission to transfer data form RTE
		contentField.setValue( StringDecoder.decode("") );
		contentField.setName( StringDecoder.decode("") );

		tabField.setValue(""); 
		tabField.setName( StringDecoder.decode("") );

		saveButton.setStyleName( StringDecoder.decode("") );
		saveButton.setText( StringDecoder.decode("") );
		
		textEditor.setCharacterWidth(120);
		textEditor.setVisibleLines(20);
		textEditor.setWidth( StringDecoder.decode("") );
		richEditor.setWidth( StringDecoder.decode("") );
		scrollPanel.add(textEditor);
		
		tabPanel.add(richEditor, StringDecoder.decode("") );
		tabPanel.add(scrollPanel, StringDecoder.decode("") );
		tabPanel.selectTab(currentTab); 
		tabPanel.addTabListener(this);

		HiddenElementWidget selectedTabWidget = new HiddenElementWidget(DOM.getElementById( StringDecoder.decode("") ));
		HiddenElementWidget pageIdWidget = new HiddenElementWidget(DOM.getElementById( StringDecoder.decode("") ));
		HiddenElementWidget pageNameWidget = new HiddenElementWidget(DOM.getElementById( StringDecoder.decode("") ));
		
		// (a) Populate the page id and name
		pageId = pageIdWidget.getValue();
		pageName = pageNameWidget.getValue();
		
		// (b) Open the requested tab
		if ( selectedTabWidget.getValue() != null ) {
			try {
				int nTabNumber = Integer.parseInt(selectedTabWidget.getValue());
				if ( nTabNumber != currentTab) {
					tabPanel.selectTab(Integer.parseInt(selectedTabWidget.getValue()));
				}
			} catch (Exception e) {
				
			}
		}
		
		// (c) Populate the page contents
		submitToServer((this.currentTab==0));
		
		// Save data; need to take data from the text or rich editor and set it to the hidden field
		// which will be sent to the server
		saveButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				
				if ( currentTab == 0 ) {
					// Rich Text Editor is the selected tab
					(contentField).setValue(richEditor.getHtml());					
				} else {
					contentField.setValue(textEditor.getText());
				}
				tabField.setValue( new StringBuilder().append(currentTab).toString());
				submitForm();
			}
		});

		// Add UI components
		RootPanel.get(StringDecoder.decode("") ).add(tabPanel);
		RootPanel.get(StringDecoder.decode("") ).add(saveButton);
		RootPanel.get(StringDecoder.decode("") ).add(contentField);
		RootPanel.get(StringDecoder.decode("") ).add(tabField);
		
	}
	

	/**
	 * Save the specified content to the server
	 * 
	 * @param bRich
	 *            True of rich text editor
	 * @param strContent
	 *            Page content to save
	 * */
	private void saveEditedContent(boolean bRich, String strContent) {

		// If content is not yet available, then return; in fact, there is no reason to save
		// any data unless it is time for the data to be saved. 
		if (  (richEditor.getHtml().length()==0) && (textEditor.getText().length()==0) ) {
			return;
		}

		// Build the request

		// (1) Save URI we will use
		String urlToUse = ""; 
		Element elemAddr = DOM.getElementById( StringDecoder.decode("") );
		if (elemAddr != null) {
			HiddenElementWidget urlWidget = new HiddenElementWidget(elemAddr);
			if ( urlWidget.getValue() != null ) {
				urlToUse = urlWidget.getValue();
			}
		}
		urlToUse = new StringBuilder(String.valueOf(urlToUse)).append( StringDecoder.decode("") ).toString();

		// (2) Now build the name/value pair
		List<NameValuePair2> list = new ArrayList<NameValuePair2>();
		list.add(new NameValuePair2( StringDecoder.decode("") , this.pageId));
		list.add(new NameValuePair2( StringDecoder.decode("") , strContent));
		list.add(new NameValuePair2( StringDecoder.decode("") , (bRich?StringDecoder.decode(""):"")) );
		strContent = QueryStringBuilder.buildQuery(list);

		sendRequest(bRich,urlToUse, strContent);

	}

	public static native void submitForm() /*-{

		$wnd.document.forms[0];
		$wnd.document.forms[0].submit();
		
	}-*/;

	
}
