/*
 * Plain mutable holder of message set entries, a count and a running flag.
 */
package com.velronia.xeams.imap;

import java.util.List;

public class MailboxState {
  public List<MessageSetEntry> entries;
  public int count;
  public boolean running;
}
