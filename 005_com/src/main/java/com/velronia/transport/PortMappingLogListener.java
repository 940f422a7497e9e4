/*
 * Receives port-mapping failure messages and logs them through LoggingFW at level 20000, with a
 * fixed prefix and an empty source. Its constructors pass one mapping or an array of mappings to
 * the PortMappingListener superclass.
 */
package com.velronia.transport;

import com.velronia.commons.util.logging.LoggingFW;

import org.teleal.cling.support.igd.PortMappingListener;
import org.teleal.cling.support.model.PortMapping;

import unnamed.StringDecoder;

public class PortMappingLogListener extends PortMappingListener {
  private final static String EMPTY = "";  
  
  protected void handleFailureMessage(String msg){
    LoggingFW.log(20000, EMPTY, StringDecoder.xorDecode("")+msg);
  }

  public PortMappingLogListener(PortMapping[] mapping){
    super(mapping);
  }
  public PortMappingLogListener(PortMapping mapping){
    super(mapping);
  }
}
