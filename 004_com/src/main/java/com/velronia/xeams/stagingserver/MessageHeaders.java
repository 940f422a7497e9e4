/*
 * Carries the subject, the sender and a joined extra header text read from one message, tied to
 * the scanner that built it.
 */
package com.velronia.xeams.stagingserver;

class MessageHeaders {
   
   String subject, from, extraHeader;

   final SynaManScanner owner;

   MessageHeaders(SynaManScanner owner, String subject, String from, String extraHeader) {
      
      this.owner = owner;
      this.subject = subject;
      this.from = from;
      this.extraHeader = extraHeader;
   }

   MessageHeaders(SynaManScanner synaManScanner) {
      
      this.owner = synaManScanner;
   }
}
