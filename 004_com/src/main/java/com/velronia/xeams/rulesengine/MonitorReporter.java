/*
 * Delivers EngineMonitor objects to one host and port by Java serialization: each send opens a new
 * socket, writes the object, flushes and closes. report wraps send in a PoolCallback and hands it
 * to a worker taken from the shared WorkerPool, so the caller's thread does no network I/O and
 * does not learn the outcome. failureCount counts failed sends since the last successful one. The
 * active flag is only stored and returned; neither send nor report consults it.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.PoolCallback;
import com.velronia.commons.util.pool.PoolWorker;
import com.velronia.commons.util.pool.WorkerPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Sends EngineMonitor objects to a remote host and port over a socket.
 * Sending is done on a pooled worker thread.
 */
public class MonitorReporter implements MonitorSink {
	private boolean active;
	private String host;
	private int port;
	private int failureCount; 
	
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public void send(EngineMonitor em){
		Socket socket = null;
		DataInputStream dis = null;
        ObjectOutputStream oos = null;
 
        try {
            socket = new Socket(host, port);
            dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            oos = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            
            socket.setSoTimeout(3000);
            oos.writeObject(em);
            oos.flush();
            oos.close();                      
            dis.close();
            socket.close();
            
            // Reset on success, so the count reflects consecutive failures rather than a running
            // total.
            failureCount = 0;
            
        }catch (IOException ioe) {
        	// Connection failures, unknown hosts and write errors all land here and each raises
        	// the count by one.
        	failureCount ++;
        	LoggingFW.log(30000, this, unnamed.h.k("") + ioe.getMessage());
        }
	}
	
	public String toString(){
		return host + "" + port;
	}
	
	public int getFailureCount() {
		return failureCount;
	}
	
	public void report(EngineMonitor monitor){

		PoolCallback cb = new PoolCallback() {
			@Override
			public void accept(Object obj) {
				MonitorReporter.this.send(monitor);
			}
		};
		
        WorkerPool pool =  null;
        // Without a pool, the report is logged and dropped; send is not called and failureCount
        // stays unchanged.
        if ( (pool = WorkerPool.getInstance()) == null ) {
        	LoggingFW.log(40000, this, unnamed.h.k(""));
        	return;
        }
        
		PoolWorker worker = (PoolWorker)  pool.acquire();
		worker.setCallback( cb );
		worker.setResult( null );
		worker.interrupt();		
	}
	public MonitorReporter(String host, int port) {
		super();
		this.host = host;
		this.port = port;
		failureCount = 0;
	}
}
