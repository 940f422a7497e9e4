package com.velronia.commons.util.fileio;

import com.velronia.commons.util.fileio.FileModificationListener.FileModificationType;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DirectoryWatcher {
	private static final String LOG_TAG = "DirectoryWatcher";
	
	private static DirectoryWatcher instance = null;

	private boolean running;
	private boolean recursive;
	private boolean available;

	private WatchService watchService; // watch service object that will listen to changes
	private Map<WatchKey, Path> watchKeys; // Map of WatchKey and corresponding Path
	private List<FileModificationListener> listeners;

	private String errorMessage;

	private DirectoryWatcher() {
		try {
			this.watchService = FileSystems.getDefault().newWatchService();
			this.watchKeys = new HashMap<WatchKey, Path>();
			this.available = true;
			this.running = false;
			this.recursive = true;
			this.listeners = new ArrayList<FileModificationListener>();
		} catch ( final IOException e ) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
			this.errorMessage = e.getMessage();
			this.available = false;
		}
	}

	public static DirectoryWatcher getInstance() {
		if ( instance == null ) {
			instance = new DirectoryWatcher();
		}
		return instance;
	}

	public void addListener(final FileModificationListener listener) {
		if ( this.listeners.contains(listener) ) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return;
		}
		this.listeners.add( listener );
		LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + this.listeners.size());
	}

	/*-----------------------------------------------------------------------
	 | P U B L I C A P I
	 ----------------------------------------------------------------------*/
	public void stop() throws IOException {
		if ( this.running && this.watchService != null ) { // stop active listening
			this.running = false;
			this.watchService.close(); // stop listening watched directories
			this.watchKeys.clear();
			this.watchService = null;
		}
	}

	/**
	 * Start watching the folder specified
	 *
	 * @param path
	 * @throws IOException
	 */
	public boolean startWatching(final Path path) throws IOException {
		if ( !this.available ) {
			return false;
		}

		if ( this.watchService == null ) {
			this.watchService =  FileSystems.getDefault().newWatchService();
		}

		// Register the folder to be watched
		java.nio.file.Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
				registerDirectory(dir);
				return FileVisitResult.CONTINUE;
			}
		});

		if ( this.running ) {
			return true;
		}

		// Create a Runnable to start listening for the directory changes
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				processEvents();
			}
		};

		this.running = true;
		Thread t = new Thread( r );
		t.setName(unnamed.G.L(""));
		t.start();		// Start the thread that will listen to the File Change Event.

		return true;
	}

	public void restart(final List<Path> folders) throws IOException {
		stop();
		registerPaths(folders);
	}

	/**
	 * Register a list of paths to be watched.
	 *
	 * @param paths
	 */
	public void registerPaths(final List<Path> paths) throws IOException {
		if ( paths == null || paths.size() == 0 ) {
			return;
		}
		for ( Path p : paths ) {
			startWatching( p );
		}
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	/*-----------------------------------------------------------------------
	 | P R I V A T E M E T H O D S
	 ----------------------------------------------------------------------*/
	private void registerDirectory(final Path dir) throws IOException {
		final WatchKey key = dir.register(this.watchService,
											StandardWatchEventKinds.ENTRY_CREATE,
											StandardWatchEventKinds.ENTRY_DELETE,
											StandardWatchEventKinds.ENTRY_MODIFY);
		this.watchKeys.put(key, dir);
	}

	/**
	 * The actual loop for listening and processing the File Change Events.
	 */
	@SuppressWarnings( "unchecked" )
	private void processEvents() {
		if ( this.watchService == null ) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return;
		}
		while ( true ) {
			WatchKey key;
			try { // wait for a key to be available
				key = this.watchService.take();
			} catch ( InterruptedException e ) {
				LoggingFW.log(20000, LOG_TAG, unnamed.G.L("") + e.getMessage());
				break;
			} catch ( final ClosedWatchServiceException e ) {
				LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + e.getMessage());
				break;
			}

			final Path dir = this.watchKeys.get(key);
			if ( dir == null ) {
				continue;
			}

			/*
			 * Handle each key-event available.
			 */
			for ( final WatchEvent<?> watchEvent : key.pollEvents() ) {
				final WatchEvent.Kind<?> kind = watchEvent.kind();
				if ( kind == StandardWatchEventKinds.OVERFLOW ) {
					continue;
				}
				final WatchEvent<Path> watchEventPath = castEvent( watchEvent );
				final Path contextPath = watchEventPath.context();
				final Path path = dir.resolve( contextPath );

				for ( final Iterator<FileModificationListener> it = listeners.iterator(); it.hasNext(); ) {
					final FileModificationListener aListener = it.next();
					FileModificationType planType = FileModificationType.INVALID;
					if ( kind == StandardWatchEventKinds.ENTRY_CREATE ) {
						planType = FileModificationType.FILE_CREATE;
					} else if ( kind == StandardWatchEventKinds.ENTRY_DELETE ) {
						planType = FileModificationType.FILE_DELETED;
					} else if ( kind == StandardWatchEventKinds.ENTRY_MODIFY ) {
						planType = FileModificationType.FILE_MODIFIED;
					}

					aListener.onFileModified( path, planType );
				}

				if ( this.recursive && ( kind == StandardWatchEventKinds.ENTRY_CREATE ) ) {
					try {
						if ( java.nio.file.Files.isDirectory( path, LinkOption.NOFOLLOW_LINKS ) ) {
							startWatching( path );
						}
					} catch ( final IOException x ) {
						// do nothing
					}
				}
			}

			final boolean valid = key.reset(); // IMPORTANT: The key must be
												// reset after processed
			if ( !valid ) {
				this.watchKeys.remove(key); // Since the key is no longer valid,
											// remove it from map.

				if ( this.watchKeys.isEmpty() ) {
					break; // All directories are inaccessible
				}
			}
		}
	}

	static <T> WatchEvent<T> castEvent(final WatchEvent<?> event) {
		final WatchEvent<T> castedEvent = (WatchEvent<T>) event;
		return castedEvent;
	}
	}
