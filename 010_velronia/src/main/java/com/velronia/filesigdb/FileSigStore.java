/*
 * Sets the contract for a file signature index: point it at a root directory, call needsReset to
 * load it or learn that it must be rebuilt, fill it by scanning or adding files, query it, then
 * close to persist changes.
 */
package com.velronia.filesigdb;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.callbacks.LogListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public interface FileSigStore
{
  boolean					exists2();
  void					 	save() throws VelroniaException;
  void					 	clear() throws VelroniaException;
  int					 	load() throws VelroniaException;
  int					 	scanDirectory( File directory, boolean deep, FilenameFilter f, LogListener callback, List<String> smallDirsToIgnore) throws VelroniaException;
  String					getSignature( File file );
  List<FileSigEntry>		findOtherCopies( File file, StringBuffer signature) throws VelroniaException;
  int 						indexFile(File file) throws VelroniaException;
  /**
   * FileSigDatabase returns 2 for a new entry, 1 when stale entries were dropped, and -1 for an
   * excluded path.
   */
  int						addFile( File file, String signature) throws VelroniaException;
  List<FileSigEntry> 		findBySignatureAndSize(String signature, long size);
  List<DuplicateGroup>		getDuplicateGroups();
  void						setRootDirectory( File dir );
  boolean					needsReset();
  void						close() throws VelroniaException;
}
