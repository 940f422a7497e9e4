/*
 * A callback contract with three hooks: one receives text lines, two receive integers.
 */
package com.velronia.commons.net.mail;

public interface MailEventListener {

  void onLine(String line);
  void onProgress(int size);
  void onCode(int size);
  
}
