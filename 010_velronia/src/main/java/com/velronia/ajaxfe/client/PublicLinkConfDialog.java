/*
 * Shows the result of creating a public link in a modal dialog, and the constructor builds the
 * whole dialog from one PublicLinkMeta. A two-column table lists the status, password, notify and
 * expiry values. A row for the error message appears only when the request failed, and the link
 * URL sits in a read-only text box. One button copies the URL by selecting that box and then
 * running the browser copy command. A second button opens the URL in a new window, and the cancel
 * button closes the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.LanguagePack;

public class PublicLinkConfDialog extends DialogBox
{
  public PublicLinkConfDialog ( final PublicLinkMeta obj )
  {
    // The dialog never auto-hides, so only the cancel button's hide() call closes it.
    super ( false, true ); // Not auto-hide, modal

    setText( obj.isSuccess() ? LanguagePack.L("") : LanguagePack.L("") );
    addStyleName( LanguagePack.L("" ));

    final Button cancelButton = new Button( LanguagePack.L("") );
    cancelButton.addClickHandler(new ClickHandler() { public void onClick(ClickEvent sender) { hide() ; } });
    cancelButton.setStyleName( LanguagePack.L("" ));

    //
    // Fields
    //
    final VerticalPanel vp = new VerticalPanel();

    final FlexTable ft = new FlexTable();
    final FlexTable.FlexCellFormatter cellFormatter = ft.getFlexCellFormatter();

    // settings
    ft.setCellSpacing( 5) ;
    ft.setCellPadding( 5) ;

    // Add content to the table
    int row = 0;

    // Each label/value pair advances row, so rows stay consecutive. On success the rows are 0
    // blank, 1 status, 2 password, 3 notify, 4 expiry, 5 URL and 6 blank. On failure the error
    // goes into row 5, the URL moves to row 6 and the final blank row moves to row 7.
    ft.setHTML(row,0,LanguagePack.L("") ) ;
    ft.setText(row++,1, " " );

    ft.setHTML(row,0,LanguagePack.L("") ) ;
    ft.setText(row,1, obj.isSuccess() ? LanguagePack.L("") : LanguagePack.L(""));
    cellFormatter.setHorizontalAlignment(row++,0,HasHorizontalAlignment.ALIGN_RIGHT) ;

    ft.setHTML(row,0,LanguagePack.L("") ) ;
    ft.setText(row,1, obj.isPassword() ? LanguagePack.L("") : LanguagePack.L("") ) ;
    cellFormatter.setHorizontalAlignment(row++,0,HasHorizontalAlignment.ALIGN_RIGHT) ;

    ft.setHTML(row,0,LanguagePack.L("") ) ;
    ft.setText(row,1, obj.isNotify() ? LanguagePack.L("") :LanguagePack.L("") );
    cellFormatter.setHorizontalAlignment(row++,0,HasHorizontalAlignment.ALIGN_RIGHT) ;

    ft.setHTML(row,0,LanguagePack.L("") ) ;
    ft.setText(row,1, obj.getExpiresOnStr() );
    // The expiry row does not advance row here, because the optional error row below takes that
    // increment itself.
    cellFormatter.setHorizontalAlignment(row,0,HasHorizontalAlignment.ALIGN_RIGHT) ;

    if ( !obj.isSuccess())
    {
      row++;
      ft.setHTML(row,0,LanguagePack.L("") ) ;
      ft.setText( row, 1, obj.getErrorMessage());
      cellFormatter.setHorizontalAlignment(row,0,HasHorizontalAlignment.ALIGN_RIGHT) ;
    }
    // This moves past whichever row was written last, the expiry row or the error row.
    row++;

    // Shareable URL
    final TextBox tb = new TextBox();
    tb.setText( obj.getUrl());
    tb.setWidth( LanguagePack.L(""));
    // The box is read-only so the URL cannot be edited, but it can still be selected for copying.
    tb.setReadOnly( true );
    ft.setHTML(row,0,LanguagePack.L("") ) ;
    ft.setWidget(row,1,tb );
    cellFormatter.setHorizontalAlignment(row,0,HasHorizontalAlignment.ALIGN_RIGHT) ;
    row++;
    ft.setHTML(row,0,LanguagePack.L("") ) ;
    ft.setText(row,1, " " );

    vp.add(ft);

    final Button copyToClipboard = new Button( LanguagePack.L(""));
    // Focus and selectAll must run first, because the native copy acts on the document's current
    // selection. The boolean result is ignored, so a failed copy gives no feedback.
    copyToClipboard.addClickHandler(new ClickHandler() { public void onClick(ClickEvent sender) {
        tb.setFocus( true );
        tb.selectAll();
        copyToClipboard();
    } }) ;
    copyToClipboard.setStyleName( LanguagePack.L("" ));

    final Button test = new Button( LanguagePack.L(""));
    test.addClickHandler(new ClickHandler(){public void onClick(ClickEvent sender) {
        // Opens the stored URL itself so the user can check the link. The second argument names
        // the target window.
        Window.open( obj.getUrl(), LanguagePack.L(""), "");
    }}) ;
    test.setStyleName( LanguagePack.L("" ));

    final HorizontalPanel hp = new HorizontalPanel();
    hp.add(copyToClipboard);
    hp.add(test);
    hp.add(cancelButton);
    hp.setSpacing(10);

    copyToClipboard.setTitle( LanguagePack.L(""));
    test.setTitle( LanguagePack.L(""));
    cancelButton.setTitle( LanguagePack.L(""));

    // Build the user interface
    final DockPanel dpCenter = new DockPanel();
    dpCenter.setSpacing(10);
    // The message is set as HTML above the table, so any markup in it is rendered.
    dpCenter.add( new HTML( obj.getMessage()), DockPanel.NORTH);
    dpCenter.add( vp, DockPanel.CENTER);
    dpCenter.add( hp, DockPanel.SOUTH);
    setWidget(dpCenter);
  }

  // Copies the current selection of the document to the clipboard
  private static native boolean copyToClipboard() /*-{
    try {
      return $doc.execCommand('copy');
    } catch (err) {return false;}
  }-*/;
}
