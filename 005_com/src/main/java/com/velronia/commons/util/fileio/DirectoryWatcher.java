package com.velronia.commons.util.fileio;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches directories for changes and notifies registered listeners.
 */
public class DirectoryWatcher {
	private static final String LOG_TAG = "DirectoryWatcher";

	private static DirectoryWatcher instance=null;
	
	/**
	 * A boolean that represents if the directory can be watched or not, i.e.
	 * whether the watch service could be created.
	 */
	private boolean enabled;

	/**
	 * Set to true while the event processing thread is running.
	 */
	private boolean watching;

	/**
	 * A List of file modifications listeners that will be notified when an file
	 * modification is detected.
	 */
	private List<FileModificationListener> listeners;

	/**
	 * If set to true, sub directories will also be monitored.
	 */
	private boolean recursive;

	/**
	 * Error message from last error
	 */
	private String errorMessage;

	/**
	 * The watch service
	 */
	private WatchService watchService;

	/**
	 * A map of WatchKeys that we are monitoring
	 */
	private Map<WatchKey, Path> watchKeys;

	/**
	 * Get the error from last watch failure
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Register a listener so that listener methods can be invoked when a file
	 * gets modified.
	 * 
	 * @param fileModificationListener
	 */
	public void addListener(FileModificationListener fileModificationListener) {
		if(listeners.contains(fileModificationListener)){
			LoggingFW.log(40000, this, unnamed.F.c(""));
		} else {
			listeners.add(fileModificationListener);
			LoggingFW.log(10000, LOG_TAG, unnamed.F.c("") + listeners.size());
		}
	}

	/**
	 * Singleton implementation
	 */
	private DirectoryWatcher() {
		try {
			watchService = FileSystems.getDefault().newWatchService();
			watchKeys = new HashMap<WatchKey, Path>();
			enabled = true;
			watching = false;
			recursive = true;
			listeners = new ArrayList<FileModificationListener>();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage());
			errorMessage = e.getMessage();
			enabled = false;
		}
	}
	
	public static DirectoryWatcher getInstance(){
		if (instance == null){
			instance = new DirectoryWatcher();
		}
		return instance;
	}


	/**
	 * Watches each of the given directories, including their sub-directories.
	 * 
	 * @param dirs
	 * @throws IOException
	 */
	public void registerAll(List<Path> dirs) throws IOException {
		if (dirs ==  null) return;
		if (dirs.size() == 0) return;
		
		for (Path dir : dirs){
			watch(dir);
		}
	}

	

	/**
	 * Add a directory to watch. This method will register all children of the
	 * directory
	 * 
	 * @param dir
	 * @throws IOException
	 */
	public boolean watch(Path dir) throws IOException {

		if (!enabled) {
			return false;
		}
		if (watchService == null) {
			watchService = FileSystems.getDefault().newWatchService();
		}
		// register all subfolders
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir2, BasicFileAttributes attrs) throws IOException {
				registerDir(dir2);
				return FileVisitResult.CONTINUE;
			}
		});
		if (watching) {
			return true;
		}
		Runnable r = new Runnable() {
			public void run() {
				processEvents();
			}
		};
		// mark we are waiting for directory changes
		watching = true;
		Thread t = new Thread(r);
		t.setName(unnamed.F.c(""));
		t.start();

		return true;
	}

	/**
	 * Register a single directory
	 * 
	 * @param dir
	 * @throws IOException
	 */
	private void registerDir(Path dir) throws IOException {
		WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
				StandardWatchEventKinds.ENTRY_MODIFY);
		watchKeys.put(key, dir);
	}

	/**
	 * Stop watching
	 * @throws IOException 
	 */
	public void stop() throws IOException {
		if (watching == true && watchService != null){
			
			watching=false;
			watchService.close();
			watchKeys.clear();
			watchService=null;
		}
		
	}
	
	/**
	 * Restart 
	 * @param newList
	 * @throws IOException 
	 */
	public void restart(List<Path> newList) throws IOException{
		stop();
		registerAll(newList);
		
	}

	@SuppressWarnings("unchecked")
	static <T> WatchEvent<T> castEvent(WatchEvent<?> event) {
		return (WatchEvent<T>) event;
	}

	/**
	 * Process all events for keys queued to the watcher.
	 * 
	 */
	@SuppressWarnings("rawtypes")
	private void processEvents() {

		if (watchService == null) {
			LoggingFW.log(40000, this, unnamed.F.c(""));
			return;
		}
		while (true) {
			WatchKey key;
			// wait for a key to be available
			try {
				key = watchService.take();
			} catch (InterruptedException x) {
				LoggingFW.log(20000, LOG_TAG, unnamed.F.c("") + x.getMessage());
				return;
			} catch (ClosedWatchServiceException x){
				LoggingFW.log(10000, LOG_TAG, unnamed.F.c("") + x.getMessage());
				return;
			}

			Path dir = watchKeys.get(key);
			if (dir == null) {
				continue;
			}

			for (WatchEvent<?> event : key.pollEvents()) {
				WatchEvent<Path> ev;
				WatchEvent.Kind kind = event.kind();

				// overflow events are ignored
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}

				// Context for directory entry event is the file name of
				// entry
				ev = castEvent(event);
				Path name = ev.context();
				Path child = dir.resolve(name);

				// notify listeners
				for (FileModificationListener f : listeners) {
					FileModificationListener.FileModificationType t=FileModificationListener.FileModificationType.INVALID;

					if (kind == StandardWatchEventKinds.ENTRY_CREATE){
						t = FileModificationListener.FileModificationType.FILE_CREATE;
					} else if (kind == StandardWatchEventKinds.ENTRY_DELETE){
						t = FileModificationListener.FileModificationType.FILE_DELETED;
					} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY){
						t = FileModificationListener.FileModificationType.FILE_MODIFIED;
					}
					f.onFileModified(child, t);
				}
				// if directory is created, and watching recursively, then
				// register it and its sub-directories
				if (recursive && (kind == StandardWatchEventKinds.ENTRY_CREATE)) {
					try {
						if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
							watch(child);
						}
					} catch (IOException x) {
						// do nothing
					}
				}
			}

			// reset key and remove from set if directory no longer
			// accessible
			boolean valid = key.reset();
			if (!valid) {
				watchKeys.remove(key);

				// all directories are inaccessible
				if (watchKeys.isEmpty()) {
					return;
				}
			}

		}
	}
}
