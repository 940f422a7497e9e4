/*
 * Holds the result of a public link request as plain fields with getters and setters, and the
 * confirmation dialog reads them to fill its rows. The only logic is in getExpiresOnStr, which
 * turns the stored millisecond count into a localized long date.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.i18n.client.DateTimeFormat;

import java.io.Serializable;
import java.util.Date;

import unnamed.LanguagePack;

public class PublicLinkMeta implements Serializable
{
  private String url;
  private String message;
  private boolean success;
  private String errorMessage;
  private boolean emailSent;
  private boolean notify;
  private boolean password;
  /**
   * Holds milliseconds since the epoch, the form Date accepts. A value of zero or below means
   * there is no date to show.
   */
  private long expiresOn;

  public void setEmailSent( final boolean newVal ){ this.emailSent = newVal;}

  public boolean isNotify(){ return notify; }
  public String getErrorMessage(){ return errorMessage;}
  public void setMessage( final String message ){ this.message = message;}
  public String getMessage(){ return message;}
  public void setErrorMessage( final String newVal ){ this.errorMessage = newVal;}
  public boolean isSuccess(){ return success;}
  public void setNotify( final boolean newVal ){ this.notify = newVal;}
  public long getExpiresOn(){ return expiresOn;}
  public void setSuccess( final boolean newVal ){ this.success = newVal;}
  public boolean isPassword(){ return password;}
  public boolean isEmailSent(){ return emailSent;}
  public String getUrl(){ return url;}
  public void setExpiresOn( final long newVal ){ this.expiresOn = newVal;}

  public String getExpiresOnStr()
  {
    // Any value up to 0 returns the localized placeholder instead of a date, so 0 and -1 give the
    // same text.
    if ( expiresOn <= 0 )
      return LanguagePack.L("");
    Date dt = new Date( expiresOn );
    // A positive value is wrapped in a Date and formatted with the DATE_LONG pattern of the
    // current locale.
    return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_LONG).format( dt );

  }

  public void setUrl( final String newVal ){ this.url = newVal;}
  public void setPassword( final boolean newVal ){ this.password = newVal;}
}
