package com.velronia.commons.net.mail;

public interface TextCodec
{
   /**
    * @param text 
    * @return Encoded value
    */
   public String encodeText( String text );
   
   /**
    * @param text
    * @return Decoded text
    */
   public String decodeText( String text );
}
