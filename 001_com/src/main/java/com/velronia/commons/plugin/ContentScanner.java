package com.velronia.commons.plugin;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Interface implemented by scanner plugins
 */
public interface ContentScanner
{
    /**
     * This method scans the input and writes the result to the output.
     *
     * @return            true: Scanning was successful. false: failure
     */
    public boolean scan(InputStream input, OutputStream output) throws VelroniaException;

    /**
     * Returns the entry names of the given content.
     */
    public List<String> listEntryNames(byte[] sintEntry);

    /**
     * Returns the file names of the given archive.
     */
    public List<String> listFileNames(byte[] archive);

    /**
     * Reads the text of the document into the given StringBuffer.
     *
     * @return                    true: Text stripping process ran normally, false: Otherwise            
     */
    public boolean readText(InputStream in, StringBuffer sb, boolean convert) throws VelroniaException;

    /**
     * Same as the readText method but it also uses the file object passed to the method
     */
    public boolean readTextToFile(InputStream in, StringBuffer sb, File f) throws VelroniaException;

    /**
     * Extracts the archive into targetDir and collects the extracted files in extractedFiles.
     */
    public boolean extractArchive(File targetDir, InputStream archive, List<File> extractedFiles, String targetFilePath) throws VelroniaException;

    /**
     * Initializes the plugin from the given stream
     */
    public void initialize(InputStream in) throws VelroniaException;
}
