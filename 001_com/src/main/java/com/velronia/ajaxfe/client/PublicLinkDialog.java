/*
 * Collects a set of link options (a link-type choice, an expiry option, a check box, recipient
 * name, email, CC, subject, message and password) in an eleven-row, two-column grid, and hands
 * them to a PublicLinkDialogHandler when OK is clicked. The constructor creates the input widgets
 * first. buildLayout then styles them, wires the OK and Cancel handlers, fills the grid and
 * pre-fills fields, and only after that is the grid set as the dialog's content. The static name,
 * email, CC and subject fields are shared by all instances: OK stores the entered values there,
 * and the next dialog's buildLayout copies them back into its boxes.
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

import unnamed.StringDecoder;

public class PublicLinkDialog extends DialogBox
{
  PasswordTextBox passwordBox;
  PublicLinkDialogHandler handler;
  TextArea messageBox;
  /**
   * Row indexes of the grid built in buildLayout, covering 0 through 10; because they are
   * scattered through the field list, care is needed to keep them distinct and below the grid's
   * row count of 11.
   */
  private static final int ROW_MESSAGE   = 9;
  private static final int ROW_LIST      = 2;
  private static final int ROW_SUBJECT   = 8;
  
  /**
   * Static, so the value outlives the dialog: it is written on OK and read back by the next
   * instance's buildLayout. vCCEmail, vEndUserName and vEndUserEmail work the same way.
   */
  public static String vSubject;  
  ListBox expiryBox;
  public static String vCCEmail;
  /**
   * When true, OK refuses to close the dialog while the password box is empty.
   */
  boolean passwordRequired;
  private Button cancelButton;
  private static final int ROW_EMAIL     = 5;    
  private static final int ROW_CHECKBOX  = 3;
  private static final int ROW_NAME      = 4;
  private Grid grid;

  /**
   * Created at field initialization, unlike the other inputs, which the constructor creates;
   * selected index 0 is reported to the handler as true, and any other index as false.
   */
  ListBox linkTypeBox = new ListBox();
  private static final int ROW_BUTTONS   = 10;
  private Button okButton;
  TextBox ccBox;
  private static final int ROW_PASSWORD  = 7;
  TextBox subjectBox;
  TextBox nameBox;
  public static String vEndUserName;  
  private static final int ROW_IMAGE     = 0;
  private static final int ROW_CC        = 6;
  CheckBox checkBox;
  private static final int ROW_LINK_TYPE = 1;
  TextBox emailBox;
  public static String vEndUserEmail;  


  /**
   * Creates layout of the dialog box
   * @param publicLink      Indicates whether it is a public link or private link
   * @param defaultLinkType Index of the expiry option selected initially
   * @param defaultRecursive Initial state of the check box
   */
  private void buildLayout(final boolean publicLink, int defaultLinkType, boolean defaultRecursive)
  {
    // Eleven rows to hold ROW_IMAGE (0) through ROW_BUTTONS (10), and two columns for label and
    // widget.
    grid = new Grid( 11, 2);
    grid.setStyleName( StringDecoder.decode( ""));
    okButton.setStyleName( StringDecoder.decode( ""));
    cancelButton.setStyleName( StringDecoder.decode( ""));
    
    //
    // Handle click on OK button
    //
    okButton.addClickHandler( new ClickHandler()
      {
	@Override
	public void onClick(ClickEvent event)
	{
	  if ( emailBox.getText() == null || emailBox.getText().length() == 0)
	  {
	    emailBox.setText("");
	  }
	  
	  if ( nameBox.getText() == null || nameBox.getText().length() == 0)
	  {
	    nameBox.setText("");
	  }
	  
	  // Returning here leaves the dialog open and skips both the handler call and the saving of
	  // values, so the user can type a password and click OK again.
	  if ( passwordRequired && passwordBox.getText().length() == 0)
	  {
	    Window.alert( StringDecoder.decode( ""));
	    return;
	  }
	  
	  // Pick up values from the boxes
	  boolean b = linkTypeBox.getSelectedIndex() == 0 ? true : false;
	  
	  // The expiry argument is the selected item's stored value string parsed as an int, not its
	  // index. The handler receives every value before the dialog saves the text fields and hides.
	  handler.publicLinkDialogClosed( publicLink, Integer.parseInt( expiryBox.getValue( expiryBox.getSelectedIndex())), b, 
	      nameBox.getText(), emailBox.getText(), ccBox.getText(), subjectBox.getText(), 
	      messageBox.getText(), passwordBox.getText(), checkBox.getValue());
	  
	  // Save the information
	  vEndUserEmail = emailBox.getText();
	  vEndUserName= nameBox.getText();
	  vCCEmail = ccBox.getText();
	  vSubject = subjectBox.getText();
	  hide();
	}
      });
    
    //
    // Cancel button only closes the dialog
    //
    cancelButton.addClickHandler( new ClickHandler() 
      {
	@Override
	public void onClick( ClickEvent event)
	{
	  hide();					
	}
      });
    
    messageBox.setVisibleLines( 3);		
    messageBox.setWidth( StringDecoder.decode( ""));
    subjectBox.setWidth( StringDecoder.decode( ""));
    
    HTML infoHtml = new HTML();
    String info = StringDecoder.decode( "");
    String sEnd = StringDecoder.decode( "");
    if ( publicLink)
    {
      infoHtml.setHTML(   info + StringDecoder.decode( "")+ sEnd);
    }else
    {
      infoHtml.setHTML(   info + StringDecoder.decode( "")+ sEnd);
    }
    
    Image image = new Image();
    if ( publicLink)
    {
      image.setUrl( StringDecoder.decode( ""));
      image.setTitle( StringDecoder.decode( ""));
    }else
    {
      image.setUrl( StringDecoder.decode( ""));
      image.setTitle( StringDecoder.decode( ""));
    }
    image.addStyleName( StringDecoder.decode( ""));
    
    grid.setWidget( ROW_IMAGE, 0, image);
    grid.setWidget( ROW_IMAGE, 1, infoHtml);
    
    grid.setWidget( ROW_LINK_TYPE, 0, new Label( StringDecoder.decode( "")));
    linkTypeBox.addItem( StringDecoder.decode( ""));
    linkTypeBox.addItem( StringDecoder.decode( ""));
    
    // Thirteen expiry options are added in order, so defaultLinkType must be an index from 0 to 12
    // for the selection below.
    expiryBox.addItem( StringDecoder.decode( ""), "");
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));      
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.addItem(StringDecoder.decode( ""), StringDecoder.decode( ""));
    expiryBox.setSelectedIndex( defaultLinkType);
    
    grid.setWidget( ROW_LINK_TYPE, 1, linkTypeBox);
    grid.setWidget( ROW_LIST, 0, new Label( StringDecoder.decode( "")));
    grid.setWidget( ROW_LIST, 1, expiryBox);  
    grid.setWidget( ROW_CHECKBOX, 0, new Label( StringDecoder.decode( "")));    
    grid.setWidget( ROW_CHECKBOX, 1, checkBox);
    grid.setWidget( ROW_NAME, 0, new Label( StringDecoder.decode( "")));
    grid.setWidget( ROW_NAME, 1, nameBox);
    grid.setWidget( ROW_EMAIL, 0, new Label( StringDecoder.decode( "")));
    grid.setWidget( ROW_EMAIL, 1, emailBox);
    grid.setWidget( ROW_CC, 0, new Label( StringDecoder.decode( "")));
    grid.setWidget( ROW_CC, 1, ccBox);
    grid.setWidget( ROW_PASSWORD, 0, new Label( StringDecoder.decode( "")));
    grid.setWidget( ROW_PASSWORD, 1, passwordBox);		
    grid.setWidget( ROW_SUBJECT, 0, new Label( StringDecoder.decode( "")));
    grid.setWidget( ROW_SUBJECT, 1, subjectBox);		
    grid.setWidget( ROW_MESSAGE, 0, new Label( StringDecoder.decode( "")));
    grid.setWidget( ROW_MESSAGE, 1, messageBox);		
    grid.setWidget( ROW_BUTTONS, 0, okButton);
    grid.setWidget( ROW_BUTTONS, 1, cancelButton);
    
    linkTypeBox.setTitle( StringDecoder.decode( ""));    
    expiryBox.setTitle( StringDecoder.decode( ""));    
    nameBox.setTitle( StringDecoder.decode( ""));
    emailBox.setTitle( StringDecoder.decode( ""));
    ccBox.setTitle(   StringDecoder.decode( ""));
    subjectBox.setTitle( StringDecoder.decode( ""));
    messageBox.setTitle( StringDecoder.decode( ""));
    checkBox.setTitle( StringDecoder.decode( ""));
    passwordBox.setTitle( StringDecoder.decode( ""));
    
    // Pre-fills from values saved by a previous OK; while the statics are still null, the boxes
    // keep their initial contents. The subject set here is replaced by the constructor right after
    // buildLayout returns.
    if ( vEndUserEmail != null) emailBox.setText( vEndUserEmail);
    if ( vEndUserName != null) nameBox.setText( vEndUserName);
    if ( vCCEmail != null) ccBox.setText( vCCEmail);
    if ( vSubject != null) subjectBox.setText( vSubject);
    
    // Passing false sets the initial state without firing a ValueChangeEvent.
    checkBox.setValue( defaultRecursive, false);
  }
    
  /**
   * Constructor
   * @param handler            Handler at the parent to deal with the dialog box
   * @param isPublicLink       Indicates whether it is a public or private link
   */
  public PublicLinkDialog( PublicLinkDialogHandler handler, boolean isPublicLink, String defaultSubject, int defaultLinkType,  boolean defaultRecursive, boolean isPasswordRequired)
  {
    // Each widget that buildLayout styles, wires or places is created here before it is called,
    // because buildLayout does not create them itself.
    expiryBox = new ListBox();
    nameBox = new TextBox();
    emailBox = new TextBox();
    ccBox = new TextBox();
    subjectBox = new TextBox();
    checkBox = new CheckBox( StringDecoder.decode( ""));
    messageBox = new TextArea();
    okButton = new Button ( StringDecoder.decode( ""));
    cancelButton = new Button ( StringDecoder.decode( ""));
    passwordBox = new PasswordTextBox();
    // The OK handler reads handler and passwordRequired at click time, not when it is registered.
    this.handler = handler;
    this.passwordRequired = isPasswordRequired;
    
    if ( isPublicLink)
      setText( StringDecoder.decode( ""));
    else
      setText( StringDecoder.decode( ""));
    
    buildLayout( isPublicLink, defaultLinkType, defaultRecursive);

    // Runs after buildLayout, so defaultSubject takes precedence over any subject remembered in
    // vSubject.
    subjectBox.setText( defaultSubject);
    // grid exists only once buildLayout has run, so this call must follow it.
    setWidget( grid);		
  }
}  // PublicLinkDialog ends
