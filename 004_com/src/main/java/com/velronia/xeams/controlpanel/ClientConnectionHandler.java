package com.velronia.xeams.controlpanel;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.rulesengine.EngineMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;

import unnamed.StringDecoder;

/**
 * Reads a single {@link EngineMonitor} status object from a client socket, hands it to the
 * listener and then closes the connection.
 */
public class ClientConnectionHandler implements Runnable {
	private ObjectInputStream input;
	private EngineMonitorListener monitorListener;
	private Socket socket;
	private DataOutputStream output;
	
	private static final int MAX_RETRIES = 10;

	public ClientConnectionHandler( Socket s, EngineMonitorListener monitorListener){
		try{
			this.socket=s;
			this.monitorListener=monitorListener;
	     	input=new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
	     	input.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
	     			"com.synametrics.**;java.lang.*;java.util.**;java.math.*;!*"));
	     	output=new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}catch(IOException ioe){ 
			LoggingFW.log(40000, this,ioe.getMessage(),ioe); 
		} // end of try-catch
	} // end of ClientConnectionHandler

	@Override
	public void run(){
		Object obj;
		try    {
			if ((obj = input.readObject()) instanceof EngineMonitor ) { 
				EngineMonitor stats = (EngineMonitor) obj;
				
				monitorListener.updateStatus(stats);
			} else {
				LoggingFW.log(30000, this, 
						StringDecoder.decode(""));
			} // end of if (obj instnaceof ...

			output.flush();
		}catch(IOException ioe) { 
			LoggingFW.log(30000, this,ioe.getMessage(),ioe); 
		}catch(Exception ioe) { 
			LoggingFW.log(30000, this,ioe.getMessage(),ioe); 
		}finally{
	         // Close the connection
			try{
				if ( !socket.isClosed() ) {
					LoggingFW.log(10000, this,StringDecoder.decode("") + socket.getPort());
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
		         }
		      }catch(IOException ioe){ 
		    	  LoggingFW.log(40000, this,ioe.getMessage()); 
		      } // end of try-catch
		} // end of try-catch-finally
	} // end of run

} // end of class ClientConnectionHandler
