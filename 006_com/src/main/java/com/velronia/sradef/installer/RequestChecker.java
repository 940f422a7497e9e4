package com.velronia.sradef.installer;

import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Allows custom logic to run on a request, so the request can be aborted at the
 * servlet if some desired condition is not met.
 */
public interface RequestChecker {

   /**
    * Implementation of this method could perform functions, such as checking the
    * current session's role, and then abort the request at the servlet level
    * instead of the JSP.
    * 
    * @param rc
    * @param request
    * @param response
    * @return false: to abort the servlet request at the landing servlet, true: continue normal processing
    */
   boolean checkRequest(AdminWorker rc, HttpServletRequest request, HttpServletResponse response);
}
