package com.velronia.sradef.servlet.worker;

import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.OptionQuery;
import com.velronia.sradef.shop.ShoppingCart;
import com.velronia.sradef.util.PageContentResolver;
import com.velronia.sradef.util.HostRequestHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class OperationHandler {

  protected final static String SMTP_NO_SECURITY = "None";
  protected final static String SMTP_TLS = "TLS";
  protected final static String SMTP_SSL = "SSL";

  /**
   * The reference to the worker class
  **/
  protected OperationDispatcher worker;

  protected HttpServletRequest request;
  protected HttpServletResponse response;

  protected Connection dbConnection;

  /**
   * The access level of the user associated with the session.
  **/
  protected int authorizationLevel;

  protected static final String MISSING_PARAM = "A required parameter is either incorrect or is missing in your request";

  protected static final String SESSION_EXPIRED = "Your session has expired due to inactivity. Please resubmit your request again.";

  protected static final String ERROR_ATTR = "errorMsg";

  /**
   * Dispatches the request to a question page. The question and the links
   * for the Yes and No answers are placed in request attributes.
   * @param question Questions string to present to the user
   * @param yesLink URL to call when the Yes Button is pressed
   * @param noLink URL to call when the No Button is pressed
   */
  protected void askQuestion( final String question, final String yesLink, final String noLink ) {
    request.setAttribute( "question", question );
    request.setAttribute( "yesLink", yesLink );
    request.setAttribute( "noLink", noLink );
    dispatchToJsp( "Question.jsp" );
  }

  /**
   * Characters posted as numeric entities ( &#1234; ) are decoded back into characters.
   * @param str String
   * @return String
   */
  protected String decodePostedString( String str ) {

    StringBuffer sb = new StringBuffer( str.length() );
    char[] carray = str.toCharArray();
    boolean fetchingNumber = false;
    StringBuffer number = new StringBuffer();

    for ( int i = 0; i < carray.length; i++ ) {
      switch ( carray[i] ) {

      case '&':
        if ( i < ( carray.length - 1 ) && carray[i + 1] == '#' ) {
          fetchingNumber = true;
          i++;
        } else
          sb.append( carray[i] );

        continue;

      case ';':
        if ( fetchingNumber ) {
          sb.append((char) Integer.parseInt( number.toString()));
          number.setLength( 0 );
          fetchingNumber = false;
        } else
          sb.append( carray[i] );
        continue;

      default:
        if ( fetchingNumber == false )
          sb.append( carray[i] );
        else {	// we are fetching number

          if ( Character.isDigit( carray[i]))
            number.append( carray[i] );
          else {
            // this is not & # 1234 combination

            LoggingFW.log( 30000, this, "Unexpected character found in " + str );

            fetchingNumber = false;
            sb.append( number.toString());
            sb.append( carray[i] );
            number.setLength( 0 );
          }
        }

        continue;
      }// switch

    }// for

    if ( number.length() > 0 )
      sb.append((char) Integer.parseInt( number.toString()));

    return sb.toString();
  }

  /**
   * This method forwards the request the JSP specified by the argument. If a filename starting with a slash is not specified, a slash is prepended to the argument
   * @param jspFileName name of the JSP to dispatch to. If a filename starting with a slash is not specified, a slash is prepended to the argument
   */
  protected void dispatchToJsp( final String jspFileName ) {

    if ( jspFileName == null )
      return;

    if ( jspFileName.startsWith( "/"))
      worker.dispatchToPage( jspFileName, request, response );
    else
      worker.dispatchToPage( "/" + jspFileName, request, response );
  }

  /**
   * Display an error message on the error page. The message supports HTML tags
   * @param heading The heading for the error message
   * @param message Message
   */
  protected void displayError( final String heading, final String message ) {
    worker.forwardToErrorPage( "<h2>" + heading + "</h2>\r\n" + message, request, response );
  }

  /**
   * Display a generic error message saying an internal server error occurred. For more details, refer to the log files
   */
  protected void displayInternalServerError() {
    displayError( "Error", "An internal server error occurred. Refer to the log files for details." );
  }

  /**
   * Display the argument string using the writer of the response.
   * The content type is set to 'text/plain'.
   * @param text the text to display
   */
  protected void displayText( final String text ) {
    response.setContentType( "text/plain" );
    try {
      PrintWriter out = response.getWriter();
      out.println( text );
    } catch ( java.io.IOException e ) {
      e.printStackTrace();
    }
  }

  /**
   * Display the argument xml message. The content type is set before forwarding the request to the 'XMLMessage.jsp'. This should be called instead
   * of 'dispatchToJSP' if the caller intends to return an XML document to the client side.
   * @param xml XML document to display
   */
  protected void displayXML( final String xml ) {
    worker.sendXml( xml, request, response );
  }

  /**
   * Display the argument xml message with character encoding. The content type is set before forwarding the request to the 'XMLMessage.jsp'. This should be called instead
   * of 'dispatchToJSP' if the caller intends to return an XML document to the client side.
   * @param xml XML document to display
   * @param encoding Character encoding. Example: ISO-8859-1, UTF-8, etc.
   */
  protected void displayXML( final String xml, final String encoding ) {
    worker.sendXmlWithEncoding( xml, request, response, encoding );
  }

  /**
   * Appends Option tags for the matching pages, ordered by SUBJECT, to the StringBuffer. Existing contents of the buffer are kept.
   * @param queryWhereClause criteria used to build the query
   * @param queryValueSet buffer to append the Option tags to
   * @param notMatchingID ID of the record to exclude from the list
   * @param optionType 1: the value is the record ID, 2: the file name, 3: the file name with ".htm", 4: the parent ID
   * @param showAltSubject true displays the Alternate Subject, false, Subject will be displayed in the drop down list
   */
  protected void fillPageOptions( final String queryWhereClause, final StringBuffer queryValueSet, final int notMatchingID, final int optionType, final boolean showAltSubject ){

    OptionQuery catQuery = new OptionQuery( dbConnection );
    try{

      String query = PageContentResolver.buildQuery( queryWhereClause ) + " order by SUBJECT";
      int results = catQuery.runQuery( query );
      if ( results <= 0 )
        return;

      String subject;
      do{

        if ( catQuery.getRecord().getId().intValue() == notMatchingID )
          continue;

        if ( showAltSubject )
          subject = catQuery.getRecord().getAltSubject();
        else
          subject = catQuery.getRecord().getSubject();

        if ( optionType == 1 ) // record ID
          queryValueSet.append( "<option value='" + catQuery.getRecord().getId() + "'>" + subject + "</option>\r\n" );

        else if ( optionType == 2 ) // file name
          queryValueSet.append( "<option value='" + catQuery.getRecord().getFileName() + "'>" + subject + "</option>\r\n" );

        else if ( optionType == 3 ) // file name with extension
          queryValueSet.append( "<option value='" + catQuery.getRecord().getFileName() + ".htm'>" + subject + "</option>\r\n" );

        else if ( optionType == 4 ) // parent ID
          queryValueSet.append( "<option value='" + catQuery.getRecord().getParentId().intValue() + "'>" + subject + "</option>\r\n" );

      }while ( catQuery.next() );

    } catch ( SQLException e ) {
      LoggingFW.log( 40000, this, e.getMessage(), e );
    }
  }

  protected void forwardParams( HttpServletRequest req, HttpServletResponse res ) {
    Enumeration e = req.getParameterNames();
    while ( e.hasMoreElements() ) {
      String name = (String) e.nextElement();
      req.setAttribute( name, req.getParameter( name ) == null ? "" : req.getParameter( name ));
    }
  }

  /**
   * Main processing method for the OperationHandler object
  **/
  public abstract boolean handle();


  /**
   * Returns the <code>authorizationLevel</code>.
   *
   * @return int
   */
  public int getAuthorizationLevel() {
    return authorizationLevel;
  }

  /**
   * Returns the <code>dbConnection</code>.
   *
   * @return Connection
   */
  public Connection getDbConnection() {
    return dbConnection;
  }

  public static Mailer getMailer() {

		String userName = AppConfig.getInstance().getStringValue( "smtpUser");		   
	  String password = AppConfig.getInstance().getStringValue( "smtpPassword");
    String smtpServer = AppConfig.getInstance().getStringValue( "smtpServer", "localhost");
	  int port = AppConfig.getInstance().getLongValue( "smtpPort", 25);

		if ( port != 25 )
			smtpServer = smtpServer + ":" + port;

		String securityMode = AppConfig.getInstance().getStringValue( "smtpSecurity", "None");

		boolean ssl = securityMode.equalsIgnoreCase( SMTP_SSL );
		boolean tls = securityMode.equalsIgnoreCase( SMTP_TLS );

		Mailer ml = new Mailer( smtpServer, userName, password, userName.length() > 0, tls, ssl );
		return ml;
	}
    	
  /**
   * This Mailer has the reply-to address set to the argument and the admin email from the configuration set with setFrom.
   * @param toEmailAddress String email address used as the reply-to address
   * @return Mailer
   */
  public static Mailer getMailer( String toEmailAddress ) {
	  Mailer ml = getMailer();
	  ml.setReplyTo( toEmailAddress );	// reply to
	  ml.setFrom( AppConfig.getInstance().getStringValue( "adminEmail", ""));
	  return ml;
  }
  
  //=============================================================================
  // Start: Helper methods
  //=============================================================================

 	protected String getPageContents( Connection dbConn, String query, String op, boolean compareCaseInsensitive ) {

		PageContentResolver pcr = new PageContentResolver();
		ExMAPPING exmap = pcr.findMapping( dbConn, query, op );

		if ( exmap == null && compareCaseInsensitive ) { // Try again with an empty operation

			exmap = pcr.findMapping( dbConn, query, "" );
		}

		if ( exmap != null ) {

			LoggingFW.log( 10000, this, "Mapping ID: " + exmap.getId().toString());

			String contents = pcr.getContents( dbConn, exmap, true, request, null );

			if ( contents == null )
				return "";

			return contents;
		}

		return "";
	}

  protected String getPageUrlHost() {
		return HostRequestHelper.getPageUrlHost( request );
	}


	protected List getParameterNamesStartingWith( final String startingWith ) {
		List l = new ArrayList();
		Enumeration e = request.getParameterNames();
		while ( e.hasMoreElements() ) {
			String param = (String)e.nextElement();
			if ( param.startsWith( startingWith ))
				l.add( param );
		}
		return l;
	}

  protected ShoppingCart getShoppingCart() {

    ShoppingCart cart = (ShoppingCart) request.getSession().getAttribute( "SradefShoppingCart" );
    if ( cart != null )
      return cart;

    cart = new ShoppingCart();
    request.getSession().setAttribute( "SradefShoppingCart", cart );
    return cart;

  }

  protected void printParameters(){
     Enumeration e = request.getParameterNames();
     while ( e.hasMoreElements() ) {
       String name = (String) e.nextElement();
       System.out.println( name + " = " + request.getParameter( name ));
     }
   }

	 protected void printSubmittedUrlRequest() {
		 String urlHost = getPageUrlHost();
		 System.out.print( urlHost.substring( 0, urlHost.length() - 1 ));
		 System.out.print( request.getRequestURI() + "?" );
		 System.out.println( request.getQueryString());
	 }


  protected void removeShoppingCart(){
    getShoppingCart().clear();
    request.getSession().removeAttribute( "SradefShoppingCart" );
  }

  protected void send401() {
	  try{
			response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
	  }catch ( IOException ioe ) {
	    LoggingFW.log( 30000, this, ioe.getMessage());
	  }
  }

  protected void send404() {
	  try{
			response.sendError( HttpServletResponse.SC_NOT_FOUND );
	  }catch ( IOException ioe ) {
	    LoggingFW.log( 30000, this, ioe.getMessage());
	  }
  }

  protected void send500() {
	  try{
			response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
	  }catch ( IOException ioe ) {
	    LoggingFW.log( 30000, this, ioe.getMessage());
	  }
  }

  //=============================================================================
  // End:Helper Method
  //=============================================================================


  /**
   * Sets the <code>authorizationLevel</code>.
   *
   * @param authorizationLevel The authorizationLevel to set
   */
  public void setAuthorizationLevel( int authorizationLevel ) {
    this.authorizationLevel = authorizationLevel;
  }

  /**
   * Sets the <code>dbConnection</code>.
   *
   * @param dbConnection The dbConnection to set
   */
  public void setDbConnection( Connection dbConnection ) {
    this.dbConnection = dbConnection;
  }

  /**
   * Sets the <code>request</code>.
   *
   * @param request The request to set
   */
  public void setRequest( HttpServletRequest request ) {
    this.request = request;
  }

  /**
   * Sets the <code>response</code>.
   *
   * @param response The response to set
   */
  public void setResponse( HttpServletResponse response ) {
    this.response = response;
  }

  /**
   * Sets the <code>worker</code>.
   *
   * @param worker The worker to set
   */
  public void setWorker( OperationDispatcher worker ) {
    this.worker = worker;
  }

}
