package com.velronia.commons.util.net.pop3;

/********************************************************************************************
 * Class encapsulating information about a message on a POP3 server.
 *
 * @short  A POP3 message information holder.
 * 
 ********************************************************************************************/

public final class MessageInfo 
{
  // the size of the message on the POP3 server, or -1 if the size is unknown.
  public int size;

  // the number of the message on the POP3 server.
  public int number;

  // the unique id of the message on the POP3 server.
  public String uid;   

  /** Create a new message information object */
  public MessageInfo() 		{ size = 0; number = 0; uid = null; }
   

  /**
   * Create a new message information object associated with the specified
   * number and size.
   *
   * @param number  The number of the message on the POP3 server.
   * @param size  The size of the message on the POP3 server.
   */
  public MessageInfo(int number, int size) {
    super();
    this.number = number;
    this.size   = size;
    this.uid    = null;
  }

  /**
   * Create a new message information object associated with the specified
   * number and unique id.
   *
   * @param number  The number of the message on the POP3 server.
   * @param uid     The unique id of the message on the POP3 server.
   */
  public MessageInfo(int number, String uid) {
    super();
    this.number = number;
    this.size   = -1;
    this.uid    = uid;
  }

}
