package com.velronia.commons.util.loader;

import com.velronia.commons.util.ClassBytesSource;

/**
 * Loads classes from the bytes held in a named ClassBytesSource.
 */
public final class ClassFileLoader extends ResourceClassLoader {
	
	// The source the class bytes are read from.
	private ClassBytesSource source;

	/**
	 * @param sourceName The name of the source with the class bytes.
	 * @param parentLoader Parent class loader
	 */
	public ClassFileLoader(final String sourceName, final ClassLoader parentLoader) {
		super(parentLoader);
		this.source = new ClassBytesSource(sourceName);
	}

	@Override
	protected final byte[] loadClassBytes (final String name) {
		// convert the class name to a resource path
		final String entryName = name.replace('.', '/') + ".class";
		return source.readBytes(entryName);
	}

}
