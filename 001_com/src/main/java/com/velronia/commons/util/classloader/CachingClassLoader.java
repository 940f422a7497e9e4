package com.velronia.commons.util.classloader;

import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Base class loader that caches the classes it defines
 */
public abstract class CachingClassLoader extends ClassLoader
{

    protected boolean verbose = false;
    // This caches class definition for us so that we don't read the same class for the multiple times.
    private Hashtable<String, Class<?>> loadedClasses = new Hashtable<String, Class<?>>();

    /**
     * Returns the byte array encoding the class 'name'. If not found, null is returned
     */
    protected abstract byte[] findClassBytes(String className);

    /**
     * Prints the message when verbose output is on
     */
    protected void trace(String msg)
    {
        if (verbose)
        {
            printMessage(msg);
        }
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException
    {
        return (loadClass(className, true));
    }

    private char separator;

    protected static void printMessage(String msg)
    {
        System.out.println(msg);
    }

    protected String toResourcePath(String className)
    {
        return (separator == 0
                ? className.replace('.', '/') + StringDecoder.decode("")
                        : className.replace('.', separator)
                        + StringDecoder.decode(""));
    }

    public void setSeparator(char newSeparator)
    {
        separator = newSeparator;
    }

    public CachingClassLoader()
    {
        super();
        verbose = false;
    }

    public CachingClassLoader(ClassLoader parent)
    {
        super(parent);
        verbose = false;
    }

    @Override
    public synchronized Class<?> loadClass(String className, boolean resolveIt) throws ClassNotFoundException
    {

        byte[] classBytes;
        Class<?> result;

        trace(StringDecoder.decode("") + className + "" + resolveIt + StringDecoder.decode(""));

        // Check our local cache of classes
        result = (Class<?>) loadedClasses.get(className);
        if (result != null)
        {
            trace(StringDecoder.decode(""));
            return result;
        }

        // Check with the system class loader
        try
        {
            result = super.findSystemClass(className);

            trace(StringDecoder.decode(""));
            return result;
        } catch(ClassNotFoundException e)
        {
            trace(StringDecoder.decode(""));
        }

        // Try to get the class bytes from the subclass
        classBytes = findClassBytes(className);
        if (classBytes == null)
        {
            throw new ClassNotFoundException();
        }

        // Define it (parse the class file)
        result = defineClass(className, classBytes, 0, classBytes.length);
        if (result == null)
        {
            throw new ClassFormatError();
        }

        // Resolve if necessary
        if (resolveIt)
        {
            resolveClass(result);
        }

        loadedClasses.put(className, result);
        trace(StringDecoder.decode(""));
        return result;
    }
}
