/*
 * Answers a request with page data wrapped in XML. handle reads three request parameters and sends
 * a fixed reply if any of them is missing. Otherwise formatData decides the content: data passes
 * through unchanged unless a request header contains one of two markers. When a marker is found, a
 * rendered request gets a base URL before the data and the editor stylesheet after it, and any
 * other request has its formatting removed. sendXml(String) opens the servlet output stream and
 * hands the content to sendXml(PrintWriter, String), which writes the XML envelope.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.handler.EditorCSS;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Sends page data wrapped in XML, either rendered with a base URL and stylesheet or with its formatting removed.
 */
public class ClientScriptConverter extends BaseRequestHandler {
    private static final String EMPTY_PREFIX = "";

    private static final String EMPTY_SUFFIX = "";

    private static final String EMPTY_HEADER = "";

    private static final String EMPTY_SCRIPT = "";

    private static final String EMPTY_FOOTER = "";

    /**
     * 
     * @param data
     *            Page data to be sent. Data that is placed in the page template
     */
    protected void sendXml( String data ) {

        // The content type is set before the output stream is opened or written, so the header is
        // in place before any body bytes go out.
        response.setContentType( StringDecoder.xorDecode( "" ) );
        PrintWriter out;

        try {
            ServletOutputStream outx = response.getOutputStream();
            // The writer is assigned inside the call so it can be flushed afterwards. A
            // PrintWriter over a stream buffers its output, and nothing reaches the client without
            // the flush.
            sendXml( out = new PrintWriter( outx ), data );
            out.flush();
        } catch ( IOException ex ) {
            // An IOException is logged at level 40000 and the response is left without a body.
            // handle still returns true.
            LoggingFW.log( 40000, this, ex.getMessage() );
            return;
        }
    }

    protected void sendXml( PrintWriter out, String data ) {
        // The full data is logged at level 10000 before it is written.
        LoggingFW.log( 10000, this, StringDecoder.xorDecode( "" ) + data );
        out.println( StringDecoder.xorDecode( "" ) );
        out.println( "" );

        out.println( StringDecoder.xorDecode( "" ) );
        // The data goes out on a single line between the two wrapper strings.
        out.println( StringDecoder.xorDecode( "" ) + data + StringDecoder.xorDecode( "" ) );
        out.println( StringDecoder.xorDecode( "" ) );
    }

    @Override
    public boolean handle() {

        // The third parameter, style, is read inside the if condition below, so all three are
        // known before the check.
        String strRendered = request.getParameter( StringDecoder.xorDecode( "" ) );
        String space = request.getParameter( StringDecoder.xorDecode( "" ) );
        String style;

        /*
         * Validate style parameter, will be null if not specified in parameter
         */
        if ( ( style = request.getParameter( StringDecoder.xorDecode( "" ) ) ) == null || strRendered == null
                || space == null ) {
            // Any missing parameter gets this fixed reply, and the request still counts as
            // handled.
            sendXml( StringDecoder.xorDecode( "" ) );
            return true;
        } else {
            // One style value, compared ignoring case, is replaced by an empty style before
            // formatting.
            if ( style.equalsIgnoreCase( StringDecoder.xorDecode( "" ) ) ) {
                style = "";
            }
            // The rendered flag is true only on an exact, case-sensitive match. The space
            // parameter is the data that gets formatted.
            sendXml( formatData( request, strRendered.equals( StringDecoder.xorDecode( "" ) ), space, style ) );

        }
        return true;
    }

    protected String getStyleSheet( String host, String style ) {

        StringBuilder sb = new StringBuilder();

        // A blank host returns a fixed string without reading the stylesheet file.
        if ( host == null || host.trim().length() == 0 ) {
            return StringDecoder.xorDecode( "" );
        }

        // If the CSS file is missing or cannot be read, strFile stays empty, and the wrappers are
        // still emitted around empty content.
        File file = new EditorCSS().getCssFileName( request );
        String strFile = "";

        /*
         * Read stylesheet
         */
        if ( file.exists() ) {
            try {
                strFile = CommonUtil.readFileToString( file );
            } catch ( IOException ex ) {
                LoggingFW.log( 40000, this, ex.getMessage(), ex );
                strFile = "";
            }
        }

        strFile = StringDecoder.xorDecode( "" ) + strFile + StringDecoder.xorDecode( "" );
        sb.append( "" ).append( strFile ).append( StringDecoder.xorDecode( "" ) ).append( "" );

        return sb.toString();
    }

    /*
     * Format data with site templates
     */
    protected String formatData( HttpServletRequest request, boolean rendered, String data,
            String style ) {

        String strHost;

        // Without this header the data is returned unformatted.
        if ( ( strHost = request.getHeader( StringDecoder.xorDecode( "" ) ) ) == null ) {
            return data;
        }

        // A result below 1 counts as no match, so a marker at index 0 also counts as absent. For
        // example, a header that starts with the first marker and lacks the second returns the
        // data unchanged.
        if ( strHost.toLowerCase().indexOf( StringDecoder.xorDecode( "" ) ) < 1
                && strHost.toLowerCase().indexOf( StringDecoder.xorDecode( "" ) ) < 1 ) {
            return data;
        }

        if ( rendered ) {
            // The host is rebuilt from the protocol and a header by getHostName, replacing the
            // header value checked above.
            strHost = getHostName();
            data = getBaseUrl( strHost ) + data + getStyleSheet( strHost, style );
            LoggingFW.log( 10000, this, data );
        } else {
            data = removeFormatting( data );
        }

        return data;
    }

    /*
     * @param host Host name as built by getHostName()
     */
    protected String getBaseUrl( String host ) {
        // An empty host gives an empty prefix, so formatData adds nothing before the data.
        if ( host == null || host.trim().length() == 0 ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append( StringDecoder.xorDecode( "" ) ).append( host )
                .append( StringDecoder.xorDecode( "" ) ).append( "" );
        return sb.toString();
    }

    /*
     * Build the host name from the request protocol and a request header
     */
    protected String getHostName() {

        String strHost;
        String strProtocol = request.getProtocol().toLowerCase();

        // The lower-cased protocol string picks one of two scheme prefixes.
        if ( strProtocol.startsWith( StringDecoder.xorDecode( "" ) ) ) {
            strHost = StringDecoder.xorDecode( "" );
        } else {
            strHost = StringDecoder.xorDecode( "" );
        }

        // If the header is absent, Java string concatenation appends the text null.
        strHost = strHost + StringDecoder.xorDecode( "" ) + request.getHeader( StringDecoder.xorDecode( "" ) );

        return strHost;
    }

    /**
     * Makes two passes, each cutting out at most one span that runs from an opening marker to the
     * end of a closing marker. end is the index just past the closing marker. When that marker is
     * absent, end is the marker length minus one, which fails both length checks, so nothing is
     * cut.
     */
    public static String removeFormatting( String buffer ) {

        int begin = buffer.indexOf( "" );
        int end = buffer.indexOf( "" ) + "".length();

        /*
         * Content begins at zeroth position and ends at some random position
         */
        if ( begin <= 0 && end > "".length() ) {
            // If the opening marker is at the start or absent, everything up to the end of the
            // closing marker is dropped.
            buffer = buffer.substring( end );
        }

        /*
         * Content begins at some random position and ends at some other position
         */
        else if ( begin > 0 && end > "".length() + 2 ) {
            // If the opening marker is at a later position, the text before it and the text after
            // the closing marker are kept. For example, with the opening marker at 5 and a closing
            // marker of length L at 20, the result is the first five characters plus everything
            // from index 20+L on.
            buffer = buffer.substring( 0, begin ) + buffer.substring( end );
        }

        // The second pass searches the already shortened buffer, using the same two cases.
        begin = buffer.indexOf( "" );

        end = buffer.indexOf( "" ) + "".length();

        /*
         * Content begins at zeroth position and ends at some random position
         */
        if ( begin <= 0 && end > "".length() ) {
            buffer = buffer.substring( end );
        }

        /*
         * Content begins at some random position and ends at some other position
         */
        else if ( begin > 0 && end > "".length() + 2 ) {
            buffer = buffer.substring( 0, begin ) + buffer.substring( end );
        }

        return buffer;
    }
}
