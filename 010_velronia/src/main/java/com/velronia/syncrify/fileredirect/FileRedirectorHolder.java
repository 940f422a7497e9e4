/*
 * Lazily builds one shared redirector and forwards every redirect call to it. On the first
 * getInstance call, the constructor reads a class name from the application config and
 * instantiates that class reflectively as a FileRedirector. It falls back to PassThroughRedirector
 * when the name is blank or when any step of instantiation throws.
 */
package com.velronia.syncrify.fileredirect;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import unnamed.StringDecoder;

import java.io.File;

public class FileRedirectorHolder {
    private static FileRedirectorHolder instance = null;
    /**
     * Never null once the constructor returns, because the blank-name path, the success path and
     * each catch branch all assign it.
     */
    private FileRedirector redirector = null;

    /**
     * Redirect file
     */
    public File redirect(File source) {
        return redirector.redirect(source);
    }

    /**
     * Private constructor
     */
    private FileRedirectorHolder() {
        String className = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
        // A null, empty or whitespace-only name selects the pass-through without logging anything.
        if (className == null || className.trim().length() == 0) {
            redirector = new PassThroughRedirector();
            return;
        }

        try {
            // The configured class needs an accessible no-argument constructor. A class that loads
            // but does not implement FileRedirector fails the cast, lands in the Throwable branch
            // and is replaced by the pass-through.
            redirector = (FileRedirector) Class.forName(className).newInstance();
        } catch (InstantiationException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            redirector = new PassThroughRedirector();
        } catch (IllegalAccessException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            redirector = new PassThroughRedirector();
        } catch (ClassNotFoundException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            redirector = new PassThroughRedirector();
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            redirector = new PassThroughRedirector();
        }
    }

    /**
     * Instance
     */
    public static FileRedirectorHolder getInstance() {
        if (instance == null) {
            instance = new FileRedirectorHolder();
        }
        return instance;
    }
}
