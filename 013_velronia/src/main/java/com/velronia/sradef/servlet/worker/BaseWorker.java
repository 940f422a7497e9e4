package com.velronia.sradef.servlet.worker;

import com.velronia.commons.net.httpclient.util.TimeoutController.TimeoutException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.filter.OperationFilter;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The worker kept in a session. The front controller instantiates
 * one worker per session and delegates the work of each request to it.
 * The operation to perform is taken from the operation filter, the
 * "operation" request parameter or the "overwriteOperator" request attribute.
 *
 */

public class BaseWorker {

  /**
  * Holds reference to the servlet object
  */
  private HttpServlet servlet;

  /**
  * Caches the operation name in this request
  */
  protected String operation;

  private String errorPagePath;

  /**
   * The operation filter defined in the configurations. Remains NULL when none is configured or it cannot be loaded.
  **/
  private OperationFilter operationFilter = null;

  public BaseWorker( HttpServlet servlet ){
    this.servlet = servlet;
    this.servlet.getInitParameter( "DtdPath" );
    errorPagePath = "/GenericError.jsp";

    String filterClassName = StaticConfig.getInstance().getOperationFilterClass();
    if ( filterClassName != null && filterClassName.trim().length() > 0 ) {

	    Class definition = null;
	    try {
	      definition = Class.forName( filterClassName );
	      operationFilter = (OperationFilter) definition.newInstance();
	    } catch ( Exception e ) {
	      LoggingFW.log( 40000, this, "Unable to load operation filter class. " + e.getMessage(), e );
	      operationFilter = null;
	    }
	  }

  }

  private BaseWorker() {
  }

  /**
  *
  * This method forwards the request to the argument filename.
  *
  */
  protected void dispatchToPage( String fileName, HttpServletRequest req, HttpServletResponse res ) {

    if ( req == null || res == null ){
      LoggingFW.log( 40000, this, "Inside dispatchToJSP: Either request or response is null");
      return;
    }

    if ( servlet == null ){
      LoggingFW.log( 40000, this, "Inside dispatchToJSP: servlet object is null");
      return;
    }

    try{
      LoggingFW.log( 10000, this, "Dispatching to "+ fileName );
      RequestDispatcher dispatcher =
      servlet.getServletConfig().
      getServletContext().
      getRequestDispatcher( fileName );

      if ( dispatcher == null )
        LoggingFW.log( 10000, this, "Inside dispatchToJSP: RequestDispatcher is null. Check if the file name begin with a slash in the calling function.");
      else
        dispatcher.forward( req, res );

    } catch ( IOException e ) {
      LoggingFW.log( 40000, this, "Inside dispatchToJSP. File name = "+ fileName + ". Message = " + e.getMessage(), e );
    } catch ( ServletException se ) {
      LoggingFW.log( 40000, this, "Inside dispatchToJSP. File name = "+ fileName + ". Message = " + se.getMessage(), se );
    }

  }


  /**
  * Forward the users to the default error page. The message to be displayed is placed in the attribute <b>errorMsg</b>.
  */
  protected final void forwardToErrorPage( String message, HttpServletRequest request, HttpServletResponse response ) {
  	request.setAttribute( "errorMsg", message );
  	dispatchToPage( errorPagePath, request, response );
  }


  /**
	 * Send back the xml to the browser with no encoding specified.
	 * @param xml
	 */
	protected final void sendXml( String xml, HttpServletRequest request, HttpServletResponse response ) {
		sendXmlWithEncoding( xml, request, response, null );
	}

	/**
	 * Send back the xml to the browser with the specified encoding.
	 * This is always forwarded to XMLMessage.jsp page which in turn
	 * displays the content.
	 * @param xml
	 * @param encoding A valid charset value. For example: ISO-8859-1, CP819, UTF-8 etc
	 */
	protected final void sendXmlWithEncoding( String xml, HttpServletRequest request, HttpServletResponse response, String encoding ) {
		request.setAttribute( "MsgString", xml );

		String contentType = "text/xml";
		if ( encoding != null && encoding.trim().length() != 0 )
			contentType += ";charset=" + encoding;

		response.setContentType( contentType );
		dispatchToPage( "/XMLMessage.jsp", request, response );
	}

	public void beginRequest( HttpServletRequest request, HttpServletResponse response ) {

		if ( operationFilter != null ) {
			operation = operationFilter.getOperation();
		} else
			operation = request.getParameter( "operation" );

		// Check if something externally wants this operation to be "OVERWRITTEN"
		String overWrittenOperation = (String) request.getAttribute( "overwriteOperator" );
		if ( overWrittenOperation != null )
			operation = overWrittenOperation;

		LoggingFW.log( 10000, this, "New request received. Operation = " + operation  );
	}

  /**
	 * Starts the thread and waits for it for the specified time. If the thread doesnt complete by then, the thread is interrupted
	 * and a TimeoutException is thrown.
	 * @param thread Thread
	 * @param timeOut The maximum period of time to wait for the other thread.
	 * @throws TimeoutException
	 */
	public static void joinWithTimeout( Thread thread, long timeOut ) throws TimeoutException {

		thread.start();

		try {
			thread.join( timeOut );
		} catch ( InterruptedException e1 ) {
		}
		
		if ( thread.isAlive() ) {// still running after the wait
			thread.interrupt();
			throw new TimeoutException();
		}
		
	}    
    
}// class
