package com.velronia.wefmanager.client;

/**
 * Represents a file or folder on the remote server.
 */
public class RemoteFile
{
   /** The file name as it appears in the listing */
   private String fileName;
   /** Full path of the file */
   private String fullPath;
   /** Formatted date when the file was last modified, as returned by the server */
   private String lastModified;
   /** Name as it should appear for the user. */
   private String displayName;
   /** File size */
   private long size;
   /** Whether it is a folder */
   private boolean folder;
   /** Flags */
   private int flags;

   public static final String FOLDER_TYPE = "Folder";

   /** Full path of the file */
   public void setFullPath( String fullPath )
   {
      this.fullPath = fullPath;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public void setFileName( String fileName )
   {
      this.fileName = fileName;
   }

   /** File size */
   public long getSize()
   {
      return size;
   }

   /** Formatted date/time as rendered by the server */
   public void setLastModified( String lastModified )
   {
      this.lastModified = lastModified;
   }

   public void setDisplayName( String displayName )
   {
      this.displayName = displayName;
   }

   public int getFlags()
   {
      return flags;
   }

   /** Returns the type derived from the file extension, or "Folder" */
   public String getType()
   {
      if( folder )
         return FOLDER_TYPE;

      int dotPos;
      if( fileName != null && ( dotPos = fileName.lastIndexOf( '.' ) ) >= 0 )
         return fileName.substring( dotPos + 1 ) + unnamed.b.g("");

      return unnamed.b.g("");
   }

   public String getLastModified()
   {
      return lastModified;
   }

   // Get the full path as given by the server
   public String getFullPath()
   {
      return fullPath;
   }

   public boolean isFolder()
   {
      return folder;
   }

   public String getFileName()
   {
      return fileName;
   }

   /** Returns the full path without the given leading part, or the part itself if the path does not start with it */
   public String getRelativePath( String commonPart )
   {
      if( fullPath == null )
         return commonPart;
      if( fullPath.startsWith( commonPart ) )
         return fullPath.substring( commonPart.length() );
      return commonPart;
   }

   public void setFolder( boolean folder )
   {
      this.folder = folder;
   }

   public void setSize( long fileSize )
   {
      this.size = fileSize;
   }

   public void setFlags( int flags )
   {
      this.flags = flags;
   }

}// End of RemoteFile.java

// End of RemoteFile.java
