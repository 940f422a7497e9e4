/*
 * Holds an integer parsed once from smtp.bypass.magic.num, defaulting to 53.
 */
package com.velronia.commons.net.mail;

public interface SmtpBypassSettings
{
   int bypassMagicNum = Integer.parseInt( System.getProperty( "smtp.bypass.magic.num", "53") );
}
