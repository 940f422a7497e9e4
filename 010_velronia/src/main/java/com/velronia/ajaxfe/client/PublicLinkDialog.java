/*
 * Collects the settings for sending or updating a public link: the mode, expiry choice, notify
 * flag, recipient name, email and CC, password, subject and message. The constructor stores the
 * callback and the password rule, and buildUi lays every widget into an eleven-by-two grid whose
 * rows are fixed by the ROW_ constants. Clicking send checks the password rule and passes all
 * values to the handler's publicLinkDialogClosed. It then stores the recipient and subject in
 * static fields and hides the dialog, and the next dialog refills its boxes from those fields.
 * Cancel only hides the dialog and never calls the handler.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;

import unnamed.LanguagePack;

public class PublicLinkDialog extends DialogBox
{
  /**
   * These are the grid row indexes. The grid is created with 11 rows, so the indexes must stay
   * between 0 and 10, and a new row needs a larger grid.
   */
  private static final int ROW_IMAGE = 0;
  private static final int ROW_GROUP = 1;
  private static final int ROW_EXPIRY = 2;
  private static final int ROW_NOTIFY = 3;
  private static final int ROW_END_USER_NAME = 4;
  private static final int ROW_END_USER_EMAIL=  5;
  private static final int ROW_CC = 6;
  private static final int ROW_PASSWORD = 7;
  private static final int ROW_SUBJECT = 8;
  private static final int ROW_MESSAGE = 9;
  private static final int ROW_BUTTONS = 10;

  private Button sendButton = new Button( LanguagePack.L("") );
  private Button cancelButton = new Button( "" );

  ListBox modeList = new ListBox();
  ListBox expiryList = new ListBox();
  TextBox endUserNameBox = new TextBox();
  TextBox endUserEmailBox = new TextBox();
  TextBox ccBox = new TextBox();
  TextBox subjectBox = new TextBox();
  CheckBox notifyCheckBox = new CheckBox( LanguagePack.L("") );
  TextArea messageArea = new TextArea();
  private Grid grid;
  
  /**
   * Receives the collected values when send succeeds. It is assigned in the constructor and is not
   * called on cancel.
   */
  PublicLinkDialogHandler handler;
  /**
   * These fields are static, so their values outlive each dialog instance. They are written after
   * each successful send and read when a later dialog builds its UI.
   */
  public static String vEndUserEmail, vEndUserName, vCCEmail, vSubject;

  PasswordTextBox passwordBox = new PasswordTextBox();

  /**
   * When true, send is refused while the password box is empty.
   */
  boolean passwordRequired;

  private void buildUi( final boolean isUpdate, final int expiryIndex, final boolean notifyByDefault )
  {
    grid = new Grid( 11,2);
    grid.setStyleName( LanguagePack.L("" ));
    sendButton.setStyleName( LanguagePack.L("" ));
    cancelButton.setStyleName( LanguagePack.L("" ));
    
    sendButton.addClickHandler(new ClickHandler() { 
      public void onClick(ClickEvent sender)
      { 
        if (  endUserEmailBox.getText() == null || endUserEmailBox.getText().length() == 0)
          endUserEmailBox.setText( "");
        if (  endUserNameBox.getText() == null || endUserNameBox.getText().length() == 0)
          endUserNameBox.setText( "");
        // If a password is required and the box is empty, an alert is shown and the dialog stays
        // open. The handler is not called and the remembered values keep their old contents.
        if ( passwordRequired && passwordBox.getText().length() == 0 )
        {
          Window.alert( LanguagePack.L(""));
        }
        else
        {
          // The expiry passed on is the selected item's value string parsed as an int. The mode
          // flag is true only when the first of the two mode items is selected. The handler is
          // called before the values are remembered and before the dialog hides.
          handler.publicLinkDialogClosed(isUpdate, Integer.parseInt( expiryList.getValue( expiryList.getSelectedIndex())),
            modeList.getSelectedIndex() == 0, endUserNameBox.getText(),
            endUserEmailBox.getText(), ccBox.getText(), subjectBox.getText(), messageArea.getText(), passwordBox.getText(), notifyCheckBox.getValue());

          // Values are remembered only after a send, so a cancelled dialog leaves the previous
          // values in place.
          vEndUserEmail = endUserEmailBox.getText();
          vEndUserName = endUserNameBox.getText();
          vCCEmail = ccBox.getText();
          vSubject = subjectBox.getText();

          hide() ;
        }
      }
    });
    cancelButton.addClickHandler(new ClickHandler() {public void onClick(ClickEvent sender)
      { hide() ; }});

    messageArea.setVisibleLines(3);
    messageArea.setWidth( LanguagePack.L(""));
    subjectBox.setWidth( LanguagePack.L(""));

    // Message
    HTML msg = new HTML();
    final String ITEM = LanguagePack.L("");
    final String SLASH_ITEM= LanguagePack.L("");
    if ( isUpdate )
      msg.setHTML( ITEM + LanguagePack.L("") + SLASH_ITEM );
    else
      msg.setHTML( ITEM + LanguagePack.L("") + SLASH_ITEM );
    Image image = new Image();
    if ( isUpdate )
    {
      image.setUrl( LanguagePack.L(""));
      image.setTitle( LanguagePack.L(""));
    }
    else
    {
      image.setUrl( LanguagePack.L(""));
      image.setTitle( LanguagePack.L(""));
    }
    image.addStyleName(LanguagePack.L(""));
    
    grid.setWidget( ROW_IMAGE, 0, image);
    grid.setWidget( ROW_IMAGE, 1, msg);

    // Mode
    grid.setWidget( ROW_GROUP, 0, new Label (LanguagePack.L("")));
    // Item order matters, because index 0 is the mode reported as true by the send handler.
    modeList.addItem( LanguagePack.L(""));
    modeList.addItem( LanguagePack.L(""));
    
    // Each of these thirteen items carries a value string that send parses as the expiry number.
    expiryList.addItem( LanguagePack.L(""), "");
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), LanguagePack.L(""));
    expiryList.addItem( LanguagePack.L(""), "");

    // expiryIndex must be a valid index into the thirteen items above, from 0 to 12.
    expiryList.setSelectedIndex(expiryIndex);
    
    grid.setWidget( ROW_GROUP, 1, modeList);

    // Expiry
    grid.setWidget( ROW_EXPIRY, 0, new Label( LanguagePack.L("")));
    grid.setWidget( ROW_EXPIRY, 1, expiryList );

    // Notify
    grid.setWidget( ROW_NOTIFY, 0, new Label( " ") );
    grid.setWidget( ROW_NOTIFY, 1, notifyCheckBox );

    // End user
    grid.setWidget( ROW_END_USER_NAME, 0, new Label( LanguagePack.L("")));
    grid.setWidget( ROW_END_USER_NAME, 1, endUserNameBox );
    grid.setWidget( ROW_END_USER_EMAIL, 0, new Label( LanguagePack.L("")));
    grid.setWidget( ROW_END_USER_EMAIL, 1, endUserEmailBox );
    grid.setWidget( ROW_CC, 0, new Label( LanguagePack.L("")));
    grid.setWidget( ROW_CC, 1, ccBox );
    // Password
    grid.setWidget( ROW_PASSWORD, 0, new Label( LanguagePack.L("")));
    grid.setWidget( ROW_PASSWORD, 1, passwordBox );

    // Subject
    grid.setWidget( ROW_SUBJECT, 0, new Label( LanguagePack.L("")));
    grid.setWidget( ROW_SUBJECT, 1, subjectBox );

    // Text Area
    grid.setWidget( ROW_MESSAGE, 0, new Label( LanguagePack.L("")));
    grid.setWidget( ROW_MESSAGE, 1, messageArea);

    grid.setWidget( ROW_BUTTONS, 0, sendButton );
    grid.setWidget( ROW_BUTTONS, 1, cancelButton );

    // Tool Tips
  
    modeList.setTitle(
    LanguagePack.L(""));
    expiryList.setTitle(
    LanguagePack.L(""));
  
    endUserNameBox.setTitle(
    LanguagePack.L(""));
    endUserEmailBox.setTitle(
    LanguagePack.L(""));
    ccBox.setTitle(
    LanguagePack.L(""));
    subjectBox.setTitle(
    LanguagePack.L(""));
    messageArea.setTitle(
    LanguagePack.L(""));
    notifyCheckBox.setTitle(
    LanguagePack.L(""));
    passwordBox.setTitle(
    LanguagePack.L(""));
  
    // Set values from previous instances of dialog box
    if  (vEndUserEmail != null )
      endUserEmailBox.setText( vEndUserEmail );
    // A remembered value is applied only when it is non-null, so the first dialog keeps empty
    // boxes. The subject restored here is replaced by the constructor afterwards.
    if  (vEndUserName != null )
      endUserNameBox.setText( vEndUserName );
    if  (vCCEmail != null )
      ccBox.setText( vCCEmail );
    if  (vSubject != null )
      subjectBox.setText( vSubject );
    
    // The false argument fires no ValueChangeEvent, so setting the default triggers no handler.
    notifyCheckBox.setValue( notifyByDefault, false);
  }

  /**
   * isUpdate chooses the caption, image and message, and it is passed back to the handler on send.
   */
  public PublicLinkDialog( final PublicLinkDialogHandler handler, boolean isUpdate, final String subject, final int expiryIndex, final boolean notifyByDefault, final boolean passwordRequired)
  {
    this.handler = handler;
    this.passwordRequired = passwordRequired;
    if ( isUpdate )
      setText( LanguagePack.L(""));
    else
      setText( LanguagePack.L(""));

    buildUi( isUpdate, expiryIndex, notifyByDefault );
    // This runs after buildUi, so the subject passed in replaces any subject restored from
    // vSubject.
    subjectBox.setText( subject );
    setWidget(grid);
  }

}
