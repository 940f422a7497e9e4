/*
 * Gathers the headers, content type and size of one MIME message or body part and turns them into
 * pieces of an IMAP FETCH reply. loadMessage records the size and sent date, then hands the
 * message to loadPart, which reads a fixed set of headers into string-array fields and splits the
 * content type through parseParameters. For one main type, loadPart also builds a child
 * MimePartInfo for each body part into parts, so the objects form a tree that follows the
 * multipart nesting. buildResponse walks that tree through each child's getName2, and
 * buildBodyStructure lays out the header fields, using formatAddress for multi-valued ones. The
 * ContentParser getters return these fields, some under names that do not match, such as the
 * nesting level returned as the UID.
 */
package com.velronia.commons.util.net.imap.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * 
 * This class holds the information about one MIME part. The information is
 * organized as per the requirements of the FETCH command. In other words, the
 * structure of this object is driven by the representation of data in the
 * FETCH response to the FETCH command. The class provides the ability to 
 * construct FETCH response to the FETCH command. It also defines a nested
 * array to reflect the MULTIPART structure.
 * 
 */
public class MimePartInfo implements ContentParser {
      /**
       * Returned by getMessageNumber and set through setPartNumber; loadPart does not set it on
       * the children it creates, so they keep 0.
       */
      private int partNumber;
      /**
       * Filled by loadMessage from the Date header, which JavaMail reports as null when absent;
       * replaced by the current time only when reading it throws.
       */
      private Date sentDate;

      /**
       * Set only by loadMessage, so child parts built by loadPart keep 0; formatBodyFields writes
       * it as the last field.
       */
      private int size;

      private String subject;

      /**
       * Text before the first type separator, set by parseParameters; loadPart and buildResponse
       * compare it to choose between the multipart and other layouts.
       */
      private String mainType;

      private String subType;

      /**
       * Each String[] header field holds every value of one header as returned by getHeader, which
       * is null when the header is absent; buildBodyStructure writes NIL for null or empty arrays.
       */
      private String[] typeHeaders;

      private String[] headerValues;

      private String[] typeParams;

      private String[] disposition;

      private String[] language;

      private String[] location;

      private String[] contentLanguage;

      private String[] md5;

      private String sequence;

      private String description;

      private String encoding;

      private String contentId;

      private int lineCount;

      /**
       * HashSet of "key value" strings from the content-type parameters; null when the type has no
       * parameter separator, and its iteration order is not defined.
       */
      private Set parameters;

      /**
       * Set through setNestingLevel and returned by getUid.
       */
      private int nestingLevel;

      /**
       * One child per body part for the multipart branch of loadPart; a slot stays null when the
       * body part is not a MimePart, and the array stays null for other parts.
       */
      public ContentParser[] parts;

      /**
       * Single space placed between the fields that buildBodyStructure emits.
       */
      private static final String DELIM = " ";

      /**
       * Constant true, so every debug print in this class writes to standard output.
       */
      private static final boolean DEBUG = true;

      @Override
      public int getMessageNumber() {
            return partNumber;
      }

      /**
       * Builds the parameter list, content id, description, encoding and size, separated by single
       * spaces, with NIL for each absent value; with everything unset the result is "NIL NIL NIL
       * NIL 0".
       */
      String formatBodyFields() {
            if (DEBUG) {
                  System.out.println(unnamed.h.k(""));
            }
            StringBuffer sb = new StringBuffer();
            // Entries are appended one after another with no separator between them, in HashSet
            // order.
            if (parameters == null || parameters.isEmpty()) {
                  sb.append("NIL");
            } else {
                  sb.append("");
                  Iterator iterator = parameters.iterator();
                  while (iterator.hasNext()) {
                        Object oString = iterator.next();
                        sb.append((String) oString);
                  }
                  sb.append("");
            }
            sb.append(" ");

            if (contentId == null) {
                  sb.append("NIL");
            } else {
                  sb.append("" + contentId + "");
            }
            sb.append(" ");

            if (description == null) {
                  sb.append("NIL");
            } else {
                  sb.append("" + description + "");
            }
            sb.append(" ");

            if (encoding == null) {
                  sb.append("NIL");
            } else {
                  sb.append("" + encoding + "");
            }
            sb.append(" ");
            // Size goes last as a plain decimal number.
            sb.append(size);

            return sb.toString();
      }

      void setPartNumber(int partNumber) {
            this.partNumber = partNumber;

      }

      void setNestingLevel(int nestingLevel) {
            this.nestingLevel = nestingLevel;

      }

      // Returning the nesting level in place of the UID.
      @Override
      public int getUid() {
            return nestingLevel;
      }

      @Override
      public Date getInternalDate() {
            // Reports the sent date as the internal date.
            return sentDate;
      }

      /**
       * Package-private; every field keeps its default until loadMessage or loadPart runs.
       */
      MimePartInfo() {
      }

      /**
       * Splits a content type into mainType, subType and key/value parameters in three steps: the
       * text before the first type separator, the text up to the first parameter separator, then
       * each segment between later separators.
       */
      void parseParameters(String contentType) {
            if (DEBUG) {
                  System.out.println(unnamed.h.k("") + contentType);
            }
            int first = contentType.indexOf("");
            // Without a type separator, the method returns and leaves mainType, subType and
            // parameters as they were.
            if (first == -1) {
                  if (DEBUG) {
                        System.out.println(unnamed.h.k(""));
                  }
                  return;
            }

            mainType = contentType.substring(0, first).trim();
            if (mainType == null) {
                  mainType = "";
            }

            int sep = contentType.indexOf(unnamed.h.k(""));
            // With no parameter separator, everything after the type separator becomes the subtype
            // and parameters is left unset.
            if (sep == -1) {
                  if (DEBUG) {
                        System.out.println(unnamed.h.k(""));
                  }
                  this.subType = contentType.substring(first + 1).trim();
                  return;
            }
            // A fresh set is created here, so a second call replaces the parameters from an
            // earlier one.
            parameters = new HashSet();
            subType = contentType.substring(first + 1, sep).trim();

            int lastSep = sep;
            // The loop handles each segment that is followed by another separator; lastSep marks
            // the start of the current segment.
            sep = contentType.indexOf(unnamed.h.k(""), sep + 1);
            while (sep != -1) {
                  if (DEBUG) {
                        System.out.println(unnamed.h.k(""));
                  }

                  String key = "";
                  String value = "";
                  String entry = contentType.substring(lastSep + 1, sep);
                  int idx = entry.indexOf(unnamed.h.k(""));
                  // A segment without a key/value separator is only logged and is dropped from the
                  // parameters.
                  if (idx == -1) {
                        if (DEBUG) {
                              System.out.println(unnamed.h.k("") + entry);
                        }
                  } else {
                        key = entry.substring(0, idx).trim();
                        value = entry.substring(idx + 1).trim();

                        // Stored as key, a space, then value; the set collapses identical key and
                        // value pairs into one entry.
                        parameters.add(key + " " + value);
                        if (DEBUG) {
                              System.out.println(unnamed.h.k("") + key + " " + value);
                        }
                  }
                  // Advancing both markers keeps segments contiguous, so no text between
                  // separators is skipped.
                  lastSep = sep;
                  sep = contentType.indexOf(unnamed.h.k(""), sep + 1);
            }

//  Look for the last one 
            String key = "";
            String value = "";
            // The loop stops once no further separator is found, so the final segment after
            // lastSep would be lost without this tail pass.
            String entry = contentType.substring(lastSep + 1);
            int idx = entry.indexOf(unnamed.h.k(""));
            if (idx == -1) {
                  if (DEBUG) {
                        System.out.println(unnamed.h.k("") + entry);
                  }
            } else {

                  key = entry.substring(0, idx).trim();
                  value = entry.substring(idx + 1).trim();

                  parameters.add("" + key + "" + " " + "" + value + "");

                  if (DEBUG) {
                        System.out.println(unnamed.h.k("") + key + " " + value);
                  }
            }

            return;
      }

      void loadMessage(MimeMessage message) throws MessagingException {

            // Only the top-level message gets a size; loadPart does not set it.
            size = message.getSize();
            MimeMessage mimeMessage = message;

            try {
                  sentDate = mimeMessage.getSentDate();
            } catch (MessagingException e) {
                  sentDate = new Date();
            }

            mimeMessage.getAllHeaderLines();
            // Each raw header line is printed to standard output; this loop changes no field.
            Enumeration en = mimeMessage.getAllHeaderLines();
            while (en.hasMoreElements()) {
                  String val = (String) en.nextElement();
                  System.out.println(val);
            }

            // The remaining header, content-type and child parsing is shared with body parts
            // through loadPart.
            loadPart(mimeMessage);
      }

      @Override
      public String getPath() {
            // Recomputed on every call from the current field values.
            return buildBodyStructure();
      }

      /**
       * Every header read sits in its own try block, so one failing read leaves only that field
       * null and the rest are still filled.
       */
      void loadPart(MimePart part) {

            // Only a whole message has a subject; body parts leave subject null.
            if (part instanceof MimeMessage) {
                  try {
                        subject = ((MimeMessage) part).getSubject();
                  } catch (MessagingException ex) {
                  }
            }
            try {
                  typeHeaders = part.getHeader("");
            } catch (MessagingException ex) {
            }
            try {
                  contentLanguage = part.getHeader("");
            } catch (MessagingException ex) {
            }
            try {
                  headerValues = part.getHeader(unnamed.h.k(""));
            } catch (MessagingException ex) {
            }
            try {
                  typeParams = part.getHeader("");
            } catch (MessagingException ex) {
            }
            try {
                  language = part.getHeader("");
            } catch (MessagingException ex) {
            }
            try {
                  location = part.getHeader("");
            } catch (MessagingException ex) {
            }
            try {
                  md5 = part.getHeader(unnamed.h.k(""));
            } catch (MessagingException ex) {
            }
            try {
                  disposition = part.getHeader("");
            } catch (MessagingException ex) {
            }
            // When getContentType throws, contentType stays null and parseParameters is skipped,
            // leaving mainType unset.
            String contentType = null;
            try {
                  contentType = part.getContentType();
            } catch (MessagingException e1) {
            }
            if (contentType != null) {
                  parseParameters(contentType);
            }

            try {
                  contentId = part.getContentID();
            } catch (MessagingException ex) {
            }
            try {
                  description = part.getDescription();
            } catch (MessagingException ex) {
            }
            try {
                  encoding = part.getEncoding();
            } catch (MessagingException ex) {
            }
            // Any exception, not just MessagingException, is swallowed here, leaving lineCount at
            // its earlier value.
            try {
                  lineCount = part.getLineCount();
            } catch (MessagingException ex) {
            } catch (Exception e) {

            }

            // This branch alone recurses: the content is cast to MimeMultipart, and any failure
            // there or in a child is caught below, leaving parts null or partly filled.
            if (mainType.equalsIgnoreCase("")) {

                  if (DEBUG) {
                        System.out.println(unnamed.h.k(""));
                  }
                  try {
                        MimeMultipart mp = (MimeMultipart) part.getContent();
                        int count = mp.getCount();
                        if (DEBUG) {
                              System.out.println(unnamed.h.k("") + count + unnamed.h.k(""));
                        }
                        // The array has one slot per body part, and each child runs loadPart
                        // itself, so the tree mirrors the multipart depth.
                        parts = new MimePartInfo[count];
                        for (int i = 0; i < count; i++) {
                              if (DEBUG) {
                                    System.out.println(unnamed.h.k("") + i);
                              }
                              BodyPart bp = null;
                              bp = mp.getBodyPart(i);
                              // Body parts that are not MimeParts leave a null slot at index i.
                              if (bp instanceof MimePart) {
                                    MimePartInfo mpi = new MimePartInfo();
                                    mpi.loadPart((MimePart) bp);
                                    parts[i] = mpi;
                              } else {
                                    if (DEBUG) {
                                          System.out.println(unnamed.h.k(""));
                                    }
                              }
                              if (DEBUG) {
                                    System.out.println(unnamed.h.k("") + i);
                              }
                        }
                  } catch (Exception e) {
                        if (DEBUG) {
                              System.out.println(unnamed.h.k("") + e);
                              e.printStackTrace();
                        }
                  }
            } else if (mainType.equalsIgnoreCase("")) {
                  if (DEBUG) {
                        System.out.println(unnamed.h.k("") + subType);
                        System.out.println(unnamed.h.k("") + part.getClass().getName());
                  }
                  if (!subType.equalsIgnoreCase(unnamed.h.k(""))) {
                        if (DEBUG) {
                              System.out.println(unnamed.h.k(""));
                        }
                  }
                  if (DEBUG) {
                        System.out.println(unnamed.h.k(""));
                  }

            } else {
                  if (DEBUG) {
                        System.out.println(unnamed.h.k(""));
                  }
            }

            return;

      }

      /**
       * Collects tokens in a fixed order and then joins them: sequence, subject, then the
       * typeHeaders, contentLanguage, headerValues, typeParams, language and location lists, then
       * md5 and disposition, with NIL for each absent value.
       */
      String buildBodyStructure() {

            List toks = new ArrayList();

            toks.add(unnamed.h.k("") + sequence + "" + DELIM);
            if ((subject == null) || subject.equals("")) {
                  toks.add(unnamed.h.k(""));
            } else {
                  toks.add("" + subject + "" + DELIM);
            }
            if ((typeHeaders == null) || (typeHeaders.length <= 0)) {
                  toks.add("NIL");
            } else {
                  toks.add("");
                  // Each header value goes through formatAddress, which may itself split one value
                  // into several entries.
                  for (int i = 0; i < typeHeaders.length; i++) {
                        toks.add(formatAddress(typeHeaders[i]));
                  }
                  toks.add("");
            }
            toks.add(DELIM);
            if ((contentLanguage == null) || (contentLanguage.length <= 0)) {
                  if ((typeHeaders == null) || (typeHeaders.length <= 0)) {
                        toks.add("NIL");
                  } else {
                        // Index 3 holds the first formatted typeHeaders entry here, because tokens
                        // 0 to 2 are the sequence, the subject and the list opener, and this
                        // branch runs only when typeHeaders is non-empty.
                        toks.add("" + (String) toks.get(3) + "");
                  }
            } else {
                  if (DEBUG) {
                        System.out.println(unnamed.h.k("") + contentLanguage[0]);
                  }
                  // Only the first value is checked to decide whether every value is formatted as
                  // a list or index 3 is reused.
                  if (contentLanguage[0].indexOf(unnamed.h.k("")) != -1) {
                        toks.add("");
                        for (int i = 0; i < contentLanguage.length; i++) {
                              toks.add(formatAddress(contentLanguage[i]));
                        }
                        toks.add("");
                  } else {
                        // Index 3 is reused here as well; when typeHeaders was empty, that slot
                        // holds DELIM rather than an entry.
                        toks.add("" + (String) toks.get(3) + "");
                  }
            }
            toks.add(DELIM);
            if ((headerValues == null) || (headerValues.length <= 0)) {
                  if ((typeHeaders == null) || (typeHeaders.length <= 0)) {
                        toks.add("NIL");
                  } else {
                        toks.add("" + (String) toks.get(3) + "");
                  }
            } else {
                  if (headerValues[0].indexOf(unnamed.h.k("")) != -1) {
                        toks.add("");
                        for (int i = 0; i < headerValues.length; i++) {
                              toks.add(formatAddress(headerValues[i]));
                        }
                        toks.add("");
                  } else {
                        toks.add("" + (String) toks.get(3) + "");
                  }
            }
            toks.add(DELIM);
            if ((typeParams == null) || (typeParams.length <= 0)) {
                  toks.add("NIL");
            } else {
                  toks.add("");
                  for (int i = 0; i < typeParams.length; i++) {
                        toks.add(formatAddress(typeParams[i]));
                  }
                  toks.add("");
            }
            toks.add(DELIM);
            if ((language == null) || (language.length <= 0)) {
                  toks.add("NIL");
            } else {
                  toks.add("");
                  for (int i = 0; i < language.length; i++) {
                        toks.add(formatAddress(language[i]));
                  }
                  toks.add("");
            }
            toks.add(DELIM);
            if ((location == null) || (location.length <= 0)) {
                  toks.add("NIL");
            } else {
                  toks.add("");
                  for (int i = 0; i < location.length; i++) {
                        toks.add(formatAddress(location[i]));
                  }
                  toks.add("");
            }
            toks.add(DELIM);
            if ((md5 == null) || (md5.length <= 0)) {
                  toks.add("NIL");
            } else {
                  // Only the first md5 value is used, unformatted.
                  toks.add(md5[0]);
            }
            toks.add(DELIM);
            if ((disposition == null) || (disposition.length <= 0)) {
                  toks.add("NIL");
            } else {
                  // Only the first disposition value is used.
                  toks.add("" + disposition[0] + "");
            }
            toks.add("");

            // 16 characters per token is an initial capacity estimate; the buffer grows as needed.
            StringBuffer sb = new StringBuffer(16 * toks.size());
            for (int i = 0; i < toks.size(); i++) {
                  sb.append((String) toks.get(i));
            }
            return sb.toString();
      }

      @Override
      public String getFlags() {
            // Returns the sequence field as the flags text.
            return sequence;
      }

      @Override
      public String getName2() {
            // Turns any failure in buildResponse, including the RuntimeException it throws, into a
            // fixed fallback string, so a parent walking its children never sees an exception from
            // them.
            try {
                  return this.buildResponse();
            } catch (Exception e) {
                  return unnamed.h.k("");
            }
      }

      /**
       * Chooses a layout from mainType and subType: the first branch writes only the subtype, the
       * second wraps the body fields, the first child's structure and response and the line count,
       * and the third joins every child's response before the subtype.
       */
      String buildResponse() {
            if (DEBUG) {
                  System.out.println(unnamed.h.k(""));
            }
            if (DEBUG) {
                  System.out.println(unnamed.h.k("") + this.getClass().getName());
            }
            try {
                  String output = formatBodyFields();
                  StringBuffer sb = new StringBuffer();
                  sb.append("");
                  // In this branch, output and lineCount are only printed and do not reach the
                  // result.
                  if (mainType.equalsIgnoreCase(unnamed.h.k(""))) {
                        if (DEBUG) {
                              System.out.println(unnamed.h.k(""));
                              System.out.println(unnamed.h.k("") + subType + "");
                              System.out.println(unnamed.h.k("") + output + "");
                              System.out.println(unnamed.h.k("") + lineCount + "");
                        }
                        sb.append(unnamed.h.k("") + subType + unnamed.h.k(""));
                        sb.append(unnamed.h.k(""));
                  } else if (mainType.equalsIgnoreCase("") && subType.equalsIgnoreCase("")) {
                        if (DEBUG) {
                              System.out.println(unnamed.h.k(""));
                        }
                        sb.append(unnamed.h.k(""));
                        sb.append(output + " ");
                        // This needs parts[0] to have been filled by loadPart; otherwise the
                        // exception goes to the catch below and becomes the RuntimeException.
                        sb.append(parts[0].getPath() + " ");
                        sb.append(parts[0].getName2() + " ");
                        sb.append(lineCount);
                  } else if (mainType.equalsIgnoreCase("")) {
                        if (DEBUG) {
                              System.out.println(unnamed.h.k(""));
                        }
                        // Children are emitted in body-part index order; each getName2 call
                        // recurses into that child's own tree.
                        for (int i = 0; i < parts.length; i++) {
                              if (DEBUG) {
                                    System.out.println(unnamed.h.k("") + i + "" + parts.length + unnamed.h.k("") + parts[i]);
                              }
                              sb.append(parts[i].getName2());
                        }
                        sb.append(" " + subType);
                  }
                  sb.append("");

                  return sb.toString();

            } catch (Exception e) {

                  if (DEBUG) {
                        System.out.println(unnamed.h.k("") + e);
                        e.printStackTrace();
                  }
            }
            // Reached only after an exception, since the try block returns on success.
            throw new RuntimeException(unnamed.h.k(""));
      }

      @Override
      public int getSize() {
            return size;
      }

      /**
       * Formats one header value; if it contains the list separator, the value is split at the
       * first one and both halves are formatted recursively, so n entries give n formatted groups
       * joined by spaces.
       */
      String formatAddress(String addresses) {
            if (DEBUG) {
                  System.out.println(unnamed.h.k("") + addresses);
            }
            int ix = addresses.indexOf("");
            StringBuffer sb = new StringBuffer();
            if (ix == -1) {
                  InternetAddress inetAddress = null;
                  sb.append("");
                  try {
                        inetAddress = new InternetAddress(addresses);
                  } catch (AddressException e) {
                        // An entry that InternetAddress rejects makes this call return null.
                        return null;
                  }
                  //Just append the personal and mailbox parts.
                  String personalName;
                  // A null or empty personal name is written as NIL.
                  if (((personalName = inetAddress.getPersonal()) == null) || personalName.equals(""))
                        sb.append("NIL");
                  else
                        sb.append("" + personalName + "");
                  sb.append(" ");
                  sb.append("NIL");
                  sb.append(" ");
                  try {
                        InternetAddress tempAddress = new InternetAddress();
                        tempAddress.parse(inetAddress.toString());

                        sb.append("" + tempAddress.getPersonal() + "");
                        sb.append(" ");
                        sb.append("" + tempAddress.getAddress() + "");
                  } catch (AddressException e) {
                        // A failure to re-parse the address writes a fixed marker in place of the
                        // personal and mailbox fields.
                        sb.append(unnamed.h.k(""));
                  }
                  sb.append("");

            } else {
                  // Only the left half is free of separators; the right half may hold more and is
                  // split again by the recursive call.
                  sb.append(formatAddress(addresses.substring(0, ix)));
                  sb.append(" ");
                  sb.append(formatAddress(addresses.substring(ix + 1)));
            }
            return sb.toString();
      }
}
