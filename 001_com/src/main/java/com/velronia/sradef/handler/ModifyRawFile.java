package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.RequestUtil;
import com.velronia.commons.util.StringSplitter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.FileTextUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHandler;
import com.velronia.sradef.util.FileAccessChecker;
import com.velronia.sradef.util.SiteResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.Strings;

public class ModifyRawFile extends RequestHandler {

    
    private String readFileContents (String filename) {
        String text = null;
        try {
            text = FileTextUtil.readFileByName (filename);
        } catch (FileNotFoundException e) {
            return null;
            
        } catch (IOException e) {
            return null;
        }
        
        return text;
    }
    
    
    
    private String resolveFilePath (String filename, String configFolder) {
        File fx = null;
        
        if (configFolder.equals(Strings.decode("")) || configFolder.equals(Strings.decode(""))) {
            // Use the filename as given
            fx = new File (filename);
            
        } else 
        
        if (configFolder.equals(Strings.decode(""))) {
            String webroot = StaticConfig.getInstance().getWebRootDir(true) + Strings.decode("");
            if (StaticConfig.getInstance().isHostBased() && !SiteResolver.getInstance().isDefaultSite(request)) {
                webroot += SiteResolver.getInstance().getSiteFolder(request);
            }
            File directory = new File (webroot + filename);
            try {
                if (!isInsideFolder(new File (webroot), directory)) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            fx = directory;
            
        } else {
            // Unknown directory flag
            return null;
        }
        
        
        if (fx.exists()) {
            return fx.getAbsolutePath();
            
        } else {
            return null;  // File does not exist (user error)
        }
    }
    
    
    
    private static boolean isInsideFolder (File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return filePath.startsWith(basePath);
    }
    
    
    
    /** 
     * @param filename    Name of the rules file inside the config folder
     * @param text        Text to be checked against the rules
     * @return TRUE if every rule's expression is found in the text (or there is no rules file), FALSE otherwise.
     *
     */
    private boolean checkRequiredEntries (String filename, String text) {
        String configFile = StaticConfig.getInstance().getConfigFolder() + filename + Strings.decode("");
        File fx = new File (configFile);
        
        if (fx.exists() == false) {
            return true;
        }
        
        
        String fileContents;
        try {
            fileContents = FileTextUtil.readFile(fx);
        
            // Check the text against the rules file line by line
            LineNumberReader lnr = new LineNumberReader (new StringReader(fileContents));
            StringBuffer buf = new StringBuffer (1042);
            String line;
            StringSplitter sline;
            
            while ((line = lnr.readLine()) != null) {
                sline = new StringSplitter(line, Strings.decode(""));
                
                if (sline.count() >= 2) {
                    // Skip the rule if its expression is present in the text
                    if (RegexUtil.containsMatch(text, sline.element(0))) {
                        continue;
                    } else {
                        buf.append (Strings.decode("") + FileTextUtil.escapeHtml(sline.element(1)) + Strings.decode(""));
                    }
                }
            }
            
            if (buf.length() > 0) {
                request.setAttribute("", Strings.decode("") + buf.toString() + Strings.decode(""));
                return false;
                
            } else {
                return true;
            }
        } catch (IOException e) {
            LoggingFW.log (40000, this, e.getMessage(), e);
            return true;
        }
    }
    
    
    
    /**
     * Builds the placeholder variable name for the given number
     * @param count Number used in the variable name, padded to five digits
     *
     */
    private String variableName (int count) {
        return Strings.decode("") + FileTextUtil.padLeft(String.valueOf(count),5,'0') + Strings.decode("");
    }
    
    
    
    /**
     * Replaces the placeholder variables in the edited text with the original values
     * stored in the session. Fails if the text matches the rejected pattern or
     * the session holds no substitutions.
     * 
     */
    private String restoreVariables (String editor) throws VelroniaException {
        String r = Strings.decode("");
        if (RegexUtil.findAll (editor, r, new ArrayList()) > 0) {
            throw new VelroniaException (Strings.decode("") + editor);
        }

        Hashtable hashtable = (Hashtable)request.getSession().getAttribute(Strings.decode(""));
        if (hashtable == null) {
            throw new VelroniaException (Strings.decode(""));
        }
        
        
        String s;
        for (Enumeration ax= hashtable.keys(); ax.hasMoreElements();) {
            s = (String)ax.nextElement();
            editor = FileTextUtil.replace(editor, s, (String)hashtable.get(s));
        }

        return editor;
    }
    
    
    

    @Override
    public boolean handle() {
        String filename = request.getParameter(Strings.decode(""));
        
        if (FileAccessChecker.getInstance().isAllowed (filename) == false) {
            this.displayError (Strings.decode(""), Strings.decode(""));
            LoggingFW.log (40000, this, Strings.decode("") + RequestUtil.getClientAddress(request) + 
                           Strings.decode("") + SiteResolver.getInstance().getSiteName(request) + Strings.decode("") + filename);
            return true;
        }
        
        String configFolder = request.getParameter("");
        
        if (filename == null || configFolder == null || filename.trim().length() == 0 || configFolder.trim().length() == 0) {
            this.displayError (Strings.decode(""), Strings.decode(""));
            return true;
        }
        
        
        String r = request.getParameter(Strings.decode(""));
        String fullFilename = this.resolveFilePath(filename, configFolder);
        
        if (fullFilename == null) {
            this.displayError (Strings.decode(""), Strings.decode(""));
            return true;
        }

        
        if (r != null) {
            // If there is variable substitution to be made, then do it.
            try {
                r = restoreVariables (r);  // Template var to original value
            } catch (VelroniaException e) {
                LoggingFW.log (40000, this, e.getMessage() + Strings.decode("") + fullFilename + 
                               Strings.decode("") + RequestUtil.getClientAddress(request) + Strings.decode("") + SiteResolver.getInstance().getSiteName(request));
                this.displayError (Strings.decode(""), Strings.decode(""));
                return true;
            }
        }

        
        if (r != null) {
            if (!this.checkRequiredEntries(filename, r)) {
                request.setAttribute(Strings.decode(""), r);
                this.dispatchToJsp(Strings.decode(""));
                return true;
            }
        }

        
        
        if (r == null) {
            // If there is no action to be performed, then assume set up for first definitions
            String filecontents = this.readFileContents(fullFilename);
            if (filecontents == null) {
                this.displayError (Strings.decode(""), Strings.decode(""));
                return true;
            }
                        
            // Do variable substitution (aka templatize)
            filecontents = this.templatize(filecontents);
            filecontents = FileTextUtil.escapeHtml(filecontents);  // Convert to html
            request.setAttribute(Strings.decode(""), filecontents);
            this.dispatchToJsp(Strings.decode(""));
            return true;

        } else {
            FileTextUtil.writeFile(new File (fullFilename), r);
            this.displayError (Strings.decode(""), Strings.decode(""));
            return true;
        }
    }

    
    
    /**
     * Looks for variables that match a specific pattern and replaces each with a numbered placeholder.
     * The original values are stored in the session so that they can be restored later on.
     * <br><br> 
     * CAUTION: This requires the Hashtable to remain active in the session so it can be retrieved later on for variable
     *          substitution.
     */
    private String templatize (String editor) {
        String reg = Strings.decode("");
        List matches = new ArrayList();
        int matchCount = RegexUtil.findAll (editor, reg, matches);
        RegexMatch element;
        Hashtable hashtable = new Hashtable();
        
        for (int i=matchCount-1; i >= 0; i--) {
            String variable = this.variableName(i);  // We'll replace with this
            element = (RegexMatch)matches.get(i);
            hashtable.put (variable, element.getText());
            editor = FileTextUtil.replaceRange (editor, element.getStart(), element.getEnd(), variable);
        }
        
        request.getSession().setAttribute(Strings.decode(""), hashtable);
        return editor;
    }

}
