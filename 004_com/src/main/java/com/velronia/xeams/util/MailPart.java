package com.velronia.xeams.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

public class MailPart {
    String name;
    String text;
    byte[] body;
    String decodedText;

    public void setName(String name) {
        this.name = name;
    }

    public static void main(String args[]) {
        new MailPart();
    }

    public void setDecodedText(String decodedText){
        if(decodedText != null){
            try {
                this.decodedText = MimeUtility.decodeText(decodedText);
            } catch (UnsupportedEncodingException e) {
                /*** Assign instead of decoded text in case it cannot be decoded ***/
                this.decodedText = decodedText;
            }
        } else this.decodedText = null;
    }

    /**
     * Returns the body.
     * @return byte[]
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * Returns the trimmed text, or an empty string if there is none.
     * @return String
     */
    public String getTrimmedText() {
       if(text == null) return "";
       return text.trim();
    }

    /**
     * Returns the decoded text, decoding it once more if asked to.
     * @return String
     */
    public String getDecodedText(boolean decodeIt) {
        if(decodedText == null) return "";
        if(decodeIt){
            try {
                return MimeUtility.decodeText(decodedText);
            } catch (UnsupportedEncodingException e) {
                // fall back to the stored text
            }
        }
        return decodedText;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString(){
        return getDecodedText(false);
    }

    /**
     * Sets the body.
     * @param body The body to set
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Sets the text.
     * @param text The text to set
     */
    public void setText(String text) {
        this.text = text;
    }

}
