package com.velronia.xeams.server;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.ServerStarter;

import java.text.DateFormat;
import java.util.Date;

import unnamed.StringDecoder;

/**
 * Static entry points used to start and stop the server as a service.
 */
public class ServerService {

    private static ServerService instance = null;

    private static boolean stopped=false;
    
    public static ServerService getInstance(){
        
        if (instance == null){
            instance = new ServerService();
        }
        
        return instance;
    }
    
    /**
     * Prints a timestamped message and runs {@link #main(String[])}.
     */
    public static void start(final String args[]){
        String msg = StringDecoder.decode("");
        System.out.println(timestamp() + msg);
        ServerService.main(args);
    }
    
	/**
	 * Prints a timestamped message, marks the service as stopped and exits the VM.
	 */
	public static void stop(final String[] args){
	    String msg = StringDecoder.decode("");
		System.out.println(timestamp() + msg);
		
		stopped=true;
		System.exit(0);
	}
    
    
	private ServerService(){
		
	}
	

    public static void main(String[] args) {
        System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

        System.out.println(StringDecoder.decode("")+ System.getProperty(StringDecoder.decode("")));
        ServerStarter.main(args);
        
        // Keep this thread alive until stop() is called
        while (!stopped){
            TGlob.sleep(20000);
        }
    }
    

	private static String timestamp(){
		
		try {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(System.currentTimeMillis()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
    
    

}
