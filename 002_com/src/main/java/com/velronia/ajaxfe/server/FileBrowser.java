package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.ActionItem;
import com.velronia.ajaxfe.client.ActionMenu;
import com.velronia.ajaxfe.client.FileInfo;
import com.velronia.ajaxfe.client.LinkInfo;
import com.velronia.ajaxfe.client.LockInfo;
import com.velronia.ajaxfe.client.NamedEntry;
import com.velronia.ajaxfe.client.OperationStatus;
import com.velronia.ajaxfe.client.Permissions;
import com.velronia.ajaxfe.client.ProgressInfo;
import com.velronia.ajaxfe.client.SearchResult;
import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.client.TaskBatch;
import com.velronia.ajaxfe.client.TaskItem;
import com.velronia.ajaxfe.client.UploaderOptions;
import com.velronia.ajaxfe.client.ViewSettings;
import com.velronia.ajaxfe.rpc.ServiceApi;
import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.session.SessionCache;
import com.velronia.session.SessionInfo;
import com.velronia.util.ActiveId;
import com.velronia.util.FileChecksum;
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

    protected boolean isBlocked(HttpServletRequest request, String frameName) {
        return false;
    }

    /**
     * Returns the files and folders of a directory.
     */
    @Override
    public FileInfo[] listEntries(HttpServletRequest request, String frameName, String startingPath, String searchPattern) throws ServiceException {
        checkRequest(request);

        if (!FileUtils.isValidPath(startingPath))
            return null;

        // Search results are served from the session
        if (isRootPath(frameName, startingPath))
            return searchRangeFiles(request, frameName, startingPath, searchPattern);

        long t0 = System.currentTimeMillis();
        File dir = getBaseDirectory2(request, frameName, startingPath);
        if (!FileUtils.isValidPath(dir.getPath()))
            return null;

        int iDepthBase = request.getAttribute(StringDecoder.decode("")) == null ? 0
                : FileUtils.parseInt((String) request.getAttribute(StringDecoder.decode("")), 0);

        if (dir.exists() && dir.isDirectory()) {
            LoggingFW.log(10000, "", StringDecoder.decode("") + dir.getAbsolutePath());

            FilenameFilter filter;
            File[] files;
            if ((filter = createFilenameFilter(request, frameName, startingPath, dir, searchPattern)) != null) {
                files = dir.listFiles(filter);
            } else {
                files = dir.listFiles();
            }

            if (files == null)
                return null;

            List list = new ArrayList(files.length);
            boolean bCanDownload = isDownloadAllowed(request, frameName);
            for (int i = 0; i < files.length; i++) {
                boolean directory = files[i].isDirectory();
                if (directory && !bCanDownload)
                    continue;
                FileInfo fi = new FileInfo();
                fi.setFileName(files[i].getName());
                fi.setFileType(getFileType(files[i]));
                fi.setIconName(getIconName(files[i], iDepthBase));
                fi.setLastModifiedText(getLastModifiedText(files[i]));
                fi.setParent(startingPath);
                fi.setLastModified(files[i].lastModified());
                fi.setFolder(directory);
                if (directory) {
                    fi.setSizeText(StringDecoder.decode(""));
                    fi.setSize(0L);
                } else {
                    fi.setSizeText(getFormattedSize(files[i]));
                    fi.setSize(files[i].length());
                    fi.setDepthLevel(getDepthLevel(request, files[i]));
                }
                list.add(fi);
            }

            Collections.sort(list);
            long t1 = System.currentTimeMillis();
            LoggingFW.log(10000, "", StringDecoder.decode("") + FileUtils.formatDuration(t1 - t0) + StringDecoder.decode("")
                    + list.size() + StringDecoder.decode("") + dir.getPath());

            request.getSession().setAttribute("", dir.getAbsolutePath());
            request.getSession().setAttribute("", frameName);

            Auditor.getInstance().logRequest(request, 3, dir.getPath());
            return (FileInfo[]) list.toArray(new FileInfo[0]);
        }

        LoggingFW.log(30000, this, StringDecoder.decode("") + startingPath);
        long t1 = System.currentTimeMillis();
        LoggingFW.log(10000, "", StringDecoder.decode("") + FileUtils.formatDuration(t1 - t0) + StringDecoder.decode(""));
        return null;
    }

    @Override
    public String moveItem(HttpServletRequest request, String frameName, String filePath, String oldName, String newName) {
        return null;
    }

    /**
     * Creates a filename filter. Returns null when no search pattern is given, meaning that
     * everything is listed. Subclasses may override this to use their own filter.
     */
    protected FilenameFilter createFilenameFilter(HttpServletRequest request, String frameName, String startingPath, File file, String searchPattern) {
        if (searchPattern != null && searchPattern.length() > 0)
            return new LineParser().parse(searchPattern);
        return null;
    }

    /**
     * Deletes the item and returns the number of files and the space freed.
     */
    protected ActiveId getItemInfo(HttpServletRequest request, String frameName, File item) {
        if (item.isDirectory()) {
            FileFilter filter = null;
            return FileChecksum.scan(item, filter);
        }
        ActiveId iid = new ActiveId(1, item.length());
        iid.setActive(true);
        if (!item.delete()) {
            iid.setTotalSize(0L);
            iid.setCount(0);
        }
        return iid;
    }

    /**
     * Returns a file name that does not exist yet. It will try 100 times.
     */
    protected File getUniqueFile(File file) {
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
        if (frameName == null)
            return false;

        if (frameName.endsWith(StringDecoder.decode("")))
            frameName = frameName.substring(0, frameName.length() - 1);

        try {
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
    public String resolveLink(HttpServletRequest request, String frameName, String startingPath, String zipFileName, String[] fileNames) throws ServiceException {
        checkRequest(request);

        if (!isSafePath(request, startingPath)) {
            Auditor.getInstance().logRequest(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + startingPath);
            return "";
        }

        if (!isSafePath(request, frameName)) {
            Auditor.getInstance().logRequest(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + startingPath);
            return "";
        }

        File baseFolder = getBaseDirectory2(request, frameName, startingPath);
        if (!isSafePath(request, baseFolder.getPath())) {
            Auditor.getInstance().logRequest(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + startingPath);
            return "";
        }

        if (!baseFolder.exists())
            return StringDecoder.decode("");

        if (fileNames != null && fileNames.length > 0) {
            for (int i = 0; i < fileNames.length; i++) {
                if (!isSafePath(request, fileNames[i])) {
                    Auditor.getInstance().logRequest(request, 9,
                            StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + FileUtils.join(fileNames, StringDecoder.decode("")));
                    return "";
                }
            }
        }

        if (!zipFileName.startsWith("") && !hasPermission(request, frameName, 64))
            return "";

        boolean bDelete = false;
        if (zipFileName.startsWith("")) {
            // The archive goes to the temp folder
            bDelete = true;
            zipFileName = zipFileName.substring("".length());
            onPrepare(request, frameName, startingPath, fileNames);
        }

        if (!isSafePath(request, zipFileName))
            return StringDecoder.decode("");

        if (fileNames != null && fileNames.length != 0) {
            File zip;
            if (bDelete)
                zip = new File(getTempFolder(), request.getSession().getId() + "" + zipFileName);
            else
                zip = new File(baseFolder, zipFileName);

            try {
                ZipArchive zipper = new ZipArchive(zip.getAbsolutePath(), true);
                zipper.setRelativePaths(true);

                boolean bScratchFolder = false;
                File baseFolderUsed;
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

                zipper.finishArchive();

                if (bScratchFolder)
                    FileChecksum.deleteRecursively(baseFolderUsed);

                Auditor.getInstance().logRequest(request, 9,
                        StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + FileUtils.join(fileNames, StringDecoder.decode("")));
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
    public String unzipItem(HttpServletRequest request, String frameName, String startingPath, String item) throws ServiceException {
        checkRequest(request);

        File baseFolder = getBaseDirectory2(request, frameName, startingPath);
        if (!baseFolder.exists())
            return StringDecoder.decode("");

        if (!hasPermission(request, frameName, 64))
            return StringDecoder.decode("");

        if (isBlocked(request, frameName))
            return StringDecoder.decode("");

        if (isSafePath(request, startingPath) && isSafePath(request, item)) {
            if (!isSafePath(request, frameName))
                return StringDecoder.decode("");

            String zipPath = baseFolder.getAbsolutePath() + FileUtils.FILE_SEPARATOR + item;
            try {
                if (!entriesStayInside(new File(zipPath), baseFolder)) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + item);
                    return StringDecoder.decode("") + item + StringDecoder.decode("");
                }
                int count = ZipArchive.extractAll(zipPath, baseFolder.getAbsolutePath() + FileUtils.FILE_SEPARATOR);
                Auditor.getInstance().logRequest(request, 10, StringDecoder.decode("") + item);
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
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        ZipFile zip = new ZipFile(zipFile, StandardCharsets.ISO_8859_1);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName().replace('\\', '/');
                String path = new File(folder, name).getCanonicalPath();
                if (!path.startsWith(base) && !(path + File.separator).equals(base))
                    return false;
            }
        } finally {
            zip.close();
        }
        return true;
    }

    @Override
    public ActionMenu getActionMenu(HttpServletRequest request, String frameName, String startingPath, String item) {
        ActionMenu menu = new ActionMenu();
        menu.setPath(item);
        ActionItem[] items;
        if (item.startsWith(StringDecoder.decode(""))) {
            menu.setSize(10);
            items = new ActionItem[10];
            menu.setExtended(true);
        } else {
            menu.setSize(3);
            items = new ActionItem[3];
        }
        items[0] = new ActionItem(Integer.MAX_VALUE, StringDecoder.decode(""), StringDecoder.decode(""));
        items[1] = new ActionItem(15, StringDecoder.decode(""), StringDecoder.decode(""));
        items[2] = new ActionItem(14, StringDecoder.decode(""), StringDecoder.decode(""));
        if (item.startsWith(StringDecoder.decode(""))) {
            items[3] = new ActionItem(13, StringDecoder.decode(""), StringDecoder.decode(""));
            items[4] = new ActionItem(12, StringDecoder.decode(""), StringDecoder.decode(""));
            items[5] = new ActionItem(11, StringDecoder.decode(""), StringDecoder.decode(""));
            items[6] = new ActionItem(10, StringDecoder.decode(""), StringDecoder.decode(""));
            items[7] = new ActionItem(9, StringDecoder.decode(""), StringDecoder.decode(""));
            items[8] = new ActionItem(8, StringDecoder.decode(""), StringDecoder.decode(""));
            items[9] = new ActionItem(7, StringDecoder.decode(""), StringDecoder.decode(""));
        }
        menu.setItems(items);
        return menu;
    }

    @Override
    public SearchResult search(HttpServletRequest request, String frameName, String startingPath, String searchPattern, String contentText, long fromDate, long toDate) {
        if (startingPath == null)
            startingPath = "";
        SearchResult result = new SearchResult();
        result.setId("");
        result.setTitle(StringDecoder.decode(""));
        if (contentText != null && !contentText.isEmpty()) {
            result.setFiles(searchContents(request, frameName, startingPath, searchPattern, contentText, fromDate, toDate));
        } else {
            result.setFiles(searchFiles(request, frameName, startingPath, searchPattern, fromDate, toDate));
            List found;
            if ((found = (List) request.getSession().getAttribute("")) != null) {
                result.setTotalCount(found.size());
                return result;
            }
        }
        return result;
    }

    /**
     * Puts the selected items on the clipboard for a later paste.
     */
    @Override
    public String copyToClipboard(boolean copy, HttpServletRequest request, String frameName, String startingPath, String[] fileNames) throws ServiceException {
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
            String folder = getBaseDirectory2(request, frameName, startingPath).getAbsolutePath();
            Clipboard clipboard = new Clipboard(copy);
            if (!folder.endsWith(FileUtils.FILE_SEPARATOR))
                folder = folder + FileUtils.FILE_SEPARATOR;
            for (int i = 0; i < fileNames.length; i++) {
                File file;
                if ((file = new File(folder + fileNames[i])).exists()) {
                    clipboard.add(file);
                } else {
                    missing.append(fileNames[i]).append(StringDecoder.decode(""));
                }
            }
            if (clipboard.getFiles().size() > 0)
                request.getSession().setAttribute("", clipboard);
            if (missing.length() > 0) {
                Auditor.getInstance().logRequest(request, 14, missing.toString());
                return missing.toString();
            }
            if (fileNames.length == 1)
                return StringDecoder.decode("");
            if (copy) {
                Auditor.getInstance().logRequest(request, 6, clipboard.toString());
            } else {
                Auditor.getInstance().logRequest(request, 8, clipboard.toString());
            }
            return fileNames.length + StringDecoder.decode("");
        }
        return StringDecoder.decode("");
    }

    protected boolean acceptFile(File dir, String name) {
        return true;
    }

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
        checkRequest(request);
        if (!isSafePath(request, startingPath))
            return null;
        if (!isSafePath(request, frameName))
            return null;
        File dir = getBaseDirectory2(request, frameName, startingPath);
        if (!isSafePath(request, dir.getPath()))
            return null;
        if (dir.exists() && dir.isDirectory()) {
            LoggingFW.log(10000, "", StringDecoder.decode("") + dir.getAbsolutePath());
            File[] files;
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
                entry.setName(files[i].getName());
                list.add(entry);
            }
            Collections.sort(list);
            Auditor.getInstance().logRequest(request, 15, dir.getPath());
            return (NamedEntry[]) list.toArray(new NamedEntry[0]);
        }
        Auditor.getInstance().logRequest(request, 14, StringDecoder.decode("") + dir.getPath());
        LoggingFW.log(30000, this, StringDecoder.decode("") + startingPath);
        return null;
    }

    /**
     * Returns the search results kept in the session.
     */
    protected FileInfo[] searchRangeFiles(HttpServletRequest request, String frameName, String startingPath, String searchPattern) throws ServiceException {
        if (startingPath.startsWith(StringDecoder.decode(""))) {
            startingPath = startingPath.substring("".length() + 1);
        } else if (startingPath.startsWith("")) {
            startingPath = startingPath.substring("".length());
        }
        File dir = getBaseDirectory2(request, frameName, startingPath);
        return buildFileInfos(request, startingPath, (List) request.getSession().getAttribute(""), dir);
    }

    @Override
    public String getStatusText(HttpServletRequest request, String frameName, int code) throws ServiceException {
        return StringDecoder.decode("");
    }

    @Override
    public void init() {
    }

    protected FileInfo[] searchContents(HttpServletRequest request, String frameName, String startingPath, String searchPattern, String contentText, long fromDate, long toDate) {
        return null;
    }

    protected void onPrepare(HttpServletRequest request, String frameName, String startingPath, String[] fileNames) {
    }

    protected String getFileType(File file) {
        if (file.isDirectory())
            return "";
        String ext;
        if ((ext = getFileExtension(file)).isEmpty())
            return "";
        return ext + StringDecoder.decode("");
    }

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
    public String deleteItems(HttpServletRequest request, String frameName, String startingPath, String[] fileNames) throws ServiceException {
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
                File file = new File(getBaseDirectory2(request, frameName, startingPath), fileNames[i]);
                LoggingFW.log(10000, "", StringDecoder.decode("") + file.getAbsolutePath());
                if (file.isDirectory()) {
                    ActiveId info;
                    if ((info = getItemInfo(request, frameName, file)) == null) {
                        failed++;
                    } else {
                        freed += info.getTotalSize();
                        deleted += info.getCount();
                    }
                } else {
                    ActiveId info;
                    if ((info = getItemInfo(request, frameName, file)) != null && info.getCount() > 0) {
                        deleted++;
                        freed += info.getTotalSize();
                    } else {
                        failed++;
                    }
                }
            }
            onItemsDeleted(request, frameName, freed, deleted);
            String hint = StringDecoder.decode("");
            if (failed == 1)
                return StringDecoder.decode("") + hint;
            if (failed > 1)
                return StringDecoder.decode("") + failed + StringDecoder.decode("") + total + StringDecoder.decode("") + hint;
            FileUtils.join(fileNames, StringDecoder.decode(""));
            Auditor.getInstance().logRequest(request, 4, FileUtils.join(fileNames, StringDecoder.decode("")));
            return null;
        }
        return StringDecoder.decode("");
    }

    protected void checkRequest(HttpServletRequest request) throws ServiceException {
    }

    /**
     * Turns a list of found files into entries below the base folder.
     */
    protected FileInfo[] buildFileInfos(HttpServletRequest request, String parentPath, List<File> files, File baseDir) {
        List list = new ArrayList();
        Set seen = new HashSet();
        int iDepthBase = request.getAttribute(StringDecoder.decode("")) == null ? 0
                : FileUtils.parseInt((String) request.getAttribute(StringDecoder.decode("")), 0);
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            File file;
            if ((file = (File) iterator.next()).getParentFile() == null)
                continue;
            int depth;
            if ((depth = FileUtils.getRelativeDepth(file, baseDir)) == -1) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + baseDir);
                continue;
            }
            if (depth > 0) {
                // Show the top level folder that holds the file only once
                file = FileUtils.getAncestor(file, depth - 1);
                if (seen.contains(file))
                    continue;
                seen.add(file);
            }
            FileInfo fi = new FileInfo();
            boolean directory = file.isDirectory();
            fi.setFileName(file.getName());
            fi.setFileType(getFileType(file));
            fi.setIconName(getIconName(file, iDepthBase));
            fi.setLastModifiedText(getLastModifiedText(file));
            fi.setParent(parentPath);
            fi.setLastModified(file.lastModified());
            fi.setFolder(directory);
            if (directory) {
                fi.setSizeText(StringDecoder.decode(""));
                fi.setSize(0L);
            } else {
                fi.setSize(file.length());
                fi.setSizeText(getFormattedSize(file));
                fi.setDepthLevel(getDepthLevel(request, file));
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
    public String getRelativePath(HttpServletRequest request, String frameName, String item) throws ServiceException {
        checkRequest(request);
        if (item != null && !item.isEmpty()) {
            if (!isSafePath(request, item))
                return "";
            if (!isSafePath(request, frameName))
                return "";
            if (!item.startsWith("") && !item.startsWith(StringDecoder.decode("")))
                item = "" + item;
            File file;
            if (!(file = getBaseDirectory2(request, frameName, item)).exists())
                return null;
            try {
                String canonicalPath = file.getCanonicalPath();
                String rootPath;
                if ((rootPath = getBaseDirectory(request, frameName).getCanonicalPath()).length() >= canonicalPath.length()) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + frameName + StringDecoder.decode("") + item);
                    return null;
                }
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
    public TaskBatch paste(HttpServletRequest request, String frameName, String startingPath, TaskBatch batch) throws ServiceException {
        checkRequest(request);
        if (!isSafePath(request, startingPath)) {
            TaskBatch result = new TaskBatch();
            result.setStatus(3);
            result.setMessage("");
            return result;
        }
        if (!isSafePath(request, frameName)) {
            TaskBatch result = new TaskBatch();
            result.setStatus(3);
            result.setMessage("");
            return result;
        }
        if (!hasPermission(request, frameName, 16)) {
            TaskBatch result = new TaskBatch();
            result.setStatus(3);
            result.setMessage("");
            return result;
        }
        if (isBlocked(request, frameName)) {
            TaskBatch result = new TaskBatch();
            result.setStatus(3);
            result.setMessage("");
            return result;
        }
        Clipboard clipboard;
        if ((clipboard = (Clipboard) request.getSession().getAttribute("")) == null) {
            TaskBatch result = new TaskBatch();
            result.setStatus(3);
            result.setMessage(StringDecoder.decode(""));
            return result;
        }
        if (batch == null) {
            TaskBatch result = new TaskBatch();
            fillTaskItems(result, clipboard.getFiles());
            pasteItems(result, clipboard, getBaseDirectory2(request, frameName, startingPath));
            Auditor.getInstance().logRequest(request, 7, clipboard.toString());
            return result;
        }
        pasteItems(batch, clipboard, getBaseDirectory2(request, frameName, startingPath));
        Auditor.getInstance().logRequest(request, 7, clipboard.toString());
        return batch;
    }

    @Override
    public UploaderOptions getUploaderOptions(HttpServletRequest request, String frameName) {
        UploaderOptions options = new UploaderOptions();
        if (frameName.startsWith("")) {
            options.setMessage(StringDecoder.decode(""));
            return options;
        }
        options.setAllowedTypes(new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
        options.setEnabled(true);
        return options;
    }

    @Override
    public String emailItems(HttpServletRequest request, String[] items, String recipient, String note, String[] senders) {
        System.out.println(senders[0] + StringDecoder.decode("") + items[0] + StringDecoder.decode("") + recipient
                + StringDecoder.decode("") + note + StringDecoder.decode(""));
        return null;
    }

    /**
     * A '$' in the path is treated as a separator before validating it.
     */
    protected boolean isSafePath(HttpServletRequest request, String path) {
        if (path == null)
            return true;
        int index;
        if ((index = path.indexOf('$')) >= 0) {
            char[] chars = path.toCharArray();
            chars[index] = '/';
            path = new String(chars);
        }
        return FileUtils.isValidPath(path);
    }

    protected File getTempFolder() {
        File folder;
        if (!(folder = new File(StringDecoder.decode(""))).exists())
            folder.mkdirs();
        return folder;
    }

    protected int getDepthLevel(HttpServletRequest request, File file) {
        return 0;
    }

    protected void onItemsDeleted(HttpServletRequest request, String frameName, long freedSize, int deletedCount) {
    }

    protected void cleanTempFiles(File folder) {
        if (folder != null && folder.exists()) {
            FileNameFilter filter = new FileNameFilter();
            filter.setCaseInsensitive(true);
            filter.setPattern(StringDecoder.decode(""));
            File[] files;
            if ((files = folder.listFiles(filter)) != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    protected boolean isDownloadAllowed(HttpServletRequest request, String frameName) {
        return true;
    }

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
    public ViewSettings getViewSettings(HttpServletRequest request, HttpServletResponse response) {
        ViewSettings settings = new ViewSettings();
        settings.setTitle(StringDecoder.decode(""));
        settings.setLogoUrl(StringDecoder.decode(""));
        settings.setHelpUrl(StringDecoder.decode(""));
        settings.setLogoutUrl(StringDecoder.decode(""));
        settings.setHomeUrl(StringDecoder.decode(""));
        settings.setTheme(StringDecoder.decode(""));
        settings.setShowUpload(true);
        settings.setShowDownload(true);
        settings.setShowSearch(false);
        settings.setShowZip(true);
        settings.setShowShare(false);
        settings.setColumns(new String[] { StringDecoder.decode("") });
        settings.setShowToolbar(true);
        settings.setShowTree(true);
        return settings;
    }

    /**
     * Copies or moves the clipboard items into the target folder and records the outcome in the batch.
     */
    protected void pasteItems(TaskBatch batch, Clipboard clipboard, File targetDir) {
        List list = clipboard.getFiles();
        int status = batch.getStatus();
        for (int i = 0; i < list.size(); i++) {
            File target = new File(targetDir.getAbsolutePath() + FileUtils.FILE_SEPARATOR + ((File) list.get(i)).getName());
            TaskItem item;
            if ((item = batch.getItem(((File) list.get(i)).getName())) == null) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
                batch.addError(StringDecoder.decode(""));
                batch.setStatus(3);
                break;
            }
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
                    if (!clipboard.isCopy())
                        ((File) list.get(i)).delete();
                } catch (IOException e) {
                    batch.addError(e.getMessage());
                }
            } else if (target.exists() && status == 0) {
                LoggingFW.log(10000, "", StringDecoder.decode(""));
                batch.setStatus(2);
            } else if (target.exists() && item.getStatus() == 2) {
                try {
                    LoggingFW.log(10000, "", StringDecoder.decode(""));
                    if (!target.equals(list.get(i))) {
                        if (((File) list.get(i)).isDirectory()) {
                            if (target.exists())
                                FileChecksum.deleteRecursively(target);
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
                                FileChecksum.deleteRecursively(copy);
                            FileUtils.copyDirectory((File) list.get(i), copy, null, true);
                            item.setStatus(4);
                        } else {
                            if (copy.exists())
                                copy.delete();
                            FileUtils.copyFile((File) list.get(i), copy);
                            item.setStatus(4);
                        }
                    }
                    if (!clipboard.isCopy())
                        ((File) list.get(i)).delete();
                } catch (IOException e) {
                    batch.addError(e.getMessage());
                }
                batch.setStatus(1);
            } else if (target.exists() && item.getStatus() == 3) {
                LoggingFW.log(10000, "", StringDecoder.decode(""));
            } else if (item.getStatus() == 0) {
                LoggingFW.log(40000, "", StringDecoder.decode(""));
            }
        }
        if (batch.getStatus() == 0 && batch.getErrors().isEmpty())
            batch.setStatus(1);
    }

    protected String getFormattedSize(File file) {
        return FileUtils.formatSize(file.length());
    }

    /**
     * Registers the transfer for the session and cleans the temp files of the folder shortly after.
     */
    @Override
    public void beginTransfer(HttpServletRequest request, String frameName, String startingPath, String transferId) {
        String id = request.getSession().getId();
        SessionCache.getInstance().register(id, transferId);
        File folder = getBaseDirectory2(request, frameName, startingPath);
        TempFolderCleaner cleaner = new TempFolderCleaner(this, folder);
        new Thread(cleaner).start();
    }

    @Override
    public boolean validateAccessCode(HttpServletRequest request, String frameName, String startingPath, String item, String code) {
        if (code != null && code.equals(StringDecoder.decode("")))
            return true;
        return false;
    }

    @Override
    public LinkInfo createShareLink(HttpServletRequest request, String frameName, String startingPath, String[] fileNames, boolean notifyOwner,
            int expiryDays, boolean protect, String password, String recipients, String cc, String subject, String message,
            String sender, boolean allowUpload) {
        String url = StringDecoder.decode("");
        LinkInfo link = new LinkInfo();
        link.setUrl(url);
        link.setPassword(StringDecoder.decode(""));
        link.setMessage(StringDecoder.decode(""));
        if (expiryDays <= 0) {
            link.setExpiry(0L);
            return link;
        }
        link.setExpiry(System.currentTimeMillis() + 86400000L * expiryDays);
        return link;
    }

    /**
     * Finds files by name and date and keeps the result in the session.
     */
    protected FileInfo[] searchFiles(HttpServletRequest request, String frameName, String startingPath, String searchPattern, long fromDate, long toDate) {
        File dir = getBaseDirectory2(request, frameName, startingPath);
        FilenameFilter filter = createFilenameFilter(request, frameName, startingPath, dir, searchPattern);
        ArrayList<File> list = new ArrayList<>();
        FileUtils.findFiles(dir, filter, fromDate, toDate, list);
        if (list.size() == 0)
            return null;
        request.getSession().setAttribute("", list);
        return buildFileInfos(request, startingPath, list, dir);
    }

    @Override
    public ProgressInfo getProgress(HttpServletRequest request) {
        ProgressInfo info = new ProgressInfo();
        String id = request.getSession().getId();
        SessionInfo session;
        if ((session = SessionCache.getInstance().get(id)) != null) {
            double percent;
            // Not done until the transfer has left this state
            if ((percent = session.getPercent()) == 100.0 && session.getState() == ProgressState.FINISHING)
                percent = 99.0;
            info.setTransferred(FileUtils.formatSize(session.getTransferred()));
            info.setFileName(session.getFileName());
            info.setPercent(percent);
            info.setPercentText(FileUtils.formatPercent(percent));
            info.setTotal(FileUtils.formatSize(session.getTotal()));
            info.setElapsed(session.getElapsed());
            info.setRemaining(session.getRemaining());
            info.setSpeed(session.getSpeed());
            info.setStatus(session.getStatus());
            LoggingFW.log(10000, "", StringDecoder.decode("") + session.getStatus() + StringDecoder.decode("") + id);
            return info;
        }
        info.setTransferred(StringDecoder.decode(""));
        info.setFileName("");
        info.setPercent(0.0);
        info.setPercentText(StringDecoder.decode(""));
        info.setTotal("");
        info.setElapsed("");
        info.setRemaining("");
        info.setSpeed(StringDecoder.decode(""));
        return info;
    }

    @Override
    public File getBaseDirectory2(HttpServletRequest request, String frameName, String startingPath) {
        if (startingPath != null && !startingPath.isEmpty()) {
            if (!isSafePath(request, startingPath))
                return new File(StringDecoder.decode(""));
            File file = new File(getBaseDirectory(request, frameName) + startingPath);
            if (!isSafePath(request, file.getPath()))
                return new File(StringDecoder.decode(""));
            return file;
        }
        return getBaseDirectory(request, frameName);
    }

    @Override
    public Permissions[] listRoots(HttpServletRequest request) throws ServiceException {
        checkRequest(request);
        Permissions[] roots = new Permissions[3];
        roots[0] = new Permissions(StringDecoder.decode(""), StringDecoder.decode(""), 3);
        roots[1] = new Permissions("", StringDecoder.decode(""), 2);
        roots[2] = new Permissions(StringDecoder.decode(""), StringDecoder.decode(""), 1);
        return roots;
    }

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
    public String sendShareLink(HttpServletRequest request, String frameName, String startingPath, String[] fileNames, boolean notifyOwner,
            int expiryDays, boolean protect, String password, String recipients, String cc, String subject, String message,
            String sender, boolean allowUpload) {
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
        }
        String url = StringDecoder.decode("");
        return StringDecoder.decode("") + recipients + StringDecoder.decode("") + expiryDays + StringDecoder.decode("")
                + StringDecoder.decode("") + url + StringDecoder.decode("") + url + StringDecoder.decode("");
    }

    protected boolean isRootPath(String frameName, String path) {
        if (path != null && (path.startsWith(StringDecoder.decode("")) || path.startsWith("")))
            return true;
        return false;
    }

    @Override
    public String getCurrentUser(HttpServletRequest request) throws ServiceException {
        return null;
    }

    /**
     * Renames an item inside its parent folder.
     */
    @Override
    public String renameItem(HttpServletRequest request, String frameName, String startingPath, String oldName, String newName) throws ServiceException {
        checkRequest(request);
        if (!hasPermission(request, frameName, 8))
            return "";
        if (!isSafePath(request, startingPath))
            return "";
        if (!isSafePath(request, frameName))
            return "";
        if (isSafePath(request, oldName) && isSafePath(request, newName)) {
            File baseFolder = getBaseDirectory2(request, frameName, startingPath);
            File f1 = new File(baseFolder, oldName);
            File f2 = new File(baseFolder, newName);
            if (f1.equals(f2)) {
                Auditor.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
                return StringDecoder.decode("");
            }
            if (f2.exists()) {
                Auditor.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
                return StringDecoder.decode("");
            }
            if (!f1.exists()) {
                Auditor.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
                return StringDecoder.decode("");
            }
            if (f1.renameTo(f2)) {
                Auditor.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
                return "";
            }
            Auditor.getInstance().logRequest(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
            return StringDecoder.decode("");
        }
        return "";
    }

    @Override
    public String createFolder(HttpServletRequest request, String frameName, String startingPath, String folderName) throws ServiceException {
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
        if (!(parent = getBaseDirectory2(request, frameName, startingPath)).exists()) {
            Auditor.getInstance().logRequest(request, 14, StringDecoder.decode("") + parent.getPath());
            return StringDecoder.decode("");
        }
        if (!isSafePath(request, folderName)) {
            Auditor.getInstance().logRequest(request, 14, StringDecoder.decode("") + parent.getPath());
            return StringDecoder.decode("");
        }
        File folder = new File(parent, folderName);
        LoggingFW.log(10000, "", StringDecoder.decode("") + folder.getAbsolutePath() + StringDecoder.decode(""));
        if (!folder.mkdirs()) {
            Auditor.getInstance().logRequest(request, 14, StringDecoder.decode("") + parent.getPath());
            return StringDecoder.decode("");
        }
        Auditor.getInstance().logRequest(request, 16, parent.getPath());
        return null;
    }

    @Override
    public OperationStatus getOperationStatus(HttpServletRequest request, boolean flag, String frameName, String startingPath, String item) {
        OperationStatus status = new OperationStatus();
        if (flag) {
            status.setAllowed(true);
            status.setConfirm(false);
            status.setMessage(StringDecoder.decode(""));
            return status;
        }
        status.setAllowed(true);
        status.setConfirm(true);
        status.setMessage(StringDecoder.decode(""));
        return status;
    }

    @Override
    public LockInfo getLockInfo(HttpServletRequest request, String frameName, String startingPath, String item, boolean flag) {
        if (item != null && item.equalsIgnoreCase(StringDecoder.decode(""))) {
            LockInfo lock = new LockInfo();
            lock.setOwner(StringDecoder.decode(""));
            lock.setMessage(StringDecoder.decode(""));
            lock.setStartTime(System.currentTimeMillis() - 86400000L);
            lock.setLocked(true);
            lock.setEndTime(System.currentTimeMillis());
            return lock;
        }
        return null;
    }
}
