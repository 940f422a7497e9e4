/*
 * Sends one email file to a remote HTTP endpoint and turns the reply into a CommResult.
 * sendEmailToSynaMan wraps beginWork and converts every exception into an ERROR result with a
 * readable text, so callers never see a throw. beginWork writes a binary request: an XML header
 * from createXmlHeader in writeUTF form, an 8-byte file length, then the raw file bytes. It then
 * checks the status code and the server's build header. On success it reads an XML reply for
 * parseResponse, and for MODIFIED it also reads a length-prefixed replacement message into a temp
 * file and edits that message's headers.
 */
package com.velronia.commons.integration.synaman;

import com.velronia.commons.integration.synaman.CommResult.CommResultState;
import com.velronia.commons.net.HttpPostAndGetRoutines;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.config.SimpleXMLReader;
import com.velronia.commons.util.config.SimpleXMLWriter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.List;

public class CommWithEmbeddedSmtp {

    public static final String SENDER_IP = "SenderIP";
    public static final String SENDER = "Sender";
    public static final String RECIPIENTS = "Recipients";
    public static final String RECIPIENT = "Recipient";
    public static final String REQUEST = "SynaManRequest";
    public static final String RESPONSE = "SynaManResponse";
    public static final String RET_CODE = "ReturnCode";
    public static final String MIN_EMAIL_SIZE = "MinEmailSize";
    
    public CommResult sendEmailToSynaMan(String serverUrl, File inputFile, String senderIP, 
            String sender, List<String> recipients) {
       
        // MalformedURLException extends IOException, so it must be caught first to get its own
        // message.
        try {
             return beginWork(serverUrl, inputFile, senderIP, sender, recipients);
        } catch (MalformedURLException e) {
            CommResult results = new CommResult();
            results.setState(CommResultState.ERROR);
            results.setErrorDescrip(new StringBuilder()
                    .append("Server URL is incorrect. ")
                    .append(serverUrl)
                    .append(". Error: ")
                    .append(e.getMessage()).toString());
            return results;
        } catch (IOException e) {
            CommResult results = new CommResult();
            results.setState(CommResultState.ERROR);
            results.setErrorDescrip(new StringBuilder()
                    .append("Unable to connect to ")
                    .append(serverUrl)
                    .append(" due to a network error. Error: ")
                    .append(e.getMessage()).toString());
            return results;
        }  catch (Throwable t) {
            CommResult results = new CommResult();
            results.setState(CommResultState.ERROR);
            results.setErrorDescrip(new StringBuilder()
                    .append("Unable to connect to ")
                    .append(serverUrl)
                    .append(" due to an error: ")
                    .append(t.getMessage()).toString());
            return results;
        }
    }
    
    private CommResult beginWork(String serverUrl, File incomingFile, String senderIP, String sender, List<String> recipients) throws MalformedURLException, IOException {
        
        String urlWithOpp = new StringBuilder(String.valueOf(serverUrl)).append("/app?operation=xc").toString();
        
        HttpPostAndGetRoutines client = new HttpPostAndGetRoutines();
        HttpURLConnection connection = client.getConnectionToServer(urlWithOpp, 1);
        // Limits only the time taken to establish the connection to 5 seconds; reading the reply
        // keeps whatever read timeout the connection already has.
        connection.setConnectTimeout(5000);
        
        OutputStream output = connection.getOutputStream();
        
        String xmlHeader = createXmlHeader(senderIP, sender, recipients);
        DataOutputStream dOutput = new DataOutputStream(output);
        // writeUTF prefixes a 2-byte length, so the header must encode to at most 65535 bytes, or
        // an IOException is raised and reported as a network error.
        dOutput.writeUTF(xmlHeader);
        
        // The length goes before the content so the receiver knows where the file ends; it is 8
        // bytes, big-endian.
        dOutput.writeLong(incomingFile.length());
        
        // Writes to the raw stream rather than dOutput; DataOutputStream keeps no buffer of its
        // own, so the header and length bytes are already ahead of the file content.
        TGlob.writeFileToOutputStream(incomingFile, output);
        CommResult results = null;
        
        // Finishes the request and reads the status; the build header below is only available
        // after this.
        int responseCode = connection.getResponseCode();

        String buildHeaderString = connection.getHeaderField("X-SynaManBuild");
        // Stays 0 when the header is absent or not a number; the error branch relies on 0 to mean
        // an unrecognised server.
        int serverBuildNumber = 0;
        if (buildHeaderString != null) {
            try {
                serverBuildNumber =  Integer.parseInt(buildHeaderString);
            } catch(NumberFormatException fe) {
                LoggingFW.log(40000, this, "Invalid build number returned");
            }
        }
        
        // Both conditions must hold, e.g. build 1500 with 200 proceeds; build 1466 with 200 falls
        // to the else branch, where no case matches and errorDescrip stays null.
        if (serverBuildNumber >= 1467 && responseCode >= 200 && responseCode < 300) {
        
            InputStream input = connection.getInputStream();
            DataInputStream dInput = new DataInputStream(input);
            String responseXML = dInput.readUTF();
 
            results = parseResponse(responseXML);
            
            if (results.getState() == CommResultState.MODIFIED) {
                // For MODIFIED the reply continues with an 8-byte length and then the message
                // bytes; DataInputStream adds no buffering, so those bytes are still unread in
                // input.
                long msgSize = dInput.readLong();
                File theFile = TempFileManager.getInstance().createTempFile();
                TGlob.inputStreamToFile(theFile, msgSize, input);
                
                EmailBodyBytes eBodyBytes = new EmailBodyBytes(theFile);
                // The header edits are made in memory on the loaded bytes; the file on disk is
                // replaced with them below.
                eBodyBytes.removeHeader("DKIM-Signature");
                eBodyBytes.addHeader("X-LargeFileDetachedToWeb", "true");
                
                // The same path is reused: the old contents are deleted and the edited message is
                // saved in their place, and that file is what the result carries.
                theFile.delete();

                TGlob.saveBytesToFile(theFile, eBodyBytes.getRawEmail());
                results.setModifiedFile(theFile);
            }
        } else {
            results = new CommResult();
            results.setState(CommResultState.ERROR);
            // Checked first, so a 401 reports the authorisation text even when the build header is
            // also missing.
            if (responseCode == 401) {
                results.setErrorDescrip("This Xeams server is not authorized. Ensure you have added "
                        + "Xeams' IP address in SynaMan's configuration");
            } else if(serverBuildNumber == 0) {
                results.setErrorDescrip("Server returned an invalid response. Ensure "
                        + "you are connecting to SynaMan build number 1467 or higher");
            } else if (responseCode >= 300) {
                    results.setErrorDescrip(new StringBuilder()
                            .append("Invalid response code returned from server. ")
                            .append(responseCode)
                            .append(". URL: ")
                            .append(urlWithOpp).toString());
            }

        }

        return results;
    }
    
    private CommResult parseResponse(String responseXML) {
        SimpleXMLReader reader = new SimpleXMLReader(responseXML);
        // Either value is null when the reply lacks that element.
        String retCode = reader.getValue(RET_CODE);
        String minSize = reader.getValue(MIN_EMAIL_SIZE);

        CommResult result = new CommResult();
        if (retCode == null) {
            // Lets the equals checks run on a missing code, which then maps to ERROR.
            retCode = "";
        }

        // Maps "1" to MODIFIED, "2" to NO_CHANGE, "3" to NO_LICENSE, and any other text to ERROR.
        if (retCode.equals("1")) {
            result.setState(CommResultState.MODIFIED);
        } else if (retCode.equals("2")) {
            result.setState(CommResultState.NO_CHANGE);
        } else if (retCode.equals("3")) {
            result.setState(CommResultState.NO_LICENSE);
        } else {
            result.setState(CommResultState.ERROR);
        }
        
        try {
            // Long.parseLong throws NumberFormatException for null or text such as "abc", and that
            // case stores -1.
            result.setMinEmailSize(Long.parseLong(minSize));
        } catch(Exception e) {
            LoggingFW.log(40000, this, new StringBuilder()
                    .append("MinEmailSize could not be parsed from XML response. ")
                    .append(responseXML).toString());
            result.setMinEmailSize(-1);
        }

        return result;
    }
    
    private String createXmlHeader(String senderIP, String sender, List<String> recipients) {
        SimpleXMLWriter writer = new SimpleXMLWriter(REQUEST);
        writer.addTextNode(SENDER_IP , senderIP);
        // A null sender becomes an empty text node; senderIP is passed on as given.
        writer.addTextNode(SENDER , sender == null ? "" : sender);
        // The recipients element is left out entirely when the list is null or empty.
        if (recipients != null && recipients.size() > 0) {
            writer.addStringListNode(RECIPIENTS, RECIPIENT, recipients);
        }
        try {
            return writer.getXmlString();
        } catch (IOException e) {
            // Ignore
        }
        // Reached only when getXmlString fails, which makes writeUTF send a zero-length header.
        return "";
        
    }
}
