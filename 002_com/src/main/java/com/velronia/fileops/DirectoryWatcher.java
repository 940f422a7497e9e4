package com.velronia.fileops;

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
 * Watches directory trees for changes and notifies the registered handlers.
 */
public class DirectoryWatcher {

	private List<PathHandler> listeners;
	private boolean 		initialized;
	private boolean 		watching;

	private static final String TAG = "DirectoryWatcher";
	private boolean       	recursive;

	private Map<WatchKey, Path> watchedPaths;

	private static DirectoryWatcher instance = null;

	private WatchService watchService;
	private String 		 errorMessage;
	
	/**
	 * Default constructor
	 */
	private DirectoryWatcher () {
		try {
			// Construct the WatchService object
			watchService = FileSystems.getDefault().newWatchService();
			watchedPaths = new HashMap<WatchKey, Path>();
			initialized = true;
			watching = false;
			recursive = true;
			listeners = new ArrayList<PathHandler>();
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage());
			errorMessage = e.getMessage();
			initialized = false;
		}
	}

	/**
	 * Process all events for keys queued to the watcher
	 */
	private void processEvents() {

		if (watchService == null) {
			LoggingFW.log(40000, this, unnamed.b.g("")); //$NON-NLS-1$
			return;
		}
		else {
			while (true) {

				WatchKey 		 key;
				WatchEvent.Kind<?> kind = null;

				// wait for a key to be signaled
				try {
					key = watchService.take();
				} 
				catch (InterruptedException x) {
					LoggingFW.log(20000, TAG, unnamed.b.g("") + x.getMessage());
					return;
				}
				catch (ClosedWatchServiceException c) {
					LoggingFW.log(10000, TAG, unnamed.b.g("") + c.getMessage());
					return;
				}

				Path dir = (Path)watchedPaths.get(key);
				if (dir == null) {
					continue;
				}
				else {

					for (WatchEvent<?> watchEvent : key.pollEvents()) {

						kind = watchEvent.kind();

						// Context for directory entry event is the file name of entry
						if (kind == StandardWatchEventKinds.OVERFLOW) {
							continue;
						}
						else {
							WatchEvent<Path> ev = cast(watchEvent);
							Path name = ev.context();
							Path child = dir.resolve(name);
							for (PathHandler listener : listeners) {
								
								FileChangeType errorType = FileChangeType.OTHER;
								
								if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
									errorType = FileChangeType.CREATED;
								}
								else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
									errorType = FileChangeType.DELETED;
								}
								else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
									errorType = FileChangeType.MODIFIED;
								}
								
								listener.process(child, errorType);
							}

							// if directory is created, and watching recursively, then
							// register it and its sub-directories
							if (this.recursive && (kind == StandardWatchEventKinds.ENTRY_CREATE)) {
								try {
									if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
										watch(child);
									}
								} 
								catch (IOException x) {
									// ignored
								}
							}
						}
					}

					// reset key and remove from set if directory is no longer accessible
					boolean valid = key.reset();
					if (!valid) {
						watchedPaths.remove(key);

						// all directories are inaccessible or the watcher service has been closed
						if (watchedPaths.isEmpty()) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Casts a WatchEvent to the required type.
	 */
	static <T> WatchEvent<T> cast (WatchEvent<?> event) {
		return (WatchEvent<T>)event;
	}

	/**
	 * Registers the given directory and its sub-directories and starts the
	 * event processing thread if it is not running yet.
	 * 
	 * @param path
	 * @throws IOException
	 */
	public boolean watch (final Path path) throws IOException {

		if (!initialized) {
			return false;
		}

		if (watchService==null) {
			watchService = FileSystems.getDefault().newWatchService();
		}
		
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				registerDirectory(dir);
				return FileVisitResult.CONTINUE;
			}
		});

		// If already watching, simply return
		// TODO: Look if the incoming directories are already being watched
		if (watching) {
			return true;
		}
		
		final Runnable processor = new Runnable() {
			
			@Override
			public void run() {
				processEvents();
			}
		};

		watching = true;
		Thread threadProcessor = new Thread(processor);
		threadProcessor.setName(unnamed.b.g("")); //$NON-NLS-1$
		threadProcessor.start();
		return true;
	}
	
	/**
	 * 
	 * @return	an instance of the Directory Watcher
	 */
	public static DirectoryWatcher getInstance() {
		
		if (instance == null ) {
			instance = new DirectoryWatcher();
		}
		
		return instance;
	}

	/**
	 * Add a listener to look for file changes
	 * 
	 * @param listener
	 */
	public void addListener(PathHandler listener) {
		
		if (listeners.contains(listener)) {
			LoggingFW.log(40000, this, unnamed.b.g("")); //$NON-NLS-1$
			return;
		}
		
		listeners.add(listener);
		LoggingFW.log(10000, TAG, unnamed.b.g("") + listeners.size()); //$NON-NLS-1$
	}
	
	/**
	 * Stops watching and closes the watch service.
	 * 
	 * @throws IOException
	 */
	public void stopWatching() throws IOException {
		
		if (watching && this.watchService != null) {
			watching = false;
			
			watchService.close();
			watchedPaths.clear();
			this.watchService = null;
		}
	}
	
	/**
	 * Stop watching and start watching again on the files specified in the input list.
	 * 
	 * @throws IOException 
	 * 
	 */
	public void restart(List<Path> filesToWatch) throws IOException {

		stopWatching();
		watchAll(filesToWatch);
	}
	
	/**
	 * Starts watching each of the given paths.
	 * 
	 * @param watchingPaths
	 * @throws IOException 
	 */
	public void watchAll(List<Path> watchingPaths) throws IOException {
		
		if ((watchingPaths == null) || (watchingPaths.size() == 0)) {
			return;
		}
		
		for (Path path : watchingPaths) {
			watch(path);
		}
	}

	/**
	 * Register the given directory for watching
	 * 
	 * @param path
	 * @throws IOException
	 */
	private void registerDirectory (Path path) throws IOException {

		// register directory
		WatchKey key = path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
		watchedPaths.put(key, path);
	}
	
	/**
	 * @return	the message of the error that occurred while creating the watch service
	 */
	public String getError () {
		return errorMessage;
	}
}
