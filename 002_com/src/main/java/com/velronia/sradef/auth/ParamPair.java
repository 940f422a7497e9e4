/*
 * Serializable holder pairing a label with a text string, both public and unchecked.
 */
package com.velronia.sradef.auth;

import java.io.Serializable;

public class ParamPair implements Serializable {
  static final long serialVersionUID = 1280645236677248143L;
  public String label;
  public String text;
}
