/*
 * Serves the server side of a web file browser: each public method takes the servlet request, a
 * frame name that getBaseDirectory maps to a root folder, and a path below that root, which
 * getUploadFile joins into a File. Changing operations pass the same gates before touching disk:
 * the checkRequest hook, hasPermission with a flag bit looked up in listRoots, and isSafePath on
 * every path argument. Results go to AuditLogger and come back as null, a message string, or a
 * TaskBatch. The HTTP session carries state between calls: listings record the folder and frame,
 * searches keep the found files, buildPath stores a CopyFileHolder clipboard that mergeSettings
 * later pastes through pasteItems, and upload progress is looked up by session id.
 */
package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.ajaxfe.client.StatusInfo;
import com.velronia.ajaxfe.client.ItemBundle;
import com.velronia.ajaxfe.client.FileInfo;
import com.velronia.ajaxfe.client.FileItem;
import com.velronia.ajaxfe.client.OperationStatus;
import com.velronia.ajaxfe.client.NamedEntry;
import com.velronia.ajaxfe.client.ViewSettings;
import com.velronia.ajaxfe.client.Permissions;
import com.velronia.ajaxfe.client.DocumentInfo;
import com.velronia.ajaxfe.client.UploadResult;
import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.client.TaskBatch;
import com.velronia.ajaxfe.client.TaskItem;
import com.velronia.ajaxfe.client.ItemSelection;
import com.velronia.ajaxfe.client.UploaderOptions;
import com.velronia.ajaxfe.rpc.ServiceApi;
import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import com.velronia.commons.util.FlaggedValue;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils;
import com.velronia.util.LineParser;
import com.velronia.util.ZipArchive;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * This is the main class that displays files and folders on the browser. The class provides
 * access to directories and files and handles all the requests.
 */
public class FileBrowser implements ServiceApi {
    private static final String SESSION_SEARCH_RESULTS = "";
    protected static final String TEMP_PREFIX = "";
    public static final String SESSION_BASE_DIR = "";
    public static final String SESSION_FRAME = "";
    protected static final String SEARCH_PREFIX = "";
    public static final String SESSION_CLIPBOARD = "";
    private static final String LOCK_FILE_NAME = "";
    public static final String ROOT_PREFIX = "";
    public static final String ICON_FOLDER = "";
    private static final String TEMP_SEPARATOR = "";

    /**
     * Hook that returns false here; fetchContent and mergeSettings refuse to work when a subclass
     * makes it return true for the frame.
     */
    protected boolean isBlocked(HttpServletRequest request, String frameName) {
        return false;
    }

    /**
     * Returns the files and folders of a directory.
     */
    @Override
    public FileInfo[] listEntries(HttpServletRequest request, String frameName, String startingPath, String searchPattern) throws ServiceException {
        // checkRequest does nothing in this class; a subclass can throw ServiceException here to
        // reject the call before any file is touched.
        checkRequest(request);

        // A path that FileUtil.isValidPath rejects gives null rather than an exception, so the
        // client must read null as "nothing to show".
        if (!com.velronia.commons.util.FileUtil.isValidPath(startingPath))
            return null;

        // Search results are served from the session
        if (isRootPath(frameName, startingPath))
            return searchRangeFiles(request, frameName, startingPath, searchPattern);

        // Start time for the duration written to the debug log on both the success and the failure
        // path.
        long t0 = System.currentTimeMillis();
        File dir = getUploadFile(request, frameName, startingPath);
        // The frame base and startingPath are joined by string concatenation in getUploadFile, so
        // the combined path is checked again, not just its parts.
        if (!com.velronia.commons.util.FileUtil.isValidPath(dir.getPath()))
            return null;

        // Reads a depth base from a request attribute and falls back to 0 when the attribute is
        // absent (0 is also the fallback passed to parseInt); the value is handed to getIconName.
        int iDepthBase = request.getAttribute(StringDecoder.decode("")) == null ? 0
                : FileUtils.parseInt((String) request.getAttribute(StringDecoder.decode("")), 0);

        // Only an existing directory is listed; anything else falls through to the warning at the
        // end and returns null.
        if (dir.exists() && dir.isDirectory()) {
            LoggingFW.log(10000, "", StringDecoder.decode("") + dir.getAbsolutePath());

            FilenameFilter filter;
            File[] files;
            // createFilenameFilter returns null when there is no search pattern, and then every
            // entry of the folder is listed.
            if ((filter = createFilenameFilter(request, frameName, startingPath, dir, searchPattern)) != null) {
                files = dir.listFiles(filter);
            } else {
                files = dir.listFiles();
            }

            // File.listFiles returns null on an I/O error, and that becomes a null result as well.
            if (files == null)
                return null;

            List list = new ArrayList(files.length);
            // Asked once per listing; when it returns false, sub folders are left out of the
            // result while plain files are still listed.
            boolean bCanDownload = isDownloadAllowed(request, frameName);
            for (int i = 0; i < files.length; i++) {
                boolean directory = files[i].isDirectory();
                if (directory && !bCanDownload)
                    continue;
                // The FileInfo fields are filled by role, not by name: label gets the file name,
                // mimeType the type text, name the icon, path the date text, target the requested
                // folder, and enabled marks a directory.
                FileInfo fi = new FileInfo();
                fi.setLabel(files[i].getName());
                fi.setMimeType(getFileType(files[i]));
                fi.setName(getIconName(files[i], iDepthBase));
                fi.setPath(getLastModifiedText(files[i]));
                fi.setTarget(startingPath);
                fi.setLastModified(files[i].lastModified());
                fi.setEnabled(directory);
                if (directory) {
                    // Directories get a fixed decoded text in the permissions slot and a size of
                    // 0.
                    fi.setPermissions(StringDecoder.decode(""));
                    fi.setSize(0L);
                } else {
                    // The formatted size text goes into the permissions slot. The second setSize
                    // replaces the file length with getDepthLevel's value, which is 0 in this
                    // class.
                    fi.setPermissions(getFormattedSize(files[i]));
                    fi.setSize(files[i].length());
                    fi.setSize(getDepthLevel(request, files[i]));
                }
                list.add(fi);
            }

            // Sorting uses FileInfo's natural order, so FileInfo must be Comparable or the raw
            // list throws ClassCastException here.
            Collections.sort(list);
            long t1 = System.currentTimeMillis();
            LoggingFW.log(10000, "", StringDecoder.decode("") + FileUtils.formatDuration(t1 - t0) + StringDecoder.decode("")
                    + list.size() + StringDecoder.decode("") + dir.getPath());

            // The session keeps the absolute folder and the frame of the last listing that
            // succeeded; failed listings leave the earlier values in place.
            request.getSession().setAttribute("", dir.getAbsolutePath());
            request.getSession().setAttribute("", frameName);

            // Audit code 3 marks a folder listing; the other methods use 4 delete, 5 rename, 6
            // copy, 7 paste, 8 cut, 9 zip, 10 unzip, 14 failure, 15 folder tree and 16 new folder.
            AuditLogger.getInstance().logRequest(request, 3, dir.getPath());
            return (FileInfo[]) list.toArray(new FileInfo[0]);
        }

        // Reached when the folder does not exist or is not a directory; logged at warning level
        // 30000 before null is returned.
        LoggingFW.log(30000, this, StringDecoder.decode("") + startingPath);
        long t1 = System.currentTimeMillis();
        LoggingFW.log(10000, "", StringDecoder.decode("") + FileUtils.formatDuration(t1 - t0) + StringDecoder.decode(""));
        return null;
    }

    @Override
    public String renameItem(HttpServletRequest request, String frameName, String filePath, String oldName, String newName) {
        return null;
    }

    /**
     * Creates a filename filter. Returns null when no search pattern is given, meaning that
     * everything is listed. Subclasses may override this to use their own filter.
     */
    protected FilenameFilter createFilenameFilter(HttpServletRequest request, String frameName, String startingPath, File file, String searchPattern) {
        // A null or empty pattern yields null, which listEntries and searchFiles read as "match
        // everything"; any other pattern is turned into a filter by LineParser.
        if (searchPattern != null && searchPattern.length() > 0)
            return new LineParser().parse(searchPattern);
        return null;
    }

    /**
     * Deletes the item and returns the number of files and the space freed.
     */
    protected FlaggedValue getItemInfo(HttpServletRequest request, String frameName, File item) {
        // Despite its name, this deletes the item. A directory goes to deleteFiltered with no
        // filter, and that result, which joinValues counts as a failure when it is null, is
        // returned unchanged.
        if (item.isDirectory()) {
            FileFilter filter = null;
            return com.velronia.commons.util.FileUtils.deleteFiltered(item, filter);
        }
        // A plain file starts with a count of 1 and its length. Both are set back to 0 when
        // File.delete fails, so joinValues sees getTotalFiles() == 0 and counts a failure.
        FlaggedValue iid = new FlaggedValue(1, item.length());
        iid.setEnabled(true);
        if (!item.delete()) {
            iid.setTotalBytes(0L);
            iid.setTotalFiles(0);
        }
        return iid;
    }

    /**
     * Returns a file name that does not exist yet. It will try 100 times.
     */
    protected File getUniqueFile(File file) {
        // A name that is still free is returned unchanged; null comes back when no free candidate
        // is found in the loop.
        if (!file.exists())
            return file;
        new File(file.getParent(), file.getName());
        for (int i = 0; i < 100; i++) {
            File candidate = new File(file.getParent(), StringDecoder.decode("") + file.getName());
            if (!candidate.exists())
                return candidate;
        }
        return null;
    }

    /**
     * Both path parts are checked with isSafePath, then base, folder and item are joined with
     * File(parent, child), unlike getUploadFile, which concatenates strings.
     */
    public File resolveTargetFile(HttpServletRequest request, String frameName, String startingPath, String item) {
        if (!isSafePath(request, startingPath))
            return null;

        if (!isSafePath(request, frameName))
            return null;

        File base = getBaseDirectory(request, frameName);
        File dir = new File(base, startingPath);
        return new File(dir, item);
    }

    /**
     * Checks whether the root named by frameName grants the required flag.
     */
    protected boolean hasPermission(HttpServletRequest request, String frameName, int requiredFlag) {
        // A null frame never has a permission.
        if (frameName == null)
            return false;

        // A trailing decoded suffix is stripped so the frame name matches the names of the roots
        // from listRoots.
        if (frameName.endsWith(StringDecoder.decode("")))
            frameName = frameName.substring(0, frameName.length() - 1);

        try {
            // The first root whose name equals the frame decides. The flags asked for in this
            // class are 4 delete, 8 rename, 16 clipboard, 32 new folder and 64 zip or unzip.
            Permissions[] roots = listRoots(request);
            if (roots == null)
                return false;
            for (int i = 0; i < roots.length; i++) {
                if (roots[i].getName().equals(frameName)) {
                    return roots[i].hasFlags(requiredFlag);
                }
            }
            return false;
        } catch (ServiceException ee) {
        }

        return false;
    }

    /**
     * Gives the lowercase text after the last dot, and "" when there is no dot: "report.TAR.GZ"
     * gives "gz", ".profile" gives "profile", and "name." gives "".
     */
    protected String getFileExtension(File file) {
        String name = file.getName();
        int i;
        if ((i = name.lastIndexOf('.')) == -1)
            return "";
        return name.substring(i + 1).toLowerCase();
    }

    /**
     * Creates zip file
     */
    @Override
    public String buildUrls(HttpServletRequest request, String frameName, String startingPath, String zipFileName, String[] fileNames) throws ServiceException {
        // Builds a zip archive of the selected names. Every path argument is checked first, and
        // each rejected path is audited with code 9 and answered with "".
        checkRequest(request);

        if (!isSafePath(request, startingPath)) {
            AuditLogger.getInstance().logRequest(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + startingPath);
            return "";
        }

        if (!isSafePath(request, frameName)) {
            AuditLogger.getInstance().logRequest(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + startingPath);
            return "";
        }

        File baseFolder = getUploadFile(request, frameName, startingPath);
        if (!isSafePath(request, baseFolder.getPath())) {
            AuditLogger.getInstance().logRequest(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + startingPath);
            return "";
        }

        // A missing source folder gives a decoded message instead of an empty archive.
        if (!baseFolder.exists())
            return StringDecoder.decode("");

        // All selected names are checked before anything is written, so a single bad name stops
        // the whole request.
        if (fileNames != null && fileNames.length > 0) {
            for (int i = 0; i < fileNames.length; i++) {
                if (!isSafePath(request, fileNames[i])) {
                    AuditLogger.getInstance().logRequest(request, 9,
                            StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + FileUtils.join(fileNames, StringDecoder.decode("")));
                    return "";
                }
            }
        }

        // A name without the temp prefix writes into the user's folder and needs flag 64 on the
        // root; a name with the prefix skips this check and is written to the temp folder.
        if (!zipFileName.startsWith("") && !hasPermission(request, frameName, 64))
            return "";

        boolean bDelete = false;
        if (zipFileName.startsWith("")) {
            // The archive goes to the temp folder
            bDelete = true;
            // The prefix is cut off before the name is used, and onPrepare lets a subclass act on
            // the selection before the temp archive is built.
            zipFileName = zipFileName.substring("".length());
            onPrepare(request, frameName, startingPath, fileNames);
        }

        // The name is checked again after the prefix is removed, so the check applies to the form
        // that becomes the archive file name.
        if (!isSafePath(request, zipFileName))
            return StringDecoder.decode("");

        // With no selected names no archive is made and the decoded message at the end is
        // returned.
        if (fileNames != null && fileNames.length != 0) {
            File zip;
            if (bDelete)
                zip = new File(getTempFolder(), request.getSession().getId() + "" + zipFileName);
            else
                zip = new File(baseFolder, zipFileName);

            try {
                ZipArchive zipper = new ZipArchive(zip.getAbsolutePath(), true);
                // Relative paths together with setBasePath make entry names relative to the folder
                // that holds the selection.
                zipper.setRelativePaths(true);

                boolean bScratchFolder = false;
                File baseFolderUsed;
                // getBaseDirectory3 may return another folder for a temp archive; only when it
                // returns a different object is that folder treated as scratch and deleted after
                // the archive is finished.
                if (bDelete) {
                    if ((baseFolderUsed = getBaseDirectory3(request, frameName, baseFolder, fileNames)) != baseFolder)
                        bScratchFolder = true;
                } else {
                    baseFolderUsed = baseFolder;
                }
                zipper.setBasePath(baseFolderUsed.getAbsolutePath());

                for (int i = 0; i < fileNames.length; i++) {
                    File nextFile = new File(baseFolderUsed, fileNames[i]);
                    LoggingFW.log(10000, "", StringDecoder.decode("") + nextFile.getAbsolutePath() + StringDecoder.decode(""));
                    // Directories are added with a filter that drops two fixed names and passes
                    // every other entry to the acceptFile hook.
                    if (nextFile.isDirectory()) {
                        zipper.addDirectory(nextFile.getAbsolutePath(), new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                if (name != null && (name.equals(StringDecoder.decode("")) || name.equals("")))
                                    return false;

                                return FileBrowser.this.acceptFile(dir, name);
                            }
                        });
                    } else {
                        zipper.addFile(nextFile.getAbsolutePath() + FileUtils.FILE_SEPARATOR);
                    }
                }

                // The archive is finished before the scratch folder is deleted, because the
                // entries are still read from it up to this point.
                zipper.finishArchive();

                if (bScratchFolder)
                    com.velronia.commons.util.FileUtils.deleteRecursively(baseFolderUsed);

                AuditLogger.getInstance().logRequest(request, 9,
                        StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + FileUtils.join(fileNames, StringDecoder.decode("")));
                // null means success; every other return value of this method is a message for the
                // user.
                return null;
            } catch (ErrorCodeException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
                return StringDecoder.decode("");
            } catch (IOException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
                return StringDecoder.decode("");
            } catch (AppCheckedException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
                return StringDecoder.decode("");
            }
        }
        return StringDecoder.decode("");
    }

    /**
     * Extracts a zip file into its parent folder.
     */
    @Override
    public String fetchContent(HttpServletRequest request, String frameName, String startingPath, String item) throws ServiceException {
        // Unpacks an archive into the folder that holds it. Folder existence, flag 64, isBlocked
        // and the path checks all run before the archive is opened.
        checkRequest(request);

        File baseFolder = getUploadFile(request, frameName, startingPath);
        if (!baseFolder.exists())
            return StringDecoder.decode("");

        if (!hasPermission(request, frameName, 64))
            return StringDecoder.decode("");

        if (isBlocked(request, frameName))
            return StringDecoder.decode("");

        if (isSafePath(request, startingPath) && isSafePath(request, item)) {
            if (!isSafePath(request, frameName))
                return StringDecoder.decode("");

            // Built by string concatenation with an explicit separator, so item is taken relative
            // to the base folder.
            String zipPath = baseFolder.getAbsolutePath() + FileUtils.FILE_SEPARATOR + item;
            try {
                // Every entry is checked before extraction starts, so an archive with an entry
                // such as "../x" is refused without writing any file.
                if (!entriesStayInside(new File(zipPath), baseFolder)) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + item);
                    return StringDecoder.decode("") + item + StringDecoder.decode("");
                }
                // extractAll returns the number of extracted entries, which picks the message: one
                // text for 0, one for 1, and a text with the number for more.
                int count = ZipArchive.extractAll(zipPath, baseFolder.getAbsolutePath() + FileUtils.FILE_SEPARATOR);
                // The audit entry (code 10) is written after extraction and before the count is
                // looked at, so an archive with no entries is also audited.
                AuditLogger.getInstance().logRequest(request, 10, StringDecoder.decode("") + item);
                switch (count) {
                case 0:
                    return StringDecoder.decode("");
                case 1:
                    return StringDecoder.decode("");
                default:
                    return StringDecoder.decode("") + count + StringDecoder.decode("");
                }
            } catch (ErrorCodeException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
                return StringDecoder.decode("") + item + StringDecoder.decode("");
            } catch (IOException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
                return StringDecoder.decode("") + item + StringDecoder.decode("");
            }
        }
        return StringDecoder.decode("");
    }

    /**
     * Returns true when every entry of the archive resolves to a location inside the folder.
     */
    private boolean entriesStayInside(File zipFile, File folder) throws IOException {
        // The canonical base gets a trailing separator so that a sibling such as
        // "/data/uploads2/x" does not pass as being inside "/data/uploads".
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        // ISO-8859-1 maps every byte to a character, so entry names in any encoding can be read
        // without a decoding error.
        ZipFile zip = new ZipFile(zipFile, StandardCharsets.ISO_8859_1);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                // Backslashes become slashes so that names written with Windows separators, such
                // as "..\\x", are resolved like "../x".
                String name = entries.nextElement().getName().replace('\\', '/');
                // getCanonicalPath resolves "." and ".." segments and symbolic links, so the test
                // is made on the real target location.
                String path = new File(folder, name).getCanonicalPath();
                // The second test accepts an entry that resolves to the folder itself, such as
                // "./", whose canonical path lacks the trailing separator.
                if (!path.startsWith(base) && !(path + File.separator).equals(base))
                    return false;
            }
        } finally {
            // Closed in finally, so the file handle is released on the early false return and when
            // reading an entry throws.
            zip.close();
        }
        return true;
    }

    @Override
    public ItemBundle findUser(HttpServletRequest request, String frameName, String startingPath, String item) {
        // Builds a menu of fixed StatusInfo entries whose numbers run from Integer.MAX_VALUE down:
        // 3 entries normally, 10 when the item starts with the decoded prefix, and only that case
        // sets the menu enabled.
        ItemBundle menu = new ItemBundle();
        menu.setLabel(item);
        StatusInfo[] items;
        if (item.startsWith(StringDecoder.decode(""))) {
            menu.setCount(10);
            items = new StatusInfo[10];
            menu.setEnabled(true);
        } else {
            menu.setCount(3);
            items = new StatusInfo[3];
        }
        items[0] = new StatusInfo(Integer.MAX_VALUE, StringDecoder.decode(""), StringDecoder.decode(""));
        items[1] = new StatusInfo(15, StringDecoder.decode(""), StringDecoder.decode(""));
        items[2] = new StatusInfo(14, StringDecoder.decode(""), StringDecoder.decode(""));
        // The same test as above, so entries 3 to 9 are only written when the array was made with
        // ten slots.
        if (item.startsWith(StringDecoder.decode(""))) {
            items[3] = new StatusInfo(13, StringDecoder.decode(""), StringDecoder.decode(""));
            items[4] = new StatusInfo(12, StringDecoder.decode(""), StringDecoder.decode(""));
            items[5] = new StatusInfo(11, StringDecoder.decode(""), StringDecoder.decode(""));
            items[6] = new StatusInfo(10, StringDecoder.decode(""), StringDecoder.decode(""));
            items[7] = new StatusInfo(9, StringDecoder.decode(""), StringDecoder.decode(""));
            items[8] = new StatusInfo(8, StringDecoder.decode(""), StringDecoder.decode(""));
            items[9] = new StatusInfo(7, StringDecoder.decode(""), StringDecoder.decode(""));
        }
        menu.setItems(items);
        return menu;
    }

    @Override
    public UploadResult getChunk(HttpServletRequest request, String frameName, String startingPath, String searchPattern, String contentText, long fromDate, long toDate) {
        // A null path becomes empty, which getUploadFile maps to the frame's base folder.
        if (startingPath == null)
            startingPath = "";
        UploadResult result = new UploadResult();
        result.setPath("");
        result.setMessage(StringDecoder.decode(""));
        // Text to look for inside files chooses searchContents, which returns null in this class;
        // otherwise the search matches by name and date only.
        if (contentText != null && !contentText.isEmpty()) {
            result.setFiles(searchContents(request, frameName, startingPath, searchPattern, contentText, fromDate, toDate));
        } else {
            result.setFiles(searchFiles(request, frameName, startingPath, searchPattern, fromDate, toDate));
            List found;
            // The status becomes the size of the file list found in the session, and the early
            // return leaves the message and path as set above.
            if ((found = (List) request.getSession().getAttribute("")) != null) {
                result.setStatus(found.size());
                return result;
            }
        }
        return result;
    }

    /**
     * Puts the selected items on the clipboard for a later paste.
     */
    @Override
    public String buildPath(boolean copy, HttpServletRequest request, String frameName, String startingPath, String[] fileNames) throws ServiceException {
        // Puts the selection on the clipboard for a later paste; needs flag 16, and every path
        // argument must pass isSafePath.
        checkRequest(request);
        if (!hasPermission(request, frameName, 16))
            return "";
        if (!isSafePath(request, startingPath))
            return "";
        if (!isSafePath(request, frameName))
            return "";
        if (fileNames != null && fileNames.length > 0) {
            for (int i = 0; i < fileNames.length; i++) {
                if (!isSafePath(request, fileNames[i]))
                    return "";
            }
        }
        if (fileNames != null && fileNames.length != 0) {
            StringBuffer missing = new StringBuffer();
            String folder = getUploadFile(request, frameName, startingPath).getAbsolutePath();
            CopyFileHolder clipboard = new CopyFileHolder(copy);
            // A trailing separator is added because the file names are appended by string
            // concatenation.
            if (!folder.endsWith(FileUtils.FILE_SEPARATOR))
                folder = folder + FileUtils.FILE_SEPARATOR;
            for (int i = 0; i < fileNames.length; i++) {
                File file;
                // Only names that exist are put on the clipboard; the others are collected for the
                // reply.
                if ((file = new File(folder + fileNames[i])).exists()) {
                    clipboard.addASourceFile(file);
                } else {
                    missing.append(fileNames[i]).append(StringDecoder.decode(""));
                }
            }
            // A clipboard with at least one file replaces the one in the session, so only the
            // latest copy or cut can be pasted.
            if (clipboard.getSourceFileNames().size() > 0)
                request.getSession().setAttribute("", clipboard);
            // Missing names are audited with code 14 and returned, even though the found files are
            // already on the clipboard.
            if (missing.length() > 0) {
                AuditLogger.getInstance().logRequest(request, 14, missing.toString());
                return missing.toString();
            }
            // A single name gets a fixed message and no audit entry; several names are audited as
            // a copy (6) or a cut (8) and answered with the count first.
            if (fileNames.length == 1)
                return StringDecoder.decode("");
            if (copy) {
                AuditLogger.getInstance().logRequest(request, 6, clipboard.toString());
            } else {
                AuditLogger.getInstance().logRequest(request, 8, clipboard.toString());
            }
            return fileNames.length + StringDecoder.decode("");
        }
        return StringDecoder.decode("");
    }

    /**
     * Hook for archive building; returning false leaves the entry out of a zipped directory.
     */
    protected boolean acceptFile(File dir, String name) {
        return true;
    }

    /**
     * A directory gets a fixed icon. A file gets an icon whose name is built from its extension
     * when that icon file exists, and a default icon otherwise; the depth is not used here.
     */
    protected String getIconName(File file, int depth) {
        if (file.isDirectory())
            return StringDecoder.decode("");
        String ext = getFileExtension(file);
        File icon;
        if ((icon = new File(StringDecoder.decode("") + ext.toLowerCase() + StringDecoder.decode(""))).exists())
            return StringDecoder.decode("") + icon.getName();
        return StringDecoder.decode("");
    }

    /**
     * Returns the sub folders of a folder.
     */
    @Override
    public NamedEntry[] listFolders(HttpServletRequest request, String frameName, String startingPath) throws ServiceException {
        // Lists only the sub folders, for the folder tree. Both path arguments and the joined path
        // are checked as in listEntries.
        checkRequest(request);
        if (!isSafePath(request, startingPath))
            return null;
        if (!isSafePath(request, frameName))
            return null;
        File dir = getUploadFile(request, frameName, startingPath);
        if (!isSafePath(request, dir.getPath()))
            return null;
        if (dir.exists() && dir.isDirectory()) {
            LoggingFW.log(10000, "", StringDecoder.decode("") + dir.getAbsolutePath());
            File[] files;
            // The FileFilter keeps only directories, so plain files never show up in the tree.
            if ((files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            })) == null)
                return null;
            List list = new ArrayList(files.length);
            for (int i = 0; i < files.length; i++) {
                NamedEntry entry = new NamedEntry();
                entry.setLabel(files[i].getName());
                list.add(entry);
            }
            // Sorting uses NamedEntry's natural order, so NamedEntry must be Comparable.
            Collections.sort(list);
            AuditLogger.getInstance().logRequest(request, 15, dir.getPath());
            return (NamedEntry[]) list.toArray(new NamedEntry[0]);
        }
        // A missing folder is audited as a failure (14) and logged as a warning before null is
        // returned.
        AuditLogger.getInstance().logRequest(request, 14, StringDecoder.decode("") + dir.getPath());
        LoggingFW.log(30000, this, StringDecoder.decode("") + startingPath);
        return null;
    }

    /**
     * Returns the search results kept in the session.
     */
    protected FileInfo[] searchRangeFiles(HttpServletRequest request, String frameName, String startingPath, String searchPattern) throws ServiceException {
        // Removes the search prefix from the path; the first form also skips one more character
        // after the prefix, so the rest is a normal relative path.
        if (startingPath.startsWith(StringDecoder.decode(""))) {
            startingPath = startingPath.substring("".length() + 1);
        } else if (startingPath.startsWith("")) {
            startingPath = startingPath.substring("".length());
        }
        File dir = getUploadFile(request, frameName, startingPath);
        // Builds entries from the file list kept in the session rather than reading the disk
        // again.
        return buildFileInfos(request, startingPath, (List) request.getSession().getAttribute(""), dir);
    }

    @Override
    public String getEntryName(HttpServletRequest request, String frameName, int code) throws ServiceException {
        return StringDecoder.decode("");
    }

    @Override
    public void reset() {
    }

    /**
     * Content search returns null here, so getChunk then sends no files.
     */
    protected FileInfo[] searchContents(HttpServletRequest request, String frameName, String startingPath, String searchPattern, String contentText, long fromDate, long toDate) {
        return null;
    }

    /**
     * Hook called before a temp archive is built.
     */
    protected void onPrepare(HttpServletRequest request, String frameName, String startingPath, String[] fileNames) {
    }

    /**
     * Gives "" for directories and extensionless files, and otherwise the extension followed by a
     * decoded suffix.
     */
    protected String getFileType(File file) {
        if (file.isDirectory())
            return "";
        String ext;
        if ((ext = getFileExtension(file)).isEmpty())
            return "";
        return ext + StringDecoder.decode("");
    }

    /**
     * Returning the given folder means buildUrls treats no folder as scratch and deletes nothing.
     */
    protected File getBaseDirectory3(HttpServletRequest request, String frameName, File baseFolder, String[] fileNames) {
        return baseFolder;
    }

    protected String getLastModifiedText(File file) {
        return FileUtils.formatDate(file.lastModified());
    }

    /**
     * Deletes files and folders
     */
    @Override
    public String joinValues(HttpServletRequest request, String frameName, String startingPath, String[] fileNames) throws ServiceException {
        // Deletes the selected names; needs flag 4. All path arguments are checked before the
        // first deletion.
        checkRequest(request);
        if (!hasPermission(request, frameName, 4))
            return "";
        if (!isSafePath(request, startingPath))
            return "";
        if (!isSafePath(request, frameName))
            return "";
        if (fileNames != null && fileNames.length > 0) {
            for (int i = 0; i < fileNames.length; i++) {
                if (!isSafePath(request, fileNames[i]))
                    return "";
            }
        }
        if (fileNames != null && fileNames.length != 0) {
            int total = fileNames.length;
            long freed = 0L;
            int deleted = 0;
            int failed = 0;
            for (int i = 0; i < total; i++) {
                // Each name is resolved below the current folder; getUploadFile is called again
                // for every name.
                File file = new File(getUploadFile(request, frameName, startingPath), fileNames[i]);
                LoggingFW.log(10000, "", StringDecoder.decode("") + file.getAbsolutePath());
                // A directory counts as failed only when getItemInfo returns null; otherwise its
                // file count and byte total from deleteFiltered are added.
                if (file.isDirectory()) {
                    FlaggedValue info;
                    if ((info = getItemInfo(request, frameName, file)) == null) {
                        failed++;
                    } else {
                        freed += info.getTotalBytes();
                        deleted += info.getTotalFiles();
                    }
                } else {
                    FlaggedValue info;
                    // A plain file counts as deleted only when getItemInfo reports at least one
                    // file, because that count is set to 0 when File.delete fails.
                    if ((info = getItemInfo(request, frameName, file)) != null && info.getTotalFiles() > 0) {
                        deleted++;
                        freed += info.getTotalBytes();
                    } else {
                        failed++;
                    }
                }
            }
            // The hook gets the totals before the reply is chosen, so it also hears about partly
            // failed requests.
            onItemsDeleted(request, frameName, freed, deleted);
            String hint = StringDecoder.decode("");
            // Exactly one failure gives a short message; more give a message with the failed count
            // and the total, so 2 failures out of 5 names yields the values 2 and 5.
            if (failed == 1)
                return StringDecoder.decode("") + hint;
            if (failed > 1)
                return StringDecoder.decode("") + failed + StringDecoder.decode("") + total + StringDecoder.decode("") + hint;
            FileUtils.join(fileNames, StringDecoder.decode(""));
            // Only a request without any failure is audited as a delete (code 4), and null means
            // success.
            AuditLogger.getInstance().logRequest(request, 4, FileUtils.join(fileNames, StringDecoder.decode("")));
            return null;
        }
        return StringDecoder.decode("");
    }

    /**
     * No-op in this class; every public entry point that calls it lets a subclass reject the
     * request by throwing ServiceException.
     */
    protected void checkRequest(HttpServletRequest request) throws ServiceException {
    }

    /**
     * Turns a list of found files into entries below the base folder.
     */
    protected FileInfo[] buildFileInfos(HttpServletRequest request, String parentPath, List<File> files, File baseDir) {
        // The seen set lets a folder that holds several found files appear only once.
        List list = new ArrayList();
        Set seen = new HashSet();
        int iDepthBase = request.getAttribute(StringDecoder.decode("")) == null ? 0
                : FileUtils.parseInt((String) request.getAttribute(StringDecoder.decode("")), 0);
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            File file;
            // A file without a parent, such as a file system root, cannot be shown below a folder
            // and is skipped.
            if ((file = (File) iterator.next()).getParentFile() == null)
                continue;
            int depth;
            // relativeDepth returns -1 for a file that is not below the base folder; such files
            // are logged and left out.
            if ((depth = com.velronia.commons.util.FileUtil.relativeDepth(file, baseDir)) == -1) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + baseDir);
                continue;
            }
            if (depth > 0) {
                // Show the top level folder that holds the file only once
                file = com.velronia.commons.util.FileUtil.ancestorAt(file, depth - 1);
                if (seen.contains(file))
                    continue;
                seen.add(file);
            }
            // The fields are filled the same way as in listEntries, so search results and normal
            // listings look alike to the client.
            FileInfo fi = new FileInfo();
            boolean directory = file.isDirectory();
            fi.setLabel(file.getName());
            fi.setMimeType(getFileType(file));
            fi.setName(getIconName(file, iDepthBase));
            fi.setPath(getLastModifiedText(file));
            fi.setTarget(parentPath);
            fi.setLastModified(file.lastModified());
            fi.setEnabled(directory);
            if (directory) {
                fi.setPermissions(StringDecoder.decode(""));
                fi.setSize(0L);
            } else {
                // As in listEntries, getDepthLevel's value replaces the file length in the size
                // field.
                fi.setSize(file.length());
                fi.setPermissions(getFormattedSize(file));
                fi.setSize(getDepthLevel(request, file));
            }
            list.add(fi);
        }
        Collections.sort(list);
        return (FileInfo[]) list.toArray(new FileInfo[0]);
    }

    @Override
    public String buildLinks(HttpServletRequest request, String frameName, String startingPath, String[] fileNames) throws ServiceException {
        return StringDecoder.decode("");
    }

    /**
     * Returns the path of an item relative to the base directory of the frame.
     */
    @Override
    public String getTemplate(HttpServletRequest request, String frameName, String item) throws ServiceException {
        // Gives the path of an item relative to the frame root. Both arguments are checked, and a
        // fixed prefix is added when the item lacks it.
        checkRequest(request);
        if (item != null && !item.isEmpty()) {
            if (!isSafePath(request, item))
                return "";
            if (!isSafePath(request, frameName))
                return "";
            if (!item.startsWith("") && !item.startsWith(StringDecoder.decode("")))
                item = "" + item;
            File file;
            // A missing item gives null, while an empty or null item gives "".
            if (!(file = getUploadFile(request, frameName, item)).exists())
                return null;
            try {
                String canonicalPath = file.getCanonicalPath();
                String rootPath;
                // A canonical root at least as long as the item's canonical path means the item is
                // not below the root, and null is returned.
                if ((rootPath = getBaseDirectory(request, frameName).getCanonicalPath()).length() >= canonicalPath.length()) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + frameName + StringDecoder.decode("") + item);
                    return null;
                }
                // Strips the root: root "/srv/files" and item "/srv/files/a/b.txt" give
                // "/a/b.txt".
                return canonicalPath.substring(rootPath.length());
            } catch (IOException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
                return null;
            }
        }
        return "";
    }

    /**
     * Pastes the items of the clipboard into a folder.
     */
    @Override
    public TaskBatch mergeSettings(HttpServletRequest request, String frameName, String startingPath, TaskBatch batch) throws ServiceException {
        // Pastes the clipboard into the current folder. Each refusal comes back as a new TaskBatch
        // of type 3 with a message instead of an exception.
        checkRequest(request);
        if (!isSafePath(request, startingPath)) {
            TaskBatch result = new TaskBatch();
            result.setType(3);
            result.setMessage("");
            return result;
        }
        if (!isSafePath(request, frameName)) {
            TaskBatch result = new TaskBatch();
            result.setType(3);
            result.setMessage("");
            return result;
        }
        if (!hasPermission(request, frameName, 16)) {
            TaskBatch result = new TaskBatch();
            result.setType(3);
            result.setMessage("");
            return result;
        }
        if (isBlocked(request, frameName)) {
            TaskBatch result = new TaskBatch();
            result.setType(3);
            result.setMessage("");
            return result;
        }
        CopyFileHolder clipboard;
        // Without a clipboard in the session there is nothing to paste, and the batch carries a
        // decoded explanation.
        if ((clipboard = (CopyFileHolder) request.getSession().getAttribute("")) == null) {
            TaskBatch result = new TaskBatch();
            result.setType(3);
            result.setMessage(StringDecoder.decode(""));
            return result;
        }
        // A null batch starts a paste: fillTaskItems makes one TaskItem per clipboard file and
        // pasteItems runs with that fresh batch. A batch sent back by the client carries per-item
        // choices and is used as it is.
        if (batch == null) {
            TaskBatch result = new TaskBatch();
            fillTaskItems(result, clipboard.getSourceFileNames());
            pasteItems(result, clipboard, getUploadFile(request, frameName, startingPath));
            // The clipboard stays in the session after the paste, so the same selection can be
            // pasted again.
            AuditLogger.getInstance().logRequest(request, 7, clipboard.toString());
            return result;
        }
        pasteItems(batch, clipboard, getUploadFile(request, frameName, startingPath));
        AuditLogger.getInstance().logRequest(request, 7, clipboard.toString());
        return batch;
    }

    @Override
    public ItemSelection getAccountInfo(HttpServletRequest request, String frameName) {
        // A frame with the prefix gets only a title; every other frame gets two fixed choices with
        // the selection set.
        ItemSelection options = new ItemSelection();
        if (frameName.startsWith("")) {
            options.setTitle(StringDecoder.decode(""));
            return options;
        }
        options.setItems(new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
        options.setSelected(true);
        return options;
    }

    @Override
    public String formatRecords(HttpServletRequest request, String[] items, String recipient, String note, String[] senders) {
        // Writes the values to standard output and returns null; it reads senders[0] and items[0],
        // so both arrays need at least one element.
        System.out.println(senders[0] + StringDecoder.decode("") + items[0] + StringDecoder.decode("") + recipient
                + StringDecoder.decode("") + note + StringDecoder.decode(""));
        return null;
    }

    /**
     * A '$' in the path is treated as a separator before validating it.
     */
    protected boolean isSafePath(HttpServletRequest request, String path) {
        // null counts as safe, so callers that cannot take null must test for it themselves.
        if (path == null)
            return true;
        int index;
        // Only the first '$' is replaced: "a$b$c" is checked as "a/b$c".
        if ((index = path.indexOf('$')) >= 0) {
            char[] chars = path.toCharArray();
            chars[index] = '/';
            path = new String(chars);
        }
        return com.velronia.commons.util.FileUtil.isValidPath(path);
    }

    /**
     * The temp folder is made with mkdirs when it does not exist yet.
     */
    protected File getTempFolder() {
        File folder;
        if (!(folder = new File(StringDecoder.decode(""))).exists())
            folder.mkdirs();
        return folder;
    }

    /**
     * Hook whose value ends up as the size of each listed file.
     */
    protected int getDepthLevel(HttpServletRequest request, File file) {
        return 0;
    }

    /**
     * Hook called by joinValues with the bytes freed and the number of files deleted.
     */
    protected void onItemsDeleted(HttpServletRequest request, String frameName, long freedSize, int deletedCount) {
    }

    /**
     * Deletes the files directly in the folder whose names match the decoded regular expression;
     * sub folders are not searched, and files that cannot be deleted stay.
     */
    protected void cleanTempFiles(File folder) {
        if (folder != null && folder.exists()) {
            FileNameFilter filter = new FileNameFilter();
            filter.setUseRegex(true);
            filter.addIncludePattern(StringDecoder.decode(""));
            File[] files;
            if ((files = folder.listFiles(filter)) != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Hook read by listEntries, which hides folders when it is false, and by getPathPrefix, which
     * then refuses to make a folder.
     */
    protected boolean isDownloadAllowed(HttpServletRequest request, String frameName) {
        return true;
    }

    /**
     * Three prefixes of the frame name each select a canonical root folder. An IOException or a
     * frame that matches none of them gives a default folder that is not made canonical.
     */
    protected File getBaseDirectory(HttpServletRequest request, String frameName) {
        try {
            if (frameName.startsWith(StringDecoder.decode("")))
                return new File(StringDecoder.decode("")).getCanonicalFile();
            if (frameName.startsWith(StringDecoder.decode("")))
                return new File(StringDecoder.decode("")).getCanonicalFile();
            if (frameName.startsWith(StringDecoder.decode("")))
                return new File(StringDecoder.decode("")).getCanonicalFile();
        } catch (IOException e) {
        }
        return new File(StringDecoder.decode(""));
    }

    @Override
    public UploaderOptions handleRequest(HttpServletRequest request, HttpServletResponse response) {
        // Gives fixed uploader settings; the request and response are not read.
        UploaderOptions settings = new UploaderOptions();
        settings.setTitle(StringDecoder.decode(""));
        settings.setServerUrl(StringDecoder.decode(""));
        settings.setBaseName(StringDecoder.decode(""));
        settings.setPrefix(StringDecoder.decode(""));
        settings.setFieldName(StringDecoder.decode(""));
        settings.setFileFilter(StringDecoder.decode(""));
        settings.setDragDrop(true);
        settings.setShowList(true);
        settings.setResumable(false);
        settings.setAllowEdit(true);
        settings.setConfirmRemove(false);
        settings.setExtensions(new String[] { StringDecoder.decode("") });
        settings.setVisibleButtons(true);
        settings.setShowSize(true);
        return settings;
    }

    /**
     * Copies or moves the clipboard items into the target folder and records the outcome in the batch.
     */
    protected void pasteItems(TaskBatch batch, CopyFileHolder clipboard, File targetDir) {
        // The batch type is read once before the loop, so a type set during the loop does not
        // change which branch later files take.
        List list = clipboard.getSourceFileNames();
        int status = batch.getType();
        for (int i = 0; i < list.size(); i++) {
            // The target has the source's own name inside the target folder.
            File target = new File(targetDir.getAbsolutePath() + FileUtils.FILE_SEPARATOR + ((File) list.get(i)).getName());
            TaskItem item;
            // A clipboard file with no matching TaskItem ends the paste with type 3, and the
            // remaining files are not handled.
            if ((item = batch.findItem(((File) list.get(i)).getName())) == null) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
                batch.appendMessage(StringDecoder.decode(""));
                batch.setType(3);
                break;
            }
            // When the name is free the file or folder is copied and marked 4; for a cut, the
            // source is then deleted, and a delete that fails is not reported.
            if (!target.exists()) {
                try {
                    LoggingFW.log(10000, "", StringDecoder.decode(""));
                    if (((File) list.get(i)).isDirectory()) {
                        FileUtils.copyDirectory((File) list.get(i), target, null, true);
                        item.setStatus(4);
                    } else {
                        FileUtils.copyFile((File) list.get(i), target);
                        item.setStatus(4);
                    }
                    LoggingFW.log(10000, "", StringDecoder.decode("") + ((File) list.get(i)).getAbsolutePath()
                            + StringDecoder.decode("") + target.getAbsolutePath());
                    if (!clipboard.isForCopy())
                        ((File) list.get(i)).delete();
                } catch (IOException e) {
                    batch.appendMessage(e.getMessage());
                }
            } else if (target.exists() && status == 0) {
                LoggingFW.log(10000, "", StringDecoder.decode(""));
                batch.setType(2);
            } else if (target.exists() && item.getStatus() == 2) {
                try {
                    LoggingFW.log(10000, "", StringDecoder.decode(""));
                    // Pasting into the folder that holds the source gives a target equal to the
                    // source, so a copy under a free name is made instead.
                    if (!target.equals(list.get(i))) {
                        if (((File) list.get(i)).isDirectory()) {
                            if (target.exists())
                                com.velronia.commons.util.FileUtils.deleteRecursively(target);
                            FileUtils.copyDirectory((File) list.get(i), target, null, true);
                            item.setStatus(4);
                        } else {
                            if (target.exists())
                                target.delete();
                            FileUtils.copyFile((File) list.get(i), target);
                            item.setStatus(4);
                        }
                    } else {
                        // Pasting onto itself makes a copy under a new name
                        File copy = getUniqueFile(target);
                        if (((File) list.get(i)).isDirectory()) {
                            if (copy.exists())
                                com.velronia.commons.util.FileUtils.deleteRecursively(copy);
                            FileUtils.copyDirectory((File) list.get(i), copy, null, true);
                            item.setStatus(4);
                        } else {
                            if (copy.exists())
                                copy.delete();
                            FileUtils.copyFile((File) list.get(i), copy);
                            item.setStatus(4);
                        }
                    }
                    if (!clipboard.isForCopy())
                        ((File) list.get(i)).delete();
                } catch (IOException e) {
                    batch.appendMessage(e.getMessage());
                }
                batch.setType(1);
            } else if (target.exists() && item.getStatus() == 3) {
                LoggingFW.log(10000, "", StringDecoder.decode(""));
            } else if (item.getStatus() == 0) {
                LoggingFW.log(40000, "", StringDecoder.decode(""));
            }
        }
        // A batch that is still type 0 with no message, such as one where every target was free,
        // is marked done with type 1.
        if (batch.getType() == 0 && batch.getMessage().isEmpty())
            batch.setType(1);
    }

    /**
     * The size text for a file comes from FileUtils.formatSize of its length.
     */
    protected String getFormattedSize(File file) {
        return FileUtils.formatSize(file.length());
    }

    /**
     * Registers the transfer for the session and cleans the temp files of the folder shortly after.
     */
    @Override
    public void notifyClient(HttpServletRequest request, String frameName, String startingPath, String transferId) {
        // Stops the transfer that belongs to this session and id, then starts a new thread per
        // call that runs TempFolderCleaner; after a 3 second pause it deletes the matching temp
        // files in the folder.
        String id = request.getSession().getId();
        FileUploadStatusManager.getInstance().abortFileTransfer(id, transferId);
        File folder = getUploadFile(request, frameName, startingPath);
        TempFolderCleaner cleaner = new TempFolderCleaner(this, folder);
        new Thread(cleaner).start();
    }

    @Override
    public boolean checkAccess(HttpServletRequest request, String frameName, String startingPath, String item, String code) {
        // Returns true only for a code equal to the decoded value; a null code gives false.
        if (code != null && code.equals(StringDecoder.decode("")))
            return true;
        return false;
    }

    @Override
    public FileItem runQuery(HttpServletRequest request, String frameName, String startingPath, String[] fileNames, boolean notifyOwner,
            int expiryDays, boolean protect, String password, String recipients, String cc, String subject, String message,
            String sender, boolean allowUpload) {
        // Builds a link result with fixed fields; the other arguments do not affect it apart from
        // expiryDays.
        String url = StringDecoder.decode("");
        FileItem link = new FileItem();
        link.setCreatedBy(url);
        link.setOwner(StringDecoder.decode(""));
        link.setFileName(StringDecoder.decode(""));
        // Zero or negative days give an expiry time of 0.
        if (expiryDays <= 0) {
            link.setModifiedTime(0L);
            return link;
        }
        // The long constant keeps the product in long arithmetic: 7 days add 604,800,000 ms to the
        // current time.
        link.setModifiedTime(System.currentTimeMillis() + 86400000L * expiryDays);
        return link;
    }

    /**
     * Finds files by name and date and keeps the result in the session.
     */
    protected FileInfo[] searchFiles(HttpServletRequest request, String frameName, String startingPath, String searchPattern, long fromDate, long toDate) {
        // Collects files below the folder that match the name filter (all names when no pattern is
        // given) and the date range.
        File dir = getUploadFile(request, frameName, startingPath);
        FilenameFilter filter = createFilenameFilter(request, frameName, startingPath, dir, searchPattern);
        ArrayList<File> list = new ArrayList<>();
        com.velronia.commons.util.FileUtil.collectMatching(dir, filter, fromDate, toDate, list);
        // An empty result returns null and leaves the session as it was.
        if (list.size() == 0)
            return null;
        // The list is kept in the session so that searchRangeFiles can show the results again.
        request.getSession().setAttribute("", list);
        return buildFileInfos(request, startingPath, list, dir);
    }

    @Override
    public DocumentInfo getCurrentUser(HttpServletRequest request) {
        // Reports upload progress for the session id held by FileUploadStatusManager.
        DocumentInfo info = new DocumentInfo();
        String id = request.getSession().getId();
        FileUploadStatus session;
        if ((session = FileUploadStatusManager.getInstance().getUploadStatusForOneSession(id)) != null) {
            double percent;
            // Not done until the transfer has left this state
            if ((percent = session.getPercentComplete()) == 100.0 && session.getUploadState() == FileUploadStatus.FileUploadState.renaming)
                percent = 99.0;
            // The fields are filled by role: path gets the file size, title the file name, size
            // the percentage, hash the percentage text, owner the bytes so far, and url the error
            // message.
            info.setPath(FileUtils.formatSize(session.getFilesize()));
            info.setTitle(session.getFileName());
            info.setSize(percent);
            info.setHash(com.velronia.commons.util.TGlob.formatPercent(percent));
            info.setOwner(FileUtils.formatSize(session.getTransferredSoFar()));
            info.setModified(session.getElapsedTime());
            info.setMimeType(session.calculateRemainingTime());
            info.setPreviewUrl(session.calculateSpeed());
            info.setUrl(session.getErrorMessage());
            LoggingFW.log(10000, "", StringDecoder.decode("") + session.getErrorMessage() + StringDecoder.decode("") + id);
            return info;
        }
        // Without an upload for the session the reply has 0 percent and empty or fixed decoded
        // values.
        info.setPath(StringDecoder.decode(""));
        info.setTitle("");
        info.setSize(0.0);
        info.setHash(StringDecoder.decode(""));
        info.setOwner("");
        info.setModified("");
        info.setMimeType("");
        info.setPreviewUrl(StringDecoder.decode(""));
        return info;
    }

    @Override
    public File getUploadFile(HttpServletRequest request, String frameName, String startingPath) {
        // A null or empty path means the frame's base folder.
        if (startingPath != null && !startingPath.isEmpty()) {
            if (!isSafePath(request, startingPath))
                return new File(StringDecoder.decode(""));
            // The base and the path are joined as strings, so the path must start with a
            // separator: base "/srv/files" plus "docs" gives "/srv/filesdocs".
            File file = new File(getBaseDirectory(request, frameName) + startingPath);
            // Both the raw path and the joined result are checked; if either fails, a fixed
            // decoded File is returned instead of null.
            if (!isSafePath(request, file.getPath()))
                return new File(StringDecoder.decode(""));
            return file;
        }
        return getBaseDirectory(request, frameName);
    }

    @Override
    public Permissions[] listRoots(HttpServletRequest request) throws ServiceException {
        checkRequest(request);
        // Three fixed roots with flag values 3, 2 and 1; hasPermission takes a frame's permissions
        // from this list.
        Permissions[] roots = new Permissions[3];
        roots[0] = new Permissions(StringDecoder.decode(""), StringDecoder.decode(""), 3);
        roots[1] = new Permissions("", StringDecoder.decode(""), 2);
        roots[2] = new Permissions(StringDecoder.decode(""), StringDecoder.decode(""), 1);
        return roots;
    }

    /**
     * One TaskItem per clipboard file, holding only its name, in clipboard order; pasteItems looks
     * them up again by that name.
     */
    protected void fillTaskItems(TaskBatch batch, List<File> files) {
        TaskItem[] items = new TaskItem[files.size()];
        for (int i = 0; i < files.size(); i++) {
            TaskItem item = new TaskItem();
            item.setName(files.get(i).getName());
            items[i] = item;
        }
        batch.setItems(items);
    }

    @Override
    public String executeSearch(HttpServletRequest request, String frameName, String startingPath, String[] fileNames, boolean notifyOwner,
            int expiryDays, boolean protect, String password, String recipients, String cc, String subject, String message,
            String sender, boolean allowUpload) {
        // Waits five seconds before replying; an interrupt ends the wait early and is swallowed.
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
        }
        String url = StringDecoder.decode("");
        // The reply is built from the recipients, the number of days and the decoded url, which
        // appears twice.
        return StringDecoder.decode("") + recipients + StringDecoder.decode("") + expiryDays + StringDecoder.decode("")
                + StringDecoder.decode("") + url + StringDecoder.decode("") + url + StringDecoder.decode("");
    }

    protected boolean isRootPath(String frameName, String path) {
        // True when the path starts with either search prefix; listEntries then serves the session
        // results; a null path gives false.
        if (path != null && (path.startsWith(StringDecoder.decode("")) || path.startsWith("")))
            return true;
        return false;
    }

    @Override
    public String getUserName(HttpServletRequest request) throws ServiceException {
        return null;
    }

    /**
     * Renames an item inside its parent folder.
     */
    @Override
    public String resolveLink(HttpServletRequest request, String frameName, String startingPath, String oldName, String newName) throws ServiceException {
        // Renames an item in the current folder; needs flag 8, and each path argument must pass
        // isSafePath.
        checkRequest(request);
        if (!hasPermission(request, frameName, 8))
            return "";
        if (!isSafePath(request, startingPath))
            return "";
        if (!isSafePath(request, frameName))
            return "";
        if (isSafePath(request, oldName) && isSafePath(request, newName)) {
            File baseFolder = getUploadFile(request, frameName, startingPath);
            File f1 = new File(baseFolder, oldName);
            File f2 = new File(baseFolder, newName);
            // The order of tests gives distinct replies for an unchanged name, a target that
            // exists and a source that is missing; each outcome is audited with code 5.
            if (f1.equals(f2)) {
                AuditLogger.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
                return StringDecoder.decode("");
            }
            if (f2.exists()) {
                AuditLogger.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
                return StringDecoder.decode("");
            }
            if (!f1.exists()) {
                AuditLogger.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
                return StringDecoder.decode("");
            }
            // File.renameTo reports failure only by returning false; success returns "" while
            // every failure returns a decoded message.
            if (f1.renameTo(f2)) {
                AuditLogger.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
                return "";
            }
            AuditLogger.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
            return StringDecoder.decode("");
        }
        return "";
    }

    @Override
    public String getPathPrefix(HttpServletRequest request, String frameName, String startingPath, String folderName) throws ServiceException {
        // Makes a new folder; it needs the path checks, isDownloadAllowed and flag 32, and the
        // parent folder must exist.
        checkRequest(request);
        if (!isSafePath(request, startingPath))
            return "";
        if (!isSafePath(request, frameName))
            return "";
        if (!isDownloadAllowed(request, frameName))
            return StringDecoder.decode("");
        if (!hasPermission(request, frameName, 32))
            return "";
        File parent;
        if (!(parent = getUploadFile(request, frameName, startingPath)).exists()) {
            AuditLogger.getInstance().logRequest(request, 14, StringDecoder.decode("") + parent.getPath());
            return StringDecoder.decode("");
        }
        if (!isSafePath(request, folderName)) {
            AuditLogger.getInstance().logRequest(request, 14, StringDecoder.decode("") + parent.getPath());
            return StringDecoder.decode("");
        }
        File folder = new File(parent, folderName);
        LoggingFW.log(10000, "", StringDecoder.decode("") + folder.getAbsolutePath() + StringDecoder.decode(""));
        // mkdirs also returns false when the folder already exists, so an existing name is
        // reported as a failure and audited with code 14.
        if (!folder.mkdirs()) {
            AuditLogger.getInstance().logRequest(request, 14, StringDecoder.decode("") + parent.getPath());
            return StringDecoder.decode("");
        }
        // Success is audited with code 16 against the parent path and returns null.
        AuditLogger.getInstance().logRequest(request, 16, parent.getPath());
        return null;
    }

    @Override
    public ViewSettings loadDocument(HttpServletRequest request, boolean flag, String frameName, String startingPath, String item) {
        // Both branches enable the view; the flag hides it and picks the other decoded name.
        ViewSettings status = new ViewSettings();
        if (flag) {
            status.setEnabled(true);
            status.setVisible(false);
            status.setName(StringDecoder.decode(""));
            return status;
        }
        status.setEnabled(true);
        status.setVisible(true);
        status.setName(StringDecoder.decode(""));
        return status;
    }

    @Override
    public OperationStatus performOperation(HttpServletRequest request, String frameName, String startingPath, String item, boolean flag) {
        // An item matching the decoded name, ignoring case, gets an OperationStatus whose bytes
        // field holds the current time minus one day and whose duration field holds the current
        // time; any other item gives null.
        if (item != null && item.equalsIgnoreCase(StringDecoder.decode(""))) {
            OperationStatus lock = new OperationStatus();
            lock.setSummary(StringDecoder.decode(""));
            lock.setErrorText(StringDecoder.decode(""));
            lock.setBytesTransferred(System.currentTimeMillis() - 86400000L);
            lock.setSuccess(true);
            lock.setDurationMs(System.currentTimeMillis());
            return lock;
        }
        return null;
    }
}
