/*
 * Scores mail attachments that look like Microsoft Office files carrying macros, encrypted
 * content, text that will not extract, or embedded objects. parseMessage hands each attachment's
 * lowercased name and body to scoreMacroFile and turns the first positive status into a reason
 * line in the buffer. scoreMacroFile first tries text extraction and the keyword and
 * line-statistics tests (containsKeyword, looksLikeEnglish, splitLatinText). It then falls back to
 * zip-entry and byte-signature checks (hasSuspiciousEntry, hasMacroSignature, hasMultipleParts).
 * When an attachment scores zero, hasMacroAttachment unpacks selected archive entries and feeds
 * them back through scoreMacroFile. Switches and thresholds come from system properties read on
 * every call.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MessagePart;
import com.velronia.commons.textextractor.ExtractionResult;
import com.velronia.commons.util.AsciiNormalizer;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.AttachedFileBean;
import com.velronia.xeams.extract.TextExtractor;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.MailPart;
import com.velronia.xeams.util.MailTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/**
 * A custom filter that scores messages carrying Microsoft Office attachments that appear to contain macros, are
 * encrypted or cannot be decoded.
 */
public class OfficeDocsWithMacro extends CustomFilter
{
  /**
   * Passed below as the log source, as a property key and as a comparison value.
   */
  private static final String EMPTY = "";
  /**
   * Result of splitLatinText: text holds the kept Latin characters in ASCII form, punctuationCount
   * counts General Punctuation characters and otherCount counts every other dropped character.
   */
  class EnlishLineHolder
  {
    String text;
    int punctuationCount = 0;
    int otherCount = 0;
  }
  /**
   * Checks whether the contents can be read as a zip archive with at least one entry.
   *
   * @param contents File contents in a byte array
   * @param fileName Name of the file
   * @return true if the zip archive lists one or more entries
   */
  private boolean isZipArchive(final byte [] contents, final String fileName)
  {
    List list;

    // Any Throwable, including input that is not a zip archive at all, is logged and reported as
    // false.
    try
    {
      list = ZipUtil.listZipBytesEntryNames(contents);
      if (list.size() > 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch(final Throwable t)
    {
      LoggingFW.log(10000, this,
                    (StringDecoder.decode("") + fileName +
                     StringDecoder.decode("") + t.getMessage()));
    }

    return false;
  }
  /**
   * Looks into the zip entries of the attachment and scores the embedded files.
   *
   * @param attachmentName
   * @param bytes
   * @return true if an embedded entry scores above zero
   */
  private boolean hasMacroAttachment(final String attachmentName, final byte[] bytes)
  {
    // The caller passes a lowercased name, so only names ending in the decoded archive suffix are
    // unpacked; all others return false before any parsing.
    if (!attachmentName.endsWith(StringDecoder.decode("")))
    {
      return false;
    }

    try
    {
      final List list = ZipUtil.listZipBytesEntryNames(bytes);
      final Iterator iterator = list.iterator();

      while (iterator.hasNext())
      {
        final String entry = (String)iterator.next();

        // An entry ending in any of six decoded suffixes is extracted whole into memory and scored
        // with scoreMacroFile, so a nested document can flag the outer archive.
        if (entry.endsWith(StringDecoder.decode("")) || entry.endsWith(StringDecoder.decode("")) ||
            entry.endsWith(StringDecoder.decode("")) || entry.endsWith(StringDecoder.decode("")) ||
            entry.endsWith(StringDecoder.decode("")) || entry.endsWith(StringDecoder.decode("")))
        {
          // A new input stream over the full archive bytes is built for every matched entry, so
          // each extraction starts from the beginning.
          final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
          final ByteArrayOutputStream baos = new ByteArrayOutputStream();

          ZipUtil.extractEntry(bais, baos, entry);
          final byte[] fileBytes = baos.toByteArray();

          final int status = scoreMacroFile(entry, fileBytes);

          // The first entry with any positive status ends the scan; which status it was is not
          // passed back to the caller.
          if (status > 0)
          {
            return true;
          }
        }
      }

      return false;
    }
    catch(final Throwable e)
    {
      /** ignores error */
    }

    // Reached only when listing or extracting an entry threw, which is treated as no macro.
    return false;
  }
  /**
   * Works per char: Basic Latin and Latin-1 Supplement characters are kept and everything else is
   * counted. For example, "naïve…" keeps "naïve", because ï is Latin-1, and adds 1 to
   * punctuationCount for the ellipsis, U+2026. A character outside the BMP arrives as two
   * surrogate chars and adds 2 to otherCount.
   */
  EnlishLineHolder splitLatinText(final String text)
  {
      final StringBuffer buffer = new StringBuffer();
      final char[] charArray = text.toCharArray();
      EnlishLineHolder holder = new EnlishLineHolder();

      for (char c : charArray)
      {
          final Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
          if (block == Character.UnicodeBlock.BASIC_LATIN ||
              block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT)
          {
              buffer.append(c);
          }
          else
          {
              if (block == Character.UnicodeBlock.GENERAL_PUNCTUATION)
              {
                  holder.punctuationCount ++;
              }
              else
              {
                  holder.otherCount++;
              }
          }
      }

      AsciiNormalizer normalizer = new AsciiNormalizer();

      // If ASCII conversion fails, the filtered but unconverted text is kept, so text is never
      // null.
      try
      {
        holder.text = normalizer.toAscii(buffer.toString());
      }
      catch(final VelroniaException se)
      {
        holder.text = buffer.toString();
      }

      return holder;
  }
  /**
   * Searches the raw contents for known macro byte signatures.
   *
   * @param contents
   * @param fileName
   */
  private boolean hasMacroSignature(final byte[] contents, final String fileName) 
  {
    final byte[] uniqueMacroSign1 = new byte[]{};

    final byte[] uniqueMacroSign2 = StringDecoder.decode("").getBytes();
    final byte[] uniqueMacroSign3 = StringDecoder.decode("").getBytes();
    final byte[] uniqueMacroSign4 = StringDecoder.decode("").getBytes();
    final byte[] uniqueMacroSign5 = StringDecoder.decode("").getBytes();
    final byte[] uniqueMacroSign6 = StringDecoder.decode("").getBytes();
    final byte[] uniqueMacroSign7 = StringDecoder.decode("").getBytes();

    final byte[] uniqueMacroSign8 = StringDecoder.decode("").getBytes();

    // Each probe accepts only a match offset greater than zero, so a signature found at offset
    // zero is not counted. The checks run in order and the first hit returns.
    if (TGlob.indexOf(contents, StringDecoder.decode("").getBytes()) > 0)
    {
      LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
      return true;
    }

    if (TGlob.indexOf(contents, uniqueMacroSign8) > 0)
    {
      LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
      return true;
    }

    // These three signatures count only when all are present; any one alone does not match here.
    if ((TGlob.indexOf(contents, uniqueMacroSign5) > 0) &&
        (TGlob.indexOf(contents, uniqueMacroSign6) > 0) &&
        (TGlob.indexOf(contents, uniqueMacroSign7) > 0))
    {
      /** All three signatures together */
      LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
      return true;
    }

    if (TGlob.indexOf(contents, uniqueMacroSign1) > 0)
    {
      LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
      return true;
    }

    if (TGlob.indexOf(contents, uniqueMacroSign2) > 0)
    {
      LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
      return true;
    }

    if (TGlob.indexOf(contents, uniqueMacroSign3) > 0)
    {
      LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
      return true;
    }

    if (TGlob.indexOf(contents, uniqueMacroSign4) > 0)
    {
      LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
      return true;
    }

    // Having no byte signature, the contents are tried as a MIME message, and more than one part
    // counts as a hit.
    if (hasMultipleParts(contents, fileName))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  /**
   * Collects line statistics of the extracted text and compares them against configured thresholds.
   *
   * @param lines The lines extracted from the contents.
   * @param haveTab
   * @return
   */
  private boolean looksLikeEnglish(final String[] lines, final boolean haveTab)
  {
    if (lines == null)
    {
      return false;
    }
    // The caller passes its zip-archive flag here, so for an archive this returns true without
    // looking at the lines.
    if (haveTab)
    {
      return true;
    }

    // A system-property switch gates the statistics check.
    if (System.getProperty(EMPTY, StringDecoder.decode("")).equals(EMPTY))
    {
      return false;
    }

    int totalLines = 0;
    int blankLines = 0;
    int numericLines = 0;
    int llb = 0;
    int otherLines = 0;
    int startsLines = 0;
    int emptyLines = 0;
    int otherCount = 0;
    int punctuation = 0;

    for (final String line : lines)
    {
        final EnlishLineHolder holder = splitLatinText(line);

        final String _line = holder.text.trim();
        
        final String lc = _line.toLowerCase();

        // Both counters run across all lines so far. Punctuation is tested on every line and can
        // end the scan early, while otherCount is checked only after the loop.
        otherCount += holder.otherCount;
        punctuation += holder.punctuationCount;
        
        if (punctuation >= 20)
        {
            return true;
        }

        // A line containing the decoded marker returns true at once.
        if (lc.indexOf(StringDecoder.decode("")) >= 0)
        {
            return true;
        }

      // Every line is counted, blank ones included, because the percentages below divide by
      // totalLines.
      totalLines++;
      if (_line.length() == 0)
      {
        blankLines++;
        /** we will still collect the other stats */
      }

      // Each line falls into exactly one bucket, tried in this order: decoded prefix, empty,
      // numeric, other.
      if (lc.startsWith(StringDecoder.decode("")))
      {
        startsLines++;
      }
      else if (lc.equals(EMPTY) || lc.equals(StringDecoder.decode("")))
      {
        emptyLines++;
      }
      else if (TGlob.isStringNumeric(lc, true))
      {
        numericLines++;
      }
      else
      {
        otherLines++;
      }

      // 9 is the tab character code; llb counts lines with no tab left after trimming.
      if (lc.indexOf(9) == -1)
      {
        llb++;
      }
    }

    // At least 100 lines and at least 100 numeric lines are required before any percentage is
    // computed.
    if (totalLines < 100)
    {
      return false;
    }

    if (numericLines < 100)
    {
      return false;
    }

    // More than 20 characters outside Latin and General Punctuation across the text rejects it.
    if (otherCount > 20)
    {
        return false;
    }

    // Example: 200 lines with 150 numeric, 30 empty and 20 other give 90% numeric-and-empty and
    // 10% other.
    float percentNumericLines = (float)numericLines / (float)totalLines * 100;
    float percentOtherLines = (float)otherLines / (float)totalLines * 100;

    float percentNumericAndEmptyLines = (float)(emptyLines + numericLines) / (float)totalLines * 100;

    float percentLLBLines = (float)llb / (float)totalLines * 100;

    if (LoggingFW.isDebugEnabled(EMPTY))
    {
      LoggingFW.log(10000, EMPTY,
                    (StringDecoder.decode("") + totalLines +
                     StringDecoder.decode("") + blankLines +
                     StringDecoder.decode("") + numericLines + StringDecoder.decode("") + llb +
                     StringDecoder.decode("") + otherLines +
                     StringDecoder.decode("") + startsLines +
                     StringDecoder.decode("") + emptyLines));

      LoggingFW.log(10000, EMPTY,
                    (StringDecoder.decode("") + percentNumericLines +
                     StringDecoder.decode("") + percentOtherLines +
                     StringDecoder.decode("") + percentNumericAndEmptyLines));
    }

    // Float.parseFloat throws NumberFormatException on a non-numeric property value, which
    // propagates to the caller.
    final float percentThreashold = Float.parseFloat(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
    final float percentOtherThreashold = Float.parseFloat(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
    final float percentLLBThreashold = Float.parseFloat(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

    if (System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode("")))
    {
      // All three comparisons are strict and must hold together.
      if (percentNumericAndEmptyLines > percentThreashold &&
          percentOtherLines < percentOtherThreashold &&
          percentLLBLines > percentLLBThreashold)
      {
        return true;
      }
    }

    return false;
  }
  /**
   * @see com.velronia.xeams.plugin.CustomFilter#getFilterDescription()
   */
  @Override
  public String getFilterDescription()
  {
    return StringDecoder.decode("");
  }
  /**
   * Parses the contents as a MIME message and checks whether it has more than one part.
   *
   * @param contents
   * @param fileName
   */
  private boolean hasMultipleParts(final byte[] contents, final String fileName) 
  {
    try
    {
      // Session.getDefaultInstance returns the JVM-wide shared default session.
      ByteArrayInputStream bais = new ByteArrayInputStream(contents);

      Session session = Session.getDefaultInstance(new Properties());

      MimeMessage attachedMessage = new MimeMessage(session, bais);

      Vector<MessagePart> fileRelays = new Vector<MessagePart>(20, 20);

      // collectParts fills the vector and returns the count; more than one part means the bytes
      // hold a multipart message.
      int relayCount = MailTool.collectParts(attachedMessage, fileRelays);

      if (relayCount > 1)
      {
        return true;
      }
    }
    catch(Throwable tx)
    {
      // A parse failure is logged and treated as a single-part message.
      LoggingFW.log(10000, EMPTY, tx.getMessage());
    }

    return false;
  }
  /**
   * @see com.velronia.xeams.plugin.CustomFilter#parseMessage(com.velronia.xeams.plugin.EmailMessage, java.lang.StringBuffer, com.velronia.xeams.plugin.SMProfile, com.velronia.xeams.plugin.MessageDetail)
   */
  @Override
  public int parseMessage(EmailMessage emailMessage, StringBuffer buffer, SMProfile smProfile, MessageDetail messageDetail)
  {
    // The cast requires the EmailMessage to be a MailParser; any other type throws
    // ClassCastException.
    MailParser mailParser = (MailParser)emailMessage;

    if (mailParser.getAttachmentInfos().isEmpty())
    {
      return 0;
    }

    final List attachmentList = mailParser.getAttachmentInfos();

    if (attachmentList == null || attachmentList.size() == 0)
    {
      return 0;
    }

    // More than ten attachments skips the message entirely without inspecting any of them.
    if (attachmentList.size() > 10)
    {
      /** Messages with more than 10 attachments are skipped */
      return 0;
    }

    for (int i = 0; i < attachmentList.size(); i++)
    {
      MailPart mailPart = (MailPart)attachmentList.get(i);

      // Lowercasing here is what lets the helpers compare suffixes in lowercase.
      final String attachmentName = mailPart.getDecodedText(true).toLowerCase();

      // The first attachment with a positive status, or with a scoring archive entry, decides the
      // result; later attachments are never examined.
      int status = scoreMacroFile(attachmentName, mailPart.getBody());

      if (status > 0)
      {
        // Statuses 1, 2, 4, 5 and 7 each print their own reason with the filter weight; 3 and any
        // other value fall to the final branch.
        if (status == 1)
        {
          printScoreString(buffer, weight, StringDecoder.decode(""));
        }
        else if (status == 2)
        {
          printScoreString(buffer, weight, StringDecoder.decode(""));
        }
        else if (status == 4)
        {
          printScoreString(buffer, weight, StringDecoder.decode(""));
        }
        else if (status == 5)
        {
          printScoreString(buffer, weight, StringDecoder.decode(""));
        }
        else if (status == 6)
        {
          // Status 6 uses a score from a property, read by strToInt with default 0. A score of
          // zero or below prints nothing but still returns and ends the scan.
          final String scoreString = System.getProperty(EMPTY, EMPTY);

          int score = TGlob.strToInt(scoreString, 0);

          if (score > 0)
          {
            printScoreString(buffer, score, StringDecoder.decode(""));
          }

          return score;
        }
        else if (status == 7)
        {
          printScoreString(buffer, weight, StringDecoder.decode(""));
        }
        else
        {
          printScoreString(buffer, weight, StringDecoder.decode(""));
        }

        return weight;
      }
      else if (hasMacroAttachment(attachmentName, mailPart.getBody()))
      {
        printScoreString(buffer, weight, StringDecoder.decode(""));
        return weight;
      }
    }

    return 0;
  }
  /**
   * @param contents
   * @param fileName
   * @param suspicious
   * @return true if the file name has one of two extensions and the flag is not set.
   */
  private boolean isExcludedFile(final byte[] contents, final String fileName, final boolean suspicious)
  {
    // A name with either decoded suffix is excluded only when the contents are not a zip archive
    // with entries.
    if ((fileName.endsWith(StringDecoder.decode("")) || fileName.endsWith(StringDecoder.decode(""))))
    {
      if (!suspicious)
      {
        return true;
      }
    }

    return false;
  }
  /**
   * @see com.velronia.xeams.plugin.CustomFilter#getFilterName()
   */
  @Override
  public String getFilterName()
  {
    return StringDecoder.decode("");
  }
  /**
   * @param attachmentName
   * @param extractionResult
   * @param suspicious
   * @return
   */
  private boolean containsKeyword(
                                  final String attachmentName,
                                  final ExtractionResult extractionResult, final boolean suspicious)
  {
    final String fileBody = extractionResult.getText();

    // A failed extraction never matches, even when some text was returned.
    if (!extractionResult.isSuccessful())
    {
      return false;
    }

    if (System.getProperty(EMPTY, StringDecoder.decode("")).equals(EMPTY))
    {
      return false;
    }

    if (fileBody == null || fileBody.isEmpty())
    {
      return false;
    }

    final String[] lines = TGlob.breakLines(fileBody);

    if (lines == null || lines.length == 0)
    {
      return false;
    }

    // For the first suffix the archive flag is passed as haveTab, so a zip-based file with that
    // suffix matches outright. The second suffix is tested only for non-archives.
    if ((attachmentName.endsWith(StringDecoder.decode("")) ||
        (attachmentName.endsWith(StringDecoder.decode("")) && !suspicious)) &&
        looksLikeEnglish(lines, suspicious))
    {
      return true;
    }

    // The keyword is lowercased once; each line is trimmed and lowercased and then matched as a
    // substring.
    final String bodyLC = StringDecoder.decode("").toLowerCase();

    for (final String line : lines)
    {
      final String lineLC = line.trim().toLowerCase();
      if (lineLC.indexOf(bodyLC) >= 0)
      {
        return true;
      }
    }

    return false;
  }
  /**
   * @param contents
   * @param fileName
   */
  private boolean hasSuspiciousEntry(final byte[] contents, final String fileName) 
  {
    try
    {
      final List entries = ZipUtil.listZipBytesEntryNames(contents);

      // A readable archive with no entries gets the byte-signature scan instead.
      if (entries == null || entries.size() == 0)
      {
        return hasMacroSignature(contents, fileName);
      }

      // Any of three decoded suffixes counts as suspicious once the archive has entries, whatever
      // those entries are named.
      if (fileName.endsWith(StringDecoder.decode("")) ||
          fileName.endsWith(StringDecoder.decode("")) ||
          fileName.endsWith(StringDecoder.decode("")))
      {
        LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
        return true;
      }

      Iterator iterator = entries.iterator();
      while (iterator.hasNext())
      {
        String entry = (String)iterator.next();

        // Entry names are lowercased before the decoded suffix and prefix tests; the first match
        // returns.
        if (entry.toLowerCase().endsWith(StringDecoder.decode("")))
        {
          LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
          return true;
        }

        if (entry.toLowerCase().startsWith(StringDecoder.decode("")))
        {
          LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
          return true;
        }
      }
    }
    catch(final Throwable t)
    {
      // Contents that cannot be listed as a zip get the byte-signature scan.
      return hasMacroSignature(contents, fileName);
    }
    
    return false;
  }
  /**
   * <ol>
   *   <li>0 => Nothing found</li>
   *   <li>1 => Suspicious zip entry or macro signature</li>
   *   <li>2 => Text could not be extracted, or the file is excluded</li>
   *   <li>3 => Text could only be extracted under a different file name</li>
   *   <li>4 => Keyword or line statistics matched</li>
   *   <li>5 => Embedded object found</li>
   *   <li>6 => Encrypted document</li>
   *   <li>7 => Document encrypted with the default password</li>
   * </ol>
   *
   * @param fileName Name of the file as on the source
   * @param contents Contents of the file
   * @return
   */
  int scoreMacroFile(final String fileName, final byte [] contents)
  {
    // Only names ending in one of six decoded suffixes are examined; everything else scores 0.
    if (fileName.endsWith(StringDecoder.decode("")) ||
    	fileName.endsWith(StringDecoder.decode("")) ||
        fileName.endsWith(StringDecoder.decode("")) ||
        fileName.endsWith(StringDecoder.decode("")) ||
        fileName.endsWith(StringDecoder.decode("")) ||
        fileName.endsWith(StringDecoder.decode("")))
    {
      final AttachedFileBean fb = new AttachedFileBean(fileName, 0L, 0);

      if (fb.isMsOffice())
      {
        // When this property switch does not match, extraction is skipped and only the zip and
        // signature checks below run.
        final String modernCode = System.getProperty(EMPTY, StringDecoder.decode(""));

        if (modernCode.equals(StringDecoder.decode("")))
        {
          final ExtractionResult extractionResult = new TextExtractor().extractText(contents, fileName);
          // suspicious is true only for a readable zip with at least one entry.
          final boolean suspicious = isZipArchive(contents, fileName);

          if (!extractionResult.isSuccessful())
          {
            // The default-password case is tested before the general encrypted failure, so 7 takes
            // priority over 6.
            if (extractionResult.getEmbeddedObjectType() == ExtractionResult.EmbeddedObjectTypes.omt_EncWithDefaultPass)
            {
              /** Encrypted with the default password */
              return 7;
            }
            else if (extractionResult.getFailureReason() == ExtractionResult.FailureReason.frEncrypted)
            {
              return 6;
            }
            else
            {
              /** Retry the extraction under a different file name */
              final ExtractionResult ei2 = new TextExtractor().extractText(contents, StringDecoder.decode(""));

              if (ei2.isSuccessful())
              {
                return 3;
              }
              else
              {
                return 2;
              }
            }
          }
          else
          {
            // The keyword or statistics match is tried first. Exclusion and the embedded-object
            // test follow only when it fails.
            if (containsKeyword(fileName, extractionResult, suspicious))
            {
              return 4;
            }
            else
            {
              if (isExcludedFile(contents, fileName, suspicious))
              {
                return 2;
              }

              if (extractionResult.getEmbeddedObjectType() != ExtractionResult.EmbeddedObjectTypes.omt_NotFound)
              {
                return 5;
              }
            }
          }
        }
      } /** of isMSOffice detect */
      // Reached for files that are not Office by the bean's test, when the switch is off, or when
      // extraction succeeded without a hit.
      if (hasSuspiciousEntry(contents, fileName))
      {
        return 1;
      }
    }
    return 0;
  }
}
