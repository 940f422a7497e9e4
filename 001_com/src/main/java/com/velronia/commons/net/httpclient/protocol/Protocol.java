package com.velronia.commons.net.httpclient.protocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

/********************************************************************************************
 * <p>Represents a protocol that defines the default port and the socket 
 *   factory used to create the connections
 *   <p/>
 */
public class Protocol {

    /**
     * The protocol registry. 
     */
    private static final Map registry = Collections.synchronizedMap( new HashMap() );

    /**
     * True if the protocol is secure; false otherwise.
     */
    private boolean secure;

    /**
     * The socket factory creating sockets for this protocol.
     */
    private SocketFactory2 socketFactory; 

    /**
     * The port that this protocol defaults to.
     */
    private int port;

    /**
     * The host name of this protocol.
     */
    private String host;

    /**
     * Creates a non-secure protocol.
     * @param host
     * @param factory
     * @param port
     */
    public Protocol(String host, SocketFactory2 factory, int port) {
        super();
        if (host == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));  //$NON-NLS-1$
        }
        if (factory == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));  //$NON-NLS-1$
        }
        if (port <= 0) {
            throw new IllegalArgumentException(StringDecoder.decode("") + port );   //$NON-NLS-1$
        }
        this.host = host;
        this.socketFactory = factory;
        this.port = port;
        this.secure = false;
    }

    /**
     * Return the default port for this protocol.
     *
     * @return the default port
     */
    public int getPort() {
        return this.port;
    }
    
    /**
     * If the given port is valid (i.e. Greater than zero) then the given port is 
     * returned. Otherwise, if the given port is invalid (i.e. less than or equal
     * to zero), then the default port for this protocol is returned 
     * @param port true port to validate
     * @return validated port
     */
    public int portOrDefault(int port) {
        if (port > 0) return port;
        return getPort();
    }

    /**
     * Creates a secure protocol.
     * @param host
     * @param factory
     * @param port
     */
    public Protocol(String host, LayeredSocketFactory factory, int port) {
        super();
        if (host == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));  //$NON-NLS-1$
        }
        if (factory == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));  //$NON-NLS-1$
        }
        if (port <= 0) {
            throw new IllegalArgumentException(StringDecoder.decode("") + port );   //$NON-NLS-1$
        }
        this.host = host;
        this.socketFactory = factory;
        this.port = port;
        this.secure = true;
    }

    /**
     * Register a standard protocol.
     * @param id desired 
     * @return the standard protocol 
     * @throw IllegalStateException if protocol identifier unknown
     */
    private static Protocol createStandard(String id) throws IllegalStateException {
        if(StringDecoder.decode("").equals(id)){   //$NON-NLS-1$
            Protocol plainProtocol = new Protocol(StringDecoder.decode(""), PlainSocketFactory.getInstance(), 80); //$NON-NLS-1$
            register(StringDecoder.decode(""),plainProtocol);  //$NON-NLS-1$
            return plainProtocol;
        }else if(StringDecoder.decode("").equals(id)){  //$NON-NLS-1$
            Protocol sslProtocol = new Protocol(StringDecoder.decode(""), SslSocketFactory.getInstance(), 443); //$NON-NLS-1$
            register(StringDecoder.decode(""),sslProtocol); //$NON-NLS-1$
            return sslProtocol;
        }
        throw new IllegalStateException(StringDecoder.decode("") + id + "");  //$NON-NLS-1$
    }
    
    /**
     * Return the host name of this protocol.
     * @return the host name
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Register a new protocol.
     * @param id
     * @param protocol
     */
    public static void register(String id, Protocol protocol) {
        if (id == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));  //$NON-NLS-1$
        }
        if (protocol == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));  //$NON-NLS-1$
        }
        Protocol.registry.put(id, protocol);
    }

    /**
     * Return a protocol by name. 
     * @param id the protocol name
     * @return the protocol
     * @throw IllegalStateException if protocol identifier unknown
     */
    public static Protocol getProtocol(String id) throws IllegalStateException {
        if (id == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));  //$NON-NLS-1$
        }
        Protocol result = (Protocol) Protocol.registry.get(id);
        if (result == null) {
            result = createStandard(id); 
        }
        return result;
    }

    /**
     * Return a string representation of this object. 
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        return this.host + StringDecoder.decode("") + this.port; //$NON-NLS-1$
    }

    /**
     * Return true if this protocol is secure. 
     * @return true if this protocol is secure
     */
    public boolean isSecure() {
        return this.secure;
    }

    /**
     * Return true if the given object is equal to this object. 
     * @param object the reference object with which to compare
     * @return true if the given object is equal to this object
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof Protocol) {
            Protocol that = (Protocol) object;
            result = this.port == that.getPort() 
            && this.host.equalsIgnoreCase(that.getHost()) 
            && this.secure == that.isSecure()
            && this.socketFactory.equals(that.getSocketFactory());
        }
        return result;
    }

    /**
     * Return a hash code for this object. 
     * @return a hash code for this object
     */
    @Override
    public int hashCode() {
        return this.host.hashCode();
    }
    
    /**
     * Return the socket factory for this protocol.
     * @return the socket factory
     */
    public SocketFactory2 getSocketFactory() {
        return this.socketFactory;
    }
    
    /**
     * Unregister a protocol.
     * @param id the protocol name
     */
    public static void unregister(String id) {
        if (id == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));  //$NON-NLS-1$
        }
        Protocol.registry.remove(id);
    }
    


}
