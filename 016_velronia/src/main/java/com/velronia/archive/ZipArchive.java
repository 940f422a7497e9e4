package com.velronia.archive;

import com.velronia.core.util.io.FileCopier;
import com.velronia.core.util.zip.ZipInputFactory;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;

import unnamed.ConstantStrings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class ZipArchive {
	
	protected static final int BUFFER_SIZE = 2048;
	
	private String zipPath;
	private String tempPath;
	private String rootPath;
	private static final String DEFAULT_TEXT = "";
	private ZipOutputStream zipOut;
	private int method;
	private boolean relativePaths;
	private boolean recordFiles = false;
	private List<File> addedFiles = new ArrayList<>();
	
	public static void main(String[] args) {
		
		try {
			
			String zipDirectory = null;
			String zipPath      = null;
			
			for(int i=0 ; i < args.length; i++){
				if(args[i].equals(ConstantStrings.get(""))){ zipDirectory = args[++i]; }
				else if(args[i].equals(ConstantStrings.get(""))){ zipPath = args[++i]; }
			}
			
			if(zipDirectory == null || zipPath == null){ System.out.println(ConstantStrings.get("")); return; }
			ZipArchive.zipDirectory(zipDirectory, zipPath);
			if(new File(zipPath).exists()){
				System.out.println(zipPath+ConstantStrings.get(""));
			}else {
				System.out.println(ConstantStrings.get(""));
				return;
			}

		}
		
		catch(Exception e){ 
			System.out.println(ConstantStrings.get("")+e.getMessage()); 
		}
		
	}
	
	/**
	 * Zip the contents of the directory (including any subdirectories) into the zip file. <br>
	 * <br> 
	 * When zipped up, all the relative paths are maintained, but any directory convention stops at the top.<br>
	 * <br> 
	 * In the following example, subdirectory 'dir1' is the 'sourceDirectory' to be zipped up.
	 * After zip up, the root will be from under 'dir1'.<br>
	 * <br>
	 * There are two files, 'dir1/test/file1.txt' and 'dir1/file2.txt'. <br>
	 * When the directory is zipped up, the files in the archive will be,<br>
	 * <br>
	 * 'test/file1.txt' AND 'file2.txt' (and NOT 'dir1/test/file1.txt' and 'dir1/file2.txt')<br>
	 * <br>
	 * @param sourceDirectory
	 * @param zipPath
	 */
	
	public static void zipDirectory(String sourceDirectory, String zipPath) throws VelroniaException, IOException, InvalidInputException {

		zipDirectory(sourceDirectory, zipPath, new FilenameFilter(){
			public boolean accept(File dir, String name) {
				if(name != null && (name.equals(ConstantStrings.get("")) || name.equals(""))) return false;
				return true;
			}
		});
		
	}
	
	/**
	 * Get a listing of all entries in the ZIP file.
	 * @param filePath path of the ZIP file to read
	 * @throws VelroniaException
	 */
	
	public static List<String> listEntries(String filePath) throws VelroniaException {
		
		try {
			return listZipNames(FileUtils.readFileBytes(filePath));
		}
		
		catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		}
		
	}
	
	public static void gzipFile(File source, File target) throws IOException {

	    byte[] buffer = new byte[1024];
	  
    	GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(target));
    	FileInputStream in = new FileInputStream(source);
		int len;
		while ((len = in.read(buffer)) > 0) gos.write(buffer, 0, len);
		in.close();
    	gos.finish();
    	gos.close();
    	
	}
	
	public static void gunzipFile(File source, File target) throws IOException {
		gunzip(new FileInputStream(source), new FileOutputStream(target));
	}
	
	public static void gunzip(InputStream is, OutputStream os) throws IOException {

		GZIPInputStream gis = new GZIPInputStream(is); 
		
		byte[] buffer = new byte[1024];
		int len;
		while ((len = gis.read(buffer)) > 0) os.write(buffer, 0, len);
		gis.close();
		os.close();
		
	}
	
	/**
	 * This method looks through the ZIP file for entries whose file name matches 'entryName' (ignoring case) and writes them to the output stream.
	 * @param is InputStream to be read 
	 * @param os Outputstream to write the data into
	 * @param entryName the entry (file) to be found
	 * @return the number of entries written, 0 if an entry without a name is met
	 * @throws VelroniaException
	 */
	public static int extractEntryTo(InputStream is, OutputStream os, String entryName) throws VelroniaException {
		
		int entryCount = 0;
		
		if(entryName == null || entryName.trim().length() == 0) throw new VelroniaException(ConstantStrings.get(""));
		
		BufferedOutputStream bos = null;
		ZipInputStream zis = null;
		
		try {
  
			zis = new ZipInputStream(is);
			ZipEntry ze = null;
			while((ze = zis.getNextEntry()) != null) {
				
				String zeName = ze.getName();
				if(zeName == null) return 0;
	            
	            File f = new File(zeName);
	            String n = f.getName();
	            if(n.equalsIgnoreCase(entryName) == false) continue;
	            
	            if (zeName.endsWith("")) { 	// if it's a directory, no need to worry, but it may signify a hierarchy
	            	continue;
	            }
	            
	            bos = new BufferedOutputStream(os, BUFFER_SIZE);
				
				byte data[] = new byte[BUFFER_SIZE];
				int count;
			    while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
			    	bos.write(data, 0, count);
			    }
				 
			    ++entryCount;		// increment the counter
			    bos.flush();
			    bos.close();
	            
			}
			
	        zis.close();
	        
		}
		
		catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		}
		
		return entryCount;
		
	}
	
	public boolean addFile(String filePath) throws IOException {

		File f = new File(filePath); 
		LoggingFW.log(10000, "", ConstantStrings.get("")+f.getPath());
		ZipEntry zipEntry = null;
		if(relativePaths) {
			
			String relPath = f.getPath();
			
			if(rootPath != null && rootPath.length() > 0) relPath = relPath.substring(rootPath.length());
			
			relPath = relPath.replace('\\', '/');
			zipEntry = new ZipEntry(relPath);
			
		} else {
			zipEntry = new ZipEntry(f.getName());
		}
		
		if(f.exists() == false){
			LoggingFW.log(30000, this, ConstantStrings.get("")+filePath+ConstantStrings.get(""));
			return false;
		}
		
		zipEntry.setMethod(method);
		
		zipOut.putNextEntry(zipEntry);
		copyFile(f, zipOut);	
		zipOut.flush();
		zipOut.closeEntry();
		
		if(recordFiles) addedFiles.add(f);
		
		return true;
	}
	
	private void copyFile(File f, OutputStream os) throws IOException {
		
		InputStream in = new BufferedInputStream(new FileInputStream(f));
		try {
			byte[] buffer = new byte[1024];
			int total = 0;
			int len;
			while ((len = in.read(buffer, 0, buffer.length)) > 0) os.write(buffer, 0, len);
		} finally {
			in.close();
			f = null;
		}
		
	}
	
	public int addDirectory(String path, FilenameFilter filter) throws InvalidInputException, IOException {
		return this.addDirectory(path, filter, null);
	}
	
	private static void checkPath(String filePath) throws VelroniaException {
		
		if(filePath == null) return;
		if(System.getProperty(ConstantStrings.get(""), ConstantStrings.get("")).equals(ConstantStrings.get("")) == false) return;
		
		if(filePath.indexOf(ConstantStrings.get("")) >= 0 || filePath.indexOf(ConstantStrings.get("")) >= 0 ||
		   filePath.startsWith("") || filePath.startsWith(ConstantStrings.get(""))){
			throw new VelroniaException(ConstantStrings.get("")+filePath);
		}
		
	}
	
	private static void checkEntryTarget(String destinationDirectory, String entryPath) throws IOException, VelroniaException {
		
		File base = new File(destinationDirectory == null || destinationDirectory.length() == 0 ? "." : destinationDirectory).getCanonicalFile();
		File target = new File(destinationDirectory + entryPath).getCanonicalFile();
		if(target.toPath().startsWith(base.toPath()) == false) {
			throw new VelroniaException("Entry is outside the target directory: " + entryPath);
		}
		
	}
	
	public int addDirectory(String dirPath, FilenameFilter filter, List<File> addedFiles) throws InvalidInputException, IOException {
		
		if(filter == null) filter = new FilenameFilter(){ public boolean accept(File f, String s){ return true; } };
		
		File rootOfAll = new File(dirPath);
		if(rootOfAll.exists() == false) throw new InvalidInputException(ConstantStrings.get("")+dirPath+ConstantStrings.get(""));
		if(rootOfAll.isDirectory() == false) throw new InvalidInputException(dirPath+ConstantStrings.get(""));
		
		int counter = 0;
		File[] list = rootOfAll.listFiles(filter);
		for(int i=0 ; i < list.length; i++){
			
			try {
				if(list[i].isDirectory() == true) counter += addDirectory(list[i].getPath(), filter, addedFiles);
				else {
					if(addFile(rootOfAll.getPath()+FileUtils.LINE_SEPARATOR2+list[i].getName()) == true) {
						++counter; 
						if(addedFiles != null) addedFiles.add(list[i]);
					}
				}
			}
			
			catch(IOException ioe) {
				LoggingFW.log(30000, this, ConstantStrings.get("")+list[i]+ConstantStrings.get("")+ioe.getMessage());
			}
			
		}
		
		return counter;
	}
	
	/**
	 * Extract the contents of the zip archive 'zipPath' into the 'destinationDirectory' folder.<br>
	 * <br> 
	 * The files extracted will maintain their necessary folder structure.  Thus, extracting the file 'some/file.txt' from <br>
	 * a zip file means creating the directory 'some' in 'destinationDirectory' and writing 'file.txt' out to it.<br> 
	 * @param zipPath Path to zip archive
	 * @param destinationDirectory path where the files are to be extracted into
	 * @return the number of files extracted
	 */
	public static int extractFiles(String zipPath, String destinationDirectory) throws VelroniaException {
		return extractFiles(zipPath, destinationDirectory, (String)null);
	}
	
	public static int extractFiles(String zipPath, String destinationDirectory, String entryName) throws VelroniaException {
		return extractFiles(zipPath, destinationDirectory, entryName, null);
	}
	
	protected static void createDirectories(String relPath, String destinationDirectory) throws IOException {
		
		if(relPath == null) return;
		
		relPath = FileUtils.replaceOccurrences(relPath, ConstantStrings.get(""), "", true);
		
		StringTokenizer st = new StringTokenizer(relPath, "");
		int tokenCount = st.countTokens();
		if(relPath.endsWith("") == false) --tokenCount;
		StringBuffer relPath2 = new StringBuffer();
		for(int j=0 ; j < tokenCount; j++) relPath2.append(st.nextToken()+"");
		
		File fullPath = new File(destinationDirectory+relPath2.toString());
		fullPath.mkdirs();
		
	}
	
	/**
	 * Extract the contents of the zip archive 'zipPath' into the 'destinationDirectory' folder.<br>
	 * <br> 
	 * The files extracted will maintain their necessary folder structure.  Thus, extracting the file 'some/file.txt' from <br>
	 * a zip file means creating the directory 'some' in 'destinationDirectory' and writing 'file.txt' out to it.<br> 
	 * @param zipPath Path to zip archive
	 * @param destinationDirectory path where the files are to be extracted into
	 * @return the number of files extracted
	 * @param entryName Listing of the name of the entries (e.g. file) to be extracted from the archive. Pass <code>null</code> to extract all entries. 
	 * @param  extractedFiles The <code>List</code> object to accept all the file path names that are extracted. Pass <code>null</code> if you don't need this information.
	 */
	public static int extractFiles(String zipPath, String destinationDirectory, String entryName, List<String> extractedFiles) throws VelroniaException {
		
		int entryCount = 0;
		
		if(destinationDirectory != null && destinationDirectory.length() > 0){
			if(destinationDirectory.endsWith("") == false && destinationDirectory.endsWith(ConstantStrings.get("")) == false){
				destinationDirectory += FileUtils.LINE_SEPARATOR2;
			}
		}
		
		ZipInputStream zis = null;
		
		try{
			zis = new ZipInputStream(new FileInputStream(zipPath));
			
			ZipEntry ze = null;
			while((ze = zis.getNextEntry()) != null) {
				
				String fileName = ze.getName();
				if(fileName == null) return 0;
				
				checkPath(fileName);
				checkEntryTarget(destinationDirectory, fileName);
				
				if(entryName != null){
		            
					File f = new File(fileName);
		            String n = f.getName();
		            if(n.equalsIgnoreCase(entryName) == false) continue;
					
				}
			      
				createDirectories(fileName, destinationDirectory);
				
				if (fileName.endsWith("")) {
					
					// if it's a directory, no need to worry, but it may signify a hierarchy
		            continue;
		          
				} else {
					
					fileName = destinationDirectory+fileName;
					
					FileOutputStream fos = new FileOutputStream(fileName);
		            BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
					
		            byte data[] = new byte[BUFFER_SIZE];
					int count;
				    while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
				    	bos.write(data, 0, count);
				    }
					 
				    bos.flush();
				    bos.close();
				    
				    if(extractedFiles != null) extractedFiles.add(fileName);
				    ++entryCount;		// increment the counter
				    
				}
	            
			}
			
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		} finally {
			try { if(zis != null) zis.close(); } catch (IOException es){}
		}
		
		return entryCount;
		
	}
	
	/**
	 * Zip the source file to the new zip (target) file.
	 * @param source This is the file to be zipped up
	 * @param zip This is the zip file that will be created
	 * @throws VelroniaException
	 */
	public static void zipFile(File source, File zip) throws VelroniaException, IOException {
		
		ZipArchive za = new ZipArchive(zip.getAbsolutePath(), true);
		za.setRelativePaths(false);
		za.addFile(source.getAbsolutePath());
		za.finish();
		
	}
	
	/**
	 * Get a listing of all entries in the ZIP archive.
	 * @param bzip byte array contain byte representation of the binary ZIP file
	 * @return A list containing the paths of each entry
	 * @throws VelroniaException
	 */
	public static List<String> listZipEntryNames(byte[] bzip) throws VelroniaException {
		
		ZipInputStream zis = ZipInputFactory.getInstance().open(bzip);
		ZipEntry ze = null;
		
		List<String> list = new ArrayList<String>(10);
		try {
			while((ze = zis.getNextEntry()) != null) {
				
				String fileName = ze.getName();
				if(fileName == null) return list;
				list.add(fileName);
		        
			}
			
		} catch(ZipException e){
			throw new VelroniaException(ConstantStrings.get("")+e.getMessage(), e);
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		} catch(Throwable t){
			throw new VelroniaException(ConstantStrings.get("")+t.getMessage(), 200);
		}
		
		return list;
	}
	
	/**
	 * Get a listing of all entries in the ZIP file.
	 * @param zipBytes contents of the ZIP file to list
	 * @return A list containing the paths of each entry
	 */
	
	public static List<String> listZipNames(byte[] zipBytes)
	{
		ArrayList arraylist = new ArrayList();
		ZipArchiveInputStream zipinputstream = new ZipArchiveInputStream(new ByteArrayInputStream(zipBytes));
		
		try
		{
			ZipArchiveEntry zipentry;
			while((zipentry = zipinputstream.getNextZipEntry()) != null)
				arraylist.add(zipentry.getName());

		}
		catch(IOException ioexception)
		{
			LoggingFW.log(40000, "", (new StringBuilder()).append(ConstantStrings.get("")).append(ioexception.getMessage()).toString());
		}
		
		catch(Throwable throwable)
		{
			LoggingFW.log(40000, "", (new StringBuilder()).append(ConstantStrings.get("")).append(throwable.getClass().getName()).append(ConstantStrings.get("")).append(throwable.getMessage()).toString());
		}
		
		try
		{
			zipinputstream.close();
		}
		
		catch(IOException ioexception1)
		{
			LoggingFW.log(40000, "", (new StringBuilder()).append(ConstantStrings.get("")).append(ioexception1.getMessage()).toString());
		}
		return arraylist;
	}
	
	public static byte[] deflate(byte[] input) throws IOException {
		
        Deflater compresser = new Deflater();
        compresser.setInput(input);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        compresser.finish();
        byte[] buf = new byte[1024];
        while(!compresser.finished()) {
            int count = compresser.deflate(buf);
            bos.write(buf, 0, count);
	    }
	    
	    bos.close();
	    byte[] deflateOutput = bos.toByteArray();
	    
	    compresser.end();
	    
	    LoggingFW.log(10000, "", ConstantStrings.get("")+input.length/1024+ConstantStrings.get(""));
	    LoggingFW.log(10000, "", ConstantStrings.get("")+deflateOutput.length/1024+ConstantStrings.get(""));
	    
	    return deflateOutput;
	}
	
	public static byte[] inflate(byte[] deflatedStream) throws IOException, DataFormatException {
		
		// Decompressor
		Inflater decompresser = new Inflater();
		decompresser.setInput(deflatedStream);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(deflatedStream.length);
		byte[] buf = new byte[1024];
		
		while(!decompresser.finished()) {
			int count = decompresser.inflate(buf);
			bos.write(buf, 0, count);
		}
		
		bos.close();
		byte[] originalStream = bos.toByteArray();
		
		decompresser.end();
		
		LoggingFW.log(10000, "", ConstantStrings.get("")+deflatedStream.length);
	    LoggingFW.log(10000, "", ConstantStrings.get("")+originalStream.length);
		
		return originalStream;
	}
	
	/**
     * Constructor to create a ZIP archive
     * @param zipPath This is the path to the zip archive. Under normal circumstances,
     * this object accumulates the content in a temporary file. When 'finish' method is called
     * this temporary file is renamed to the same path as that passed into this module.
     * @param compress true if the files are to be compressed, false otherwise
     * @throws VelroniaException if the temporary file cannot be opened
     */
	public ZipArchive(String zipPath, boolean compress) throws VelroniaException {
		
		this.relativePaths = true;
		
		this.zipPath = zipPath;
		tempPath = this.zipPath + ConstantStrings.get("");
	
		if(compress) method = ZipOutputStream.DEFLATED;
		else method = ZipOutputStream.STORED;

		try { 
			
			String property = System.getProperty(ConstantStrings.get("")); 
			if(property.equals(ConstantStrings.get("")) || property.equals(ConstantStrings.get("")) || property.equals(ConstantStrings.get("")) || property.equals(ConstantStrings.get(""))){ 
				zipOut = new ZipOutputStream(new FileOutputStream(tempPath)); 
			} else {
				zipOut = new ZipOutputStream(new FileOutputStream(tempPath), Charset.forName(""));
			}		
			
			zipOut.setLevel(9);
		} catch (FileNotFoundException fnfe) {
			throw new VelroniaException(fnfe.getMessage(), fnfe);
		}
		
	}
	
	/**
     * Method that must be called to complete the work of this module.  
     * @throws VelroniaException
     */
	public void finish() throws VelroniaException {
		
		try {
			zipOut.finish();
			zipOut.close();
		
			File originalZip = new File(zipPath);
			if(originalZip.exists() == true && originalZip.delete() == false) throw new VelroniaException(ConstantStrings.get("")+zipPath);
			if(new File(tempPath).renameTo(originalZip) == false) {
				throw new VelroniaException(ConstantStrings.get("")+zipPath+ConstantStrings.get(""));
			}
			
			for(int i=0 ; i < addedFiles.size(); i++){
				
				final File f = (File) addedFiles.get(i);
				if(f.delete() == false){
					LoggingFW.log(30000, this, ConstantStrings.get("")+f.getAbsolutePath()+ConstantStrings.get(""));
				}
				
			}
			
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		}
		
	}
	
	public int addMatching(String dirPath, String regex) throws InvalidInputException, IOException {
	  
		regex = FileUtils.replaceText(regex, ConstantStrings.get(""), ConstantStrings.get(""));
		regex = FileUtils.replaceText(regex, ConstantStrings.get(""), ConstantStrings.get(""));
		regex = FileUtils.replaceText(regex, ConstantStrings.get(""), ConstantStrings.get(""));

		final String finalRegex = regex;
		return addDirectory(dirPath, new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.matches(finalRegex);
			}
		});		

	}
	
	public void setRecordFiles(boolean recordFiles) {
		this.recordFiles = recordFiles;
	}
	
	public void setRelativePaths(boolean relativePaths){ this.relativePaths = relativePaths; }
	public void setRootPath(String rootPath) { 
		
		if(rootPath.length() > 0 && rootPath.endsWith("") == false && rootPath.endsWith(ConstantStrings.get("")) == false){
			rootPath += FileUtils.LINE_SEPARATOR2;
		}
		
		this.rootPath = rootPath; 
	}

	public static boolean containsEntry(File f, String filePath) throws IOException {
		
		JarFile jf = new JarFile(f);
		
		for (Enumeration<JarEntry> e = jf.entries() ; e.hasMoreElements() ;) {
				
		    JarEntry je = (JarEntry) e.nextElement();
		    if(filePath.equals(je.getName())){
		    	jf.close();
		    	return true;
		    }
		    
		}
		
		jf.close();
		return false;

	}
	
	public static List<ArchiveEntryInfo> listArchiveEntries(InputStream is) throws VelroniaException {
		
		List<ArchiveEntryInfo> list = new ArrayList<ArchiveEntryInfo>();
		try {
			
			ArchiveInputStream ais = null;
			ArchiveEntry ae = null;
			ArchiveStreamFactory asf = new ArchiveStreamFactory();
			ais = asf.createArchiveInputStream(is);
			while((ae = ais.getNextEntry()) != null) {
				if(ais.canReadEntryData(ae) == false) continue;
				list.add(new ArchiveEntryInfo(ae.getName(), ae.getSize(), ae.getLastModifiedDate()));
			}
					
		} catch(Throwable t){
			throw new VelroniaException(t.getClass().getName()+ConstantStrings.get("")+t.getMessage(), t);
		}
		
		return list;
		
	}
	
	public static List<ArchiveEntryInfo> listSevenZEntries(File file) throws VelroniaException {
		
		List<ArchiveEntryInfo> list = new ArrayList<ArchiveEntryInfo>();
		try {
			
			SevenZFile archive = new SevenZFile(file);
			Iterable<SevenZArchiveEntry> entries = archive.getEntries();
			for(SevenZArchiveEntry entry : entries){
			  list.add(new ArchiveEntryInfo(entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
			}
			
			archive.close();
					
		} catch(Throwable t){
			throw new VelroniaException(t.getClass().getName()+ConstantStrings.get("")+t.getMessage(), t);
		}
		
		return list;
		
	}
	
	public static List<ArchiveEntryInfo> listCompressedEntries(InputStream is) throws VelroniaException {
		
		try {
			
			CompressorInputStream cis = new CompressorStreamFactory().createCompressorInputStream(is);
			if(cis.markSupported() == true) return listArchiveEntries(cis);
			
			return listArchiveEntries(new BufferedInputStream(cis));
					
		} catch(Throwable t){
			throw new VelroniaException(t.getClass().getName()+ConstantStrings.get("")+t.getMessage(), t);
		}
		
	}
	
	/**
	 * This method checks the next entry in the ZIP file to match the entry name. If they match then write
	 * the entry into the OutputStream. Note that, if the same file (entry) is listed twice in the archive,
	 * then you'll see it twice but only one instance will be written out.
	 * 
	 * @param is InputStream to read from
	 * @param os OutputStream to write the ZIP file entry into
	 * @param entryName filename (in the path) that is to be written into outputstream
	 * @return 1 is entry was found
	 */
	public static int extractEntry(InputStream is, OutputStream os, String entryName) throws VelroniaException {
		
		ZipArchiveInputStream zis = new ZipArchiveInputStream(is);

		try {
			
			ZipArchiveEntry ze = null;
			while((ze = zis.getNextZipEntry()) != null) {
				
				String zeName = ze.getName();
				if(zeName == null) break;
				
				if(zeName.equals(entryName) == false){
					continue;
				}
				
				int length;
				
				if((length = (int)ze.getSize()) >= 0){
					byte[] data = new byte[length];
					DataInputStream dis = new DataInputStream(zis);
					dis.readFully(data, 0, length);
					dis.close();
					os.write(data);
					return 1;
				}
				
				byte data[] = new byte[BUFFER_SIZE];
				// Size is unknown: copy until the end of the entry
				int count;
			    while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
			    	os.write(data, 0, count);
			    }
				
				return 1;
				
			}
			
		} catch(ZipException e){
			throw new VelroniaException(ConstantStrings.get("")+e.getMessage(), e);
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		} catch(Throwable t){
			throw new VelroniaException(ConstantStrings.get("")+t.getMessage(), 200);
		} finally {
			try { zis.close(); os.flush(); os.close(); } catch(IOException e){}
		}
		
		return 0;
		
	}
	
	public static void zipFiles(File zip, File[] files, String[] entryNames) throws IOException, VelroniaException {
		
		if(entryNames != null && entryNames.length != files.length) throw new VelroniaException(ConstantStrings.get(""));
		
		File tempZip = File.createTempFile(zip.getName(), null);
		tempZip.delete();
		
		if(FileCopier.getInstance().copy(zip, tempZip) == false) throw new VelroniaException(ConstantStrings.get("")+zip.getAbsolutePath()+ConstantStrings.get("")+tempZip.getAbsolutePath());	      
	      byte[] buf = new byte[BUFFER_SIZE];
	     
	      ZipInputStream zin = null;
    	  ZipOutputStream out = null;
	      String property = System.getProperty(ConstantStrings.get("")); 
	      if(property.equals(ConstantStrings.get("")) || property.equals(ConstantStrings.get("")) || property.equals(ConstantStrings.get("")) || property.equals(ConstantStrings.get(""))){ 
	    	  zin = new ZipInputStream(new FileInputStream(tempZip));
	    	  out = new ZipOutputStream(new FileOutputStream(zip));
	      } else {
	    	  zin = new ZipInputStream(new FileInputStream(tempZip), Charset.forName(""));
	    	  out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("")); 
	      }
	      
	      ZipEntry entry = zin.getNextEntry();
	      
	      while (entry != null){
	        String name = entry.getName();
	        boolean notInFiles = true;
	        for (File f : files) {
	          if (f.getName().equals(name)) { notInFiles = false; break; }
	        }
	        
		  	if(notInFiles == true){
	          out.putNextEntry(new ZipEntry(name));
	          // transfer bytes from the zip file to the output file
	          int len;
	          while ((len = zin.read(buf)) > 0) out.write(buf, 0, len);
		  	}
		  	
		  	entry = zin.getNextEntry();
		  	
	      }
	      
	      zin.close();
	      
	      for (int i = 0; i < files.length; i++) {
	      
	    	  InputStream in = new FileInputStream(files[i]);
		      String entryName = null;
		      if(entryNames != null) entryName = entryNames[i]; else entryName = files[i].getName();
		      out.putNextEntry(new ZipEntry(entryName));
	    	  
		      int len;
		      while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
		      out.closeEntry();
		      in.close();
		      
	      }
	      
	      out.close();
	      tempZip.delete();
	      
	}

	public static int zipDirectory(String sourceDirectory, String zipPath, FilenameFilter filter) throws VelroniaException, IOException, InvalidInputException {
		return zipDirectory(sourceDirectory, zipPath, filter, null);
	}
	
	public static int zipDirectory(String sourceDirectory, String zipPath, FilenameFilter filter, List<File> addedFiles) throws VelroniaException, IOException, InvalidInputException {
		
		ZipArchive ir = new ZipArchive(zipPath, true);
		ir.setRecordFiles(false);
		ir.setRelativePaths(true);
		ir.setRootPath(sourceDirectory);

		int count = ir.addDirectory(sourceDirectory, filter, addedFiles);
		ir.finish();
		
		return count;
		
	}

}
