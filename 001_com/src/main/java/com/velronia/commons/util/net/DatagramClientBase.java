package com.velronia.commons.util.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * <p>
 * This is the base class for UDP (connectionless) client classes.
 * It makes available some commonly needed member variables and functions.
 * </p>
 */
public abstract class DatagramClientBase
   {
   protected DatagramSocket socket = null;
   // ============================================================================================
   protected boolean open;
   // ============================================================================================
   protected int timeout;
   // ============================================================================================
   protected SocketFactory2 socketFactory;
   // ============================================================================================
   private static final SocketFactory2 DEFAULT_SOCKET_FACTORY = new DefaultSocketFactory();

   // ============================================================================================
   /**
    * Set timeout for receives, in milliseconds.
    * @param timeout The timeout time, in milliseconds.
    * @exception SocketException Thrown if there is a problem setting
    *            the underlying socket's timeout value.
    */
   public void setSocketTimeout(final int timeout) throws SocketException
      {
      this.socket.setSoTimeout(timeout);
      }

   // ============================================================================================
   /**
    * Set timeout value for the client.
    * @param timeout The timeout value, in milliseconds.
    */
   public void setTimeout(final int timeout)
      {
      this.timeout = timeout;
      }

   // ============================================================================================
   /**
    * Checks if the object is open.
    * @return True if open; false otherwise.
    */
   public boolean isOpen()
      {
      return this.open;
      }

   // ============================================================================================
   /**
    * Opens a socket on the given port and sets the timeout.
    * @param port The port to attempt to open a socket on.
    * @exception SocketException Thrown if there is problem creating the
    *            socket or setting the socket timeout.
    */
   public void open(final int port) throws SocketException
      {
      this.socket = this.socketFactory.createDatagramSocket(port);
      this.socket.setSoTimeout(this.timeout);
      this.open = true;
      }

   // ============================================================================================
   /**
    * Opens a socket on the given port and sets the timeout.  Will
    * bind to the supplied address.
    * @param port The port to attempt to open a socket on.
    * @param laddr The address to bind to.
    * @exception SocketException Thrown if there is problem creating the
    *            socket or setting the socket timeout.
    */
   public void openBound(final int port, final InetAddress laddr)
      throws SocketException
      {
      this.socket = this.socketFactory.createDatagramSocket(port, laddr);
      this.socket.setSoTimeout(this.timeout);
      this.open = true;
      }

   // ============================================================================================
   /**
    * Returns the local address to which the socket is bound.
    * @return The local address to which the socket is bound.
    */
   public InetAddress getLocalAddress()
      {
      return this.socket.getLocalAddress();
      }


   // ============================================================================================
   /**
    * Sets the factory used by the open methods to create sockets.  If
    * the specified value is null, the default factory is used.
    * @param factory The new factory to be used.
    */
   public void setSocketFactory(final SocketFactory2 factory)
      {
      if (factory == null) this.socketFactory = DEFAULT_SOCKET_FACTORY;
      else this.socketFactory = factory;
      }


   // ============================================================================================
   /**
    * Returns the port to which the socket is bound.
    * @return The port to which the socket is bound.
    */
   public int getLocalPort()
      {
      return this.socket.getLocalPort();
      }


   // ============================================================================================
   /**
    * Closes the socket connection, frees all resources.
    */
   public void close()
      {
      this.socket.close();
      this.socket = null;
      this.open = false;
      }

   // ============================================================================================
   /**
    * Opens a socket on the next available port and sets the timeout.
    * @exception SocketException Thrown if there is problem creating the
    *            socket or setting the socket timeout.
    */
   public void openAnyPort() throws SocketException
      {
      this.socket = this.socketFactory.createDatagramSocket();
      this.socket.setSoTimeout(this.timeout);
      this.open = true;
      }

   // ============================================================================================
   /**
    * Return current socket timeout.
    * @return The timeout value, in milliseconds.
    * @exception SocketException Thrown if there is a problem obtaining
    *            the timeout from the underlying socket.
    */
   public int getSocketTimeout() throws SocketException
      {
      return this.socket.getSoTimeout();
      }

   // ============================================================================================
   /**
    * Default constructor for {@link com.velronia.commons.util.net.DatagramClientBase
    * <code> DatagramClientBase </code>}.
    * The timeout is initialized to 0, and the socketFactory is initialized to the
    * default factory.
    */
   public DatagramClientBase()
      {
      this.timeout = 0;
      this.open = false;
      this.socketFactory = DEFAULT_SOCKET_FACTORY;
      }

   // ============================================================================================
   /**
    * Retrieve the timeout for the datagram sockets.
    * @return The timeout, in milliseconds.
    */
   public int getTimeout()
      {
      return this.timeout;
      }
   }
