package com.velronia.commons.util.net.nntp;

/***
 * Simple datastructure that is used in article listing.  It contains an int
 * variable, articleNumber, for storing an article number, and a String
 * variable, articleId, for storing an article id.
 *
 */
public final class ArticlePointer
{

   /**
    * Public fields with no checks; articleId stays null until it is set.
    */
   public int articleNumber;
   public String articleId;

}
