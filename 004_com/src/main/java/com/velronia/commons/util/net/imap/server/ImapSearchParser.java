/*
 * Turns an IMAP-style SEARCH criteria string into a javax.mail SearchTerm tree. parse uppercases
 * the criteria and wraps them in parentheses. numberGroups then replaces every parenthesis with a
 * marker that carries the nesting depth and records the depth of each closed group in groupIds.
 * parseGroups uses those ids to cut each group's text out and hands it to parseCriteria.
 * parseCriteria tokenizes the text, consumes parameters as keywordArity dictates, maps each
 * keyword with toSearchTerm and joins the results with NOT, OR and AND. Each parse call adds to
 * groupIds and rewraps criteria, so an instance serves one parse.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.NotTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;
import javax.mail.search.SizeTerm;

import unnamed.StringDecoder;

public class ImapSearchParser {

  /**
   * Group ids in the order their closing parenthesis appears, so inner groups come before the
   * group that contains them. An id is a nesting depth, not a unique number. For example, "(A)
   * (B)" wraps to "((A) (B))" and yields the ids 2, 2, 1.
   */
  private List<String> groupIds = new ArrayList<String>();
  private String criteria = null;

  public ImapSearchParser(String s) {
    criteria = s;
  }

  public static void main(String[] args) {
    // Sample run: parses a fixed string and ignores the result.
    String criteria = StringDecoder.decode("");

    new ImapSearchParser(criteria).parse();
  }

  public SearchTerm parse() {
    LoggingFW.log(20000, this, StringDecoder.decode("") + criteria);
    // Uppercasing lets the keyword comparisons in keywordArity and toSearchTerm accept any case.
    // It also uppercases parameter values such as SUBJECT or HEADER patterns.
    criteria = criteria.toUpperCase();
    // Wrapping makes the whole input one outer group. numberGroups therefore records at least one
    // id, and the top-level text is handled as the last group.
    criteria = "(" + criteria + ")";
    // numberGroups must run before parseGroups, because it fills groupIds and returns the marked
    // text that parseGroups cuts apart.
    return parseGroups(numberGroups());
  }

  private SearchTerm parseGroups(String numbered) {
    // Collects, in groupIds order, the result for each group: either the trimmed raw text or the
    // term that parseCriteria returns.
    List<Object> spawnList = new ArrayList<Object>();
    int pos = -1;
    StringBuilder temp = new StringBuilder(numbered);
    int i=0;
    // temp shrinks as each group is cut out, and inner groups are handled first. When two ids are
    // equal, the indexOf search therefore reaches the next group of that depth. With ids 2, 2, 1,
    // the first 2 finds "A", the second finds "B", and the 1 finds the text left between them.
    for ( i = 0; i < groupIds.size() ; i++) {
      int groupId = Integer.parseInt(groupIds.get(i).toString());
      int openPos = temp.indexOf(StringDecoder.decode("") + groupId + StringDecoder.decode(""));
      int closePos = temp.indexOf(StringDecoder.decode("") + groupId + StringDecoder.decode(""), openPos + 1);
      // The offset 3 is used as the marker length at both ends: here to skip past the opening
      // marker, and below to remove the closing one.
      String substring = temp.substring(openPos + 3, closePos);
      LoggingFW.log(20000, this, StringDecoder.decode("") + substring);
      // remove the string from criteria

      temp.replace(openPos, closePos + 3, "");

      // A blank group, or one whose trimmed text equals the decoded token, is first added as raw
      // text; its parsed term is then added as well.
      if ( substring.trim().equals("") || substring.trim().equals(StringDecoder.decode(""))) {
        spawnList.add(substring.trim());
      }
      spawnList.add(parseCriteria(substring.trim()));
    } // end for
    // Text still in temp after every group is removed sits outside all recorded groups. It is
    // parsed unless it is blank or equal to the decoded token, in which case the raw text is kept.
    if (!temp.toString().trim().equals("")) {
      LoggingFW.log(20000, this, StringDecoder.decode("") + temp.toString());
      if (!temp.toString().trim().equals("") && !temp.toString().trim().equals(StringDecoder.decode(""))) {
        spawnList.add(parseCriteria(temp.toString().trim()));
      } else {
        spawnList.add(temp.toString().trim());
      }
    }
    return null;
  }

  private SearchTerm parseCriteria(String input) {

    LoggingFW.log(20000, this, StringDecoder.decode(""));

    List<ImapFetchOptions> fetchObjects = new ArrayList<ImapFetchOptions>();

    TokenHolder dl = new TokenHolder(input, " ", '"', true);

    // determine if there is "Or" and "not" and mark it
    boolean isNot = false;
    boolean isOr = false;
    String kw = null;
    for (int i = 0; i < dl.size(); i++) {
      String temp = dl.get(i);
      if (temp.equals("")) {
        isOr = true;
        continue;
      } else if (temp.equals("NOT")) {
        isNot = true;
        continue;
      }

      // The arity is the number of tokens that follow the keyword and belong to it. An unsupported
      // keyword (arity -1) is logged and stops the whole criteria string with a null result.
      int ar = keywordArity(temp);
      String param1 = "";
      String param2 = "";
      if (ar == -1) {
        LoggingFW.log(40000, this, StringDecoder.decode("") + temp);
        return null;
      } else if (ar == 0) {
      } else if (ar == 1) {
        param1 = dl.get(++i);
      } else if (ar == 2) {
        // With two parameters, the first token after the keyword becomes the section and the
        // second becomes the pattern. For example, "HEADER REPLY-TO X" gives section "REPLY-TO"
        // and pattern "X".
        param2 = dl.get(++i) + " ";
        param1 = dl.get(++i);
      }

      // fullCriterion is built only for the log message.
      String fullCriterion = "";
      if (isOr) {
        fullCriterion += StringDecoder.decode("");
      }
      if (isNot) {
        fullCriterion += StringDecoder.decode("");
      }
      LoggingFW.log(20000, this, StringDecoder.decode("") + fullCriterion + temp.trim() + " " + param2 + param1);
      ImapFetchOptions imapFetchOption = new ImapFetchOptions();
      // ImapFetchOptions fields carry the parsed parts: selected holds NOT, active holds OR, label
      // holds the keyword, pattern holds the last parameter and section holds the first parameter
      // of a two-parameter keyword.
      imapFetchOption.setSelected(isNot);
      imapFetchOption.setLabel(temp);
      imapFetchOption.setPattern(param1);
      imapFetchOption.setSection(param2.trim());
      imapFetchOption.setActive(isOr);
      fetchObjects.add(imapFetchOption);
      isNot = false; // reset
      isOr = false; // reset
      kw = ""; // reset

    } // end for dl

    // A single criterion is mapped straight to its term, with no AND or OR wrapper.
    if (fetchObjects.size() == 1) {
      ImapFetchOptions imapFetchOption = fetchObjects.get(0);
      LoggingFW.log(20000, this, StringDecoder.decode(""));
      LoggingFW.log(20000, this, StringDecoder.decode(""));
      SearchTerm searchTerm = toSearchTerm(imapFetchOption);
      return searchTerm;
    }

    List<SearchTerm> orTermList = new ArrayList<SearchTerm>();
    List<SearchTerm> andTermList = new ArrayList<SearchTerm>();

    // OR is a prefix, so the flagged term and the term right after it both go into orTermList;
    // every other term goes to andTermList. Options [A, or B, C, D] give And(And(A, D), Or(B, C)).
    // All OR pairs merge into one OrTerm, so [or A, B, or C, D] gives Or(A, B, C, D).
    boolean lastIsOR = false;
    for (int i = 0; i < fetchObjects.size(); i++) {
      ImapFetchOptions f = fetchObjects.get(i);
      SearchTerm term = toSearchTerm(f);
      if (f.isSelected()) {
        term = new NotTerm(term);
      } // end if not

      // an OR term also takes the term that follows it
      if (f.isActive()) {
        orTermList.add(term);
        lastIsOR = true;
      } // end if OR
      else if (lastIsOR) {
        orTermList.add(term);
        lastIsOR = false;
      } // and term
      else {
        andTermList.add(term);
      }
    }

    OrTerm orTerm = null;
    AndTerm andTerm = null;
    if (orTermList.size() != 0) {
      orTerm = new OrTerm(toTermArray(orTermList));
    }
    if (andTermList.size() != 0) {
      andTerm = new AndTerm(toTermArray(andTermList));
    }
    LoggingFW.log(20000, this, StringDecoder.decode(""));
    LoggingFW.log(20000, this, StringDecoder.decode(""));
    // If both lists are filled, the AND group and the OR group are combined with AND. If only one
    // is filled, that term is returned. If there are no criteria at all, for example on empty
    // input, the result is null.
    if (andTerm != null && orTerm != null) {
      return new AndTerm(andTerm, orTerm);
    } else if (orTerm == null && andTerm != null) {
      return andTerm;
    } else if (orTerm != null && andTerm == null) {
      return orTerm;
    }
    return null;

  } // end function

  private void combineLastTwoWithOr(List<SearchTerm> list) {
    SearchTerm first = list.get(list.size() - 1);
    SearchTerm second = list.get(list.size() - 1);
    OrTerm orTerm = new OrTerm(first, second);
    list.remove(list.size() - 1);
    list.remove(list.size() - 1);
    list.add(orTerm);
  }

  private void negateLast(List<SearchTerm> list) {
    // Replaces the last term in the list with its negation; the list must not be empty.
    SearchTerm first = list.get(list.size() - 1);
    NotTerm notTerm = new NotTerm(first);
    list.remove(list.size() - 1);
    list.add(notTerm);
  }

  private SearchTerm[] toTermArray(List<SearchTerm> orTerms) {
    // Copies the terms in list order into the array form that the OrTerm and AndTerm constructors
    // take.
    SearchTerm[] toReturn = new SearchTerm[orTerms.size()];
    for (int i = 0; i < orTerms.size(); i++) {
      toReturn[i] = orTerms.get(i);
    }
    return toReturn;
  }

  private SearchTerm toSearchTerm(ImapFetchOptions fp) {
    // Flag keywords become a FlagTerm that is true for the set form and false for the UN form. NEW
    // and RECENT test RECENT as set, and OLD tests it as not set. KEYWORD, UID, UNKEYWORD and
    // unmatched labels produce null.
    SearchTerm toReturn = null;
    String label = fp.getLabel();

    if (label.equals(StringDecoder.decode(""))) {
    } else if (label.equals("ANSWERED")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.ANSWERED);
      toReturn = new FlagTerm(flags, true);
    } else if (label.equals("")) {
      toReturn = new HeaderTerm("", fp.getPattern());
    } else if (label.equals("BEFORE")) {
      try {
        // BEFORE and SENTBEFORE compare with LE, the ON forms with EQ, and the SINCE forms with
        // GE. A pattern that TGlob.dateStrToDate rejects leaves the term null.
        toReturn = new ReceivedDateTerm(ReceivedDateTerm.LE, TGlob.dateStrToDate(fp.getPattern()));
      } catch (InvalidInputException e) {
      }
    } else if (label.equals("BODY")) {
      toReturn = new BodyTerm(fp.getPattern());
    } else if (label.equals("CC")) {
      toReturn = new HeaderTerm("CC", fp.getPattern());
    } else if (label.equals("DELETED")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.DELETED);
      toReturn = new FlagTerm(flags, true);
    } else if (label.equals("DRAFT")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.DRAFT);
      toReturn = new FlagTerm(flags, true);
    } else if (label.equals("FLAGGED")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.FLAGGED);
      toReturn = new FlagTerm(flags, true);
    } else if (label.equals("FROM")) {
      toReturn = new HeaderTerm("FROM", fp.getPattern());
    } else if (label.equals("HEADER")) {
      // HEADER takes its header name from the section, which is the first of its two parameters.
      toReturn = new HeaderTerm(fp.getSection(), fp.getPattern());
    } else if (label.equals("KEYWORD")) {
    } else if (label.equals("LARGER")) {
      // Integer.parseInt throws NumberFormatException on a non-numeric size, and that exception
      // leaves this method.
      toReturn = new SizeTerm(SizeTerm.GT, Integer.parseInt(fp.getPattern()));
    } else if (label.equals("NEW")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.RECENT);
      toReturn = new FlagTerm(flags, true);
    } else if (label.equals("OLD")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.RECENT);
      toReturn = new FlagTerm(flags, false);
    } else if (label.equals("")) {
      try {
        toReturn = new ReceivedDateTerm(ReceivedDateTerm.EQ, TGlob.dateStrToDate(fp.getPattern()));
      } catch (InvalidInputException e) {
      }
    } else if (label.equals("RECENT")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.RECENT);
      toReturn = new FlagTerm(flags, true);
    } else if (label.equals("SEEN")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.SEEN);
      toReturn = new FlagTerm(flags, true);
    } else if (label.equals("SENTBEFORE")) {
      try {
        // LE, EQ and GE are constants inherited from ComparisonTerm, so reaching them through
        // ReceivedDateTerm gives the same values that SentDateTerm expects.
        toReturn = new SentDateTerm(ReceivedDateTerm.LE, TGlob.dateStrToDate(fp.getPattern()));
      } catch (InvalidInputException e) {
      }
    } else if (label.equals("SENTON")) {
      try {
        toReturn = new SentDateTerm(ReceivedDateTerm.EQ, TGlob.dateStrToDate(fp.getPattern()));
      } catch (InvalidInputException e) {
      }
    } else if (label.equals("SENTSINCE")) {
      try {
        toReturn = new SentDateTerm(ReceivedDateTerm.GE, TGlob.dateStrToDate(fp.getPattern()));
      } catch (InvalidInputException e) {
      }
    } else if (label.equals("SINCE")) {
      try {
        toReturn = new ReceivedDateTerm(ReceivedDateTerm.GE, TGlob.dateStrToDate(fp.getPattern()));
      } catch (InvalidInputException e) {
      }
    } else if (label.equals("SMALLER")) {
      toReturn = new SizeTerm(SizeTerm.LT, Integer.parseInt(fp.getPattern()));
    } else if (label.equals("SUBJECT")) {
      toReturn = new HeaderTerm("SUBJECT", fp.getPattern());
    } else if (label.equals("TEXT")) {
      toReturn = new BodyTerm(fp.getPattern());
    } else if (label.equals("")) {
      toReturn = new HeaderTerm("", fp.getPattern());
    } else if (label.equals("UID")) {
    } else if (label.equals("UNANSWERED")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.ANSWERED);
      toReturn = new FlagTerm(flags, false);
    } else if (label.equals("UNDELETED")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.DELETED);
      toReturn = new FlagTerm(flags, false);
    } else if (label.equals("UNDRAFT")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.DRAFT);
      toReturn = new FlagTerm(flags, false);
    } else if (label.equals("UNFLAGGED")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.FLAGGED);
      toReturn = new FlagTerm(flags, false);
    } else if (label.equals("UNKEYWORD")) {
    } else if (label.equals("UNSEEN")) {
      javax.mail.Flags flags = new javax.mail.Flags(Flags.Flag.SEEN);
      toReturn = new FlagTerm(flags, false);
    }
    return toReturn;
  } // end function

  /**
   * Replaces each parenthesis with a marker carrying the current nesting
   * depth and records the id and text of every closed group.
   */
  private String numberGroups() {
    // groupTexts is used only for logging.
    List<String> groupTexts = new ArrayList<String>();
    // currentGroupId tracks the current nesting depth. Each '(' raises it before its marker is
    // written, and each ')' writes its marker and records the id before lowering it, so the
    // opening and closing markers of a group carry the same depth.
    int currentGroupId = 0;
    char[] temp = criteria.toCharArray();
    StringBuilder numberedCriteria = new StringBuilder();

    StringBuilder currentToken = new StringBuilder();
    for (int i = 0; i < temp.length; i++) {
      char ch = temp[i];
      if (ch == '(') {
        currentGroupId++;
        numberedCriteria.append(StringDecoder.decode("") + currentGroupId + StringDecoder.decode(""));
        currentToken = new StringBuilder();
        continue;
      } // end if
      else if (ch == ')') {
        groupIds.add(currentGroupId + "");
        numberedCriteria.append(StringDecoder.decode("") + currentGroupId + StringDecoder.decode(""));
        currentGroupId--;
        groupTexts.add(currentToken.toString());
        continue;
      } else {
        currentToken.append(ch);
        numberedCriteria.append(ch);
      }
    } // end for
    LoggingFW.log(20000, this, StringDecoder.decode("") + numberedCriteria.toString());
    for ( int i = 0; i < groupIds.size() ; i++) {
      LoggingFW.log(20000, this, StringDecoder.decode("") + groupIds.get(i).toString() + " ");
    }
    LoggingFW.log(20000, this, StringDecoder.decode(""));
    for ( int k = 0; k < groupTexts.size() ; k++) {
      LoggingFW.log(20000, this, groupTexts.get(k).toString() + StringDecoder.decode("") + groupIds.get(k).toString());
    }
    return numberedCriteria.toString();
  }

  /**
   * returns -1 if keyword not supported
   */
  private int keywordArity(String kw) {
    // Flag keywords take no parameter, most value keywords take one, and HEADER is the only
    // keyword that takes two. UID and UNKEYWORD still consume one token even though toSearchTerm
    // builds no term for them.
    if (kw.equals(StringDecoder.decode(""))) {
      return 0;
    } else if (kw.equals("ANSWERED")) {
      return 0;
    } else if (kw.equals("")) {
      return 1;
    } else if (kw.equals("BEFORE")) {
      return 1;
    } else if (kw.equals("BODY")) {
      return 1;
    } else if (kw.equals("CC")) {
      return 1;
    } else if (kw.equals("DELETED")) {
      return 0;
    } else if (kw.equals("DRAFT")) {
      return 0;
    } else if (kw.equals("FLAGGED")) {
      return 0;
    } else if (kw.equals("FROM")) {
      return 1;
    } else if (kw.equals("HEADER")) {
      return 2;
    } else if (kw.equals("KEYWORD")) {
      return 0; // NYI
    } else if (kw.equals("LARGER")) {
      return 1;
    } else if (kw.equals("NEW")) {
      return 0;
    } else if (kw.equals("OLD")) {
      return 0;
    } else if (kw.equals("")) {
      return 0;
    } else if (kw.equals("RECENT")) {
      return 0;
    } else if (kw.equals("SEEN")) {
      return 0;
    } else if (kw.equals("SENTBEFORE")) {
      return 1;
    } else if (kw.equals("SENTON")) {
      return 1;
    } else if (kw.equals("SENTSINCE")) {
      return 1;
    } else if (kw.equals("SINCE")) {
      return 1;
    } else if (kw.equals("SMALLER")) {
      return 1;
    } else if (kw.equals("SUBJECT")) {
      return 1;
    } else if (kw.equals("TEXT")) {
      return 1;
    } else if (kw.equals("")) {
      return 1;
    } else if (kw.equals("UID")) {
      return 1;
    } else if (kw.equals("UNANSWERED")) {
      return 0;
    } else if (kw.equals("UNDELETED")) {
      return 0;
    } else if (kw.equals("UNDRAFT")) {
      return 0;
    } else if (kw.equals("UNFLAGGED")) {
      return 0;
    } else if (kw.equals("UNKEYWORD")) {
      return 1;
    } else if (kw.equals("UNSEEN")) {
      return 0;
    }
    return -1;
  }
}
