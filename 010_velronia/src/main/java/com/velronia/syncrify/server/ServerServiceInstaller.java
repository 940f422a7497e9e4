/*
 * Drives a service installer from the command line. main loads a properties file, then the first
 * argument selects one of four actions: install the service, uninstall it, or print the command
 * line for either. The overridden getters supply the base installer with the service name,
 * description, log path, executable name, classpath and options, each read from the loaded
 * properties with a fallback default. Because of this, loadProperties must run before any
 * base-class method calls the getters. With no arguments main prints a message and returns, and an
 * argument matching none of the four branches does nothing.
 */
package com.velronia.syncrify.server;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ServiceInstaller;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Installs and uninstalls Syncrify Server as a service, or prints the command lines
 * for doing so. Service details are read from a properties file.
 *
 */
public class ServerServiceInstaller extends ServiceInstaller {

    /**
     * Stays null until loadProperties runs. If the properties file is absent, it remains an empty
     * Properties and every getter returns its default.
     */
    private Properties properties;

    @Override
    protected String getServiceDescription(){
        return properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    @Override
    protected String getServiceName() {
        return properties.getProperty(StringDecoder.decode(""), "");
    }

    @Override
    protected void ensureJARFileExists(){

    }

    private void loadProperties(){
        properties = new Properties();
        File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        if( !file.exists()){
            return;
        }

        try {
            FileReader fr = new FileReader(file);
            properties.load(fr);
            fr.close();
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
        }
    }

    @Override
    protected String getLogPath(){
        return new File(properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))).getAbsolutePath();
    }

    @Override
    protected String getStartClass() {
        return "";
    }

    @Override
    protected String getStopClass() {
        return "";
    }

    @Override
    protected String getServiceExeFileName(){
        return properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    @Override
    protected String getClassPathForLoader() throws VelroniaException {
        // Builds the classpath by joining the absolute paths of matching files in the home folder.
        // The order of entries follows File.listFiles, which the JDK does not guarantee. When the
        // folder is missing or cannot be listed, the method logs and returns an empty classpath.
        File homeFolder = new File(properties.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        if( !homeFolder.exists()){
            LoggingFW.log(40000, this, StringDecoder.decode("") + homeFolder.getAbsolutePath() + StringDecoder.decode(""));
            return "";
        }

        File [] files;
        // listFiles returns null when the path is not a directory or cannot be read, so this
        // guards the loop below.
        if( (files = homeFolder.listFiles()) == null ){
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return "";
        }

        StringBuffer stringBuffer = new StringBuffer();

        for( int i = 0; i < files.length; i++){
            // The file name is lowercased before the suffix test, so the case of the file name
            // does not affect matching.
            if( files[i].getName().toLowerCase().endsWith(StringDecoder.decode(""))){
                String nom = files[i].getAbsolutePath();

                // The separator goes only between entries: for matching files x and y the result
                // is x, the separator, then y, with none at either end.
                if( stringBuffer.length() == 0){
                    stringBuffer.append(nom);
                } else {
                    stringBuffer.append(StringDecoder.decode(""));
                    stringBuffer.append(nom);
                }
            }
        }

        return stringBuffer.toString();
    }

    public static void main(String[] args){

        if (args.length == 0){
            System.out.println(StringDecoder.decode(""));
            return;
        }

        ServerServiceInstaller ssi = new ServerServiceInstaller();
        // Must come before any installer call, since each getter dereferences properties.
        ssi.loadProperties();
        // Any failure, including runtime errors from the base installer, is logged here instead of
        // propagated, so main returns normally.
        try {
            // The argument comparisons ignore case and are tried in order; the first match wins.
            if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
                ssi.installService(true);
            } else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
                ssi.uninstallService();
            } else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
                StringBuffer sb = new StringBuffer();
                ssi.buildCommandLineForInstall(sb, " ");
                System.out.println(sb.toString());
            } else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
                StringBuffer sb = new StringBuffer();
                ssi.buildCommandLineForUninstall(sb, " ");
                System.out.println(sb.toString());
            }
        } catch(Throwable e){
            LoggingFW.log(40000, StringDecoder.decode(""), e.getMessage(), e);
        }
    }

    @Override
    protected String buildOptionsString(String extraOptions) {
        // Delegates to the base class's two-argument overload, passing the loaded properties along
        // with the extra options.
        return buildOptionsString(extraOptions, properties);
    }
}
