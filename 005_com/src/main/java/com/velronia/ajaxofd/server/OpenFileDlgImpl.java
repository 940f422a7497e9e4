package com.velronia.ajaxofd.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxofd.client.OpenFileDlgService;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class OpenFileDlgImpl extends RemoteServiceServlet implements OpenFileDlgService {

  @Override
   protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String strModuleBaseUrl, String strongName){
      String strModuleBaseUrlCurr = request.getRequestURL().toString();
      
      // When the request URL differs from the module base URL, use the request's directory instead
      if(!System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""))
            && !strModuleBaseUrlCurr.toLowerCase().startsWith(strModuleBaseUrl)){
         int i = strModuleBaseUrlCurr.lastIndexOf('/');
         if(i < strModuleBaseUrlCurr.length()){
            strModuleBaseUrlCurr = strModuleBaseUrlCurr.substring(0, i + 1);            
         }
         return super.doGetSerializationPolicy(request, strModuleBaseUrlCurr, strongName);
      }
         
      return super.doGetSerializationPolicy(request, strModuleBaseUrl, strongName);
   }

  
  /**
   * Returns an array of folder names.
   */
  public String[] getFolderNames(String path) {
    return FolderManager.getInstance().getFolderNames(getThreadLocalRequest(), path);    
  }
   
  
  /**
   * Returns an array of file names.
   */
  public String[] getFileNames(String folderPath, String filter) {
    return FolderManager.getInstance().getFileNames(getThreadLocalRequest(), folderPath, filter);    
  }
   
  
  public String getFileSeparator() {
    return System.getProperty(StringDecoder.xorDecode(""));
  }
   
  
  /**
   * Returns an array of root directories. In Windows it is C:\, D:\ etc. 
   */
  public String[] getRootNames() {
    return FolderManager.getInstance().getRootNames(getThreadLocalRequest());
  }
  
}
