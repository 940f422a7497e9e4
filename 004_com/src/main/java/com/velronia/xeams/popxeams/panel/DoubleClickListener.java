/*
 * Callback with one no-argument method, invoked to signal a double click.
 */
package com.velronia.xeams.popxeams.panel;

public interface DoubleClickListener{
    public void doubleClicked();
  }
