package com.velronia.commons.fileaccess;

/**
 * An enum for listing down all the events that are identified by this utility 
 *  
 */
public enum FileAccessEvent {

	/**
	 * Each constant maps to a four-letter log code in AbstractFileConsumer.eventToStr.
	 */
	faDelete,
	faCopy,
	faNewFolder, 
	faPaste,
	faRename,
	faRead,
	faWrite,
	faUnzip,
	faZip,
	faPbDownload,
	faPbUpload
	
}
