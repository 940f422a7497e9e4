package com.velronia.commons.plugin;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import unnamed.StringDecoder;

/**
 * This class is a singleton class that makes sure all the Plugins have one
 * and only classloader
 */
public class PluginClassLoader
{

    private static PluginClassLoader instance = null;
    private ClassLoader loader;

    public static PluginClassLoader getInstance()
    {
        if (instance == null)
            instance = new PluginClassLoader();
        return instance;
    }

    @SuppressWarnings("unchecked")
    public Class<ContentScanner> loadPluginClass(String className, File classPath) throws ClassNotFoundException
    {
        Class<ContentScanner> c;

        if (loader == null)
            try
            {
                initLoader(classPath);
            } catch(MalformedURLException e)
            {
                LoggingFW.log(40000, this,
                        StringDecoder.decode("") + className + StringDecoder.decode("") + classPath + StringDecoder.decode("") + e.getMessage());
                return null;
            }

        if (loader == null)
            throw new ClassNotFoundException(StringDecoder.decode("") + className + StringDecoder.decode(""));

        // Load and initialize the class with the plugin loader
        c = (Class<ContentScanner>) Class.forName(className, true, loader);
        return c;
    }

    private PluginClassLoader()
    {
    }

    /**
     * Creates the class loader for the given class path.
     */
    public void initLoader(File classPath) throws MalformedURLException
    {
        URL[] jarURL = new URL[1];

        URL[] jarURLcopy = jarURL;

        jarURL[0] = classPath.toURI().toURL();
        if (jarURLcopy != null && jarURLcopy.length != 0)
            loader = new URLClassLoader(jarURLcopy, ClassLoader.getSystemClassLoader());
        else
            // Fall back to the loader of this class
            loader = this.getClass().getClassLoader();
    }
}
