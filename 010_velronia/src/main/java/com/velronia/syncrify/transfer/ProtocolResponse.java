package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.listener.TransferListener;
import com.velronia.commons.synamerge.DeltaSyncEngine;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NullOutputStream;
import com.velronia.commons.util.ThrottleUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.NotificationMailer;
import com.velronia.syncrify.util.ServerIdentity;
import com.velronia.syncrify.util.SyncTaskStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public abstract class ProtocolResponse {

   public static final int TYPE_FOLDER_DELETE = 27;

   public static final int TYPE_FLAG_TIMESTAMP = 28;

   public static final int TYPE_ACTIVE_FILE_LIST = 10;

   public static final int TYPE_FILE_DATA = 7;

   public static final int TYPE_BLOCK_SYNC = 3;

   private static final String LOG_SOURCE = "";

   public static final int TYPE_FILE_COPY = 29;

   public static final int TYPE_DELTA_SYNC = 6;

   public static final int TYPE_FILE_DOWNLOAD = 35;

   protected static final String ENCODING = "";

   public static final int TYPE_FILE_TRANSFER = 4;

   public static final int TYPE_CHUNKED_FILE_TRANSFER = 8;
   
   protected TransferListener listener = null;

   public static final int REQUEST_ACTIVE_FILE_LIST = 10;

   public static final int TYPE_LOGOUT = 33;

   public static final int TYPE_FILE_METADATA = 18;

   public static final int TYPE_FILE_STATUS = 21;

   public static final int REQUEST_DELTA_SYNC = 6;

   protected long startTime;
   
   public static final int REQUEST_FILE_TRANSFER = 4;

   /**
    * True when the test-mode system property is set to its enabling value.
    */
   public static final boolean testMode = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""));

   public static final int TYPE_FILE_INFO = 11;

   protected int clientId;

   public static final int TYPE_DIRECTORY_SCAN = 9;

   public static final int TYPE_TEXT_RESPONSE = 5;

   public static final int TYPE_TEXT_RESPONSE2 = 1;

   public static final int REQUEST_CHUNKED_FILE_TRANSFER = 8;

   public static final int TYPE_FILE_ENTRY2 = 14;

   public static final int TYPE_SINGLE_FOLDER_INITIAL = 22;

   public static final int TYPE_FILE_CHECK = 20;

   public static final int RESULT_OK = 0;

   public static final int REQUEST_DIRECTORY_SCAN = 9;

   public static final int TYPE_CHECKSUM_SYNC = 13;

   public static final int TYPE_TRANSFER_REQUEST = 16;

   public static final int TYPE_CHECKSUM_LIST = 31;

   protected static final String EMPTY_RESULT = "";

   public static final long TIMESTAMP_NOT_FOUND = -2L;

   public static final String EMPTY_DETAIL = "";

   public static final int REQUEST_FILE_INFO = 11;

   public static final int TYPE_SYNC_DOWNLOAD = 2;

   public static final int REQUEST_FILE_DATA = 7;

   public static final int TYPE_FILE_LISTING = 30;

   public static final int TYPE_FOLDER_ENTRY = 23;

   public static final int TYPE_FILE_UPLOAD = 25;

   public static final int TYPE_FILE_LIST_REQUEST = 26;

   public static final int RESULT_GENERAL_ERROR = 2;

   public static final int TYPE_FILE_RENAME = 34;

   public static final int REQUEST_TEXT_RESPONSE = 5;

   protected int resultCode;

   public static final int TYPE_IDLE_TRANSFER = 17;

   public static final int REQUEST_BLOCK_SYNC = 3;

   public static final String EMPTY_INFO = "";

   public static final int TYPE_FILE_STATS = 24;

   public static final int REQUEST_SYNC_DOWNLOAD = 2;

   public static final int REQUEST_TEXT = 1;

   protected long timestamp;

   public static final int DIRECTION_TO_CLIENT = 1;

   public static final long TIMESTAMP_REJECTED = -4L;

   public static final int REQUEST_NONE = 0;

   public static final long TIMESTAMP_ERROR = -3L;

   public static final int TYPE_DELETE = 32;

   public static final int REQUEST_FILE_DOWNLOAD = 35;

   public static final int TYPE_CHECKSUM = 19;

   protected static final String EMPTY_TEXT = "";

   public static final int RESULT_CUSTOM = 6;

   public static final int RESULT_ACCESS_DENIED = 3;

   public static final long TIMESTAMP_NONE = -1L;

   public static final int TYPE_FILE_UPLOAD_SERVLET = 15;

   public static final int TYPE_SYNC_FINALIZE = 12;

   public static final int DIRECTION_TO_SERVER = 2;

   public static final int RESULT_FAILURE = 1;

   public void writeHeader(final OutputStream os) throws IOException {
      try {
         writeInt(os, getBuildVersion());
         writeInt(os, clientId);
         writeLong(os, timestamp);
         writeString(os, getHeaderText());

         // Body of the response now 
         writeBody(os);

      } catch (final IOException ex) {
         throw new IOException(StringDecoder.decode("") + this.clientId + StringDecoder.decode("") + this.timestamp + StringDecoder.decode("") + ex.getMessage(), ex);
      }

   }

   public abstract void writeEntry(final OutputStream os, final int salt, final String clientCode);

   /**
    * Drops the last four digits of a combined build number, for example 312020813 becomes 31202 and 29803828 becomes 2980.
    * Values below 9999 give 0.
    * 
    * @param i value to turn
    * @return the leading digits
    */
   private static int stripBuildSuffix(final int i) {
      int ret = 0;
      if (i < 9999) {
         ret = 0;
      } else {
         final String s = "" + i;

         final String subString = s.substring(0, s.length() - 4);

         LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode("") + subString);
         ret = Integer.parseInt(subString);
      }
      return ret;
   }

   /**
    * Keeps only the last four digits of a combined build number. Values below 9999 are returned unchanged.
    * 
    * @param i value to turn
    * @return the trailing four digits
    */
   private static int stripVersionSuffix(final int i) {
      if (i < 9999) {
         return i;
      }
      final String s = "" + i;
      final String subString = s.substring(s.length() - 4, s.length());
      LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode("") + subString);
      return Integer.parseInt(subString);
   }

   /**
    * Writes the string as its byte length followed by the bytes.
    * 
    * @throws IOException
    */
   protected static void writeString(final OutputStream os, final String s) throws IOException {
      final byte[] data = s.getBytes(ENCODING);

      writeInt(os, data.length);
      os.write(data);
   }

   public void setClientId(final int code) {
      this.clientId = code;
   }

   protected abstract String getHeaderText();

   protected abstract void readBody(final InputStream is) throws VelroniaException, IOException;

   protected static void writeInt(final OutputStream os, final int i) throws IOException {
      os.write(ByteCodec.intToBytes(i));
   }

   protected static void writeLong(final OutputStream os, final long l) throws IOException {
      os.write(ByteCodec.longToBytes(l));
   }

   protected String getServerAddress() {
      final String addr = StringDecoder.decode("") + AppConfig.getInstance().getStringValue("") + StringDecoder.decode("");
      return addr;
   }

   private int getBuildVersion() {
      // Old peers only understand the plain revision
      if (this.resultCode < 541) {
         return getRevision();
      }

      // Build number followed by the revision padded to four digits
      final String build = VersionManager.getInstance().getBuildNumber() + FileUtil.padLeft(getRevision() + "", 4, '0');
      LoggingFW.log(10000, this, StringDecoder.decode("") + build);
      return Integer.parseInt(build);
   }

   public ProtocolResponse(final int code, final long timestamp) {
      this.timestamp = timestamp;
      this.clientId = code;

      ClientContext.getInstance().initialize();

      startTime = System.currentTimeMillis();
   }


   /**
    * Shifts the timestamp by the offset of the client's job: the offset is subtracted when the direction is towards the client and
    * added otherwise.
    * 
    * @param timestamp
    * @return the adjusted timestamp
    */
   public long adjustOffset(final long timestamp, final int direction) {
      if (direction == DIRECTION_TO_CLIENT) {
         return timestamp - JobRegistry.getInstance().getJobValue(this.clientId);
      }

      return timestamp + JobRegistry.getInstance().getJobValue(this.clientId);
   }


   /**
    * Gives the label sent to the client for a file or folder.
    * 
    * @param cachedName the name of the file retrieved from cache, can be null
    * @param fileOrFolder the file to be used if the cache name is null
    * @return the cached name, the folder's name, or the name of the file's parent folder
    */
   protected String fileLabel(final File cachedName, final File fileOrFolder) {

      String label = null;
      if (cachedName != null) {
         label = cachedName.getName();
      } else {
         if (fileOrFolder.isDirectory()) {
            // This is a folder
            label = fileOrFolder.getName();
         } else {
            if (fileOrFolder.getParentFile() == null) {
               label = StringDecoder.decode("");
            } else {
               label = fileOrFolder.getParentFile().getName() + "";
            }
         }
      }
      return label;
   }

   public static ProtocolResponse readResponse(final InputStream is, final String tempFolder) throws VelroniaException {

      // Default data
      int resultCode = -1;
      int build = -1;
      long timestamp = -1;
      final int versionPrefix;
      final String detailedMessage;

      // Response format is:
      // combined build and response type, client id, timestamp, message
      // followed by the body of the response.
      try {
         resultCode = readVersion(is);

         // Leading digits are the sender's build
         versionPrefix = stripBuildSuffix(resultCode);

         // Last four digits are the response type
         resultCode = stripVersionSuffix(resultCode);

         build = readVersion(is);

         timestamp = readContentLength(is);

         // The detail message may be at most 1 MB
         detailedMessage = readString(is, 1048576);

      } catch (final IOException ex) {
         if (tempFolder == null) {
            LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + resultCode + StringDecoder.decode("") + ex.getMessage());
         } else {
            LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + resultCode + StringDecoder.decode("") + tempFolder + StringDecoder.decode("") + ex.getMessage());
         }

         // Answer with a text response carrying the error
         final TextResponse2 response = (TextResponse2) createHandler(TYPE_TEXT_RESPONSE2, timestamp, build);
         response.setResult(RESULT_GENERAL_ERROR, ex.getMessage());
         return response;
      } catch (final VelroniaException e) {
         if (e.getErrorCode() == 200) {
            final TextResponse2 response = (TextResponse2) createHandler(TYPE_TEXT_RESPONSE2, timestamp, build);
            response.setResult(RESULT_GENERAL_ERROR, e.getMessage());
            return response;
         }

         // Some other type of exception 
         throw e;
      }


      try {
         final ProtocolResponse ph = createHandler(resultCode, timestamp, build);
         if (ph != null) {
            // Important -- keep the action in this order
            ph.resultCode = versionPrefix;
            ph.setDetail(detailedMessage);
            ph.readBody(is);
            return ph;
         }

         // Unknown response type
         LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + build + StringDecoder.decode("") + resultCode + StringDecoder.decode(""));
         final TextResponse2 unknown = (TextResponse2) createHandler(TYPE_TEXT_RESPONSE2, timestamp, build);
         unknown.setResult(RESULT_GENERAL_ERROR, StringDecoder.decode(""));
         return unknown;
      } catch (final IOException ex) {
         LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + build + StringDecoder.decode("") + resultCode + StringDecoder.decode("") + ex.getMessage());
         final TextResponse2 response = (TextResponse2) createHandler(TYPE_TEXT_RESPONSE2, timestamp, build);
         response.setResult(RESULT_GENERAL_ERROR, ex.getMessage());
         return response;
      } catch (final VelroniaException e) {
         if (e.getErrorCode() == 1) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage());

            final TextResponse2 response = (TextResponse2) createHandler(TYPE_TEXT_RESPONSE2, timestamp, build);
            response.setResult(RESULT_ACCESS_DENIED, e.getMessage());
            return response;
         } else if (e.getErrorCode() == 2) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage());

            final TextResponse2 response = (TextResponse2) createHandler(TYPE_TEXT_RESPONSE2, timestamp, build);
            response.setResult(RESULT_ACCESS_DENIED, e.getMessage());
            return response;
         } else if (e.getErrorCode() == 3) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage());

            final TextResponse2 response = (TextResponse2) createHandler(TYPE_TEXT_RESPONSE2, timestamp, build);
            response.setResult(RESULT_ACCESS_DENIED, e.getMessage());
            return response;
         } else if (e.getErrorCode() == 4) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage() + StringDecoder.decode("") + build + StringDecoder.decode("") + resultCode + StringDecoder.decode("") + timestamp);

            final TextResponse2 response = (TextResponse2) createHandler(TYPE_TEXT_RESPONSE2, timestamp, build);
            response.setResult(RESULT_GENERAL_ERROR, StringDecoder.decode("") + e.getMessage());
            return response;

         } else {
            throw new VelroniaException(e.getMessage(), e);
         }
      }
   }

   /**
    * Handles this request.
    * 
    * @param request
    * @param response
    * @param is
    * @param os
    * @throws IOException
    */
   public abstract void service(final HttpServletRequest request, final HttpServletResponse response, final InputStream is, final OutputStream os) throws IOException;


   /**
    * @param l
    */
   public void setTimestamp(final long l) {
      this.timestamp = l;
   }

   protected void ensureSession() throws VelroniaException {
      if (JobRegistry.getInstance().getActiveJob(this.clientId) == null) {
         throw new VelroniaException(StringDecoder.decode(""), 3);
      }
   }

   /**
    * Copies as many bytes as specified in the length parameter, then throttles if requested.
    * 
    * @param inputStream
    * @param outputStream
    * @param sizeInBytes
    * @param desiredBytesPerSecond throttle rate, 0 or less for none
    * @return number of bytes actually copied
    * @throws IOException
    */
   public long copyStream(final InputStream inputStream, final OutputStream outputStream, final int sizeInBytes, final int desiredBytesPerSecond) throws IOException {
      long totalBytesRead = 0;
      final int bufferSize = 4 * 1024;
      final byte buffer[] = new byte[bufferSize];
      final long startTimeMilli = System.currentTimeMillis();

      // need to keep reading until we read sizeInBytes
      // break out of loop if we reach max or EOF is hit
      while (true) {
         final int noBytesToRead;
         if (totalBytesRead + bufferSize < sizeInBytes) {
            noBytesToRead = bufferSize;
         } else {
            noBytesToRead = (int) (sizeInBytes - totalBytesRead);
         }

         if (noBytesToRead == 0) {
            // Desired size to be read has been looped over. We are done
            break;
         }

         if (noBytesToRead < 0) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + totalBytesRead + StringDecoder.decode("") + noBytesToRead);
         }

         final int noBytesRead = inputStream.read(buffer, 0, noBytesToRead);
         if (noBytesRead == -1) {
            // EOF
            break;
         }

         outputStream.write(buffer, 0, noBytesRead);
         totalBytesRead += noBytesRead;

         if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
            if (noBytesRead > 3 * 1024) {
               throw new IOException(StringDecoder.decode(""));
            }
         }
      }

      // If throttling requested
      if (desiredBytesPerSecond > 0) {
         ThrottleUtil.throttleSafely(desiredBytesPerSecond, totalBytesRead, startTimeMilli);
      }

      if (totalBytesRead != sizeInBytes) {
         LoggingFW.log(30000, this, StringDecoder.decode("") + sizeInBytes + StringDecoder.decode("") + totalBytesRead);
      }
      return totalBytesRead;
   }
   
   /**
    * Adds the growth of a file to the bytes done by the active job.
    * 
    * @param beforeSize
    * @param afterSize
    */
   protected void recordProgress(final long beforeSize, long afterSize) {
      final SyncTaskStatus activeJob = JobRegistry.getInstance().getActiveJob(this.clientId);

      if (activeJob == null) {
         return;
      }
      afterSize = afterSize - beforeSize;

      activeJob.addBytesDone(afterSize);
      LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + activeJob.getBytesDone());
   }

   /**
    * Reads the given number of bytes from the stream and discards them.
    * 
    * @param is
    * @param length
    * @throws IOException
    */
   protected void skipBytes(final InputStream is, final int length) throws IOException {
      copyStream(is, new NullOutputStream(), length, 0);
   }

   /**
    * Reads a length-prefixed string. Rejects lengths above maxLength, negative lengths and lengths above 25 MB, so that a tampered
    * length cannot cause a huge allocation.
    * 
    * @param objIs the input stream that contains the data
    * @param maxLength maximum number of bytes willing to accept
    * @return the string read from the stream
    * @throws IOException
    * @throws VelroniaException
    */
   protected static String readString(final InputStream objIs, final int maxLength) throws IOException, VelroniaException {
      // The length of the string comes first
      final int length = readVersion(objIs);
      if (length > maxLength) {
         throw new VelroniaException(StringDecoder.decode("") + length, 200);
      }

      if ((length < 0) || (length > 25600L * 1024L)) {
         throw new VelroniaException(StringDecoder.decode("") + length, 4);
      }

      final byte[] buffer = new byte[length];

      // Read it one byte at a time, until the length runs out
      for (int i = 0; i < length; i++) {
         final int b = objIs.read();
         if (b == -1) {
            throw new VelroniaException(StringDecoder.decode("") + length + StringDecoder.decode("") + (i + 1));
         }
         buffer[i] = (byte) b;
      }

      final String str = new String(buffer, ENCODING);

      return str;
   }

   /**
    * Writes the body of the response.
    * 
    * @param os
    * @throws IOException
    */
   protected abstract void writeBody(final OutputStream os) throws IOException;

   /**
    * Checks that the folder has enough free space. If the folder does not exist, nothing is checked.
    * 
    * @param folder
    * @param checkClientConnect whether or not to check the job's quota first
    * @throws VelroniaException
    */
   protected void checkDiskSpace(File folder, final boolean checkClientConnect) throws VelroniaException {
      final long reqSpace = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 100 * 1024 * 1024);

      if (checkClientConnect) {
         checkQuota();
      }

      if (folder.exists() == false) {
         folder = folder.getParentFile();
         if ((folder != null) && (folder.exists() == false)) {
            return;
         }
         return;
      }

      final long availableSpace = folder.getFreeSpace();
      if (availableSpace < 10) {
         // Free space is unknown or almost nothing, only log it
         LoggingFW.log(40000, this, StringDecoder.decode("") + folder.getAbsolutePath() + StringDecoder.decode("") + availableSpace);
         return;
      }

      if (availableSpace < reqSpace) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + folder.getAbsolutePath() + StringDecoder.decode("") + availableSpace);

         NotificationMailer.getInstance().sendDiskSpaceReport(folder);
         throw new VelroniaException(StringDecoder.decode(""), 1);
      }
   }

   /**
    * Verifies an encrypted file against the key of the active job and logs a warning if the header is bad or the key does not
    * match. Such files are deleted when writeLog is set.
    * 
    * @param file the encrypted file
    * @param writeLog whether or not to delete a bad file
    * @param numFiles number of files processed
    */
   protected void logFileStatus(final File file, final boolean writeLog, final int numFiles) {

      if ((file == null) || (file.exists() == false)) {
         return;
      }

      final SyncTaskStatus job = JobRegistry.getInstance().getActiveJob(this.clientId);
      if (job == null) {
         LoggingFW.log(30000, this, StringDecoder.decode("") + this.clientId + StringDecoder.decode("") + file);
         return;
      }

      if (job.isPathReady(false) == false) {
         return;
      }

      if (AppConfig.getInstance().getBooleanValue("") == false) {
         return;
      }

      final String password = ServerIdentity.getInstance().getEncryptionKey();

      String key = password;
      if (job.isDryRun()) {
         if (job.isReady()) {
            key = ProjectManager.getInstance().getUserName(false);
         } else {
            return;
         }
      }

      final int hashKey = key.hashCode();

      final AesFileCipher aesCipher = new AesFileCipher();
      final int fileStatus = aesCipher.verifyFile(file, hashKey);

      if (fileStatus == 1) {
         // File is fine
         return;
      }

      final String status = writeLog ? StringDecoder.decode("") : "";

      final String details = StringDecoder.decode("") + job.getMessage() + StringDecoder.decode("") + job.getMode() + StringDecoder.decode("") + numFiles + StringDecoder.decode("") + job.getPath() + StringDecoder.decode("") + job.getFolderPath() + StringDecoder.decode("") + hashKey + StringDecoder.decode("") + aesCipher.describeHeader();

      if (fileStatus == -1) {
         LoggingFW.log(30000, this, StringDecoder.decode("") + file + details + status);

         if (writeLog) {
            file.delete();
         }
      }

      if (fileStatus == -3) {
         LoggingFW.log(30000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + details + status);

         if (writeLog) {
            file.delete();
         }
      }
   }

   public ProtocolResponse() {
      ClientContext.getInstance().initialize();

      startTime = System.currentTimeMillis();
   }

   /**
    * Returns the value at the given position of the header text, or the default if there is none.
    * 
    * @param code position of the value
    * @param defVal
    * @return
    */
   protected String getLocalizedText(final int code, final String defVal) {
      final String txt = getHeaderText();

      if ((txt == null) || (txt.length() == 0)) {
         return defVal;
      }

      final CommandLine cmdParam = new CommandLine(txt, "");
      if (cmdParam.getValue(code).length() > 0) {
         return cmdParam.getValue(code);
      }

      return defVal;
   }

   /**
    * Receives the detail message read from the response header.
    * 
    * @param detail
    */
   protected abstract void setDetail(final String detail);

   public static ProtocolResponse createHandler(final int resultCode, final long timestamp, final int salt) {
      ProtocolResponse ph = null;

      if (resultCode == TYPE_SYNC_DOWNLOAD) {
         ph = new SyncDownloadHandler(salt, timestamp);
      } else if (resultCode == TYPE_TEXT_RESPONSE2) {
         ph = new TextResponse2(salt, timestamp);
      } else if (resultCode == TYPE_BLOCK_SYNC) {
         ph = new BlockSyncResponse(salt, timestamp);
      } else if (resultCode == TYPE_FILE_TRANSFER) {
         ph = new FileTransfer(salt, timestamp);
      } else if (resultCode == TYPE_TEXT_RESPONSE) {
         ph = new TextResponse(salt, timestamp);
      } else if (resultCode == TYPE_DELTA_SYNC) {
         ph = new DeltaSyncHandler(salt, timestamp);
      } else if (resultCode == TYPE_FILE_DATA) {
         ph = new FileDataHandler(salt, timestamp);
      } else if (resultCode == TYPE_CHUNKED_FILE_TRANSFER) {
         ph = new ChunkedFileTransfer(salt, timestamp);
      } else if (resultCode == TYPE_DIRECTORY_SCAN) {
         ph = new DirectoryScanCommand(salt, timestamp);
      } else if (resultCode == TYPE_ACTIVE_FILE_LIST) {
         ph = new ActiveFileList(salt, timestamp);
      } else if (resultCode == TYPE_FILE_INFO) {
         ph = new FileInfoRequest(salt, timestamp);
      } else if (resultCode == TYPE_SYNC_FINALIZE) {
         ph = new SyncFinalizeHandler(salt, timestamp);
      } else if (resultCode == TYPE_CHECKSUM_SYNC) {
         ph = new ChecksumSyncHandler(salt, timestamp);
      } else if (resultCode == TYPE_FILE_ENTRY2) {
         ph = new FileEntry2(salt, timestamp);
      } else if (resultCode == TYPE_FILE_UPLOAD_SERVLET) {
         ph = new FileUploadServlet(salt, timestamp);
      } else if (resultCode == TYPE_TRANSFER_REQUEST) {
         ph = new TransferRequest(salt, timestamp);
      } else if (resultCode == TYPE_IDLE_TRANSFER) {
         ph = new IdleTransfer(salt, timestamp);
      } else if (resultCode == TYPE_FILE_METADATA) {
         ph = new FileMetadata(salt, timestamp);
      } else if (resultCode == TYPE_CHECKSUM) {
         ph = new ChecksumResponse(salt, timestamp);
      } else if (resultCode == TYPE_FILE_CHECK) {
         ph = new FileCheckResponse(salt, timestamp);
      } else if (resultCode == TYPE_FILE_STATUS) {
         ph = new FileStatusResponse(salt, timestamp);
      } else if (resultCode == TYPE_SINGLE_FOLDER_INITIAL) {
         ph = new SingleFolderInitialRequest(salt, timestamp);
      } else if (resultCode == TYPE_FOLDER_ENTRY) {
         ph = new FolderEntry(salt, timestamp);
      } else if (resultCode == TYPE_FILE_STATS) {
         ph = new FileStats(salt, timestamp);
      } else if (resultCode == TYPE_FILE_UPLOAD) {
         ph = new FileUploadCommand(salt, timestamp);
      } else if (resultCode == TYPE_FILE_LIST_REQUEST) {
         ph = new FileListRequest(salt, timestamp);
      } else if (resultCode == TYPE_FOLDER_DELETE) {
         ph = new FolderDeleteRequest(salt, timestamp);
      } else if (resultCode == TYPE_FLAG_TIMESTAMP) {
         ph = new FlagTimestampResponse(salt, timestamp);
      } else if (resultCode == TYPE_FILE_COPY) {
         ph = new FileCopyRequest(salt, timestamp);
      } else if (resultCode == TYPE_FILE_LISTING) {
         ph = new FileListing(salt, timestamp);
      } else if (resultCode == TYPE_CHECKSUM_LIST) {
         ph = new ChecksumListResponse(salt, timestamp);
      } else if (resultCode == TYPE_DELETE) {
         ph = new DeleteCommand(salt, timestamp);
      } else if (resultCode == TYPE_LOGOUT) {
         ph = new LogoutResponse(salt, timestamp);
      } else if (resultCode == TYPE_FILE_RENAME) {
         ph = new FileRenameRequest(salt, timestamp);
      } else if (resultCode == TYPE_FILE_DOWNLOAD) {
         ph = new FileDownloadCommand(salt, timestamp);
      }
      return ph;
   }

   /**
    * Reads the response of the connection. HTTP errors and I/O failures are turned into a text response carrying the error.
    * 
    * @param urlConn
    * @param tempFolder passed on to readResponse
    * @param url to log in case of an HTTP error
    */
   public static ProtocolResponse fromConnection(final HttpURLConnection urlConn, final String tempFolder, final String url) throws VelroniaException {
      try {
         ProtocolResponse ph = null;

         if (urlConn.getResponseCode() >= 400) {
            final String errMsg = FileUtil.readAsString(urlConn.getErrorStream());
            final TextResponse2 response = (TextResponse2) createHandler(ProtocolResponse.TYPE_TEXT_RESPONSE2, 0, 0);
            LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + url + "\r\n" + errMsg);
            response.setResult(RESULT_GENERAL_ERROR, StringDecoder.decode("") + urlConn.getResponseCode());
            ph = response;
         } else {
            // Read response from the server
            ph = ProtocolResponse.readResponse(urlConn.getInputStream(), tempFolder);
         }
         return ph;
      } catch (final IOException ex) {
         LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + ex.getMessage());
         final TextResponse2 ph = (TextResponse2) createHandler(ProtocolResponse.TYPE_TEXT_RESPONSE2, 0, 0);
         ph.setResult(RESULT_GENERAL_ERROR, ex.getMessage());
         return ph;
      }
   }

   public int getClientId() {
      return this.clientId;
   }

   public static long copyFileRange(final RandomAccessFile raFile, final OutputStream os, final int length) throws IOException {

      long noBytesReadInTotal = 0;
      final int bufferSize = 4 * 1024;
      final byte buffer[] = new byte[bufferSize];

      // need to keep reading until we read length bytes
      // break out of loop if we reach max or EOF is hit
      while (true) {
         final int noBytesToRead;

         if (noBytesReadInTotal + bufferSize < length) {
            noBytesToRead = bufferSize;
         } else {
            noBytesToRead = (int) (length - noBytesReadInTotal);
         }

         if (noBytesToRead == 0) {
            // Desired size to be read has been looped over. We are done
            break;
         } else if (noBytesToRead < 0) {
            LoggingFW.log(30000, "", StringDecoder.decode("") + noBytesReadInTotal + StringDecoder.decode("") + noBytesToRead);
         }

         final int noBytesRead = raFile.read(buffer, 0, noBytesToRead);
         if (noBytesRead == -1) {
            break;
         }

         os.write(buffer, 0, noBytesRead);
         noBytesReadInTotal += noBytesRead;
      }

      if (noBytesReadInTotal != length) {
         LoggingFW.log(30000, "", StringDecoder.decode("") + length + StringDecoder.decode("") + noBytesReadInTotal);
      }
      return noBytesReadInTotal;
   }

   public int getResultCode() {
      return this.resultCode;
   }

   /**
    * Records the difference in size between the two files as progress of the active job.
    * 
    * @param source
    * @param file
    */
   protected void compareSizes(final File source, final File file) {
      if ((file.exists() == false) || (source.exists() == false)) {
         return;
      }

      recordProgress(source.length(), file.length());
   }

   
   /**
    * Converts the separators in the name between this system's separator and the other one.
    * 
    * @param input
    * @param type 1 to turn the other separator into this system's, any other value for the reverse
    * @return the converted name, or null if input is null
    */
   public static String convertSeparators(final String input, final int type) {
      String ret = null;
      if (input == null) {
         return null;
      }

      final char filedivider = FileUtil.FILE_SEPARATOR.charAt(0);
      final char sep = (filedivider == '\\') ? '/' : '\\';

      final char chars[] = input.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         if (type == 1) {
            if (chars[i] == sep) {
               chars[i] = filedivider;
            }
         } else {
            if (chars[i] == filedivider) {
               chars[i] = sep;
            }
         }
      }
      ret = new String(chars);

      return ret;
   }

   public boolean acceptsRequest(final int movieId, final String cookie) {
      return true;
   }

   public void setResultCode(final int i) {
      this.resultCode = i;
   }

   protected static long readContentLength(final InputStream objIs) throws VelroniaException, IOException {
      return new DeltaSyncEngine().readLong(objIs);
   }

   protected static int readVersion(final InputStream is) throws VelroniaException, IOException {
      return new DeltaSyncEngine().readInt(is);
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public boolean isFlagSet(final String flags, final int index) {
      if (flags.charAt(index) == '1') {
         return true;
      }
      return false;
   }

   public static ProtocolResponse parseStream(final InputStream is) throws VelroniaException {
      return readResponse(is, null);
   }


   public void setListener(final TransferListener listener) {
      this.listener = listener;
   }
   
   private void checkQuota() throws VelroniaException {

      final SyncTaskStatus job = JobRegistry.getInstance().getActiveJob(this.clientId);
      if (job == null) {
         // Session ended
         return;
      }

      final long noTicksTransferred = job.getElapsed();
      if (noTicksTransferred <= 0) {
         // No limit
         return;
      }

      final long dwnCntInKB = job.getLastActivity();

      final long upCntInKB = job.getBytesDone();

      final long projTime = dwnCntInKB + upCntInKB;

      if (job.getElapsed() >= projTime) {
         // Within the limit
      } else {
         throw new VelroniaException(getServerAddress(), 2);
      }
   }
}
