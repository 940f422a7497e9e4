package com.velronia.sradef.client;

/**
* This is a simple class to hold an instance of URL/image found on a page.
*/
public class UrlOption
{
  private int startOffset;
  private String url;
  private int endOffset;
  private int position;
  
  public UrlOption()
  {
  }

  public int getPosition()  { return position; }
  public int getStartOffset() {return startOffset;}
  public int getEndOffset() { return endOffset; }

  public void setStartOffset(int n) { startOffset = n;}
  public void setPosition(int n) { position = n; }
  public void setEndOffset(int n) { endOffset = n;}
  
  public String getUrl() { return url; }
  public void setUrl(String value) { url = value; }
}
