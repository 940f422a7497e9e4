/*
 * Asks a yes-or-no question in a modal dialog and reports the answer to an InputBoxHandler. The
 * constructor stores the handler, sets a localized caption, builds the panels in buildUi and
 * installs the dock panel as the dialog's widget. The yes button calls inputBoxOkClicked with the
 * request id, the no button calls inputBoxCancelClicked with the id, and each then hides the
 * dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.LanguagePack;

public class QuestionBox extends DialogBox
{

  private DockPanel dockPanel;
  private HTML messageHtml;
  private InputBoxHandler handler;
  
  public QuestionBox ( final InputBoxHandler inputBoxHandler, final int requestId, final String title, final String msg)
  {
    super( false, true ); // Not auto-hide, modal

    this.handler = inputBoxHandler;
    
    setText( LanguagePack.L("") );

    // The request id is captured by both button handlers, so the caller can match the answer to
    // the question it asked.
    buildUi( msg, requestId );
    setWidget ( dockPanel );
  }
  
  private void buildUi( final String message, final int tid )
  {
    dockPanel = new DockPanel();
    messageHtml = new HTML( message );
    final Button yesButton = new Button( LanguagePack.L("") );
    final Button noButton = new Button( "" );

    yesButton.addClickHandler( new ClickHandler(){
      public void onClick (final ClickEvent evt )
      {
        // The input-box callback is reused with no typed text. It runs before hide, so the dialog
        // is still showing while the handler works.
        handler.inputBoxOkClicked( tid, "" );
        hide();
      }
    });

    noButton.addClickHandler( new ClickHandler(){
      public void onClick (final ClickEvent evt )
      {
        handler.inputBoxCancelClicked( tid );
        hide();
      }
    });
    
    final VerticalPanel vp = new VerticalPanel();
    
    vp.setStyleName( LanguagePack.L("" ));
    messageHtml.setStyleName( LanguagePack.L("" ));
    yesButton.setStyleName( LanguagePack.L("" ));
    noButton.setStyleName( LanguagePack.L("" ));
    
    //
    // Add fields to the panels
    //
    vp.add( messageHtml );

    // Places the yes and no buttons one after the other, docked below the message.
    final com.google.gwt.user.client.ui.FlowPanel fp = new com.google.gwt.user.client.ui.FlowPanel();
    fp.add( yesButton );
    fp.add( noButton );

    //
    // Add panels to the panels
    //
    dockPanel.add( vp, DockPanel.NORTH);
    dockPanel.add( fp, DockPanel.SOUTH );

  }
  
}
