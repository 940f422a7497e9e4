/*
 * Loads one ContentScanner plugin by class name and initializes it with a stream opened from the
 * location given to loadPlugin. loadPlugin uses system properties to choose the built-in class or
 * an external class path. instantiatePlugin loads, instantiates and initializes the class, logging
 * the exceptions it catches and returning null instead of throwing. One instance is created lazily
 * by getInstance.
 */
package com.velronia.commons.plugin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.InputStream;

import unnamed.StringDecoder;

public class PluginLoader
{
    private final static String EMPTY_STRING = "";
    private static PluginLoader instance = null;

    private ContentScanner instantiatePlugin(String pluginName, File classPath, InputStream is)
    {
        ContentScanner plugin = null;
        try
        {
            // An external class path is used only when it is given and exists on disk; otherwise
            // the class is resolved by Class.forName from the application's own class path.
            if (classPath != null && classPath.exists())
            {
                // PluginClassLoader builds its shared loader from the first class path it
                // receives, so later calls reuse that loader whatever path they pass.
                Class<ContentScanner> pluginClass = PluginClassLoader.getInstance().loadPluginClass(pluginName, classPath);
                plugin = pluginClass.newInstance();
            } else
                plugin = (ContentScanner) Class.forName(pluginName).newInstance();

            LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode(""));
            try
            {
                if (plugin == null)
                    return plugin;
                // The plugin is returned only after initialize succeeds; a VelroniaException from
                // it falls through to the final return, so callers get null rather than an
                // uninitialized plugin.
                plugin.initialize(is);
                return plugin;
            } catch(VelroniaException e)
            {
                LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            }
        } catch(ClassNotFoundException e)
        {
            LoggingFW.log(40000, this, StringDecoder.decode("") + pluginName + StringDecoder.decode("") + e.getMessage());
        } catch(InstantiationException e)
        {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        } catch(IllegalAccessException e)
        {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }

    public ContentScanner loadPlugin(String encryptedInstance)
    {
        File classPath = new File(StringDecoder.decode(""), StringDecoder.decode(""));

        String use = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        // Unless the property matches the expected value (ignoring case), the built-in class is
        // loaded with a null class path, which skips the external loader.
        if (use.equalsIgnoreCase(StringDecoder.decode("")) == false)
            return instantiatePlugin(StringDecoder.decode(""), null, FileUtil.openStream(encryptedInstance));

        // Use external plugin
        if (classPath.exists() == false && System.getProperty(StringDecoder.decode("")) != null)
            // The path to the plugin is given by a system property
            classPath = new File(System.getProperty(StringDecoder.decode("")));

        // Loading fails only when the path is missing and the second property matches; otherwise
        // instantiatePlugin still runs and, finding no path, falls back to Class.forName.
        if (classPath.exists() == false //
                && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")))
        {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return null;
        }

        ContentScanner cscanner = instantiatePlugin(StringDecoder.decode(""), classPath, FileUtil.openStream(encryptedInstance));
        return cscanner;
    }

    private PluginLoader()
    {
    }

    public static PluginLoader getInstance()
    {
        if (instance == null)
            instance = new PluginLoader();
        return instance;
    }
}
