/*
 * Collects counters for one transfer run in a single shared instance. start() resets the counts
 * and opens the counting window, the increment and add methods count only while that window is
 * open, and stop() records the end time and closes it. toString() reports the label, start time,
 * counts and detail while a run is active, and otherwise an end time and duration once a stop has
 * happened.
 */
package com.velronia.syncrify.backup;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class TransferStats {

    
    /**
     * Object to hold metrics about transfers
     */
    
    //Singleton    
    static private TransferStats instance=null;
    
    private String label;
    public long startTime;
    private long stopTime;
    private long eventCount;
    private long byteCount;    
    private long  retryCount;
    String detail;
    /**
     * Gates every counter method; it is true only between start() and stop().
     */
    boolean active=false;
    
    
    
    /**
     * Calls made before start() or after stop() are dropped rather than counted.
     */
    public synchronized void incrementRetries(){
    	
    	if (active) {    		    		
    		this.retryCount++;
    	}
    }
    
    public synchronized void incrementEvents(){
    	if (active) {    		    		
    		this.eventCount++;
    	}
    }
    
    
      public synchronized void addBytes(long bytes ){
    	if (active) {    		
    		this.byteCount = this.byteCount + bytes;
    	}    	    	
    }
    
    
    /**
     * Clears the previous run's totals so a reused instance reports fresh numbers; active is set
     * last, after the reset.
     */
    public void start(String label){
    	startTime = System.currentTimeMillis();    	
        this.label=label;        
        
        this.stopTime=0;
        this.eventCount=0;
        this.byteCount=0;
        this.retryCount=0;
        
        active=true;
        
    }
    
    
    /**
     * The counters are kept, so the getters still return the final totals after the run ends.
     */
    public void stop(){
    	stopTime = System.currentTimeMillis();
    	active=false;
    }
    
    
    
    
    /**
     * Creates the instance on first use; every later caller gets the same object and so shares its
     * counters.
     */
    public static TransferStats getInstance() {
		if (instance ==null) instance = new TransferStats();
		return instance;
	}
    
    private TransferStats(){}


    
    
    @Override
    public String toString(){
      
        StringBuffer sb = new StringBuffer();
        if (active){
        	 sb.append(StringDecoder.decode(""))
             .append(label).append(FileUtil.LINE_SEPARATOR);
         sb.append(StringDecoder.decode(""))
         .append(FileUtil.formatDateTime(startTime)).append(FileUtil.LINE_SEPARATOR);
         sb.append(StringDecoder.decode(""))
         .append(FileUtil.formatNumber(eventCount)).append(FileUtil.LINE_SEPARATOR);
         sb.append(StringDecoder.decode(""))
         .append(FileUtil.formatNumber(byteCount))
         
         .append(StringDecoder.decode("")).append(FileUtil.formatBytes(byteCount))
         .append(StringDecoder.decode("")) .append(FileUtil.LINE_SEPARATOR);         
         // detail is a package-visible field set directly by callers; if it was never set,
         // StringBuffer appends the text "null".
         sb.append(StringDecoder.decode(""))
         .append(detail).append(FileUtil.LINE_SEPARATOR);
         
         
        }else{
        	sb.append(StringDecoder.decode(""));
        	// stopTime is zero after start() until the first stop(), so no end time is printed
        	// then. Starting at 1000 and stopping at 61000 passes 60000 ms to formatDuration.
        	if (stopTime >0)
        		sb.append(StringDecoder.decode("")).append(FileUtil.formatDateTime(stopTime)).append(StringDecoder.decode(""))
        		.append(FileUtil.formatDuration(stopTime-startTime));        	
        }
        
        return sb.toString();

    }


	public long getByteCount() {
		return byteCount;
	}


	public long getEventCount() {
		return eventCount;
	}


	public String getLabel() {
		return label;
	}


	public long getRetryCount() {
		return retryCount;
	}


	
    

}
