/*
 * Modal dialog that shows an HTML message above a list of options, with two buttons that report
 * the outcome to an InputBoxHandler. The first button passes the dialog's id and the selected item
 * text to inputBoxOkClicked. The second calls inputBoxCancelClicked with the id. Either way the
 * dialog then hides itself, and the id lets one handler tell several dialogs apart.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class ChoiceBox extends DialogBox {

	private HTML messageLabel;
	private ListBox listBox;
	private InputBoxHandler handler;
	private DockPanel dockPanel;
	
	public ChoiceBox( InputBoxHandler inputBoxHandler, int  id, String title, String message, String[] options, int defaultOption ){
		// DialogBox(false, true) means the dialog does not auto-hide on outside clicks and is
		// modal.
		super(false, true);
		this.handler = inputBoxHandler;
		this.setText( title );
		
		buildLayout( message, options, id, defaultOption );
		this.setWidget(dockPanel);
	}
	
	private void onOkClicked( int  id ) {
		// The handler receives the item's text, not its index.
		String selected = listBox.getSelectedItemText();
		handler.inputBoxOkClicked( id,  selected );
		hide();
	}
	
	/**
	 * id is final so the anonymous click handlers below can capture it.
	 */
	private void buildLayout( String message, String[] options, final int id, int defaultOption ){
		
    dockPanel = new DockPanel();
		
		messageLabel = new HTML(message);
		listBox = new ListBox();
		Button 	 	okButton = new Button( StringDecoder.decode("") );
		Button 		cnclButton = new Button("" );
		
  	// Options are added in array order; a null array throws NullPointerException here.
  	for ( String opt : options ) {
  		listBox.addItem( opt );
  	}
		
    okButton.addClickHandler( new ClickHandler() {
			public void onClick(ClickEvent arg0) {
				onOkClicked(id);
			}
		} );
    
    cnclButton.addClickHandler( new ClickHandler() {
			public void onClick(ClickEvent arg0) {
        handler.inputBoxCancelClicked( id );
        hide();
			}
		} );
		
		VerticalPanel vp = new VerticalPanel();
    vp.setStyleName(StringDecoder.decode(""));
    messageLabel.setStyleName( StringDecoder.decode("") );
    listBox.setStyleName( StringDecoder.decode("") );
    okButton.setStyleName( StringDecoder.decode("") );
    cnclButton.setStyleName( StringDecoder.decode("") );
    
		vp.add( messageLabel );
		vp.add( listBox );
		
		FlowPanel fp = new FlowPanel();
		fp.add( okButton );
		fp.add( cnclButton );
    
    dockPanel.add( vp, DockPanel.NORTH );
    dockPanel.add( fp, DockPanel.SOUTH );
	}
}
