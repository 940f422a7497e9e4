package com.velronia.commons.util.net.pop3.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A simple sample POP3 implementation, just for testing it out. */
public class SamplePop3Server implements Pop3ServerConsumer, Pop3ServerHandlerFactory{

    
    /** Use this as a test client to test the SSL connection
        "openssl s_client -starttls pop3 -crlf -connect localhost:8110"
    */
    
    public static void main(String[] args) {

        System.setProperty("javax.net.ssl.keyStore",            "/tutorial/java/SampleKeys/sampleCommon");
        System.setProperty("javax.net.ssl.keyStorePassword",    "<keystore-password>"); 
        
        Pop3Server.getInstance().startServer(8110, 995, new SamplePop3Server());
        System.out.println("Pop3 server has been started.");
    }

    /** The folder where the sample email messages are stored. */
    private String storePath = "/SampleEmails/";

    /** The list of newly retrieved messages, to be sent to the POP3 client. */
    private File[] storeItems;
    
    /** Indicates whether the user identified by userId (username) is allowed to use POP3 further. */
    @Override
    public int authenticate(String userId, String password, String clientIP, boolean isSecure) {

        if (userId.equalsIgnoreCase("admin")
         || userId.equalsIgnoreCase("user")) {
            return 1;

        }
        return 0;
        
    }

        /** Indicates whether the user identified by userId (username) is allowed to use APOP further. */

    @Override
    public int authenticateAPOP(String userId, String actualMd5, String aPOPTimeString, String clientIP, boolean isSecure) {

        if (userId.equalsIgnoreCase("admin")
         || userId.equalsIgnoreCase("user")) {
            return 1;

        }
        return 0;
        
    }
    
    @Override
    public void close() {
        
    }

    @Override
    public Pop3ServerConsumer createConsumer() {
        return new SamplePop3Server();
    }

    @Override
    public void deleteMessages(List<Integer> messages) {
        
    }

    @Override
    public void displayError(String msg) {
        System.err.println(msg);
        
    }

    @Override
    public void fileProcessed(File theFile) {
        
    }

        /** Gets the extra capabilities supported by the POP3 server implementation. */
    @Override
    public List<String> getCapabilities(boolean isPlain) {
        return new ArrayList<>();
    }

    
    @Override
    public File getMessage(int msgNumber) {
        if (msgNumber <= 0 || msgNumber > storeItems.length)
            return null;
        
        return storeItems[msgNumber-1];
    }

    @Override
    public List<Integer> getMessageList(int msgNumber) {
        List<Integer> answer = new ArrayList<>(storeItems.length);
        if(msgNumber <= 0 || msgNumber > storeItems.length){
            for (int i=0; i < storeItems.length; i++){
                answer.add(new Integer((int)storeItems[i].length()));
            }
        } else {
                answer.add(new Integer((int)storeItems[msgNumber-1].length()));
        }
        
        return answer;
    }

    @Override
    public List<String> getMessageUID(int msgNumber) {
        List<String> answer = new ArrayList<>(storeItems.length);
        if (msgNumber <= 0 || msgNumber > storeItems.length) {
            
            for (int i = 0; i < storeItems.length; i++) {
                answer.add(storeItems[i].getName());
            }
        } else {
            answer.add(storeItems[msgNumber-1].getName());
        }
        
        return answer;
    }

    @Override
    public PopStatHolder getStatistics() {
        File storeDir = new File(storePath);
        this.storeItems = storeDir.listFiles();
        
        PopStatHolder answer = new PopStatHolder();
        int totalSize = 0;
        for (int i=0; i < storeItems.length; i++){
            totalSize += storeItems[i].length();
        }
        answer.setTotalMessages(storeItems.length);
        answer.setTotalMessageSize(totalSize);
        
        return answer;
    }

    /** This version does not have STARTTLS implementation, so returns false. */
    @Override
    public boolean isSTARTTLSEnabled() {
        return false;
    }
    

}
