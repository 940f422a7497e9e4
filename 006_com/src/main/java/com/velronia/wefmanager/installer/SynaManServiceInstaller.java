/*
 * Installs, uninstalls or prints the command lines for a system service, driven by the first
 * command-line argument to main. main loads a properties file into props before any action, and
 * the overridden getters read their values from props with a default each, so the service name,
 * description, executable, log path and loader classpath all fall back to defaults when the file
 * is absent.
 */
package com.velronia.wefmanager.installer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AbstractServiceInstaller;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class SynaManServiceInstaller extends AbstractServiceInstaller {

    private Properties props;

    protected String getLogPath() {
        return new File(props.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))).getAbsolutePath();
    }

    protected String buildOptionsString(String logPath) {
        return buildOptionsString(logPath, props);
    }

    protected String getServiceDescription() {
        return props.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    protected String getServiceExeFileName() {
        return props.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    protected String getStartClass() {
        return "";
    }

    protected String getServiceName() {
        return props.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    public static void main(String args[]) {

        // With no argument only a usage line is printed; an argument matching none of the four
        // options does nothing.
        if (args.length == 0) {
            System.out.println(StringDecoder.decode(""));
            return;
        }

        SynaManServiceInstaller serviceInstaller = new SynaManServiceInstaller();
        serviceInstaller.loadProps();

        try {
            if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
                serviceInstaller.installService(true);
            } else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
                serviceInstaller.uninstallService();
            } else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
                StringBuffer sb = new StringBuffer();
                serviceInstaller.buildCommandLineForInstall(sb, StringDecoder.decode(""));
                System.out.println(sb.toString());
            } else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
                final StringBuffer sb = new StringBuffer();
                serviceInstaller.buildCommandLineForUninstall(sb, StringDecoder.decode(""));
                System.out.println(sb.toString());
            }
        } catch (Throwable ex) {
            LoggingFW.log(40000, StringDecoder.decode(""), ex.getMessage(), ex);
        }
    }

    protected String getStopClass() {
        return "";
    }

    /**
     * Joins the absolute paths of the files in the configured folder whose lowercased names end
     * with a fixed suffix, in listFiles order; a missing folder is logged and yields an empty
     * string.
     */
    protected String getClassPathForLoader() throws VelroniaException {

        File folderToAddToClass = new File(props.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

        if (!folderToAddToClass.exists()) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + folderToAddToClass.getAbsolutePath() + StringDecoder.decode(""));
            return "";
        }

        // Get a handle to the JAR files there
        final File files[] = folderToAddToClass.listFiles();
        // exists also passes for a plain file, so listFiles can still return null here when the
        // path is not a directory or cannot be read.
        if (files == null) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return "";
        }

        final StringBuffer classpath = new StringBuffer();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().toLowerCase().endsWith(StringDecoder.decode("")) == false) {
                continue;
            }

            String path = files[i].getAbsolutePath();
            // The separator goes only between entries: two matching files give path1, separator,
            // path2, with nothing leading or trailing.
            if (classpath.length() == 0) {
                classpath.append(path);
            } else {
                classpath.append(StringDecoder.decode("")).append(path);
            }
        }

        return classpath.toString();
    }

    protected void ensureJARFileExists() {
    }

    /**
     * props is replaced by a new empty Properties first, so the getters never see null after this
     * call, even when the file is missing or reading fails.
     */
    private void loadProps() {
        props = new Properties();
        FileReader fileReader;
        File propsFile;

        propsFile = new File("", StringDecoder.decode(""));
        if (propsFile.exists() == false) {
            return;
        }

        try {
            fileReader = new FileReader(propsFile);
            props.load(fileReader);
            fileReader.close();
        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
        }
    }
}
