/*
 * Runs one command line with Runtime.exec, reads only its standard output line by line into a
 * buffer, and returns that text. The command is fixed in the constructor, and setMaxLines must be
 * called before run for a new cap to apply. Errors are returned inside the text rather than
 * thrown.
 */
package com.velronia.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CommandOutputReader {
    private String command;

    /**
     * Cap on lines read from the process; reading then stops without waiting for the command to
     * end.
     */
    private int maxLines = 500;

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public CommandOutputReader(String command) {
        super();
        this.command = command;
    }

    public static void main(String[] args) {
        CommandOutputReader reader = new CommandOutputReader(
		unnamed.StringTable.decode(""));
        System.out.println(reader.run());
    }

    /**
     * Run the command and get the stdout as a string.
     */
    public String run() {
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer(1024);

        try {
            // Run the command and read its standard output
            Runtime rt = Runtime.getRuntime();

            Process process = rt.exec(command);
            if (null == process) {
                sb.append(unnamed.StringTable.decode(""))
                        .append(command);
            } else {

                br = new BufferedReader(new InputStreamReader(process
                        .getInputStream()));

                String line;
                int lineCount = 0;
                // The cap is checked after each line is appended, so with the default of 500 up to
                // 501 lines are kept.
                while ((line = br.readLine()) != null) {
                    lineCount++;
                    sb.append(line).append(FileUtil.LINE_SEPARATOR);
                    if (lineCount > maxLines) {
                        break;
                    }
                }
                br.close();
            }

        } catch (final IOException e) {
            // An IOException's message becomes the result, so callers cannot tell failure from
            // output.
            sb.append(e.getMessage());
        }

        return sb.toString();
    }

}
