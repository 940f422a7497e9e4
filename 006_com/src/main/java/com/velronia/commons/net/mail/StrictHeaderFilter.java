/*
 * Acceptance check over HeaderFilter's five values plus a sender-admission flag; it may throw
 * VelroniaException.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

public interface StrictHeaderFilter
{
   public boolean acceptsStrict( String strFromServerIp, String strFrom, String strRecipient, String strRequestedActionHeader, String sScoreHeader, boolean bApplySenderAdmission ) 
   throws VelroniaException; 
}
