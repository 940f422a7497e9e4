package com.velronia.commons.fileupload;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class FileUploadStatusManager {

    private class FusmFileComments {
        String comments;
        long creationTime;
        List<String> fileNames;
        
        FusmFileComments(List<String> fileNames, String comments) {
            this.fileNames = fileNames;
            this.comments = comments;
            creationTime = System.currentTimeMillis();
        }
    }
    
    private final static String LOG_STR = "FileUploadStatusManager";
    private static FileUploadStatusManager singleton = null;
    
    public static FileUploadStatusManager getInstance() {
        if(singleton ==null) {
            singleton = new FileUploadStatusManager();
        }
        return singleton;
    }
    
    private List<String> activeSessions = new Vector<String>();
    private List<FileUploadStatus> uploadedFiles = new Vector<FileUploadStatus>();
    private Hashtable<String, FusmFileComments> fileComments = new Hashtable<String, FusmFileComments>();
    
    private FileUploadStatusManager() {
    }
    
    /**
     * Indicates that file transfers should be terminated immediately
     */
    public void abortAllTransfers() {
        
        for (int i=0; i < uploadedFiles.size(); i++) {
            if (uploadedFiles.get(i).isActive()) {
                uploadedFiles.get(i).setAborted(true);
            }
        }
    }
    
    /**
     * Indicates that file transfers should be terminated immediately on several parameters,
     * namely sessionID, and the file name 
     * 
     * @return true if the file was found. If not found, meaning, upload has been completed, 
     *         false is returned
     */
    public boolean abortFileTransfer(String sessionId, String fileName) {
        for (int i=0; i < uploadedFiles.size(); i++) {
            if (uploadedFiles.get(i).isActive()) {
                if (uploadedFiles.get(i).getSessionID().equals(sessionId)) {
                    if (uploadedFiles.get(i).getFileName().equals(fileName)) {
                        uploadedFiles.get(i).setAborted(true);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public void addFileStatus(FileUploadStatus oneStatus) {
        uploadedFiles.add(oneStatus);
    }
      
    private void cleanOlderComments() {
        Enumeration<String> sessions = fileComments.keys();
        List<String> candidates = new ArrayList<String>();
        while(sessions.hasMoreElements()) {
            String oneSession = sessions.nextElement();
            if(fileComments.get(oneSession).creationTime < TGlob.TimeFromNowInPastHours(24)) {
                // Value is older than 24 hours 
                candidates.add(oneSession);                
            }
        }
        for (int i=0; i < candidates.size(); i++) {
            fileComments.remove(candidates.get(i));
        }
    }
    
    /**
     * Returns the number of files that are currently active, meaning, being uploaded.
     */
    public int getActiveCount() {
        int answer=0;
        for (int i=0; i< uploadedFiles.size(); i++) {
            if (uploadedFiles.get(i).isActive()) {
                answer ++;
            }
        }
        return answer;
    }
    
    /**
     * Returns file comment(s), if available. If removeFromMemory is set to true, the 
     * comments are removed from memory 
     * 
     */
    public String getFileComment(String sessionId, String fileName, boolean removeFromMemory) {
        cleanOlderComments();
        FusmFileComments commentHolder = fileComments.get(sessionId);
        if(commentHolder!=null) {
            if(removeFromMemory) {
                fileComments.remove(sessionId);
            }
            if(commentHolder.fileNames.contains(fileName)) {
                return commentHolder.comments;
            }               
        }
        return null;
    }
    
    /**
     * Returns how much percentage has completed, 0-100, or -1 if no active upload matches
     * 
     * @param sessionId
     * @param fileName
     */
    public float getPercentDone(String sessionId, String fileName) {
        
        for (int i=0; i < uploadedFiles.size(); i++) {
            if (uploadedFiles.get(i).isActive()) {
                if (uploadedFiles.get(i).getSessionID().equals(sessionId)) {
                    if (uploadedFiles.get(i).getFileName().equals(fileName)) {
                        return (float) uploadedFiles.get(i).getPercentComplete();
                    }
                }
            }
        }
        return -1f;
    }
    
    public FileUploadStatus getUploadStatusForOneSession(String sessionId) {
        for (int i=0; i < uploadedFiles.size(); i++) {
            if (uploadedFiles.get(i).isActive() || uploadedFiles.get(i).getUploadState()==FileUploadStatus.FileUploadState.renaming) {
                if (uploadedFiles.get(i).getSessionID().equals(sessionId)) {
                    return uploadedFiles.get(i);
                }
            }
        }
        return null;
    }
    
    /**
     * Marks this file as completely uploaded and saved in the destination
     * @param sessionId
     * @param filename
     */
    public void markFileCompleted(String sessionId, String filename) {
        try {
            for (FileUploadStatus oneFileStatus: uploadedFiles) {
                if (oneFileStatus.getFileName().equals(filename)) {                
                    if (oneFileStatus.getSessionID().equals(sessionId)) {                
                        oneFileStatus.setUploadState(FileUploadStatus.FileUploadState.completed);
                    }
                }
            }
        } catch (Exception e) {
            LoggingFW.log(40000, this, "Unable to mark an uploaded file to completion state. " + e.getMessage());
        }
    }
    

    /**
     * Marks this session as complete. All the associated uploaded files are now removed from memory
     * @param sessionId
     */
    public void markSessionEnd(String sessionId) {
        
        int total = uploadedFiles.size();
        for (int i = total-1; i >=0; i--) {
            if (uploadedFiles.get(i).getSessionID().equals(sessionId)) {
                uploadedFiles.remove(i);
            }
        }
        activeSessions.remove(sessionId);
        
        LoggingFW.log(10000, LOG_STR, "Removing session: " +sessionId);
    }
    
    public void markSessionStart(String sessionId) {
        activeSessions.add(sessionId);
        LoggingFW.log(10000, LOG_STR, "Session started: " +sessionId);
    }
    
    /**
     * Stores a comment for the given files of a session
     * 
     * @param sessionId 
     * @param fileNames
     * @param comment
     */
    public void setFileComment(String sessionId, List<String> fileNames, String comment) {
        FusmFileComments commentHolder = new FusmFileComments(fileNames, comment);
        fileComments.put(sessionId, commentHolder);        
    }
    
    /**
     * Sets an error for the upload based on several parameters, namely sessionId and filename
     * @param sessionId
     * @param filename
     * @param errorMessage
     */
    public void setFileError(String sessionId, String filename, String errorMessage) {
        try {
            for (FileUploadStatus oneFileStatus: uploadedFiles) {
                if (oneFileStatus.getFileName().equals(filename)) {                
                    if (oneFileStatus.getSessionID().equals(sessionId)) {                
                        oneFileStatus.setErrorMessage(errorMessage);
                        LoggingFW.log(10000, LOG_STR, "Setting error: " +errorMessage);
                    }
                }
            }
        } catch (Exception e) {
            LoggingFW.log(40000, this, "Unable to mark an uploaded file to completion state. " + e.getMessage());
        }
    }
    

}
