/*
 * Holds the shared list of trigger rules, loads it from a rule file in the config folder, and runs
 * it when an upload event arrives. The private constructor reads the file and then registers the
 * instance with UploadHub, so the first getInstance call does both. handleUpload maps the event
 * flag to a rule type and passes the files to runRules, which asks each rule in turn to apply
 * itself. saveRules writes the list back through TriggerRule.serialize.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.upload2.UploadHub;
import com.velronia.wefmanager.upload2.UploadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class TriggerManager implements UploadListener {
    private static TriggerManager instance = null;
    private List<TriggerRule> triggerRules = new ArrayList<TriggerRule>();
    
    public void addRule( TriggerRule rule ){
        this.triggerRules.add( rule );
    }
    
    private void loadRules(){
        File file = getRuleFile();
        // A missing rule file leaves the list empty rather than failing.
        if ( !file.exists() ) return;
        
        FileInputStream fis;
        try {
            fis = new FileInputStream( file );
            InputStreamReader isr; 
            isr = new InputStreamReader(fis, "UTF-8" );
            LineNumberReader lnr = new LineNumberReader( isr );
            String line;
            while (( line = lnr.readLine() ) != null ){
                line = line.trim();
                // Blank lines and lines starting with this prefix carry no rule and are skipped.
                if ( line.startsWith( StringDecoder.decode("") ) ){
                	continue;
                }
                if ( line.length() == 0 ) continue;
                
                TriggerRule r = new TriggerRule();
                try {
                    r.parseLine( line );
                    triggerRules.add( r );
                } catch ( InvalidInputException e ) {
                    // A line that fails to parse is logged and dropped, and the lines after it are
                    // still read.
                    LoggingFW.log( 40000, this, StringDecoder.decode("" ) + e.getMessage() );
                }
            }
            isr.close();
            fis.close();
            
        } catch ( IOException e ) {
            // A read error ends loading, and any rules added before it stay in the list.
            LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
        }
    }
    
    public static TriggerManager getInstance(){
        if ( instance == null ){
            instance = new TriggerManager();
        }
        return instance;
    }
    
    public void runRules( List<File> files, int flag, String user, String timeOfUpload ){
    	LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") + this.triggerRules.size() );
    	for ( int i = 0; i < this.triggerRules.size(); i ++ ){
    		try{
    			triggerRules.get(i).applyToFiles( files, flag, user, timeOfUpload );
    		}catch ( com.velronia.commons.exception.VelroniaException asc ){
    			LoggingFW.log( 40000, this, StringDecoder.decode("") + asc.getMessage() );
    		}
    	}
    }
    
    private File getRuleFile(){
    	return new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("") );
    }
    
    private TriggerManager(){
        // Rules are loaded before the listener is added, so the list is already filled when this
        // instance is first registered for events.
        loadRules();
        UploadHub.getInstance().addListener( this );
    }
    
    /**
     * Returns the list itself, so additions or removals made by callers change the rules that
     * runRules sees and saveRules writes.
     */
    public List<TriggerRule> getRules(){
        return triggerRules;
    }
    
	@Override
	public void handleUpload(HttpServletRequest request, List<File> files, int flag, String clientAddress, int size,
			Object portGranule, String timeOfUpload) {
		LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode("") + clientAddress + StringDecoder.decode("")
				+ com.velronia.commons.util.FileUtil.listToString(files));

		// Below license type 3 no rule runs at all, and TriggerRule.matchesFile applies the same
		// check again for each file.
		if (LicBean.getInstance().getLicType() < 3) {
			LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode(""));
			return;
		}

		// Flag 1 runs the rules under DOWNLOAD_FLAG and flag 2 under UPLOAD_FLAG, and any other
		// flag runs nothing. The address resolved from the request goes in the user argument and
		// clientAddress goes in the time argument.
		if (flag == 1) {
			runRules(files, TriggerRule.DOWNLOAD_FLAG, ClientAddressResolver.getClientAddress(request), clientAddress);
		} else if (flag == 2) {
			runRules(files, TriggerRule.UPLOAD_FLAG, ClientAddressResolver.getClientAddress(request), clientAddress);
		}

	}

    
    public void saveRules(){
        StringBuffer sb = new StringBuffer();
        // One header line comes first, then one serialized rule per line, each line ended by CRLF.
        sb.append( StringDecoder.decode("") );
        sb.append( "\r\n" );
        for ( int i = 0; i < this.triggerRules.size(); i ++ ){
            TriggerRule tr = this.triggerRules.get( i );
            String s = tr.serialize();
            sb.append( s ).append( "\r\n" );
        }
        
        try {
            com.velronia.commons.util.FileUtil.writeFile( getRuleFile(), sb.toString(), "UTF-8" );
        } catch ( java.io.IOException e ) {
            // A write failure is only logged, and the rules in memory are left unchanged.
            LoggingFW.log( 40000, LOG_SOURCE, getRuleFile() + ": " + e.getMessage() );
        }
    }
    
    private static final String LOG_SOURCE = "Trigger.trigMgr";
}
