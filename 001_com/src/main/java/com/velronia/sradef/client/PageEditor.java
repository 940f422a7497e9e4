/*
 * Page editor entry point with two tabs: a rich editor at index 0 and a plain text area at index
 * 1, which is selected at start. On load it reads the page title, page id and saved tab index from
 * hidden host-page elements, restores the tab, and posts a form through save to fill the active
 * editor. Switching tabs posts the outgoing content through saveContent, and the XML reply fills
 * the editor being switched to. The save button copies the active content and tab into hidden
 * fields, then submits the page form natively. currentTab is shared by the listener, the button
 * handler and onModuleLoad.
 */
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

	String pageTitle;
	final Hidden contentField;
	final Hidden tabField;
	String pageId;
	final TextArea plainEditor;
	final Button saveButton;
	final ScrollPanel plainScroll;
	int currentTab = 1;
	final TabPanel tabs = new TabPanel();
	final RichTextEditor richEditor = new RichTextEditor();

	/**
	 * JSNI call that submits the document's richedit form directly, without an asynchronous
	 * request.
	 */
	public static native void submitForm()
	/*-{
		$doc.richedit.submit();
	}-*/;

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.TabListener#onBeforeTabSelected(com.google.gwt.user.client.ui.SourcesTabEvents, int)
	 */
	public boolean onBeforeTabSelected(SourcesTabEvents sender, int tabIndex) {
		// Reselecting the shown tab sends nothing.
		if(tabIndex == this.currentTab)
			return true;

		this.currentTab = tabIndex;

		// For example, moving to tab 0 posts the plain text with the rich flag, and postForm puts
		// the reply into the rich editor. Moving to tab 1 posts the rich HTML and fills the plain
		// editor.
		if(currentTab == 0)
			saveContent(true, plainEditor.getText());
		else
			saveContent(false, richEditor.getHtml());

		// Tab changes are never vetoed, even when the request fails.
		return true;
	}

	public PageEditor(){
		this.plainEditor = new TextArea();
		this.contentField = new Hidden();
		this.tabField = new Hidden();
		this.saveButton = new Button();
		this.plainScroll = new ScrollPanel();
		this.pageTitle = "";
		this.pageId = "";
	}

	/**
	 * isRich1 decides which editor receives the reply, so it must match the tab being shown.
	 */
	private void postForm(final boolean isRich1, String address, String formUT1F8) {
		try {
			RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, address);
			builder.setHeader("", "");
			builder.sendRequest(formUT1F8, new RequestCallback() {
				public void onError(Request request, Throwable exception) {
					Window.alert(StringDecoder.decode("") + exception.getMessage());
				}

				public void onResponseReceived(Request request, Response response) {
					// Any status other than 200 leaves both editors untouched.
					if (200 == response.getStatusCode()) {
						// Reply is parsed as XML, and the content is the text of the first child
						// of the first element with the decoded tag name.
						Document document = XMLParser.parse(response.getText());
						String content = document.getElementsByTagName(StringDecoder.decode(""))
								.item(0).getFirstChild().getNodeValue();
						if (isRich1)
							richEditor.setHtml(content);
						else
							plainEditor.setText(content);
					}
				}
			});
		} catch (RequestException e) {
			Window.alert(StringDecoder.decode("") + e.getMessage());
		}
	}

	private void saveContent(boolean rich, String content) {
		// When both editors are empty, no request is made.
		if(this.richEditor.getHtml().length() == 0 && this.plainEditor.getText().length() == 0)
			return;

		String content1 = "";

		// The base address comes from a hidden element's value and stays empty when the element or
		// its value is missing.
		Element e = DOM.getElementById(StringDecoder.decode(""));
		if(e != null){
			ElementHidden p = new ElementHidden(e);
			if(p.getValue() != null)
				content1 = p.getValue();
		}
		String address = content1 + StringDecoder.decode("");
		String formUT1F8;

		List<FormParam> fp1;
		fp1 = new ArrayList<FormParam>();
		fp1.add(new FormParam(StringDecoder.decode(""), this.pageTitle));
		fp1.add(new FormParam(StringDecoder.decode(""), content));
		// The third field carries a decoded constant for rich content and an empty string
		// otherwise.
		fp1.add(new FormParam(StringDecoder.decode(""), rich?StringDecoder.decode(""):""));
		formUT1F8 = FormEncoder.encodeParams(fp1);

		this.postForm(rich, address, formUT1F8);
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.TabListener#onTabSelected(com.google.gwt.user.client.ui.SourcesTabEvents, int)
	 */
	public void onTabSelected(SourcesTabEvents sender, int tabIndex) {
		//nothing
	}

	/**
	 * Same request shape as saveContent, but it sends pageId instead of content and has no
	 * empty-editor check. onModuleLoad uses it to fetch the starting content.
	 */
	private void save(boolean rich){
		String content = "";
		Element e = DOM.getElementById(StringDecoder.decode(""));
		if(e != null){
			ElementHidden p = new ElementHidden(e);
			if(p.getValue() != null)
				content = p.getValue();
		}
		String address = content + StringDecoder.decode("");
		String formUT1F8;
		List<FormParam> fp1;
		fp1 = new ArrayList<FormParam>();
		fp1.add(new FormParam(StringDecoder.decode(""), this.pageTitle));
		fp1.add(new FormParam(StringDecoder.decode(""), this.pageId));
		fp1.add(new FormParam(StringDecoder.decode(""), rich?StringDecoder.decode(""):""));
		formUT1F8 = FormEncoder.encodeParams(fp1);
		this.postForm(rich, address, formUT1F8);
	}

	public void onModuleLoad() {
		this.contentField.setValue(StringDecoder.decode(""));
		this.contentField.setName(StringDecoder.decode(""));
		this.tabField.setValue(StringDecoder.decode(""));
		this.tabField.setName(StringDecoder.decode(""));
		this.saveButton.setStyleName(StringDecoder.decode(""));
		this.saveButton.setText(StringDecoder.decode(""));
		this.plainEditor.setCharacterWidth(120);
		this.plainEditor.setVisibleLines(20);
		this.plainEditor.setWidth(StringDecoder.decode(""));
		this.richEditor.setWidth(StringDecoder.decode(""));
		this.plainScroll.add(this.plainEditor);
		this.tabs.add(this.richEditor, StringDecoder.decode(""));
		this.tabs.add(this.plainScroll, StringDecoder.decode(""));
		// Selected before the listener is added, so this default selection sends no request.
		this.tabs.selectTab(this.currentTab);
		// Added before the saved tab is restored, so restoring it runs onBeforeTabSelected, which
		// updates currentTab.
		this.tabs.addTabListener(this);
		ElementHidden p = new ElementHidden(DOM.getElementById(StringDecoder.decode("")));
		ElementHidden t = new ElementHidden(DOM.getElementById(StringDecoder.decode("")));
		ElementHidden i = new ElementHidden(DOM.getElementById(StringDecoder.decode("")));
		this.pageTitle = t.getValue();
		this.pageId = i.getValue();
		if(p.getValue() != null){
			try {
				// Only a different index is selected. For a stored value of 1, the default tab
				// stays and no conversion request is sent.
				if(Integer.parseInt(p.getValue()) != this.currentTab)
					this.tabs.selectTab(Integer.parseInt(p.getValue()));
			} catch (Exception e) {
				// an invalid tab index keeps the current tab
			}
		}
		// Runs after the tab is resolved, so the rich flag is true only when tab 0 ended up
		// selected.
		this.save(this.currentTab==0);
		this.saveButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Tab 0 is the rich editor, so its HTML is saved; otherwise the plain text is
				// saved.
				if(currentTab == 0)
					contentField.setValue(richEditor.getHtml());
				else
					contentField.setValue(plainEditor.getText());

				// The tab index is stored as text, for example "1".
				tabField.setValue("" + currentTab);
				// Hidden fields are filled first, so their values are current when the form
				// submits.
				submitForm();
			}
		});
		RootPanel.get(StringDecoder.decode("")).add(this.tabs);
		RootPanel.get(StringDecoder.decode("")).add(this.saveButton);
		RootPanel.get(StringDecoder.decode("")).add(this.contentField);
		RootPanel.get(StringDecoder.decode("")).add(this.tabField);
	}
}
