/*
 * Supplies one icon per toolbar button. RichTextToolbar obtains an implementation through
 * GWT.create and calls createImage on each prototype to build a ToggleButton or PushButton.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.ImageBundle;

/**
 * Images for the formatting toolbar.
 */
public interface ToolbarImages extends ImageBundle {

  AbstractImagePrototype boldImage();
  AbstractImagePrototype italicImage();
  AbstractImagePrototype underlineImage();
  AbstractImagePrototype subscriptImage();
  AbstractImagePrototype superscriptImage();
  AbstractImagePrototype strikeImage();
  AbstractImagePrototype rightIndentImage();
  AbstractImagePrototype leftIndentImage();

  AbstractImagePrototype leftJustifyImage();
  AbstractImagePrototype centerJustifyImage();
  AbstractImagePrototype rightJustifyImage();

  AbstractImagePrototype horizontalRuleImage();
  AbstractImagePrototype orderedListImage();
  AbstractImagePrototype unorderedListImage();
  /**
   * saveImage and templateImage appear on the buttons that open the image chooser and the link
   * dialog.
   */
  AbstractImagePrototype saveImage();
  AbstractImagePrototype templateImage();
  AbstractImagePrototype removeLinkImage();
  AbstractImagePrototype removeFormatImage();
}
