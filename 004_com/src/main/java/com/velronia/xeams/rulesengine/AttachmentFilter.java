/*
 * Content filter rule of type 5, labelled "attachment", that hands its constructor arguments
 * straight to ContentFilterRule.
 */
package com.velronia.xeams.rulesengine;

public class AttachmentFilter extends ContentFilterRule {

  @Override
  public Object clone() {
    // Builds a fresh instance so the clone keeps this subclass, then copies this rule's state into
    // it.
    AttachmentFilter attachmentFilter = new AttachmentFilter();
    attachmentFilter.copyFrom(this);
    return attachmentFilter;
  }

  public AttachmentFilter() {
  }

  @Override
  public int getFilterType() {
    return 5;
  }
  
  @Override
  public String getTypeLabel() {
    return "attachment";
  }

  public AttachmentFilter(String arg1, int arg2) {
    super(arg1, arg2);
  }
  
  public AttachmentFilter(String arg1, int arg2, int arg3) {
    super(arg1, arg2, arg3);
  }

}
