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

import unnamed.StringDecoder;

/**
 * This class is will perform the following functions
 * <ul>
 * <li>Recursively watch directories under a supplied directory path</li>
 * <li>Notify all registered listeners about the state change of files in the watched directories</li>
 * </ul>
 * <p><p>
 * The DirectoryWatcher has been built on the JAVA7 WatchService API.
 * </p><p>
 * USAGE<br>
 * <ul>
 * <li>Create and/or get an instance of the DirectoryWatcher using 'DirectoryWatcher.getInstance()'</li>
 * <li>Register or add listeners using 'addListener()' method.</li>
 * <li>Actually start listening using 'registerAll()' method.</li>
 * <li>Receive events on the onFileModified method of the FileChangeListener</li>
 * </ul>
 * </p>
 * 
 */
public class DirectoryWatcher {
	private String initError;
	private boolean watchSubdirs;
	private static DirectoryWatcher instance = null;
	private boolean initialized;
	private WatchService watchService;
	private List<FileChangeListener> listeners;
	private static final String LOG_NAME = "DirectoryWatcher";
	private Map<WatchKey, Path> watchKeys;
	private boolean watching;

	public String getInitError() {
		return initError;
	}

	public void addListener(FileChangeListener listener) {
		if (this.listeners.contains(listener)) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		this.listeners.add(listener);
		LoggingFW.log(10000, LOG_NAME, new StringBuilder(StringDecoder.decode("")).append(listeners.size()).toString());
	}

	/**
	 * Closes the current watch service and registers the given directories again.
	 * 
	 * @param keys
	 * @throws IOException
	 */
	public void reWatch(List<Path> keys) throws IOException {
		close();
		registerAll(keys);
	}

	@SuppressWarnings("unchecked")
	static <T> WatchEvent<T> castEvent(WatchEvent<?> event) {
		return (WatchEvent<T>) event;
	}

	public void close() throws IOException {
		if (this.watching && this.watchService != null) {
			this.watching = false;
			this.watchService.close();
			this.watchKeys.clear();
			this.watchService = null;
		}
	}

	public void registerAll(List<Path> dirs) throws IOException {
		if (dirs == null || dirs.size() == 0) {
			return;
		}
		for (Path dir : dirs) {
			watchTree(dir);
		}
	}

	public static DirectoryWatcher getInstance() {
		if (DirectoryWatcher.instance == null) {
			DirectoryWatcher.instance = new DirectoryWatcher();
		}
		return DirectoryWatcher.instance;
	}

	/**
	 * Registers the directory tree under root and starts the event thread if it is not running yet.
	 * 
	 * @param root
	 * @return false if the watcher could not be initialized
	 * @throws IOException
	 */
	public boolean watchTree(Path root) throws IOException {
		if (!this.initialized) {
			return false;
		}
		if (this.watchService == null) {
			watchService = FileSystems.getDefault().newWatchService();
		}
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				registerDir(dir);
				return FileVisitResult.CONTINUE;
			}
		});
		if (watching) {
			return true;
		}
		final Runnable Runnable = new Runnable() {
			public void run() {
				processEvents();
			}
		};
		this.watching = true;
		Thread thread = new Thread(Runnable);
		thread.setName(StringDecoder.decode(""));
		thread.start();
		return true;
	}

	private DirectoryWatcher() {
		try {
			watchService = FileSystems.getDefault().newWatchService();
			this.watchKeys = new HashMap<WatchKey, Path>();
			this.initialized = true;
			this.watching = false;
			this.watchSubdirs = true;
			this.listeners = new ArrayList<FileChangeListener>();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			initError = e.getMessage();
			this.initialized = false;
		}
	}

	/**
	 * Register the given directory with the WatchService; This function will be called for all directories in a directory tree.
	 */
	private void registerDir(Path dir) throws IOException {
		WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
		watchKeys.put(key, dir);
	}

	private void processEvents() {
		if (watchService == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		for (;;) {
			WatchKey key;
			try {
				key = watchService.take();
			} catch (InterruptedException e) {
				LoggingFW.log(20000, LOG_NAME, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				return;
			} catch (ClosedWatchServiceException e) {
				LoggingFW.log(10000, LOG_NAME, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				break;
			}
			Path dir = watchKeys.get(key);
			if (dir == null) {
				continue;
			}
			for (WatchEvent<?> event : key.pollEvents()) {
				WatchEvent.Kind<?> kind = event.kind();
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}
				Path name = DirectoryWatcher.<Path>castEvent(event).context();
				Path child = dir.resolve(name);
				for (FileChangeListener l : listeners) {
					FileChangeListener.FileModificationType type = FileChangeListener.FileModificationType.INVALID;
					if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
						type = FileChangeListener.FileModificationType.FILE_CREATE;
					} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
						type = FileChangeListener.FileModificationType.FILE_DELETED;
					} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
						type = FileChangeListener.FileModificationType.FILE_MODIFIED;
					}
					l.onFileModified(child, type);
				}
				// newly created sub directories are watched as well
				if (watchSubdirs && (kind == StandardWatchEventKinds.ENTRY_CREATE)) {
					try {
						if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
							watchTree(child);
						}
					} catch (IOException x) {
						// ignored
					}
				}
			}
			boolean valid = key.reset();
			if (!valid) {
				watchKeys.remove(key);
				if (watchKeys.isEmpty()) {
					break;
				}
			}
		}
	}

}
