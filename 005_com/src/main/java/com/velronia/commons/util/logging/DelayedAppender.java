/*
 * Keeps log4j events in memory, formatted with the constructor's layout, and writes them to a file
 * only on flush or close.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.CommonUtil;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class DelayedAppender extends AppenderSkeleton {

  private Layout layout;
  private File file;
  StringBuffer buffer = new StringBuffer();

  public void flush() {
    StringBuffer temporary = buffer;
    // Swapping in a fresh buffer before the write lets appends go on into the new one.
    buffer = new StringBuffer(); // reset
    CommonUtil.writeFile(file, temporary.toString(), "UTF-8");
  }

  protected void append(LoggingEvent event)  {
    // drop the buffered text once it grows beyond 20 MB
    if(buffer.length() > 20971520L) {
      buffer = new StringBuffer();
    }
    buffer.append(layout.format(event));
  }

  public boolean requiresLayout() {
    return false;
  }

  public DelayedAppender(Layout layout, String filePath)  {
    this.layout = layout;

	int index = -1;
	if((index = filePath.lastIndexOf('.')) > 0) {
		// Example: app.log becomes app_ followed by the current milliseconds and .log; a name with
		// no dot, or whose only dot is at index 0, is kept as given.
		filePath = filePath.substring(0, index) + "_" + System.currentTimeMillis() + filePath.substring(index);
	}
    file = new File(filePath);		
  }

  public void close() {
    flush();
  }


}
