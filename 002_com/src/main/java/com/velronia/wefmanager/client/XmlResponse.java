/*
 * Reads a parsed server reply through JsonResponse's node helpers: a numeric result code, result
 * and message text, a file listing turned into RemoteFile objects, and a shared-folder listing
 * turned into FolderItem objects. Each listing walks the element children of one container node
 * and builds one object per non-empty element from its child values, logging each missing value
 * instead of failing. If the code or text cannot be read, it falls back to -3 or empty text, and
 * the raw source is kept for logging.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlResponse extends JsonResponse
{

   private String xmlSource;

   /**
    * Returns -3 both when the reply was not parsed and when the code text is not an integer, so
    * callers cannot tell these cases apart by value.
    */
   public int getResultCode()
   {
      if( !isParsed() )
         return -3;

      Node result = findNode( unnamed.b.g(""), 2 );
      StringBuffer buff = new StringBuffer();
      readNodeText( result, unnamed.b.g(""), buff );
      try
      {
         int retCode = Integer.parseInt( buff.toString() );
         return retCode;
      }
      catch( Exception e )
      {
         LoggingFW.log( 40000, this, unnamed.b.g("") + buff.toString() + unnamed.b.g("") );
         return -3;
      }
   }

   /**
    * Empty text when the container node is absent; otherwise the tag's text is read from that
    * node.
    */
   public String getTextOf( String tag )
   {
      Node node = findNode( "", 4 );
      if( node == null )
         return "";
      return getNodeText( node, tag );
   }

   public String getMessage()
   {
      Node node = findNode( "", 4 );
      return getNodeText( node, unnamed.b.g("") );
   }

   public List<RemoteFile> getFileList()
   {
      List<RemoteFile> list = new ArrayList<>();

      Node fileNode = findNode( "", 4 );
      if( fileNode != null )
      {
         NodeList files = fileNode.getChildNodes();

         // Non-element children such as whitespace text nodes are skipped, as are elements with
         // empty text content.
         for( int folderNodePtr = 0; folderNodePtr < files.getLength(); folderNodePtr ++ )
         {
            Node singleNode = files.item( folderNodePtr );
            if( singleNode.getNodeType() == Node.ELEMENT_NODE )
            {
               String filePath = singleNode.getTextContent();
               if( filePath != null && filePath.length() > 0 )
               {
                  RemoteFile rf = new RemoteFile();
                  // The element's whole text content becomes the file name; the display name and
                  // other fields come from the separate reads below.
                  rf.setFileName( filePath );

                  StringBuffer buff = new StringBuffer();
                  // Each value is read on its own: a missing one leaves that RemoteFile field at
                  // its default (null, 0 or false), and the entry is still added.
                  if( !readNodeText( singleNode, "", buff ) )
                     LoggingFW.log( 40000, this, unnamed.b.g("") );
                  else
                     rf.setDisplayName( buff.toString() );

                  buff = new StringBuffer();
                  if( !readNodeText( singleNode, "", buff ) )
                     LoggingFW.log( 10000, this, unnamed.b.g("") );
                  else
                     rf.setLastModified( buff.toString() );

                  buff = new StringBuffer();
                  if( !readNodeText( singleNode, "", buff ) )
                     LoggingFW.log( 10000, this, unnamed.b.g("") );
                  else
                     rf.setFullPath( buff.toString() );

                  buff = new StringBuffer();
                  if( !readNodeText( singleNode, "", buff ) )
                     LoggingFW.log( 40000, this, unnamed.b.g("") );
                  else
                     rf.setSize( Long.parseLong( buff.toString() ) );

                  buff = new StringBuffer();
                  if( !readNodeText( singleNode, "", buff ) )
                     LoggingFW.log( 10000, this, unnamed.b.g("") );
                  else
                     rf.setFolder( buff.toString().equals( unnamed.b.g("") ) );

                  buff = new StringBuffer();
                  if( !readNodeText( singleNode, unnamed.b.g(""), buff ) )
                  {
                     LoggingFW.log( 10000, this, unnamed.b.g("") );
                     // A missing flags value sets 0 explicitly; an unparsable one is ignored,
                     // which leaves the default 0 as well.
                     rf.setFlags( 0 );
                  }
                  else
                  {
                     try
                     {
                        rf.setFlags( Integer.parseInt( buff.toString() ) );
                     }
                     catch( Exception e )
                     {}
                  }

                  LoggingFW.log( 10000, this, unnamed.b.g("") + rf.toString() );
                  // Add to ret List
                  list.add( rf );
               }
            }
         }
      }
      return list;
   }

   /**
    * Empty text when the reply was not parsed or when reading the node throws; in the second case
    * the raw source is logged.
    */
   public String getResultText()
   {
      if( !isParsed() )
         return "";

      Node result = findNode( unnamed.b.g(""), 2 );
      try
      {
         String val = getNodeText( result, "" );
         return val;
      }
      catch( Exception e )
      {
         LoggingFW.log( 40000, this, unnamed.b.g("") + this.xmlSource );
         return "";
      }
   }

   /**
    * Keeps the raw string so that failures can log the whole reply.
    */
   public XmlResponse( String xmlResponseString )
   {
      super( xmlResponseString, "" );
      this.xmlSource = xmlResponseString;
   }

   /**
    * Same walk as getFileList, but each element's text content becomes the folder name, and two
    * child values become the enabled and hidden booleans by comparison with fixed texts.
    */
   public List<FolderItem> getSharedItems()
   {
      List<FolderItem> list = new ArrayList<>();

      Node folderNode = findNode( "", 4 );
      if( folderNode != null )
      {
         NodeList folders = folderNode.getChildNodes();
         for( int folderNodePtr = 0; folderNodePtr < folders.getLength(); folderNodePtr ++ )
         {
            Node singleNode = folders.item( folderNodePtr );
            if( singleNode.getNodeType() == Node.ELEMENT_NODE )
            {
               String displayName = singleNode.getTextContent();
               if( displayName != null && displayName.length() > 0 )
               {
                  FolderItem folderItem = new FolderItem();
                  folderItem.setName( displayName );

                  StringBuffer buff = new StringBuffer();
                  if( !readNodeText( singleNode, "", buff ) )
                     LoggingFW.log( 40000, this, unnamed.b.g("") );
                  else
                     folderItem.setEnabled( buff.toString().equals( unnamed.b.g("") ) );

                  buff = new StringBuffer();
                  if( !readNodeText( singleNode, "", buff ) )
                     LoggingFW.log( 40000, this, unnamed.b.g("") );
                  else
                     folderItem.setHidden( buff.toString().equals( unnamed.b.g("") ) );

                  LoggingFW.log( 10000, this, unnamed.b.g("") + folderItem.toString() );
                  // Add to ret List
                  list.add( folderItem );
               }
            }
         }
      }
      return list;
   }

}// End of class XmlResponse

// End of XmlResponse.java
