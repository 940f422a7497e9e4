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
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is responsible for editing the content of a page and posting it to the server.
 * 
 */
public class PageEditor implements EntryPoint, TabListener {
  final TabPanel tabPanel = new TabPanel();
  final RichTextEditor _richEditor = new RichTextEditor();
  final TextArea textArea = new TextArea();
  final Hidden contentField = new Hidden();
  final Hidden tabField = new Hidden();
  final Button saveButton = new Button();
  final ScrollPanel scrollPanel = new ScrollPanel();
  
  /**
   * There are two tabs: 0=rich text editor, 1=plain text area.
   */
  int selectedTab=1;           // Which tab is selected?
  
  String pageName="";       // What is the name of the page
  String pageId="";        // What is the page ID?


  private void save(boolean isHtml, String content) {
    if(_richEditor.getHtml().length() == 0 && textArea.getText().length() == 0) return;
    
  	/*
  	 * Post the content of the current tab. 
  	 */
  	String href="";//$NON-NLS-1$
  	Element element = DOM.getElementById(StringDecoder.decode(""));
  	ElementHidden ehidden ;
  	if(null != element) {
  		ehidden = new ElementHidden(element);
  		if(null != ehidden.getValue()) {
  			href = ehidden.getValue();
  		}
  	}
  	href = href + StringDecoder.decode("");
  	
  	List<NameValuePair2> list = new ArrayList<NameValuePair2>();
  	list.add(new NameValuePair2(StringDecoder.decode(""), pageName));
  	list.add(new NameValuePair2(StringDecoder.decode(""), content));
  	list.add(new NameValuePair2(StringDecoder.decode(""), isHtml ? StringDecoder.decode("") : ""));
  	
  	String paramsEncoded = FormEncoder.encode(list);
  	post(isHtml, href, paramsEncoded);  
	}




private void post(final boolean isHtml, String uri, String paramsEncoded) {
		try {
	    RequestBuilder req = new RequestBuilder(RequestBuilder.POST, uri);
	    req.setHeader("","");//$NON-NLS-1$
	    req.sendRequest(paramsEncoded, new RequestCallback() {
	      @Override
	      public void onResponseReceived(Request request, Response response) {
	        if((200 == response.getStatusCode())) {
	        	Document document = XMLParser.parse(response.getText());
	        	Node node = document.getElementsByTagName(StringDecoder.decode("")).item(0);
	        	String result = node.getFirstChild().getNodeValue();
	          if(isHtml) {
	            _richEditor.setHtml(result);
	          } else {
	            textArea.setText(result);
	          }
	        }
	      }
	      @Override
	      public void onError(Request request, Throwable exception) {
	        Window.alert(StringDecoder.decode("") + exception.getMessage());//$NON-NLS-1$
	      }
	    });
			
		} catch (RequestException e) {
      Window.alert(StringDecoder.decode("") + e.getMessage());//$NON-NLS-1$			
		}
	}

  
	public native static void submitForm() /*-{
    $doc.content.submit() ;
  }-*/;
  


  @Override
  public boolean onBeforeTabSelected(SourcesTabEvents sender, int tabIndex) {
  	if(tabIndex == selectedTab) return true;
  	selectedTab = tabIndex;
  	
  	if(selectedTab == 0) {
    	save(true, textArea.getText());
  	} else {
    	save(false, _richEditor.getHtml());
  	}
		return true;
	}

	@Override
	public void onTabSelected(SourcesTabEvents sender, int tabIndex) {
	}

	/**
   * Entry point classes define <code>onModuleLoad()</code>.
   */
  @Override
  public void onModuleLoad() {
  	/*
  	 * Prepare the rich text rich_editor, text area and the scroll panel 
  	 */
  	contentField.setValue(StringDecoder.decode(""));//$NON-NLS-1$
  	contentField.setName(StringDecoder.decode(""));//$NON-NLS-1$

  	tabField.setValue(StringDecoder.decode(""));//$NON-NLS-1$
  	tabField.setName(StringDecoder.decode(""));//$NON-NLS-1$
  	
  	saveButton.setStyleName(StringDecoder.decode("") );//$NON-NLS-1$
  	saveButton.setText(StringDecoder.decode(""));//$NON-NLS-1$
  	
  	textArea.setCharacterWidth(120);
  	textArea.setVisibleLines(20);
  	textArea.setWidth(StringDecoder.decode(""));//$NON-NLS-1$
  	_richEditor.setWidth(StringDecoder.decode(""));//$NON-NLS-1$
  	
  	scrollPanel.add(textArea);
  	tabPanel.add(_richEditor, StringDecoder.decode(""));//$NON-NLS-1$
  	tabPanel.add(scrollPanel, StringDecoder.decode(""));//$NON-NLS-1$
    tabPanel.selectTab(selectedTab);
    tabPanel.addTabListener(this);
    

		// Set up for any existing parameters
    ElementHidden tabIndexWidget = new ElementHidden(DOM.getElementById(StringDecoder.decode("")));
    ElementHidden pageNameWidget = new ElementHidden(DOM.getElementById(StringDecoder.decode("")));
    ElementHidden pageIdWidget = new ElementHidden(DOM.getElementById(StringDecoder.decode("")));
    
    pageName = pageNameWidget.getValue();
    pageId = pageIdWidget.getValue();
    
    // Select the tab given by the page, if any
    if(null != tabIndexWidget.getValue()) {
    	try {
    		int t = Integer.parseInt(tabIndexWidget.getValue());
    		if(t != selectedTab)
    			tabPanel.selectTab(Integer.parseInt(tabIndexWidget.getValue()));
    	} catch (Exception e)  {
    	}
    }
    
    /*
     * Fetch the content of the current tab from the server
     */
    saveTab(selectedTab == 0);
    
  	/*
  	 * Create the handler which will save the content
  	 */
  	saveButton.addClickHandler(new ClickHandler() {
    /**
     * Handles clicks on the save button: copies the current content into the hidden fields and submits the form.
     */
    @Override
    public void onClick(ClickEvent event) {
      contentField.setValue(selectedTab == 0 ? _richEditor.getHtml() : textArea.getText());
      tabField.setValue(selectedTab + (""));
      PageEditor.submitForm();
    }
  	});
  	
    RootPanel.get(StringDecoder.decode("")).add(tabPanel);//$NON-NLS-1$
    RootPanel.get(StringDecoder.decode("")).add(saveButton);//$NON-NLS-1$   
    RootPanel.get(StringDecoder.decode("")).add(contentField);//$NON-NLS-1$   
    RootPanel.get(StringDecoder.decode("")).add(tabField);//$NON-NLS-1$        
  }

	
	private void saveTab(boolean isHtml) {
		
  	/*
  	 * Post the content of the current tab. 
  	 */
  	String href="";//$NON-NLS-1$
  	Element element = DOM.getElementById(StringDecoder.decode(""));
  	ElementHidden hiddenField;
  	if(null != element) {
  	  hiddenField = new ElementHidden(element);

  	  if(null != hiddenField.getValue()) {
  	  	href = hiddenField.getValue();
  	  }
  	}
  	href = href + StringDecoder.decode("");//$NON-NLS-1$
  	
  	List<NameValuePair2> list = new ArrayList<NameValuePair2>();
  	list.add(new NameValuePair2(StringDecoder.decode(""), pageName));//$NON-NLS-1$
  	list.add(new NameValuePair2(StringDecoder.decode(""), pageId));//$NON-NLS-1$
  	list.add(new NameValuePair2(StringDecoder.decode(""), isHtml ? StringDecoder.decode("") : ""));//$NON-NLS-1$
  	
  	String paramsEncoded = FormEncoder.encode(list);
  	post(isHtml, href, paramsEncoded);  	
	}
}
