/*
 * Stores a per-repository maximum run time in a properties file named after the repository with a
 * .conf extension, under the user's repository path. setMaxRunTime rewrites that file and keeps
 * any other keys in it. getMaxRunTime returns -1, meaning unlimited, when the file is missing, the
 * key is absent or the value cannot be read.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class RunTimeConfig {

    private static RunTimeConfig instance = null;
    private static final String CONF_EXTENSION = ".conf";
    private static final String MAX_RUN_TIME_KEY = "maxRunTime";

    public static RunTimeConfig getInstance() {
        if( instance == null ) {
            instance = new RunTimeConfig();
        }
        return instance;
    }

    /**
     * Synchronized on the singleton so that two writes cannot interleave their delete and store
     * steps.
     */
    public synchronized void setMaxRunTime(DefaultUserHolder user, String repository, int maxRunTime) throws IOException {
        File file = getConfigFile(user, repository);

        // Load the existing properties, if any.
        Properties p = loadProperties(file);

        // We have the settings, modify as required.
        if( maxRunTime == -1 ) {
            // -1 means unlimited, so it is stored by removing the key rather than by writing -1.
            // For example, setting 3600 and then -1 leaves no key.
            p.remove(MAX_RUN_TIME_KEY);
        } else {
            p.setProperty(MAX_RUN_TIME_KEY, "" + maxRunTime);
        }

        // Time to store the properties.
        file.delete();
        // An empty property set leaves no file once the delete has run, which getMaxRunTime reads
        // as -1.
        if( p.size() == 0 ) {
            return;
        }

        OutputStream out = new FileOutputStream(file);
        p.store(out, unnamed.F.c(""));
        out.close();
    }

    private Properties loadProperties(File file) throws IOException {
        Properties p = new Properties();

        // File may not exist
        if( file.exists() ) {
            InputStream in  = new BufferedInputStream(new FileInputStream(file));
            p.load(in);
            in.close();
        }

        return p;
    }

    public int getMaxRunTime(DefaultUserHolder user, String repository) {
        File file = getConfigFile(user, repository);

        // This runTime is unlimited.
        if( file.exists() == false ) {
            return -1;
        }

        try {
            Properties p = loadProperties(file);
            // A file without the key falls back to "-1". A value such as "abc" throws
            // NumberFormatException, which is logged below.
            return Integer.parseInt(p.getProperty(MAX_RUN_TIME_KEY, "-1"));
        } catch ( IOException ex ) {
            LoggingFW.log(40000, this, unnamed.F.c("") + user.getLogin() + unnamed.F.c("") + repository + unnamed.F.c("") + ex.getMessage());
        } catch ( NumberFormatException ex ) {
            LoggingFW.log(40000, this, unnamed.F.c("") + file + unnamed.F.c(""));
        }

        // There was an error
        return -1;
    }


    private RunTimeConfig() {
        // prevent instantiation
    }

    private File getConfigFile(DefaultUserHolder user, String repository) {
        return new File(user.getRepositoryPath(), repository + CONF_EXTENSION);
    }
}
