/*
 * Runs one parsed command line through DefaultExecutor under a watchdog, then prints the exit
 * value or the error message.
 */
package org.apache.commons.exec;

import java.io.IOException;

import junit.framework.TestCase;

public class DefaultExecutorTest extends TestCase {

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    
    public void testDefaultExecutor() {
        String line = "java.exe -jar C:\\tutorial\\java\\DevNullSmtp\\DevNullSmtp.jar";
        
        
        CommandLine cmdLine = CommandLine.parse(line);
        DefaultExecutor executor = new DefaultExecutor();
        // The watchdog kills the process if it runs longer than 10000 milliseconds.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(10000);
        executor.setWatchdog(watchdog);

        try {
        	
            // execute blocks until the process ends; a failing exit value or a killed process
            // surfaces as ExecuteException and is printed below.
            int exitValue = executor.execute(cmdLine);
            System.out.println("Exit Value: " + exitValue);
            
        } catch (ExecuteException e) {
            System.out.println("Execution Exception: " + e.getMessage());
            
        } catch (IOException e) {
            System.out.println("IOException: " + e.getMessage());
        }
        
    }

}
