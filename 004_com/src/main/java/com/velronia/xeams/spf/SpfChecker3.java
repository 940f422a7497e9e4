/*
 * Evaluates an SPF-style record for a sender and an IP string, and gathers the events raised
 * during evaluation into two text buffers. resolve stores the inputs in inherited fields and
 * builds an SpfRequest and an SpfRecord2. It registers this object as the record's listener before
 * evaluating, then clears the listener and normalizes the result. onEvent sends stage-1 events to
 * the message buffer and all other events to the log buffer. Nothing shown here empties either
 * buffer, so main creates a new checker for each sender it tests.
 */
package com.velronia.xeams.spf;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class SpfChecker3 extends SpfCheck implements SpfEventListener {

  /**
   * Holds the text of stage-1 events in arrival order. getMessages returns it, and main's catch
   * block prints it.
   */
  StringBuffer messageBuffer = new StringBuffer();
  /**
   * Holds labelled values from every event whose stage is not 1. buildReport hands out this live
   * buffer, not a copy.
   */
  StringBuffer logBuffer = new StringBuffer();

  @Override
  public void onEvent(int stage, Object value, String label) {
    // Only stage 1 counts as a message; stages 0, 2 or any other number are logged with their
    // label. A null value throws NullPointerException on either path.
    if (stage == 1) {
      appendMessage(value.toString());
      return;
    }

    logValue(value, label);
    return;
  }

  /**
   * Appends the label between two decoded strings, then the value. An ArrayList adds one framed
   * entry per non-null element and skips nulls. Any other object adds a single framed entry from
   * its toString.
   */
  public void logValue(Object value, String label) {
    logBuffer.append(new StringBuilder(StringDecoder.decode("")).append(label).append(StringDecoder.decode("")).toString());
    // Only ArrayList takes this branch. Other List types reach the else branch and are logged
    // whole through their toString.
    if (value instanceof ArrayList) {
      ArrayList<?> al = (ArrayList<?>)value;
      for (int i = 0; i < al.size(); i++) {
        if (al.get(i) != null) logBuffer.append(new StringBuilder(StringDecoder.decode("")).append(al.get(i).toString()).append(StringDecoder.decode("")).toString());
      }
    }
    else {
      logBuffer.append(new StringBuilder(StringDecoder.decode("")).append(value.toString()).append(StringDecoder.decode("")).toString());
    }
  }

  public String resolve(String spfRecord,  String ip, String sender) {
    try {
      this.sender = sender;
      this.ip = ip;
      // The domain is element 1 of the split IP string. If the split yields fewer than two pieces,
      // an ArrayIndexOutOfBoundsException escapes, because the catches below do not cover it.
      domain = this.ip.split(StringDecoder.decode(""))[1];
      result = "";

      context = null;
      lookup = null;
      context = new SpfRequest(this.ip, domain, sender);
      // The label is the first space-separated token of the untrimmed record, so "v=spf1 a mx"
      // gives "v=spf1". A leading space gives an empty label.
      context.label = spfRecord.split(" ")[0];
      lookup = new SpfRecord2(spfRecord.trim(), context);
      // The listener has to be set before evaluate, otherwise the events raised during evaluation
      // never reach this object's buffers.
      lookup.setListener(this);

      result = lookup.evaluate();
      // Empty result: evaluate a second looked-up record against the same request
      if (result.equals("")) {
        // The second record reuses the same request context, but it is not given this listener
        // here.
        SpfRecord2 d = new SpfRecord2(DnsLookup.lookupSpfResult(StringDecoder.decode(""), ""), context);
        String fallbackResult = d.evaluate();
        if (fallbackResult.equals("")) {
          result = fallbackResult;
        }
      }
    }
    catch (UnknownException ex) {
      result = "";
    }
    catch (ErrorException ex) {
      result = "";
    }
    catch (NoneException ex) {
      result = "";
    }
    // The listener is detached after evaluation, whether or not an exception was caught.
    lookup.clearListener();
    return normalizeResult(result);
  }

  /**
   * Callers receive the same buffer that onEvent keeps appending to.
   */
  public StringBuffer buildReport() {
    return logBuffer;
  }

  public void appendMessage(String msg) {
    messageBuffer.append(msg);
  }

  public StringBuffer getMessages() {
    return messageBuffer;
  }

  /**
   * Adds nothing to the field initializers and the superclass constructor apart from the declared
   * checked exceptions.
   */
  public SpfChecker3() throws UnknownException, ErrorException {

  }

  /**
   * Prints one lookup result, then handles each sender in turn. For each one it looks up the
   * sender's record, resolves it and prints the sender, record, result and report.
   */
  public static void main(String arg[]) {
    SpfChecker3 spfChecker = null;
    try {
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(DnsLookup.lookupSpfResult(StringDecoder.decode(""), "")).toString());

      String[] senders = new String[] {
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
          StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
      };

      for (int i = 0; i < senders.length; i++) {
        // A new instance per sender means both buffers start empty for each record.
        spfChecker = new SpfChecker3();
        System.out.println(new StringBuilder(StringDecoder.decode("")).append(senders[i]).toString());
        String txt = DnsLookup.lookupSpfResult(senders[i], "");
        System.out.println(new StringBuilder(StringDecoder.decode("")).append(txt).toString());
        // The IP argument is a decoded prefix joined to the sender, and resolve splits this string
        // to get the domain.
        System.out.println(spfChecker.resolve(txt, new StringBuilder(StringDecoder.decode("")).append(senders[i]).toString(), StringDecoder.decode("")));
        System.out.println(new StringBuilder(StringDecoder.decode("")).append(spfChecker.getReport()).toString());
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Prints the messages gathered by the most recently created checker when an exception ends
      // the loop.
      System.out.println(new StringBuilder(StringDecoder.decode("")).append(spfChecker.messageBuffer).toString());
    }
  }

}
