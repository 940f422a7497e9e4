/*
 * Builds a command line and starts it as a separate process, taking the executable from a matching
 * file in the working directory when one exists. With no such file, one OS family hands off to
 * launchFromParentFolders, which climbs from a path in a system property to a matching ancestor
 * and starts it through ProcessRunner. Otherwise the cache directory from DataDirManager heads the
 * command. Arguments stored by setArguments are appended, less a marker and the value after it,
 * and an exec failure message is kept for getLaunchError.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class AppLauncher {

    private String[] arguments;
    private static AppLauncher instance = null;
    private String launchError;

    /**
     * Returns true once exec returns without throwing, false with launchError set when it throws;
     * the parent-folder branch returns that method's result and never looks at the stored
     * arguments.
     */
    public boolean launch(){

        List<String> args = new ArrayList<String>();
        String tmp = findLaunchFile();

        if ( tmp == null ) {

            if ( PlatformDetector.isOsFamilyB() ){
                return launchFromParentFolders();
            }

            DataDirManager ddm = DataDirManager.getInstance();
            args.add(ddm.getCacheDir());
            args.add(StringDecoder.xorDecode(""));
            args.add(StringDecoder.xorDecode(""));
        }
        else {
            args.add(tmp);
        }

        if ( arguments != null ){
            // The flag carries over to the next pass so the value after the marker is dropped too;
            // arguments {a, marker, v, b} add only a and b.
            boolean skipParameterValue = false ;
            for( String argument : arguments ){

                // Drop the marker argument together with the value that follows it
                if ( skipParameterValue ){
                    skipParameterValue = false;
                    continue;
                }

                if ( argument.equals("")){
                    skipParameterValue = true ;
                }
                else {
                    args.add(argument);
                }
            }
        }

        args.add("");
        args.add(StringDecoder.xorDecode(""));

        // The empty array only gives toArray the element type; toArray allocates an array of the
        // right length.
        String argsOnly[] = new String[0];

        System.out.println(StringDecoder.xorDecode("") + CommonUtil.join( args, " " ));

        try{
            // A null environment makes the child inherit this process's environment, and exec
            // returns without waiting for the child.
            Runtime.getRuntime().exec(args.toArray(argsOnly), null);
        }
        catch (Exception e) {
            System.out.println(StringDecoder.xorDecode("") + e.getMessage());
            launchError = e.getMessage();
            return false ;
        }

        return true ;
    }

    /**
     * Keeps files in the directory named by File("") whose name has the wanted suffix and whose
     * extension-less name also exists relative to the working directory, returning the first
     * absolute path in listing order, or null.
     */
    private String findLaunchFile() {

        File parent = new File("");

        File children[] = parent.listFiles();
        // listFiles gives null when the path cannot be listed as a directory.
        if ( children == null ){
            return null ;
        }

        List<File> matches = new ArrayList<File>();

        for( File file : children){
            if ( file.getName().endsWith(StringDecoder.xorDecode("")) ){
                String baseName = CommonUtil.stripExtension(file.getName());
                if ( new File(baseName).exists() ){
                    matches.add(file);
                }
            }
        }

        if ( matches.size() >= 1 ){
            return matches.get(0).getAbsolutePath();
        }

        return null;
    }

    private boolean launchFromParentFolders() {

        String file1 = System.getProperty(StringDecoder.xorDecode(""));

        String foundPath = null;
        int i ;

        // At most 400 levels are climbed; reaching a root without a match returns false at once.
        for(i=0; i<400; i++){
            File file = new File(file1);
            if ( file.getName().endsWith(StringDecoder.xorDecode("")) ){
                foundPath = file.getAbsolutePath();
                break;
            }

            // Get the parent folder
            File parent = file.getParentFile();
            if ( parent == null ){
                return false;
            }
            file1= parent.getAbsolutePath();
        }

        if ( foundPath == null ) {
            LoggingFW.log( 40000, this, StringDecoder.xorDecode(""));
            return false;
        }
        // True is returned once startProcess is called, without checking what it reports.
        ProcessRunner pr = new ProcessRunner();

        pr.startProcess( new String[]{ StringDecoder.xorDecode(""), foundPath}, null );

        return true;
    }

    public void setArguments(String[] args) {
        this.arguments = args;
    }

    public static AppLauncher getInstance(){
        if ( instance == null ){
            instance = new AppLauncher();
        }
        return instance;
    }

    /**
     * Holds the message of the last exec failure; null until one occurs, and a later successful
     * launch does not clear it.
     */
    public String getLaunchError() {
        return launchError;
    }
}
