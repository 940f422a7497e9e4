package com.velronia.commons.app;

import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import org.jvnet.mimepull.BoundaryLocator;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

/**
 * Walks a folder tree and finds .eml files of at least minEmailSize bytes. It drops every MIME
 * part whose Content-Disposition has a filename, adds a notice part in their place and replaces
 * the original file.
 */
public class EmlFileCleaner {
	class ModifiedEmailHolder {
		/**
		 * Only ES_SUCCESS together with isModified leads cleanAFolder to replace the original
		 * file.
		 */
		static final int ES_NOT_ASSIGNED = 0;
		static final int ES_SOURCE_NOT_FOUND = 1;
		static final int ES_BOUNDARY_MISSING = 2;
		static final int ES_UNABLE_TO_PARSE_PARTS = 3;
		static final int ES_UNEXPECTED_EXCEPTION = 4;
		static final int ES_SUCCESS = 5;
		static final int ES_NO_CHANGE = 6;

		boolean isModified;
		int errorState;
		File modifiedFileName;
		
		List<File> detachedFiles;

		ModifiedEmailHolder() {
			isModified = false;
			errorState = ES_NOT_ASSIGNED;
			modifiedFileName = null;
			detachedFiles = new ArrayList<File>(10);
		}

		/**
		 * Return the list of file names (not full path) that have been detached
		 * from the parsed email
		 */
		public List<String> getDetachedFilesNames() {
			List<String> answer = new ArrayList<String>();
			if (this.detachedFiles != null) {
				for (int i = 0; i < detachedFiles.size(); i++) {
					answer.add(detachedFiles.get(i).getName());
				}

				return answer;
			}

			return answer;
		}
		
		
		/**
		 * Returns the modified file name followed by the list of detached file names
		 */
		public String toString() {
			final String NL = "\r\n";
			StringBuffer buffer = new StringBuffer();
			if (isModified) {
				if (errorState == ES_SUCCESS) {
					buffer.append("Modified file: ").append(modifiedFileName.getAbsolutePath()).append(NL);
					for (int i = 0; i < detachedFiles.size(); i++) {
						buffer.append("    Detached file: ").append(detachedFiles.get(i).getAbsolutePath()).append(NL);
					}
				} else {
					buffer.append("Error - state: ").append(errorState);
				}
			} else {
				buffer.append("File has not been modified");
			}
			return buffer.toString();
		}
	}

	public static void main(String[] args) {

		File startingFolder = new File(System.getProperty("user.dir"));
		boolean confirm = true;
		long minEmailSize = 1 * 1024 * 1024; // 1 MB

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-f")) {
				startingFolder = new File(args[++i]);
			} else if (args[i].equals("-q")) {
				confirm = false;
			} else if (args[i].equals("-s")) {
				// i is not advanced here, so the value is also checked as an option but matches
				// none. For example, -s 2.5 gives 2621440 bytes.
				float sizeMultiplier = Float.parseFloat(args[i + 1]);
				minEmailSize = (long) (sizeMultiplier * 1024 * 1024);
			} else if (args[i].equals("-h")) {
				System.out.println("EmlFileCleaner -f FolderName -s SizeInMB -q \r\n\r\nIf -q is specified, confirmation prompt is suppressed");
				return;
			}
		}
		
		if (confirm) {
			System.out.println("This will clean large emails from " + startingFolder.getAbsolutePath());
			
			TGlob.prompt("ENTER to proceed", "");
		}
		

		EmlFileCleaner cleaner = new EmlFileCleaner();
		// Only subdirectories reach cleanAFolder; .eml files directly in startingFolder are not
		// processed.
		cleaner.cleanEveryFolder(startingFolder, 0, minEmailSize);
	}
	
	
	private void cleanAFolder(File candidateFolder, long minEmailSize) {
		FilenameFilterAdapter adapter = new FilenameFilterAdapter();
		adapter.acceptExtension(".eml");
		File[] files = candidateFolder.listFiles(adapter);
		for (int i =0; i < files.length; i++)
		{
			if (files[i].length() >= minEmailSize)
			{
				long originalLength = files[i].length();
				ModifiedEmailHolder holder = this.detachAttachements(files[i]);
				if (holder.isModified && holder.errorState == ModifiedEmailHolder.ES_SUCCESS)
				{
					// The original is deleted before the rename so that the target name is free.
					// The printed line is original length, new length, path.
					files[i].delete();
					holder.modifiedFileName.renameTo(files[i]);
					
					System.out.println(originalLength + "," + files[i].length() + "," + files[i].getAbsolutePath() );
				}
			}
		}
	}
	
	/**
	 * Every folder inside the starting folder is processed. For each sub directory,
	 * this routine first re-applies the process to all directories under it and then
	 * cleans the sub directory itself.
	 * 
	 * @param startingFolder
	 * @param depth
	 * @param minEmailSize
	 */
	private void cleanEveryFolder(File startingFolder, int depth, long minEmailSize)
	{
		File[] children = startingFolder.listFiles();
		if (children == null)
		{
			return;
		}
		
		for (int i = 0; i < children.length; i++)
		{
			if (children[i].isDirectory())
			{
				// Deeper folders are cleaned before their parent.
				this.cleanEveryFolder(children[i], depth+1, minEmailSize);
				this.cleanAFolder(children[i], minEmailSize);
			}
		}
		
	}
	
	
	/**
	 * Removes the attachments from the email and writes the remaining content into another file.
	 * 
	 * @param emailFile
	 *            Source email file
	 * @return holder Holds the error state, the modified file and the detached files
	 */
	private ModifiedEmailHolder detachAttachements(File emailFile) {
		ModifiedEmailHolder meHolder = new ModifiedEmailHolder();

		try {
			if (!emailFile.exists()) {
				meHolder.errorState = ModifiedEmailHolder.ES_SOURCE_NOT_FOUND;
				return meHolder;
			}

			BoundaryLocator locator = new BoundaryLocator();
			// A null or empty boundary is treated as a message that is not multipart.
			String boundary = locator.extractBoundary(emailFile);
			if (boundary == null || boundary.length() == 0) {
				meHolder.errorState = ModifiedEmailHolder.ES_BOUNDARY_MISSING;// Not
																				// multipart
				return meHolder;
			}

			InputStream fInput = new BufferedInputStream(new FileInputStream(emailFile));
			MIMEMessage theMessage = new MIMEMessage(fInput, boundary);

			List<MIMEPart> parts = theMessage.getAttachments();
			if (parts == null || parts.size() == 0) {
				meHolder.errorState = ModifiedEmailHolder.ES_UNABLE_TO_PARSE_PARTS;
				return meHolder;
			}

			// partFlag[i] is 1 to keep the part and 0 to drop it. recreateEmailFile maps the i-th
			// "--boundary" line to partFlag[i], so the order of parts must match the order in the
			// file.
			int[] partFlag = new int[parts.size()];
			for (int i = 0; i < parts.size(); i++) {
				partFlag[i] = 1; // default: keep the part in the output

				String attachedFileName = this.extractFileNameFromHeader(parts.get(i));
				if (attachedFileName != null && attachedFileName.length() > 0) {

					File detached = new File("detachedFile.dat");
					parts.get(i).close();
					partFlag[i] = 0; // Do not add this part to the output
					meHolder.isModified = true;
					// One entry is added per dropped part, so detachedFiles.size() equals the
					// number of removed parts.
					meHolder.detachedFiles.add(detached);
				} else {
					parts.get(i).close();
				}
			}
			fInput.close();

			if (meHolder.isModified) {
				File modifiedFile = recreateEmailFile(emailFile, partFlag, boundary);
				meHolder.modifiedFileName = modifiedFile;
				meHolder.errorState = ModifiedEmailHolder.ES_SUCCESS;
				return meHolder;
			} else {
				meHolder.errorState = ModifiedEmailHolder.ES_NO_CHANGE;
				return meHolder;
			}
		} catch (Exception e) {
			// Any failure leaves errorState other than ES_SUCCESS, so the original file is kept.
			LoggingFW.log(40000, this, e.getMessage());
			meHolder.errorState = ModifiedEmailHolder.ES_UNEXPECTED_EXCEPTION;
		}

		return meHolder;
	}
	
	

	
	
	
	private String extractFileNameFromHeader(MIMEPart part){
		List<String> content = part.getHeader("Content-Disposition");
		if (content == null) {
			return null;
		}
		
		BoundaryLocator locator = new BoundaryLocator();
		for (int i=0; i < content.size(); i++)
		{
			// The first Content-Disposition value with a non-empty filename decides.
			String answer = locator.extractParamFromHeader("filename", content.get(i));
			if (answer.length() > 0)
			{
				return answer;
			}
		}
		return null;
	}
	
	
	/**
	 * Builds an inline text/html part that stands in for the removed attachments. It starts with
	 * its own "--boundary" line.
	 */
	private String getNewAttachmentData(String boundary)
	{
		String html = null;
		StringBuffer data = null;
		if (html == null || html.trim().length() == 0)
		{
			html = "<html><body><h3>Attachments Removed</h3>File attachments have been removed</body></html>";
		}
		
		final String NL = "\r\n";
		data = new StringBuffer();
		
		data.append("--").append(boundary).append(NL);
		data.append("Content-Type: text/html;").append(NL);
		data.append("Content-Disposition: inline;").append(NL).append(NL);

		
		data.append(html).append(NL);
		
		return data.toString();
	}
	

	
	
	
	
	
	/**
	 * Uses a LineNumberReader to read the lines and write them to the new file,
	 * skipping the parts flagged with 0 in partFlag.
	 * 
	 * @param emailFile
	 *            Email file in RFC2822
	 * @param partFlag
	 *            One flag per part; 0 means the part is left out
	 * @param boundary
	 *            Multipart boundary of the email
	 * @return The new file without the removed parts.
	 * @throws IOException
	 */
	private File recreateEmailFile(File emailFile, int[] partFlag, String boundary) throws IOException {
		FileReader fReader = new FileReader(emailFile);
		LineNumberReader lineReader = new LineNumberReader(fReader);
		// A null suffix makes createTempFile use ".tmp".
		File outputFile = File.createTempFile("modi", null);
		FileOutputStream output = new FileOutputStream(outputFile);
		final String NL = "\r\n";
		int boundaryIndex = -1; // Points to the partFlag[] element

		boolean addLine = true;

		while (true) {
			String oneLine = lineReader.readLine();
			if (oneLine == null) {
				break;
			}
			if (oneLine.equals("--" + boundary)) {
				boundaryIndex++;

				// The boundary line of a dropped part is skipped, along with every line up to the
				// next boundary. Boundary lines past partFlag.length are kept.
				if (boundaryIndex < partFlag.length && partFlag[boundaryIndex] == 0) {
					addLine = false;
					continue;
				}

				addLine = true;
			}

			if (addLine) {
				output.write(oneLine.getBytes());
				output.write(NL.getBytes()); // Since lineReader.readLine()
												// skips NL
			}
		}
		fReader.close();
		
		// Now write the attachment data.
		String lastLine = getNewAttachmentData(boundary) + NL + "--" + boundary + "--" + NL;
		output.write(lastLine.getBytes());		
		output.close();

		// After cleanAFolder renames this file over the original, this exit-time delete no longer
		// finds it at the temp path.
		outputFile.deleteOnExit();

		return outputFile;
	}

	public boolean saveEmailToTempFile() {
		return true;
	}
}
