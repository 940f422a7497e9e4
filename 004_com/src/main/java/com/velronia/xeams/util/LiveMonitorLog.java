/*
 * Keeps recent message summaries and counters for a live monitor view, grouped into buckets keyed
 * by group id plus a global bucket under key -1. addMessage builds a truncated summary and bumps
 * the counter for its message type in both its own bucket and the global one. It then stores the
 * summary in each bucket's fixed-size ring buffer. getMessageHolder picks a bucket from the
 * session and copies out the counters and the buffered messages oldest first, reversing them when
 * newestFirst is set. Buffer writes and reads both hold the lock object.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.livemonitor.server.LiveMonitorPublisher;
import com.velronia.livemonitor.shared.LiveMonMessageHolder;
import com.velronia.livemonitor.shared.LiveMonStatusHolder;
import com.velronia.xeams.bean.ReasonFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class LiveMonitorLog implements LiveMonitorPublisher {

  private static final String EMPTY = "";
  /**
   * getBucket creates buckets on first use, so any key, even one never written, yields a page with
   * zero counts.
   */
  private Hashtable<Integer, MessagePage> buckets;
  private static final int GLOBAL_KEY = -1;

  // Normally less recent messages are before most recent. If this property is
  // set to TRUE, most recent message will be at the top
  private boolean newestFirst;
  private String dataSince = TGlob.formatDate();
  /**
   * Read once at class load; a non-numeric property value makes class initialisation fail.
   */
  private static final int maxMessages = Integer
      .parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
  private String lock = EMPTY;

  private static LiveMonitorLog instance = null;

  public void addMessage(String to, String from, String subject, String reason, int messageType, int score,
      int bucket) {
    LiveMonMessageHolder lmmh = new LiveMonMessageHolder();
    lmmh.setTo(truncate(to, 32));
    lmmh.setFrom(truncate(from, 32));
    lmmh.setSubject(truncate(subject, 50));
    // Stored one higher than the incoming type, so types 0, 1 and 2 reach the holder as 1, 2 and
    // 3.
    lmmh.setMessageType(messageType + 1);
    lmmh.setReceivedOn(System.currentTimeMillis());
    reason = ReasonFormatter.generateHTML(reason, StringDecoder.decode(""));
    lmmh.setReason(reason);
    lmmh.setScore("" + score);

    synchronized (lock) {

      // Update counters
      if (messageType == 1) {
        // Type 1 counts as good, 0 as spam and 2 as possible spam, matching how getMessageHolder
        // reports total, limit and offset; other types are stored but counted nowhere.
        getBucket(bucket).total++;
        getBucket(GLOBAL_KEY).total++;
      } else if (messageType == 0) {
        getBucket(bucket).limit++;
        getBucket(GLOBAL_KEY).limit++;
      } else if (messageType == 2) {
        getBucket(bucket).offset++;
        getBucket(GLOBAL_KEY).offset++;
      }

      // Store the message
      if (getBucket(bucket).messages.size() < maxMessages) {
        getBucket(bucket).messages.add(lmmh);
      } else {
        // Once the buffer is full, size is the slot of the oldest message, which gets overwritten:
        // with maxMessages 3, the fourth message replaces index 0 and size moves to 1.
        getBucket(bucket).messages.set(getBucket(bucket).size, lmmh);
      }

      getBucket(bucket).size++;
      if (getBucket(bucket).size >= maxMessages) {
        getBucket(bucket).size = 0;
      }

      // The same summary object also goes into the global ring, which has its own write position,
      // so the global view holds the latest messages from all buckets.
      if (getBucket(GLOBAL_KEY).messages.size() < maxMessages) {
        getBucket(GLOBAL_KEY).messages.add(lmmh);
      } else {
        getBucket(GLOBAL_KEY).messages.set(getBucket(GLOBAL_KEY).size, lmmh);
      }

      getBucket(GLOBAL_KEY).size++;
      if (getBucket(GLOBAL_KEY).size >= maxMessages) {
        getBucket(GLOBAL_KEY).size = 0;
      }

    }
  }

  MessagePage getBucket(int key) {
    MessagePage p = (MessagePage) buckets.get(key);
    if (p == null) {
      p = new MessagePage();
      buckets.put(key, p);
    }

    return p;
  }

  private LiveMonitorLog() {
    newestFirst = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
        .equals(StringDecoder.decode(""));
    buckets = new Hashtable<Integer, MessagePage>();
  }

  /**
   * A 60-character subject cut at 50 keeps its first 50 characters plus the decoded suffix, so a
   * result can be longer than maxLength.
   */
  private String truncate(String s, int maxLength) {
    if (s == null) {
      return EMPTY;
    } else if (s.length() <= maxLength) {
      return s;
    }

    return s.substring(0, maxLength) + StringDecoder.decode("");
  }

  @Override
  public LiveMonStatusHolder getMessageHolder(HttpServletRequest request) {
    Integer userId = (Integer) request.getSession().getAttribute(StringDecoder.decode(""));
    Integer userGroupId = (Integer) request.getSession().getAttribute(StringDecoder.decode(""));
    int key;

    if (userId == null) {
      return new LiveMonStatusHolder();
    }
    // Sessions without a group, or with user id 50, see the global bucket; a session without a
    // user id got an empty holder above.
    if (userGroupId == null || userId == 50) {
      key = GLOBAL_KEY;
    } else {
      key = userGroupId;
    }

    MessagePage page = getBucket(key);

    LiveMonStatusHolder holder = new LiveMonStatusHolder();
    holder.setDataSince(dataSince);
    holder.setGoodCount(page.total);
    holder.setPossibleSpamCount(page.offset);
    holder.setSpamCount(page.limit);

    LiveMonMessageHolder n;
    List<LiveMonMessageHolder> ll = new ArrayList<LiveMonMessageHolder>();
    synchronized (lock) {

      if (page.messages.size() < maxMessages) {
        for (int i = 0; i < page.messages.size(); i++) {
          n = (LiveMonMessageHolder) page.messages.get(i);
          ll.add(n);
        }

      } else {

        // The buffer is full: copy from the oldest message onward
        for (int i = page.size; i < maxMessages; i++) {
          // With size 1 and maxMessages 3, the copy order is indices 1, 2 and then 0, oldest to
          // newest.
          n = (LiveMonMessageHolder) page.messages.get(i);
          ll.add(n);
        }
        for (int i = 0; i < page.size; i++) {
          n = (LiveMonMessageHolder) page.messages.get(i);
          ll.add(n);
        }
      }

    } // end of synchronized

    if (newestFirst) {
      Collections.reverse(ll);
    }

    holder.setMessages(ll);

    if (LoggingFW.isDebugEnabled(EMPTY)) {
      LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + ll.size());
    }

    return holder;
  }

  public static LiveMonitorLog getInstance() {
    if (instance == null) {
      instance = new LiveMonitorLog();
    }

    return instance;
  }

}
