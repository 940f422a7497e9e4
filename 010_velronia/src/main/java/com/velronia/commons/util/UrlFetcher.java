/*
 * Fetches a URL over a raw socket with a hand-written HTTP request and follows 3xx responses by
 * recursion. It gathers the status line, headers, text body, certificate chain and a verified flag
 * into an HttpResponseInfo. fetchWithRedirects picks connectPlain or connectSecure by protocol;
 * both hand an open socket to exchangeHttp. The class also acts as a TextCodec for mail:
 * processMail stores a StringTransform in owner and passes this object to MailAttachmentRewriter,
 * and encodeValue relies on that owner being set.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.net.mail.MailAttachmentRewriter;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.TextCodec;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

public class UrlFetcher implements TextCodec {

    /**
     * Bounds the recursion. Redirects are followed only while the count is below 20, and the first
     * call passes 1, so at most 19 redirects are followed.
     */
    private static final int MAX_REDIRECTS = 20;

    /**
     * Each recursion level adds the location it followed only after the deeper call returns. For A
     * redirecting to B and then to C, the list is built as C, B, and A is added here; reversing it
     * gives A, B, C.
     */
    public HttpResponseInfo fetchUrl( String url) {
        HttpResponseInfo h = fetchWithRedirects(url, 1);
        if ( h != null) {
            h.addWarning(url);
            Collections.reverse( h.getWarnings());
        }
        return h;

    }

    /**
     * Delegates to hashOf, so the same suffix and String.hashCode rules apply.
     */
    public static boolean hashMatches(String s, int h) {
        return hashOf(s) == h;
    }

    /**
     * Returns a non-null HttpResponseInfo in every case, because connection and parse errors are
     * recorded with setErrorMessage instead of being thrown. redirectCount counts this request and
     * starts at 1.
     */
    private HttpResponseInfo fetchWithRedirects(String urlStr, int redirectCount) {

        String statusLine = "";
        HttpResponseInfo responseInfo = new HttpResponseInfo();
        String headers = "";
        String data = "";
        boolean validSSL = true;
        List<X509Certificate> certs = new ArrayList<>();

        try {
            URL url = new URL(urlStr);
            String host = url.getHost();
            int port = url.getPort();
            String path = url.getPath();
            String params = url.getQuery();

            // An empty or absent path becomes an empty request path. The query, when present, is
            // appended after a separator.
            String pathForRequest = (path != null && path.isEmpty() == false) ? path : "";

            if (params != null) {
                pathForRequest += unnamed.G.L("") + url.getQuery();
            }

            if (url.getProtocol().equalsIgnoreCase(unnamed.G.L(""))) {
                responseInfo.setSecure(true);
                FetchResult fr = connectSecure(urlStr, host, port, pathForRequest);
                statusLine = fr.statusLine;
                headers = fr.headers;
                data = fr.body;
                validSSL = fr.verified;
                certs = fr.certificates;
            } else {
                // connectPlain leaves verified false and certificates null, so plain fetches
                // report both that way.
                FetchResult fr = connectPlain(urlStr, host, port, pathForRequest);
                statusLine = fr.statusLine;
                headers = fr.headers;
                data = fr.body;
                validSSL = fr.verified;
                certs = fr.certificates;
            }

            // The raw results are stored through these setters as named. setResponseComplete is
            // true only when the redirect limit has been reached.
            responseInfo.parseStatusLine(statusLine);
            responseInfo.setUrl(headers);
            responseInfo.setUserAgent(data);
            responseInfo.setFollowRedirects(validSSL);
            responseInfo.setCertificates(certs);
            responseInfo.setRedirectUrl(url.getPath());

            responseInfo.setDownloadPath(host);
            responseInfo.setResponseComplete(redirectCount >= MAX_REDIRECTS);

            // check for a redirect and if the redirect count is exceeded
            if (responseInfo.getStatusCode() >= 300
                    && responseInfo.getStatusCode() < 400
                    && redirectCount < MAX_REDIRECTS) {
                // LOOK FOR REDIRECTION
                String location = responseInfo.getHeader("");

                if (location != null) {

                    // A location that parses as a URL is used as is. Otherwise it is made absolute
                    // from this request's protocol, host and port; the port part is omitted when
                    // getPort returns -1 for a URL without an explicit port.
                    try {
                        new URL(location);
                    } catch (MalformedURLException ex) { // incomplete URL -- prefix the fragments
                        if (location.startsWith("")) {
                            location = url.getProtocol() + unnamed.G.L("") + url.getHost() + ( url.getPort() < 0 ? "" : unnamed.G.L("") + url.getPort() ) + location;
                        } else {
                            // In this branch, every segment from FileUtil.splitPath except the
                            // last is rejoined, so the location is placed after the current path's
                            // parent segments.
                            String path2 = url.getPath();
                            if (path2 != null) {
                                String[] parts = FileUtil.splitPath(path2);
                                StringBuffer sb = new StringBuffer();
                                for (int i = 0; i < parts.length - 1; i++) {
                                    sb.append("").append(parts[i]);
                                }
                                location = url.getProtocol() + unnamed.G.L("") + url.getHost() + ( url.getPort() < 0 ? "" : unnamed.G.L("") + url.getPort() ) + sb.toString() + "" + location;
                            } else {
                                location = url.getProtocol() + unnamed.G.L("") + url.getHost() + ( url.getPort() < 0 ? "" : unnamed.G.L("") + url.getPort() ) + "" + location;
                            }
                        }
                    }

                    // The deeper request's response replaces this one. Each hop increments the
                    // retry count once and records its location as a warning.
                    responseInfo = fetchWithRedirects(location, redirectCount + 1);
                    responseInfo.incrementRetryCount();
                    responseInfo.addWarning(location);
                }
            }
        } catch (MalformedURLException ex) {
            // MalformedURLException and UnknownHostException extend IOException, so they must be
            // caught before it for their own prefixes to apply. In every case the partly filled
            // responseInfo is still returned.
            responseInfo.setErrorMessage( unnamed.G.L("") + ex.getMessage());

        } catch (UnknownHostException ex) {
            responseInfo.setErrorMessage( unnamed.G.L("") + ex.getMessage());

        } catch (IOException ex) {
            responseInfo.setErrorMessage( (( unnamed.G.L("") ) + ( ex.getMessage() )));

        } catch (VelroniaException se) {
            responseInfo.setErrorMessage( ( (( unnamed.G.L("") )) + (se.getMessage())));

        }

        return responseInfo;
    }

    @Override
    public String encodeValue( String data) {
        // Uses the owner set by setOwner or processMail; before either runs, a null owner is
        // passed to the rewriter.
        return new HtmlAttributeRewriter().rewrite( data, owner);
    }

    /**
     * String.valueOf turns null into the text null before the suffix is appended, so a null input
     * hashes without throwing.
     */
    public static int hashOf(String s) {
        return String.valueOf(s).concat(unnamed.G.L("")).hashCode();
    }

	/**
	 * Holds the result of one exchange. exchangeHttp fills the first three fields and
	 * connectSecure the last two, so on plain connections verified keeps its default of false and
	 * certificates its default of null.
	 */
	private static class FetchResult {
        String statusLine;
        String headers;
        String body;
        boolean verified;
        List<X509Certificate> certificates;
    }

    private StringTransform owner;
    public void setOwner( StringTransform m) {
        owner = m;
    }

    /**
     * Writes the request lines, ending them with a blank line, then reads the response on the same
     * socket. The socket is closed before returning.
     */
    private FetchResult exchangeHttp(String host, int port, String path, Socket socket) throws IOException, VelroniaException {

        PrintWriter writer = new PrintWriter( new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
        writer.println(unnamed.G.L("") + path + unnamed.G.L(""));
        writer.println(unnamed.G.L("") + host);
        writer.println(unnamed.G.L(""));
        writer.println(unnamed.G.L(""));
        writer.println(unnamed.G.L(""));
        writer.println();
        writer.flush();

        // PrintWriter reports write failures only through checkError, which is why the flag is
        // tested after flush.
        if (writer.checkError()) {
            throw new VelroniaException(unnamed.G.L("") + host + unnamed.G.L("") + port);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String statusLine = null;
        StringBuffer sb = new StringBuffer();
        String buffer;

        // Reads until the blank line that ends the header block, or until end of stream. The first
        // line read becomes the status line, and the rest are joined with CRLF. If no lines
        // arrive, statusLine stays null.
        while ((buffer = in.readLine()) != null && buffer.isEmpty() == false) {  // blank line to indicate that we are done with heads
            if ( statusLine == null ) {
                statusLine  = buffer;
                continue;
            }
            sb.append(buffer).append("\r\n");
        }
        // If it is a text file, read the rest of the body...
        HttpResponseInfo h = new HttpResponseInfo();
        h.setUrl(sb.toString());
        h.fetchHeaders();
        StringBuffer result = new StringBuffer();
        if ( h.isTextContent() ) {
            // The body is read line by line to end of stream, so it ends only when the server
            // closes the connection. Line endings are normalised to CRLF.
            while ((buffer = in.readLine()) != null) { // Keep reading till the end...
                result.append(buffer).append("\r\n");
            }
        }
        in.close();
        writer.close();
        socket.close();

        FetchResult fr = new FetchResult();
        fr.statusLine = statusLine;
        fr.headers = sb.toString();
        fr.body = result.toString();
        return fr;
    }

    private FetchResult connectPlain(String urlStr, String host, int port, String path) throws UnknownHostException, IOException, VelroniaException {

        Socket socket;
        // getPort returns -1 when the URL has no explicit port, which selects the HTTP default
        // here.
        if (port <= 0) {
            port = 80;
        }

        SocketFactory sf = SocketFactory.getDefault();
        socket = sf.createSocket(host, port);

        return exchangeHttp(host, port, path, socket);
    }

    private FetchResult connectSecure(String urlStr, String host, int port, String path) throws UnknownHostException, IOException, VelroniaException {
        SSLSocket socket;
        // As in connectPlain, -1 from getPort selects the HTTPS default.
        if (port <= 0) {
            port = 443;
        }

        SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        socket = (SSLSocket) ssf.createSocket( host, port);
        boolean validSSL = true;
        List<X509Certificate> certs = new ArrayList<>();

        try {

            // The listener copies the peer chain into certs, the same list later returned in the
            // FetchResult. An unverified peer is logged and leaves the list empty.
            socket.addHandshakeCompletedListener( new HandshakeCompletedListener() {
                @Override
                public void handshakeCompleted(HandshakeCompletedEvent evt) {

                    try {
                        for ( X509Certificate cert : evt.getPeerCertificateChain() ) {
                            certs.add(cert);
                        }
                    } catch (SSLPeerUnverifiedException ex) {
                        LoggingFW.log(40000, this, unnamed.G.L("") + ex.getMessage());
                    }
                }
            });

            socket.startHandshake();

        } catch (IOException ex) {

            // A handshake failure leads to a second connection with the factory from
            // trustAllSocketFactory and sets verified to false. That new socket has no listener,
            // so certs stays empty. Any other IOException is swallowed, and the exchange continues
            // on the first socket.
            if ( ex instanceof SSLHandshakeException ) { // Could be an invalid certificate
                ssf = trustAllSocketFactory();
                socket = (SSLSocket) ssf.createSocket( host, port);
                socket.startHandshake();
                validSSL = false;
            }
        }

        // The 8-second read timeout is set after the handshake, so it limits only the reads in
        // exchangeHttp.
        socket.setSoTimeout(8000);

        FetchResult fr = exchangeHttp(host, port, path, socket);
        fr.verified = validSSL;
        fr.certificates = certs;
        return fr;
    }

    private SSLSocketFactory trustAllSocketFactory() {

        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

            @Override
            public void checkClientTrusted( java.security.cert.X509Certificate[] _ap,  String _s) {
            }

            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkServerTrusted( java.security.cert.X509Certificate[] _ap, String _s) {
            }
        }
        };

        // Context whose trust manager accepts every certificate
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            SSLSocketFactory sock = sc.getSocketFactory();
            return sock;
        } catch (NoSuchAlgorithmException e) {
            LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage() );
        } catch (KeyManagementException e) {
            LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
        }
        return null;
    }

    @Override
    public String decodeValue( String data) {
        return data;
    }

    /**
     * Returns the rewritten message bytes only when applyRulesToMessage reports success. A parse
     * failure and an unchanged message both return null; in the unchanged case, three header
     * values from the original bytes are logged first.
     */
    public byte[] processMail( StringTransform m, byte[] message) {

        owner = m;
        ByteArrayInputStream in = new ByteArrayInputStream(message);
        try {
            MimeMessage mime = Mailer.parseMessage(in);

            MailAttachmentRewriter mailBodyHandler = new MailAttachmentRewriter();
            if (mailBodyHandler.applyRulesToMessage(mime, this)) {
                return Mailer.toByteArray(mime);
            }
        } catch (MessagingException ex) {
            LoggingFW.log(40000, this, unnamed.G.L("") + ex.getMessage());
            return null;
        }

        try {
            MailMessage msg = new MailMessage(message );
            String str = msg.getHeaderString();

            // Any failure while reading these headers is logged at level 30000 and does not
            // escape.
            String s1 = MailMessage.getHeaderValue(str, "");
            String s2 = MailMessage.getHeaderValue(str, "");
            String s3 = MailMessage.getHeaderValue(str, "");
            LoggingFW.log(30000, this, unnamed.G.L("") + s2 + unnamed.G.L("") + s1 + unnamed.G.L("") + s3);

        } catch (Throwable t) {
            LoggingFW.log(30000, this, unnamed.G.L("") + t.getMessage());
        }
        return null;
    }
}
