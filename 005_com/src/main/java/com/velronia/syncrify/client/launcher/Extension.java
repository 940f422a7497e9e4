package com.velronia.syncrify.client.launcher;

/**
 * A class that {@link ExtensionClassLoader} loads by name from the jars of the extension folder.
 */
public interface Extension {
}
