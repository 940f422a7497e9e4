/*
 * Yes-or-no acceptance check over a message's sending server IP, sender, recipient and two header
 * strings.
 */
package com.velronia.commons.net.mail;

public interface HeaderFilter
{
   public boolean accepts( String strFromServerIp, String strFrom, String strRecipient, String strRequestedActionHeader, String sScoreHeader );
}
