package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Replaces text in a file based on the request parameters and returns the
 * result, either as plain text or wrapped in XML when that format is requested.
 */
public class TextReplace extends ServletHelperBase {

   /** The empty text. */
   private static final String emptyText = "";

   /**
    * Writes the answer wrapped in XML.
    * 
    * @param out
    *           Type: PrintWriter
    * @param ans
    *           Type: String
    */
   protected void displayAnswerInXml(PrintWriter out, String ans) {

      out.println(StringDecoder.decode(""));
      out.println("");

      out.println(StringDecoder.decode(""));
      out.println(StringDecoder.decode("") + ans + StringDecoder.decode(""));

      out.println(StringDecoder.decode(""));
   }

   @Override
   public boolean handle() {

      String pathname = request.getParameter(StringDecoder.decode(""));

      String replace = request.getParameter(StringDecoder.decode(""));

      String content  = request.getParameter(StringDecoder.decode(""));

      String format  = request.getParameter(StringDecoder.decode(""));

      if (pathname == null || replace == null || content == null) {
         displayText(StringDecoder.decode(""));
         return true;
      }

      String answer =  FileUtil.replaceText(content, pathname, replace, true);

      if (format != null && format.equalsIgnoreCase(StringDecoder.decode(""))) {
         displayAnswerInXml(answer);
      } else {
         displayText(answer);
      }

      return true;
   }

   protected void displayAnswerInXml(String pagesHavingCategories) {

      response.setContentType(StringDecoder.decode(""));

      try {

         ServletOutputStream sos = response.getOutputStream();
         PrintWriter out = new PrintWriter(sos);

         displayAnswerInXml(out, pagesHavingCategories);

         out.flush();

      } catch (IOException e) {
         LoggingFW.log(40000, this, e.getMessage());
      }

   }
}
