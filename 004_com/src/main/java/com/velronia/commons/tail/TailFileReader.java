package com.velronia.commons.tail;

import com.velronia.commons.contract.TailViewer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CircularBuffer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * Similar to Unix like "tail -f" command. Given a file, it monitors the file
 * addition and prints newly added lines at the end of the file. The default
 * implementation just outputs data to the console. Along the lines of producer /
 * consumer design pattern, this class provides a mechanism to send data to
 * classes implementing the TailViewer interface by calling its processTail()
 * method. Note that all the lines that are read are not returned back. Rather,
 * they are queued and sent in packets as specified by the argument given by the
 * calling application in <code>tail()</code> method. For example, if that
 * value is set to 3, then 3 lines are sent at a time to the "viewer".
 * <p>
 * &nbsp;
 * <p>
 * Reading of data does not happen immediately. This class polls file
 * continuously for newly added lines and display them after a short delay. By
 * default, the delay is 1000 ms (1 second). This can be overwritten by the
 * setPollInterval() method in this class.
 * <p>
 * &nbsp;
 * <p>
 * Following are the outstanding issues with the implementation:
 * <p>
 * <p>
 * <p>
 * A file could have lines ending with \n as well as those ending with \r\n
 * (Windows). Even if the file has all lines ending with \n or \r\n, the
 * processTail() method of the TailViewer implementation will output each line
 * terminated with "\r\n".
 * <p>
 * &nbsp;
 * <p>
 * This class does not handle gracefully the case where the file gets deleted.
 * The "tail" method would return.
 * <p>
 * &nbsp;
 * <p>
 */
public class TailFileReader implements TailViewer {

    private int pollInterval = 1000;

    private boolean reading = false;

    private boolean stopped = false;

     private String filter = null;

    private LineNumberReader reader = null;
    
     /**
      * Parse file, reading new lines as they are added.
      * 
      * @param maxLines Lines to output in each call to the "processTail()" method
      */
    public void tail(TailViewer viewer, File inputFile, int maxLines) {
        FileReader input = null;
        String fileName = inputFile.getAbsolutePath();
        try {
            stopped = false;

            input = new FileReader(inputFile);
        	CircularBuffer buffer = new CircularBuffer(maxLines);
	
            long charactersToSkip = inputFile.length();
            if (charactersToSkip > 32000) {
	            input.skip(charactersToSkip - 32000);	
            }

            reader = new LineNumberReader(input);

            String line = null;

            long lineNumber = 0;
            
            // A loop that repeatedly reads from the file, expecting to hit EOF at different occasions
            // But when it does, it sleeps for pollInterval and wakes up later
        	readLoop:
            while (!stopped) {
            	
        		line = reader.readLine();
            	reading = true;
            	if (line == null) {
            		
            		// Line is null after hitting EOF
            		StringBuffer output = new StringBuffer(1024);
            		int i = 0;
            	    while (i++ < buffer.size()) {
            	    	Object o = buffer.get(i - 1);
            	    	output.append(o).append("\r\n");
            	    }
            	    
            	    String text = output.toString().trim();
            	    if (text.length() > 0) {
            	        if (!viewer.processTail(text, lineNumber)) {
            	        	reading = false;
            	        	break readLoop;
            	        }
    	            	
                        lineNumber++;
        	            
            	    	// Create a new buffer so that the older one can be garbage collected.
            	    	buffer = new CircularBuffer(maxLines);        	    	
            	    }                
            	    
                	// Read loop is at EOF. So go to sleep.
                    try {
                    	Thread.sleep(pollInterval);
                    } catch (InterruptedException e) {
                    	// Interrupted while waiting: stop tailing.
                    	break;
                    }
                } else {
                	// Line is not null. Read it
                    if (filter != null && filter.trim().length() != 0) {
	                	if (RegexUtil.containsPattern(line, filter)) {
	                		buffer.add(line);
	                	}
                    } else {
                		buffer.add(line);                    	
                    }
            	}
            }
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e); 
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, e.getMessage(), e); 
		} finally {
			try {
				if (input != null) {
					LoggingFW.log(10000, this, StringDecoder.decode("") + fileName);
					input.close();
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + fileName);
			}
		}
    }

    /**
     * Method required to implement TailViewer. This is the method invoked from 
     * {@link #tail(TailViewer, File, int) tail} method. The default implementation simply
     * outputs the data. 
     * @param text The data read from the file 
     * @param packet Packet in which the data was found. This value also corrosponds
     * to the number of calls made to this method.
     * @return  boolean <code>true</code> if the tailing should continue; <code>false</code>
     * otherwise. 
     */
    @Override
    public boolean processTail(String text, long packet) {
        System.out.println(text);
        return true;
    }

    public TailFileReader() {
    }

    /**
     * @param filter The filter to set.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }
    
    /**
     * @return Returns the filter.
     */
    public String getFilter() {
        return filter;
    }
    
    /**
     * @param pollInterval The pollInterval to set.
     */
    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }
    /**
     * @return Returns the pollInterval.
     */
    public int getPollInterval() {
        return pollInterval;
    }
    /**
     * @param reading The reading to set.
     */
    public void setReading(boolean reading) {
        this.reading = reading;
    }
    public static void main(String[] args) {
	    if (args.length == 0) {
	        System.out.println(StringDecoder.decode(""));
	        return;
	    }
	    File file = new File(args[0]);
	    TailFileReader tailer = new TailFileReader();
	    tailer.tail(tailer, file, 30);
    }

    /**
     * Requests the read loop in tail() to stop.
     */
    public void stop() {
    	stopped = true;
	}

	/**
	 * @return Returns the reading.
	 */
	public boolean isReading() {
		return reading;
	}
}
