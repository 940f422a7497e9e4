/*
 * Shows a generic error page built from a title and a message given to the constructor. The
 * constructor binds the handler to a request context, and handle() then publishes the title, the
 * message and a combined error string before dispatching to GenericError.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.servlet.helper.RequestContext;

import unnamed.StringDecoder;

public class GenericError extends BaseRequestHandler {
    private String title;
    private String message;

    /** Displays the error page with the title and message */
    @Override
    public boolean handle () {
        request.setAttribute( "title", title );
        request.setAttribute( "message", message );

        // Joins the title and the message into one preformatted string, so the JSP can show a
        // single line instead of combining the two attributes itself.
        request.setAttribute( "errorMsg", new StringBuilder( StringDecoder.xorDecode( "" ) ).append( title )
                .append( StringDecoder.xorDecode( "" ) ).append( message ).toString() );
        dispatchToJsp( "/GenericError.jsp" );
        return true;
    }

    public GenericError ( final RequestContext requestContext, final String title, final String message ) {
        // Binds this handler to the caller's request context before the fields are set, since
        // handle() relies on that context for the request and the dispatch.
        setWorker( requestContext );
        this.title = title;
        this.message = message;
    }

    public String getMessage () {
        return message;
    }

}
