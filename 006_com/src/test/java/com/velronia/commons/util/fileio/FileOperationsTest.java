/*
 * Tests the file operation classes against real files: one times how long two implementations take
 * to list a folder with the same pattern, one checks that a link check leaves a file's
 * modification time alone, and one adds an ACL entry to a fresh file. The ACL test calls
 * hasAclEntry, then addAclEntry, then hasAclEntry again, so the second check sees the entry added
 * in between.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtils;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

/**
 * Tests for the file operation implementations
 */
public class FileOperationsTest extends TestCase {


  /**
   * Compares the listing time and result size of the default and the NIO implementation
   */
  public void testDirectoryListing() {
    FileUtils.initialize(StringDecoder.decode(""), StringDecoder.decode(""));
    new File(StringDecoder.decode(""));
    final String ROOT = StringDecoder.decode("");
    final File fRoot = new File(ROOT);
    if (!fRoot.exists()) {
      fail(fRoot + StringDecoder.decode(""));
    }

    FileOperations checkerFileIo = new DefaultFileOperations();
    final String PATTERN = StringDecoder.decode("");
    long d1, d2;
    // Each timer first holds the start time and is then replaced by the elapsed time, e.g. a start
    // of 1000 and an end of 1250 leave 250 ms.
    d1 = System.currentTimeMillis();
    List defaultList = checkerFileIo.listFiles(fRoot, PATTERN);
    d1 = System.currentTimeMillis() - d1;

    FileOperations checkNioFileIo = new NioFileOperations();
    d2 = System.currentTimeMillis();
    // The NIO listing escapes parentheses, brackets and braces in the pattern before using it as a
    // glob, so those characters match literally.
    List nioList = checkNioFileIo.listFiles(fRoot, PATTERN);
    d2 = System.currentTimeMillis() - d2;

    System.out.println( StringDecoder.decode("") + d1
            + StringDecoder.decode("") + d2
            + StringDecoder.decode("") + defaultList.size()
            + StringDecoder.decode("") + nioList.size()
    );
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }


  public void testLastModifiedUnchanged() {
    FileOperations checker = FileInfoReport.createChecker();
    File f = new File(StringDecoder.decode(""), StringDecoder.decode("")
    );
    long lastModified = f.lastModified();
    assertTrue(checker.isNotLink(f));
    assertEquals(f.lastModified(), lastModified); //the check must not change the modification time
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Prints the owner and then each ACL entry, one per line; if the ACL cannot be read, only the
   * message goes to standard error.
   */
  private void printAcLAttributeView(File f) {
    final AclFileAttributeView av = Files.getFileAttributeView(f.toPath(), AclFileAttributeView.class);
    try {
      System.out.println(av.getOwner());
      final Iterator i = av.getAcl().iterator();
      while (i.hasNext()) {
        final AclEntry entry = (AclEntry) i.next();
        System.out.println(entry);
      }
      System.out.println();
    } catch (final IOException ex) {
      System.err.println(ex.getMessage());
    }
  }

  public void testAclEntries() {
    FileOperations checker = FileInfoReport.createChecker();
    File testFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
    // Deleting first means the file is created anew, so no entry added by an earlier run is left
    // in its ACL.
    testFile.delete();
    FileUtils.writeToFile(testFile, StringDecoder.decode(""));
    // The code 2 means hasAclEntry read the ACL and found no entry granting full control to the
    // named principal.
    assertEquals(2, checker.hasAclEntry(testFile, StringDecoder.decode("")));
    System.out.println(StringDecoder.decode(""));
    printAcLAttributeView(testFile);
    assertTrue(checker.addAclEntry(testFile, StringDecoder.decode("")));
    System.out.println(StringDecoder.decode(""));
    printAcLAttributeView(testFile);
    // addAclEntry appended an ALLOW entry with the full control set, so hasAclEntry now finds a
    // match and returns 1.
    assertEquals(1, checker.hasAclEntry(testFile, StringDecoder.decode("")));
    testFile.delete();
  }


}
