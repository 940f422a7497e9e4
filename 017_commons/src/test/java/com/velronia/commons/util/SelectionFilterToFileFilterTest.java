/*
 * Checks filters from SelectionFilterToFileFilter against names in a TestData folder. A leading ^
 * excludes, plain tokens include, and a trailing / marks a folder token. Type 1 keeps file tokens,
 * type 2 keeps folder tokens, and type 3 keeps both. Folders are created for the cases that need
 * them and deleted before the last folder set.
 */
package com.velronia.commons.util;

import java.io.File;

import junit.framework.TestCase;

public class SelectionFilterToFileFilterTest extends TestCase
{

   protected void setUp() throws Exception
   {
      super.setUp();
   }

   protected void tearDown() throws Exception
   {
      super.tearDown();
   }

   public void testCreateFilterStringInt()
   {
      File pFolder = new File( "TestData" );
      File fObj = new File( pFolder, "obj" );
      fObj.mkdir();

      File fSvn = new File( pFolder, ".svn" );
      fSvn.mkdir();

      File fSvn2 = new File( pFolder, ".svn2" );
      fSvn2.mkdir();

      SelectionFilterToFileFilter selFilter = new SelectionFilterToFileFilter();
      // Exclusions only: with no include token, every name is accepted unless an exclusion
      // matches.
      FilenameFilterAdapter filter = selFilter.createFilter( "^*.asd|^.*", 3 );
      assertFalse( filter.accept( pFolder, ".DS_Store" ));
      assertTrue( filter.accept( pFolder, "one.DS_Store" )); // Accepted because we are not being strict. 
      assertTrue( filter.accept( pFolder, "one.DS_Store.txt" ));
      assertFalse( filter.accept( pFolder, "tne.asd" ));

      // The same patterns used as includes, so the expectations flip.
      filter = selFilter.createFilter( "*.asd|.*", 3 );
      assertTrue( filter.accept( pFolder, ".DS_Store" ));
      assertFalse( filter.accept( pFolder, "one.DS_Store" ));
      assertFalse( filter.accept( pFolder, "one.DS_Store.txt" ));
      assertTrue( filter.accept( pFolder, "tne.asd" ));

      // With type 3, matching folders are rejected, while files and other folders such as .svn2
      // pass.
      filter = selFilter.createFilter( "^obj/|^.svn/", 3 );
      assertTrue( filter.accept( pFolder, "Hello.txt" ) );
      assertTrue( ! filter.accept( pFolder, "obj" ) );
      assertTrue( filter.accept( pFolder, "object.txt" ) );
      assertTrue( ! filter.accept( pFolder, ".svn" ) );
      // A trailing slash of either kind is rejected just like the bare name.
      assertTrue( ! filter.accept( pFolder, ".svn\\" ) );
      assertTrue( ! filter.accept( pFolder, ".svn/"  ) );
      assertTrue( filter.accept( pFolder, ".svn2" ) );
      assertTrue( filter.accept( pFolder, ".svn2\\" ) );
      assertTrue( filter.accept( fSvn, "A deeper"  ) );
      
      
      // Type 2 keeps only tokens ending in /, so .obj is dropped. With no include left,
      // non-excluded folders pass and the file names are expected to fail.
      filter = selFilter.createFilter( ".obj|^.svn/", 2 );
      assertTrue( ! filter.accept( pFolder, "Hello.txt" ) );
      assertTrue( filter.accept( pFolder, "obj" ) );
      assertTrue( ! filter.accept( pFolder, "object.txt" ) );
      assertTrue( ! filter.accept( pFolder, ".svn" ) );
      assertTrue( filter.accept( pFolder, ".svn2" ) ); 
      assertTrue( filter.accept( fObj, "" ));
      
      filter = selFilter.createFilter( "*.txt|^*.tmp", 3 );
      assertTrue( filter.accept( pFolder, "Hello.txt" ) );
      assertTrue( ! filter.accept( pFolder, "Hello.tmp" ) );
      assertTrue( ! filter.accept( pFolder, "object.dat" ) );
      
      filter = selFilter.createFilter( "^.*/",  2 );
      assertFalse( filter.accept( pFolder, ".profile" ));
      
      
      
      // Test directory exclusion filters
      {
         // Clears the earlier folders before building the next set.
         DirectoryIO.delete( fObj ); DirectoryIO.delete( fSvn ); DirectoryIO.delete( fSvn2 );
         pFolder = new File( "TestData" );

         new File( "TestData/backup" ).mkdirs();
         new File( "TestData/sqlbackup" ).mkdirs();
         new File( "TestData/$RECYCLE.BIN" ).mkdirs();
         // Each folder token gets \b appended. ^ tokens not starting with *, ., ~ or \$ also get
         // \b prepended, so $RECYCLE.BIN gets no leading boundary.
         filter = selFilter.createFilter( "^\\$RECYCLE.BIN/|^files-prior-to-*/|^work/|^backup/|^temp/", 2 );
         
         assertFalse( filter.accept( pFolder, "backup" )); // Implemented \b
         assertFalse( filter.accept( pFolder, "$RECYCLE.BIN" )); // Implemented \b
         // The leading \b on backup needs a word boundary before it, which sqlbackup lacks, so
         // sqlbackup is not excluded.
         assertTrue( filter.accept( pFolder, "sqlbackup" ));
      }
      
      // Test the function that is being used for exclusions (temp files starting with ~$) 
      {
         pFolder = new File( "TestData" );
         // The one-argument form uses type 3. The token starts with ~, so no leading \b is added.
         filter = selFilter.createFilter( "^~\\$*" );  // $ at the beginning and not in the middle
         assertFalse (filter.accept( pFolder, "~$RegularFile.txt" ));
         assertTrue (filter.accept( pFolder, "~RegularFile.txt" ));
         assertTrue (filter.accept( pFolder, "RegularFile.txt" ));
         // Type 1 keeps only tokens not ending in /.
         filter = selFilter.createFilter( "^~*", 1 );  
         assertFalse (filter.accept( pFolder, "~RegularFile.txt" ));
         assertTrue (filter.accept( pFolder, "RegularFile.txt" ));
      }
   }

}
