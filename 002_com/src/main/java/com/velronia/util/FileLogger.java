package com.velronia.util;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.core.util.config.ConfigChangeNotifier;
import com.velronia.core.util.config.ConfigListener;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class FileLogger implements ConfigListener {

  /**
	 * Returns the name of this logger
	 * @return Log name 
	 */
	@Override
	public String getLogName() {
		return StringDecoder.decode("");
	}
  private Hashtable<String,PrintWriter> writers = new Hashtable<String,PrintWriter>();
  private  static FileLogger instance = null;
  /**
   * Can be used to flush the buffered output and close all the loggers
   * @param close Set to true if you want to close all the loggers as well
   */
  @Override
  public void flushWriters(boolean close) {
    for ( Enumeration w = writers.elements(); w.hasMoreElements(); ){
      PrintWriter pw = (PrintWriter) w.nextElement();
      pw.flush();
      if ( close ) pw.close();
    }
  }
  private PrintWriter openWriter(String fileName) throws ErrorCodeException {
    PrintWriter pw = null;
    try {
      pw = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), false);
      writers.put(fileName, pw);
    } catch (IOException e) {
      ErrorCodeException fex = new ErrorCodeException(e.getMessage(), e);
      throw fex;
    }
    return pw;
  }
 
	public static FileLogger getInstance() {
	  if ( instance == null)  instance = new FileLogger();
	  return instance;
	}

  /**
   * This can be called to flush all the buffered data. 
   */
  public void flushAll() {
  	flushWriters(false);
  }

  private FileLogger() {
   
    ConfigChangeNotifier.getInstance().addListener(this);
  }

  public synchronized void writeLine(String text,String fileName) throws ErrorCodeException {
    PrintWriter pw = writers.get(fileName);
    if ( pw == null ) pw = openWriter(fileName);
    pw.println(text);
  }
}
