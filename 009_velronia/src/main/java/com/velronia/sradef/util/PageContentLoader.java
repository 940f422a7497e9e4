package com.velronia.sradef.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads content of the webpage
 *
 */
public  final class PageContentLoader
{
    
    private Connection connection;
    
    /**
     * Constructor
     * @param connectionInstance the connection to the database
     */
    public PageContentLoader(Connection connectionInstance)
    {
        super();
        connection = connectionInstance;
    }
    
    private  String getDynamicDirectory()
    {
        String fullPath = StaticConfig.getInstance().getDynamicPath();
        File dir = new File(fullPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        
        if (!dir.exists())
        {
            LoggingFW.log(40000, this, "Unable to create " + fullPath);
        }
        
        return dir.getAbsolutePath() + TGlob.FILE_SEP;
    }
    
    /**
     * Returns the content for this mapping record
     * @param currentMap the current bean mapping record
     * @param initialCall if this is the first call
     * @return the content which should be included
     */
    public  final String getPageContent (ExMAPPING currentMap, boolean initialCall)
    {
        // Included files and date functions are only resolved while the recursion
        // counter is at most 50. An initial call starts at zero; any other call
        // starts above the limit and gets the file text as it is.
        int recursionLimit = 10000;
        if (initialCall)
            recursionLimit = 0;
        return loadPageContent(currentMap, recursionLimit);
    }
    
    /**
     * Loads the page content including other file
     * @param currentMap the current bean mapping record
     * @param recursion the current recursion
     * @return the content which should be included
     */
    private  String loadPageContent(ExMAPPING currentMap, int recursion)
    {
        // We now need to read the content from the file with the same name
        String fileName = getDynamicDirectory();
        String fileContent = "";
        try
        {
            fileContent = TGlob.getFileContents(fileName + currentMap.getID() + ".txt");
            if (recursion <= 50)
            {
                fileContent = includeFiles(fileContent, recursion);
                fileContent = replaceCurrentDate(fileContent, false);
                fileContent = replaceCurrentDate(fileContent, true);
            }
        }
        catch (IOException e)
        {
            LoggingFW.log(40000, this, "Unable to get file Data for Id " + currentMap.getID(), e);
        }
        return fileContent;
    }
    
    /**
     * Identify the mapping record 
     * @param id the identification of the requested page
     * @return a reference to the ExMAPPING object, or null if not found
     */
    public final ExMAPPING findMapping(String id)
    {
        boolean success = false;
        
        // This can be either the SHORTNAME or the ID
        ExMAPPING currentMap = new ExMAPPING(connection);
        try
        {
            try
            {
                // optimistically try a number
                int newId = Integer.parseInt(id);
                
                success = currentMap.fetchByPk(Integer.valueOf(newId));
            }
            catch (NumberFormatException nfe)
            {
                // can not use find by short name if the short name is not valid
                if (id.length() > 50 || id.length() <= 0) 
                    return null;
                
                // This is not a number. Try to load it by SHORTNAME
                success = currentMap.fetchByShortName(id, null);
            }
            
            if (!success)
            {
                return null;
            }
            else
            {
                return currentMap;
            }
        }
        catch (SQLException sqle)
        {
            LoggingFW.log(40000, this, "Error While getting info for ID:"+ id, sqle);
            return null;
        }
    }
    
    /**
     * Searches for $CURRENT_SERVER_DATE() or $CURRENT_SERVER_DATETIME() and replaces
     * it with the current date on the server. 
     * 
     * @param original The buffer which has an HTML snippet
     * @param withTime if it needs to be a long date
     * @return modified data
     */
    private  String replaceCurrentDate(String original, boolean withTime)
    {
        String myMap = "\\$CURRENT_SERVER_DATETIME\\(\\)";
        if (withTime == false) myMap = "\\$CURRENT_SERVER_DATE\\(\\)";
        
        List myList = new ArrayList(10);
        int count = RegexUtil.findAll(original, myMap, myList);
        if (count == 0)
        {
            return original;
        }
        StringBuffer sb = new StringBuffer(original.length() + 4096);
        int lastChar = 0;
        
        for (int i = 0; i < myList.size(); ++i)
        {
            RegexMatch rm = (RegexMatch) myList.get(i);
            String found = rm.getText();
            
            try
            {
                String date = "";
                if (withTime)
                {
                    date = TGlob.formatDate(System.currentTimeMillis());
                }
                else
                {
                    date = TGlob.formatDateOnly(System.currentTimeMillis());
                }
                
                sb.append(original.substring(lastChar, rm.getStart()));
                sb.append(date);
                lastChar = rm.getEnd() + 1;
                
            }
            catch (NumberFormatException nfe)
            {
                // Do not replace it. just keep what's there
                LoggingFW.log(30000, this, "INCLUDE_FILE function has an invalid file number. Function name: " + found);
            }
        }
        sb.append(original.substring(lastChar));
        
        return sb.toString();
    }
    
    /**
     * Searches for the function $INCLUDE_FILE(20) and replaces with HTML 
     * snippet for filename 20.txt
     * 
     * @param original The buffer which has all the INCLUDE_FILE functions
     * @return Modified with dependent files loaded in
     */
    private  String includeFiles(String original, int recursion)
    {
        String myMap = "\\$INCLUDE_FILE\\([\\w]+\\)";
        
        List myList = new ArrayList(10);
        int count = RegexUtil.findAll(original, myMap, myList);
        if (count == 0)
        {
            return original;
        }
        StringBuffer sb = new StringBuffer(original.length() + 4096);
        int lastChar = 0;
        
        for (int i = 0; i < myList.size(); ++i)
        {
            RegexMatch rm = (RegexMatch) myList.get(i);
            String found = rm.getText();
            // ($INCLUDE_FILE\(00001\)) although the parenthesis needs to be escaped
            String justNumber = RegexUtil.findFirstText(found, "\\([\\w]+\\)");
            if (justNumber == null || justNumber.length() <= 2) continue;
            justNumber = justNumber.substring(1, justNumber.length() - 1);
            
            ExMAPPING myMapInternal = findMapping(justNumber);
            if (myMapInternal != null)
            {
                String replacement = loadPageContent(myMapInternal, recursion + 1);
                sb.append(original.substring(lastChar, rm.getStart()));
                sb.append(replacement);
                lastChar = rm.getEnd() + 1;
            }
            else
            {
                // Found in the original, but not replacement
                // Do not replace it. just return what's there
                LoggingFW.log(30000, this, "INCLUDE_FILE function has an invalid file number. Function name: " + found);
            }
        }
        sb.append(original.substring(lastChar));
        
        return sb.toString();
    }
    
    /**
     * Saves the page content to a file in the dynamic directory
     * @param id
     * @param contentBuffer
     */
    public final void savePage(int id, String contentBuffer)
    {
        if (contentBuffer == null) contentBuffer = "Page under construction";
        
        String fileName = getDynamicDirectory();
        TGlob.saveToFile(new File(fileName + id + ".txt"), contentBuffer);
    }
    
}
