package com.velronia.sradef.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.worker.OperationDispatcher;
import com.velronia.sradef.util.HostRequestHelper;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Front controller that hands every request to the worker kept in the session.
 *
 */
public class FrontController extends HttpServlet {

  static private int requestCount = 0;

  /**
  * Mutex for the section of code that retrieves the worker from the session
  * and stores it back, so that a session's worker is created only once.
  */
  private String workerMutex = "workerMutex";

  /**
  * @see javax.servlet.GenericServlet#init()
  */
  @Override
  public void init() {
  }

  /**
   * Handles the HttpGet request
   * @param request the HttpServletRequest
   * @param response the HttpServletResponse
   */
  @Override
  public void doGet( HttpServletRequest request, HttpServletResponse response ) {
    processRequest( request, response );
  }

  /**
   * Handles the HttpPost request
   *
   * @param request the HttpServletRequest
   * @param response the HttpServletResponse
   */
  @Override
  public void doPost( HttpServletRequest request, HttpServletResponse response ){
    processRequest( request, response );
  }

/**
* Inside this function, "worker" is used as local reference variable
* so that only the lookup of the worker is synchronized and
* the request itself is processed outside the synchronized section.
*
*/
  private void processRequest( HttpServletRequest request, HttpServletResponse response ){

		OperationDispatcher worker = null;
		synchronized( workerMutex ){
		  requestCount++;
		  worker = (OperationDispatcher) request.getSession().getAttribute( "Worker");
		  if ( worker == null ){
				LoggingFW.log( 10000, this, "Creating new worker");
				worker = new OperationDispatcher( this );
		  }

			// the following has to be in the synchronized section because
		  // multiple threads could have retrieved the worker
		  request.getSession().setAttribute( "Worker", worker );
		}

		HostRequestHelper.getInstance().registerRequest( request );

		worker.beginRequest( request, response );

  }


  /**
  * @see javax.servlet.Servlet#destroy()
  */
  @Override
  public void destroy() {
  }

}
