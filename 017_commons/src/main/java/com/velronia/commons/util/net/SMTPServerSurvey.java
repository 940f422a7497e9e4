/*
 * Command-line survey that reads domain names from a prompted input file and asks EmailValidator
 * for each domain's SMTP servers. For every server it writes one quoted CSV line (domain, IP
 * address, greeting) to a prompted output file and to the console. Domains without a dot are
 * skipped, and a failing domain prints an error while the loop continues.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SMTPServerSurvey {

//=============================================================================================================
//  static 
//=============================================================================================================
    public static void main( String[] args) {  //NO_UCD
        String inputFile = TGlob.prompt("Input file:", "sortedDomains.txt");
        String outputFile = TGlob.prompt("Output file", "smtpResult.txt");
        
        EmailValidator ev = new EmailValidator( null);
       
        /*
         * Read the list of domains
         */
        Collection<String> allDomains = new ArrayList<String>(10);
        File file = new File(inputFile);
        PrintWriter output;
        try {
            // The output file is opened before the input is read, so an unwritable output path
            // ends the run before any domains are read; auto-flush writes each println at once.
            output = new PrintWriter( new FileWriter( outputFile), true); // true = auto flush
        } catch(IOException ex) {
            ex.printStackTrace();
            return;
        }
        TGlob.fillSetWithFileEntries( allDomains, file);
        // An empty list only prints a warning, after which the loop does nothing and the output
        // file stays empty.
        if( allDomains.size() == 0) {
            System.out.println( "Either input file was not found or it is not in expected format.");
        }
        
        
        /*
         * For each domain
         */
        Iterator<String> domainList = allDomains.iterator();
        while( domainList.hasNext()) {
            String oneDomain = domainList.next();
            if( oneDomain.indexOf(".") == -1) {
                continue;
            }
            
            try {
                List<EmailValidator.SMTPServerInfo> result = ev.getSMTPServerInfo("", oneDomain);
                for( int i=0; i < result.size(); i++) {
                    EmailValidator.SMTPServerInfo oneInfo = result.get(i);
                    String oneLine = new StringBuilder("\"").append(oneDomain).append("\",\"").append(oneInfo.ipAddress).append("\",\"").append( oneInfo.greeting).append("\"").toString();
                    output.println( oneLine);
                    System.out.println( oneLine);
                }
                
            } catch( Exception ex) {
                System.out.println( new StringBuilder("ERROR (").append( oneDomain).append(") - ").append( ex.getMessage()).toString());
            }
        }

        
        output.flush();
        output.close();
    }

}
