/*
 * Tests EmailImporter jobs built by createJob from the connection fields, port 22143 and the test
 * user. testListFolders fetches the folder list without calling initialize and expects at least
 * one folder. testImport initialises the importer and sets the int value to 1 on every folder
 * whose value parses above zero. It then imports those folders and expects a positive processed
 * count in the status.
 */
package com.velronia.xeams.util;

import com.velronia.xeams.bean.ImportMigrationStatus;
import com.velronia.xeams.bean.NameIntegerPair;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ImportMigrationTest {

  String host = "";
  int port = 22143;
  String username = "testuser";
  String password = "<password>";
  String domain = "";

  @After
  public void tearDown() throws Exception {
  }

  @Before
  public void setUp() throws Exception {
  }

  @Test
  public void testImport() {
    EmailImporter emailImporter = createJob(
        "Inbox", false, 4, 100);

    emailImporter.initialize();
    ImportMigrationStatus status = new ImportMigrationStatus();
    List<NameIntegerPair> l = emailImporter.getFolders();
    for (NameIntegerPair n : l) {
      // Integer.parseInt throws on a non-numeric folder value, which fails the test.
      if (Integer.parseInt(n.getValue()) > 0) {
        n.setIntValueOnly(1);
      }
    }

    emailImporter.importFolders(status, l);
    Assert.assertTrue(status.getProcessedSoFar() > 0);
    System.out.println(StringDecoder.decode("") + status.getProcessedSoFar());
  }

  @Test
  public void testListFolders() {
    EmailImporter emailImporter = createJob(
        "Inbox", false, 0, 0);
    List<NameIntegerPair> l = emailImporter.getFolders();
    Assert.assertTrue(l.size() > 0);

    for (NameIntegerPair n : l) {
      System.out.println(n.getName() + StringDecoder.decode("") + n.getValue());
    }
  }

  /**
   * Both tests use the Inbox folder without deletion and differ only in import option and
   * timestamp: 4 and 100 against 0 and 0.
   */
  private EmailImporter createJob(
      String folderName,
      boolean deleteAfterImport,
      int importOption,
      int pastTimeStamp) {

    EmailImporter emailImporter = new EmailImporter(
        host,
        port,
        false,
        false,
        username,
        password,
        folderName,
        domain,
        deleteAfterImport,
        importOption,
        pastTimeStamp);

    return emailImporter;
  }
}
