/*
 * Holds mail server settings set one at a time and uses them to check whether the server accepts a
 * connection. Callers fill in the server, credentials, domain, mailbox, sender address and display
 * name, then call testConnection. That method builds a MailServerConnection from those fields,
 * tries to connect and adds any failure text to the caller's buffer.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.xeams.util.MailServerConnection;

public class ServerConnectionTester {
  private String domain;
  private String password;
  private String username;
  private String displayName;
  private String server;
  private String fromAddress;

	public String getMailbox()
	{
		return mailbox;
	}


	private String mailbox;
  
  public ServerConnectionTester(){
  }
  
  
  
  /**
   * Returns the display name, so null until setDisplayName has been called.
   */
  public String toString(){
    return displayName;
  }

  public void setPassword(String p){
    password = p;
  }
  public String getServer()
  {
    return server;
  }



  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public void setDomain(String domain)
  {
    this.domain = domain;
  }


	public void setMailbox(String string)
	{
		mailbox = string;
	}

  public String getPassword()
  {
    return password;
  }

  public void setServer(String server)
  {
    this.server = server;
  }

  public void setFromAddress(String fromAddress)
  {
    this.fromAddress = fromAddress;
  }

  public String getDomain()
  {
    return domain;
  }
  
	/**
	 * Returns true only when connect succeeds; failure text is appended to emessage, not written
	 * over what it holds.
	 */
	public boolean testConnection(StringBuffer emessage)
	{
		MailServerConnection msc = new MailServerConnection(server, username, password, domain,
				"localhost", fromAddress, mailbox,"",displayName,false);
		try
		{
			boolean retval;
			// The connect result is kept so it can still be returned after close runs.
			if ((retval = msc.connect()) == false)
			{
				emessage.append(msc.getErrorMessage());
			}
			msc.close();
			return retval;
		} catch (VelroniaException e)
		{
			// A VelroniaException from connecting or closing also gives false, with its message
			// appended.
			emessage.append(e.getMessage());
			return false;
		}
	}

  public String getDisplayName() {
    return displayName;
  }

  public String getUsername()
  {
    return username;
  }



  public String getFromAddress() {
    return fromAddress;
  }

 
  
}
