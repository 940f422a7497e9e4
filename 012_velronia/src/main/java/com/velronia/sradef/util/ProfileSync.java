package com.velronia.sradef.util;

import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.TGlob;
import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * <p>This class copies certain files such as javascripts and style sheet to a profile. The list of files to copy is read
 * from sync.dat file which is located in the config folder.</p>
 */
public final class ProfileSync {

  /**
   * Copies specified files to the profile folder
   * @param site SITE information
   * @throws IOException error is encountered during file copy
   */
  public void syncProfile(ExSITE site) throws IOException {
    String profilePathNN = site.getDIRNAME();

    // Ensures the trailing slash so file names can be appended directly.
    if (!profilePathNN.endsWith("/"))
        profilePathNN += "/";

    String profileSourcePath = "htdocs/webapps/ROOT/";
    String profileDestPath = "htdocs/webapps/ROOT/profiles/" + profilePathNN;

    File dir = new File(profileDestPath);
    if (!dir.exists())
      dir.mkdirs();

    // Read the sync.dat file
    ArrayList list = new ArrayList(20);
    TGlob.fillSetWithFileEntries(list, new File("config/sync.dat"));
    for (int i = 0; i < list.size(); i++) {
      // Each sync.dat line is source|destination|overwrite. The source is relative to ROOT and the
      // destination to the profile folder. Lines without exactly three fields are skipped.
      DelimitedList dl = new DelimitedList((String)list.get(i), "|");
      if (dl.getCount() != 3)
        continue;

      File sourceFile = new File(profileSourcePath + dl.getToken(0));
      File destFile = new File(profileDestPath + dl.getToken(1));
      // Only "true", in any case, means overwrite. Any other value keeps an existing file.
      boolean overwriteFile = Boolean.parseBoolean(dl.getToken(2)) ;

      // Overwrite the file if requested or if it does not exist
      if (destFile.exists() && overwriteFile)
          TGlob.fileCopy(sourceFile, destFile);
      else if (!destFile.exists())
          TGlob.fileCopy(sourceFile, destFile);
    }
  }


}
