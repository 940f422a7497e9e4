/*
 * Passes the page URL host to FileNotFound.jsp as the pageBase attribute and shows that page.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Displays the file not found page
 */
public class FileNotFound extends WorkerHandler {

   @Override
   public boolean handle() {
      String pageBase = getPageUrlHost();
      request.setAttribute("pageBase", pageBase);
      dispatchToJsp("FileNotFound.jsp");
      return true;
   }
}
