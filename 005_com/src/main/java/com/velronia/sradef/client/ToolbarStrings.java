/*
 * Supplies the localised texts the toolbar shows: button hover titles, colour labels and font menu
 * captions. RichTextToolbar obtains an implementation through GWT.create.
 */
package com.velronia.sradef.client;

import com.google.gwt.i18n.client.Constants;

/**
 * Strings used to populate the toolbar.
 */
public interface ToolbarStrings extends Constants {

  String boldTitle();
  String italicTitle();
  String underlineTitle();
  String subscriptTitle();
  String superscriptTitle();
  String strikeTitle();
  String rightIndentTitle();
  String leftIndentTitle();

  String extraLabel();

  String leftJustifyTitle();
  String centerJustifyTitle();
  String rightJustifyTitle();

  String hRuleTitle();
  String orderedListTitle();
  String unorderedListTitle();
  String saveTitle();
  String templateTitle();
  String removeLinkTitle();
  String removeFormatTitle();

  /**
   * Labels for the six colour entries, shared by the background and foreground lists.
   */
  String colorOption1();
  String colorOption2();
  String colorOption3();
  String colorOption4();
  String colorOption5();
  String colorOption6();

  String fontNameHeader();
  String fontNameDefault();

  /**
   * Labels for positions 0 to 7 of the size menu, in the order onChange relies on.
   */
  String fontSizeHeader();
  String fontSizeXxSmall();
  String fontSizeXSmall();
  String fontSizeSmall();
  String fontSizeMedium();
  String fontSizeLarge();
  String fontSizeXLarge();
  String fontSizeXxLarge();
}
