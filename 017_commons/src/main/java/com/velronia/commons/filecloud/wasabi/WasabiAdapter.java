/*
 * Keeps a local XML list of storage regions under config/ and turns it into maps from region id to
 * endpoint URL or to display name. fetchRegions checks how old the file is, downloads a new copy
 * through downloadFile when it is more than ten days old, and then parses it with readXML.
 * readXMLfrontend calls fetchRegions only when the file is missing. Both readers use the parsing
 * state inherited from ConfigurationAdapter, so readConfigFile must succeed before
 * goDeepAndGetElementNode or getEmbeddedNodeValue are called. Failures are logged through
 * LoggingFW rather than thrown, except the IOException that downloadFile passes up.
 */
package com.velronia.commons.filecloud.wasabi;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WasabiAdapter extends ConfigurationAdapter{

    /**
     * The connection is opened only to read the status code. On HTTP 200 the body is fetched with
     * TGlob.fetchUrl and written to saveDir, and the method returns true even when that fetch or
     * save raised a VelroniaException that was logged. Any other code is logged and returns false.
     */
    public boolean downloadFile(String fileURL, String saveDir) throws IOException {
    String data = null;
    URL url = new URL(fileURL);
    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
    int responseCode = httpConn.getResponseCode();
    // The target name is fixed whatever the URL, so getRegionsFile finds the result when saveDir
    // is "config/".
    File targetFile = new File(saveDir, "wasabi-regions.xml");
         
    // always check HTTP response code first
    if (responseCode == HttpURLConnection.HTTP_OK) {
           try {
               data = TGlob.fetchUrl(fileURL, 5000);  //download latest regions file
               TGlob.saveToFile(targetFile, data); //save the file into local drive
           } catch (VelroniaException e) {
               LoggingFW.log(40000, this, e.getMessage());
           }
           return(true);
    } else {
       LoggingFW.log(40000, this, "No file to download. Server replied HTTP code: " + responseCode);
       return (false);
    }
   }
    
    /**
     * Returns an empty map when the file cannot be found or parsed.
     */
    public HashMap<String, String> fetchRegions() {
        HashMap<String, String> hMap = new HashMap<>();
        Boolean flag = null;        
        File file = getRegionsFile();
        Date currentDate = new Date();
        // File.lastModified gives 0 for a missing file, so a missing file dates from the epoch and
        // always triggers a download.
        Date modifiedDate = new Date(file.lastModified());

        long diff = TGlob.daysDifference(modifiedDate, currentDate);

        // A diff of 11 downloads a new copy, while a diff of 10 keeps the current file.
        long days = 10;// Days interval of downloading a new file
        if(diff > days) {
           try {
               String fileURL = "http://downloads.example/files/wasabi-regions.xml";
               String saveDir = "config/";
               flag = downloadFile(fileURL, saveDir);
               if(flag) {
                 // Only rebuilds the same path, since the download wrote to the same location.
                 file = getRegionsFile();
               }
           } catch (IOException e) {
              LoggingFW.log(40000, this, e.getMessage());
           }
       }
        if(file.exists()) {
            flag = readXML(hMap, file);
            if(!flag) {
                LoggingFW.log(20000, this, "XML cannot be read successfully !!");
            }
        } else {
            LoggingFW.log(40000, this, "XML file not exists !!");
        }
        return hMap;
    }
    
    public File getRegionsFile() {
         return new File("config/wasabi-regions.xml");
    }
    
    /**
     * The caller's map is cleared only after the file has parsed, so a missing or unreadable file
     * leaves earlier contents in place. Returns true whenever a Regions node exists, even one with
     * no entries.
     */
    public boolean readXML(HashMap<String, String> regions, File theFile) {
        
        if (!theFile.exists()) {
            return false;
        }
        if (!readConfigFile(theFile)) {
            return false;
        }
        
        regions.clear();
        
        Node regionsNode = goDeepAndGetElementNode("Regions", 2); // Go two level
                                                             // deep
        if (regionsNode != null) {
            NodeList children = regionsNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {

                Node startingNode = children.item(i);
                // Skips the whitespace text and comment nodes that lie between region elements.
                if (startingNode.getNodeType() == Node.ELEMENT_NODE) {

                    // Each element in the config file describes one region
                    String region = getEmbeddedNodeValue(startingNode, "id");
                    String URL = getEmbeddedNodeValue(startingNode, "URL");
                    // When an id appears twice, the later entry overwrites the earlier one.
                    regions.put(region, URL);                                        
                }
            }
            return true;
        }
        return false;        
    }
    
/**
 * Does the same as readXML but maps each id to its name instead of its URL.
 */
public boolean readXMLfrontend(HashMap<String, String> regions) {
        
        File theFile = getRegionsFile();
        if (!theFile.exists()) {
            // The returned map is discarded; the call is made only so that the file is downloaded.
            fetchRegions();
        }
        // Checked again because File.exists reads the disk each time, and fetchRegions may have
        // created the file.
        if (!theFile.exists()) {
            return false;
        }
        if (!readConfigFile(theFile)) {
            return false;
        }
        
        regions.clear();
        
        Node regionsNode = goDeepAndGetElementNode("Regions", 2); // Go two level
                                                             // deep
        if (regionsNode != null) {
            NodeList children = regionsNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {

                Node startingNode = children.item(i);
                if (startingNode.getNodeType() == Node.ELEMENT_NODE) {

                    // Each element in the config file describes one region
                    String region = getEmbeddedNodeValue(startingNode, "id");
                    String name = getEmbeddedNodeValue(startingNode, "name");
                    regions.put(region, name);                                        
                }
            }
            return true;
        }
        return false;        
    }
    
}
