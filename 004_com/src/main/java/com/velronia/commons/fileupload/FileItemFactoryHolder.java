/*
 * Holds the FileItemFactory for the ContentParser it extends; with the no-argument constructor,
 * getFactory returns null until setFactory is called.
 */
package com.velronia.commons.fileupload;

public class FileItemFactoryHolder extends ContentParser{
	private FileItemFactory factory;
	public FileItemFactoryHolder(FileItemFactory factory){
		this.factory = factory;
	}
	public FileItemFactoryHolder(){
	}
	/**
	 * @return the factory
	 */
	@Override
	public FileItemFactory getFactory() {
		return factory;
	}
	/**
	 * @param factory the factory to set
	 */
	@Override
	public void setFactory(FileItemFactory factory) {
		this.factory = factory;
	}

}
