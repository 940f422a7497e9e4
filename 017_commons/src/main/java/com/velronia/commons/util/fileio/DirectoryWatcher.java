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
 * Singleton
 * 
 */
public class DirectoryWatcher {

   /**
    * Created lazily by getInstance, which has no locking, so the first call must come from a
    * single thread.
    */
   private static DirectoryWatcher singleton = null;

   private WatchService watcher;

   /**
    * Events carry names relative to the watched directory, so this map is needed to rebuild the
    * full path. It is written by callers and by the watcher thread.
    */
   private Map<WatchKey, Path> keys;

   private String lastError;

   private boolean valid;

   private boolean pollingStarted;

   private boolean recursive;

   private static final String LOG_STR = "DirectoryWatcher";

   private List<DirectoryWatchViewer> viewers;

   /**
    * Unchecked cast of a watch event to the given context type
    * 
    */
   @SuppressWarnings("unchecked")
   static <T> WatchEvent<T> cast(WatchEvent<?> event) {
      // Correct only for ENTRY_* events, whose context is a Path; OVERFLOW events are skipped
      // before this cast is used.
      return (WatchEvent<T>) event;
   }

   /**
    * Static injector
    * 
    * @return
    */
   public static DirectoryWatcher getInstance() {
      if (DirectoryWatcher.singleton == null) {
         DirectoryWatcher.singleton = new DirectoryWatcher();
      }
      return DirectoryWatcher.singleton;

   }

   /**
    * Constructor
    */
   private DirectoryWatcher() {
      try {
         // If this fails, valid stays false, so every addFolderToWatch returns false and
         // getLastError returns the reason.
         watcher = FileSystems.getDefault().newWatchService();
         keys = new HashMap<WatchKey, Path>();
         valid = true;
         pollingStarted = false;
         recursive = true;
         viewers = new ArrayList<DirectoryWatchViewer>();
      } catch (IOException e) {
         LoggingFW.log(40000, this, "Unable to create File Watcher. " + e.getMessage());
         lastError = e.getMessage();
         valid = false;
      }
   }

   /**
    * Register the given directory and all its sub-directories with the
    * WatchService and start the polling thread if it is not running yet
    */
   public boolean addFolderToWatch(Path start) throws IOException {

      if (!valid) {
         return (false);
      }

      // stopWatching sets watcher to null, so a new service is created here and the singleton can
      // be restarted.
      if (watcher == null) {
         watcher = FileSystems.getDefault().newWatchService();
      }

      /**
       * A simple visitor of files with all options to skip. It uses
       * {@code preVisitDirectory} method to register a directory with a
       * WatchService before the files in the directory are visited.
       */
      Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
         // Path.register watches one directory only, so each directory in the tree is registered
         // before its contents are visited.
         @Override
         public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            register(dir);
            return (FileVisitResult.CONTINUE);
         }
      });

      // Only one polling thread ever runs; later calls just add keys to the same service.
      if (pollingStarted) {
         return (true);
      }

      // Set up the task for execution
      Runnable task = new Runnable() {

         @Override
         public void run() {
            DirectoryWatcher.this.notifyWatchViewers();
         }
      };

      // Set before the thread starts, so addFolderToWatch calls made from the watcher thread for
      // new directories never start a second thread.
      pollingStarted = true;
      // The thread ends only when it is interrupted, when the service is closed, or when no valid
      // key remains.
      Thread aThread = new Thread(task);
      aThread.setName("DirWatcher");
      aThread.start();

      return (true);
   }

   public void addViewer(DirectoryWatchViewer aViewer) {
      // Duplicates are detected with equals, so the same viewer is notified once per event.
      if (viewers.contains(aViewer)) {
         LoggingFW.log(40000, this, "Wanted to add a new viewer but it is already in the list. Will ignore...");
         return;
      }

      viewers.add(aViewer);
      LoggingFW.log(10000, LOG_STR, "Total viewers: " + viewers.size());

   }

   public String getLastError() {
      return lastError;
   }

   /**
    * Waits for watch events and notifies the viewers of each change
    */
   private void notifyWatchViewers() {

      if (watcher == null) {
         LoggingFW.log(40000, this, "Wanted to notify watcher viewers but watcher is null. Cannot continue...");
         return;
      }

      for (;;) {
         // Wait for key to be signaled

         WatchKey key;
         try {
            // Blocks until an event arrives. stopWatching closes the service, which raises
            // ClosedWatchServiceException here and ends the thread.
            key = watcher.take();
         } catch (InterruptedException e) {
            LoggingFW.log(20000, LOG_STR, "Watcher was interrupted. " + e.getMessage());
            return;
         } catch (ClosedWatchServiceException e2) {
            LoggingFW.log(10000, LOG_STR, "Watcher is being closed. " + e2.getMessage());
            return;
         }

         Path dir = keys.get(key);
         // Keys missing from the map, such as those dropped by stopWatching, are skipped.
         if (dir == null) {
            continue;
         }

         for (WatchEvent<?> event : key.pollEvents()) {
            WatchEvent.Kind<?> kind = event.kind();

            // OVERFLOW means some events were lost; viewers are not told about it.
            if (kind == StandardWatchEventKinds.OVERFLOW) {
               continue;
            }

            // Context for directory entry event is the file name of entry
            WatchEvent<Path> ev = cast(event);
            Path name = ev.context();
            Path child = dir.resolve(name);

            for (DirectoryWatchViewer oneViewer : viewers) {
               DirectoryWatchViewer.FileModificationType fmType = DirectoryWatchViewer.FileModificationType.INVALID;
               if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                  fmType = DirectoryWatchViewer.FileModificationType.FILE_CREATE;
               } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                  fmType = DirectoryWatchViewer.FileModificationType.FILE_DELETED;
               } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                  fmType = DirectoryWatchViewer.FileModificationType.FILE_MODIFIED;
               }

               oneViewer.fileOrFolderModified(child, fmType);
            }

            // if directory is created, and watching recursively, then
            // register it and its sub-directories
            if (recursive && (kind == StandardWatchEventKinds.ENTRY_CREATE)) {
               try {
                  if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                     // This runs on the watcher thread. pollingStarted is already true, so it only
                     // registers the new tree.
                     this.addFolderToWatch(child);
                  }
               } catch (IOException x) {
                  // do nothing
               }
            }
         }

         // reset key and remove from set if directory no longer accessible
         boolean valid = key.reset();
         if (!valid) {
            keys.remove(key);

            // all directories are inaccessible
            if (keys.isEmpty()) {
               // The thread exits once every watched directory is gone.
               break;
            }
         }

      }
   }

   /**
    * Register the given directory with the WatchService
    */
   private void register(Path dir) throws IOException {
      WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
      keys.put(key, dir);
   }

   /**
    * Restart the watcher after stopping it
    * 
    * @param foldersToWatch
    * @throws IOException
    */
   public void restart(List<Path> foldersToWatch) throws IOException {
      // stopWatching closes the service and startWatching builds a new one through
      // addFolderToWatch.
      stopWatching();
      startWatching(foldersToWatch);

   }

   /**
    * Register the specified folders with the watcher
    * 
    * @param foldersToWatch
    * @throws IOException
    */
   public void startWatching(List<Path> foldersToWatch) throws IOException {

      if (foldersToWatch == null || foldersToWatch.size() == 0) {
         return;
      }

      for (Path onePath : foldersToWatch) {
         this.addFolderToWatch(onePath);
      }
   }

   public void stopWatching() throws IOException {
      // Does nothing if polling never started.
      if (!pollingStarted || watcher == null) {
         return;
      }

      pollingStarted = false;
      // Closing wakes the thread blocked in take so that it exits.
      watcher.close();
      keys.clear();

      watcher = null;
   }

}
