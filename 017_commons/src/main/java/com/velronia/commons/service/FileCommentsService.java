/*
 * Maps any file to an XML comment file in a comments folder and loads or writes FileCommentHolder
 * objects there, through a single process-wide instance. The global folder set by initialize is
 * used by the one-argument lookup and when saving with a null folder.
 */
package com.velronia.commons.service;

import com.velronia.commons.util.DigestUtils;
import com.velronia.commons.util.TGlob;

import java.io.File;

public class FileCommentsService {
    private static FileCommentsService singleton = null;
    private File globalCommentFolder;

    public static FileCommentsService getInstance() {
        if (singleton == null) {
            singleton = new FileCommentsService();
        }
        return singleton;
    }

    private FileCommentsService() {
    }

    /**
     * The name joins the hex MD5 of the absolute path, the path's String hashCode (which can be
     * negative) and the plain file name, so /a/x.txt and /b/x.txt get different files, both ending
     * in _x.txt.xml.
     */
    private File getCommentsFileFor(File commentsFolder, File candidateFile) {
        String name = DigestUtils.bytesToHexString(DigestUtils.md5(candidateFile.getAbsolutePath())) + "_" + candidateFile.getAbsolutePath().hashCode() + "_" + candidateFile.getName();
        return new File(commentsFolder, name + ".xml");
    }

    public FileCommentHolder getCommentsFor(File candidateFile) {
        // Before initialize the folder is null, and new File(null, name) resolves against the
        // working directory.
        return getCommentsFor(globalCommentFolder, candidateFile);
    }

    public FileCommentHolder getCommentsFor(File commentsFolder, File candidateFile) {
        File commentsFile = getCommentsFileFor(commentsFolder, candidateFile);
        if (!commentsFile.exists()) {
            // Returns null both when no comment file exists and when it cannot be read.
            return null;
        }
        FileCommentHolder oneHolder = new FileCommentHolder();
        if (oneHolder.inflate(commentsFile)) {
            return oneHolder;
        }
        return null;
    }

    public void initialize(File globalCommentFolder) {
        this.globalCommentFolder = globalCommentFolder;
    }

    public void saveComments(File commentsFolder, File candidateFile, String comment, String author) {
        // A null comment, or one that is empty once XML tags are stripped (such as "<p></p>"),
        // deletes the comment file instead; this path uses the folder as given, without the global
        // fallback.
        if (comment == null || TGlob.stripEveryXMLTag(comment, false).length() == 0) {
            File commentsXMLFile = getCommentsFileFor(commentsFolder, candidateFile);
            commentsXMLFile.delete();
            return;
        }
        // Reusing a stored holder keeps its creationDate, lastModified and html values.
        FileCommentHolder oneHolder = getCommentsFor(commentsFolder, candidateFile);
        if (oneHolder == null) {
            oneHolder = new FileCommentHolder();
        }
        oneHolder.setValid(true);
        oneHolder.setAuthor(author);
        oneHolder.setComment(comment);
        saveComments(commentsFolder, candidateFile, oneHolder);
    }

    public void saveComments(File commentsFolder, File candidateFile, FileCommentHolder holder) {
        if (commentsFolder == null) {
            commentsFolder = globalCommentFolder;
        }
        holder.save(getCommentsFileFor(commentsFolder, candidateFile));
    }
}
