/*
 * Outcome of a login attempt: a numeric code, the user name (stored as the message) and a level.
 */
package com.velronia.commons.security;

public class LoginResult {
  private int code; 
  private boolean success;
  private String message;
  private int level;
  
  public LoginResult (String userName, int code, int level){
    this.code   = code;
    this.level  = level;
    this.message= userName;
    // Success is worked out once from the code; for example, code -2 gives false and role 3 gives
    // true. A later setCode does not update it.
    setSuccess(code > 0);
  }
  
  public boolean isSuccess() {
    return success;
  }

  public String getMessage() {
    return message;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public int getLevel() {
    return level;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
