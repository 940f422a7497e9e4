/*
 * Turns the bytes of a file into an ExtractionResult holding text or an error, choosing a handler
 * from the file name alone through the AttachedFileBean predicates in extractText. Office files go
 * through Apache POI, with extra checks for a fixed-password encryption, embedded parts and
 * macros; HTML, plain text and RTF are decoded in process; compressed, archived and 7z files yield
 * a listing of their entries; winmail.dat yields its body and attachment names. RAR files are
 * passed to an external executable whose standard output becomes the text, and PDFs are converted
 * either in process or in a child JVM. The executable and JVM path checks are cached in two static
 * flags, set by the constructor and by the background download that initAsync starts.
 */
package com.velronia.xeams.extract;

import com.velronia.commons.net.httpclient.HttpToolInstaller;
import com.velronia.commons.textextractor.ExtractionResult;
import com.velronia.commons.util.FileEntry;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.Hashes;
import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.fileio.FileOperations2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.AttachedFileBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.pdf.Html2PdfLibrary;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.hmef.HMEFMessage;
import org.apache.poi.hmef.extractor.HMEFContentsExtractor;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.hssf.extractor.OldExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLException;
import org.apache.poi.ooxml.extractor.ExtractorFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.macros.VBAMacroReader;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlException;

/**
 * This class provides a method to extract text from files. It uses 3rd party libraries such as Apache POI to achieve the purpose.
 *
 * @see ExtractionResult
 */
public class TextExtractor
{
	/**
	 * Tri-state cache shared by every instance: -1 means not yet checked, 0 means the external
	 * executable was missing when checked, and 1 means it was present or downloadTools later
	 * installed it.
	 */
	public static int toolInstalled = -1;

	/**
	 * Same tri-state encoding for isJvmPathValid, computed by the first constructor that still
	 * sees -1; later configuration changes are not reflected here.
	 */
	public static int jvmPathOk = -1;

	public static final String EMPTY = "";

	public static final String EMPTY_ALT = "";

	/**
	 * Constructor. Checks once whether the configured JVM path is valid and whether the external tools are installed.
	 *
	 */
	public TextExtractor()
	{
		// The checks run only while a flag is still -1, so later instances skip the file-system
		// probes; workDirExists also creates the tools directory as a side effect through
		// getWorkDir.
		if( jvmPathOk == -1 )
		{
			jvmPathOk = isJvmPathValid() ? 1 : 0;
		}
		if( toolInstalled == -1 )
		{
			toolInstalled = workDirExists() ? 1 : 0;
		}
	}

	/**
	 * Extract text from given byte array. The latter must be the contents of the file.
	 *
	 * @param data Contents of file
	 * @param filename The file name. It is used to determine how to extract text.
	 * @return Extracted text
	 */
	public ExtractionResult extractText( byte[] data, String filename )
	{
		ExtractionResult extractionResult = null;
		// The bean is built only to classify the name; only its type predicates are consulted
		// below.
		AttachedFileBean afb = new AttachedFileBean( filename, 0, 0 );
		// Branches are tested in this order and the first match wins, so a name that satisfies
		// several predicates goes to the earliest handler; for example a name counted as both
		// compressed and archived is listed with the compressed reader.
		if( afb.isMsOffice() )
		{
			extractionResult = extractOffice( data, filename );
		}
		else if( afb.isHtml() )
		{
			extractionResult = extractHtml( data );
		}
		else if( afb.isText() )
		{
			extractionResult = decodeText( data );
		}
		else if( afb.isPdf() )
		{
			extractionResult = extractPdf( data );
		}
		else if( afb.isRTF() )
		{
			extractionResult = extractRtf( data );
		}
		else if( afb.isCompressed() )
		{
			extractionResult = extractArchive( data, true );
		}
		else if( afb.isArchived() )
		{
			extractionResult = extractArchive( data, false );
		}
		else if( afb.isSevenZ() )
		{
			extractionResult = extractSevenZ( data );
		}
		else if( afb.isRar() )
		{
			extractionResult = extractRar( data );
		}
		else if( afb.isWinmailDat() )
		{
			extractionResult = extractWinmail( data );
		}
		else
		{
			// Unrecognised names produce a result with only an error message set; success is never
			// set to true on this path.
			extractionResult = new ExtractionResult();
			extractionResult.setErrorMessage( unnamed.h.k( "" ) );
		}
		return extractionResult;
	}

	/**
	 * Checks if file is extractable, depending on the file name.
	 *
	 * @param filename The file name
	 * @return true, if supported
	 */
	public boolean isExtractable( String filename )
	{
		// Mirrors the dispatch in extractText but covers only eight kinds; plain-text and
		// compressed names return false here although extractText has branches for them.
		AttachedFileBean fileBean = new AttachedFileBean( filename, 0, 0 );
		if( fileBean.isArchived() || fileBean.isHtml() || fileBean.isMsOffice() || fileBean.isPdf() || fileBean.isRar() || fileBean.isRTF() || fileBean.isWinmailDat() || fileBean.isSevenZ() )
		{
			return true;
		}

		return false;
	}

	/**
	 * Decodes the contents of a plain text file.
	 *
	 * @param data Text contents
	 */
	private ExtractionResult decodeText( byte[] data )
	{
		// Success is set before decoding because neither branch reports a failure; an empty array
		// yields empty text.
		ExtractionResult extractionResult = new ExtractionResult();
		extractionResult.setSuccess( true );

		try
		{
			extractionResult.setText( new String( data, EMPTY_ALT ) );
		}
		catch( UnsupportedEncodingException e )
		{
			// If the JVM rejects the charset name, the bytes are decoded with the platform default
			// charset instead, so the result can differ between hosts.
			extractionResult.setText( new String( data ) );
		}

		return extractionResult;
	}

	/**
	 * Lists the entries of a compressed or archived file.
	 *
	 * @param data The archive
	 * @param zipFormat true for the compressed format, false for the archive format
	 * @return Text listing of the entries in the archive.
	 */
	private ExtractionResult extractArchive( byte[] data, boolean zipFormat )
	{
		// entries stays null only if listing throws, in which case the catch below records the
		// message.
		ExtractionResult extractionResult = new ExtractionResult();
		List entries = null;

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			BufferedInputStream bs = new BufferedInputStream( bais );

			// true selects the compressed-entry reader and false the archive-entry reader; both
			// read from the same buffered stream over the in-memory bytes.
			if( zipFormat )
			{
				entries = ZipUtil.listCompressedEntries( bs );
			}
			else
			{
				entries = ZipUtil.listArchiveEntries( bs );
			}

			StringBuffer sb = new StringBuffer();
			// Each FileEntry contributes its toString form followed by CRLF; an archive with no
			// entries gives an empty, successful result.
			for( Iterator iter = entries.iterator(); iter.hasNext(); )
			{
				FileEntry fileEntry = (FileEntry) iter.next();
				sb.append( fileEntry ).append( "\r\n" );
			}

			extractionResult.setText( sb.toString() );
			extractionResult.setSuccess( true );
		}
		catch( Throwable t )
		{
			// Throwable is caught so that corrupt archives, including errors thrown by the
			// readers, become a failed result instead of reaching the caller.
			extractionResult.setErrorMessage( unnamed.h.k( "" ) + t.getMessage() );
		}

		return extractionResult;
	}

	/**
	 * Extracts the text from the contents of a RTF file.
	 *
	 * @param data The file contents.
	 * @return Contents extracted from file
	 */
	private ExtractionResult extractRtf( byte[] data )
	{
		// RTFEditorKit parses the RTF into a Swing Document, and getText over its full length
		// returns only the plain text without control words; any parsing or charset failure
		// becomes the error message.
		ExtractionResult extractionResult = new ExtractionResult();
		try
		{
			RTFEditorKit rtf = new RTFEditorKit();
			RTFEditorKit unused = rtf;

			Document defaultDocument = rtf.createDefaultDocument();

			ByteArrayInputStream bais = new ByteArrayInputStream( data );

			Reader reader = new InputStreamReader( bais, EMPTY_ALT );

			rtf.read( reader, defaultDocument, 0 );
			extractionResult.setText( defaultDocument.getText( 0, defaultDocument.getLength() ) );
			extractionResult.setSuccess( true );
		}
		catch( Throwable t )
		{
			extractionResult.setErrorMessage( new StringBuilder( unnamed.h.k( "" ) ).append( t.getMessage() ).toString() );
		}

		return extractionResult;
	}

	/**
	 * This method detects if an office document is password protected.
	 *
	 * @param data The document contents
	 * @param filename The file name
	 * @return true if the document is protected with the known password
	 */
	boolean isPasswordProtected( byte[] data, String filename )
	{
		// Returns true in only two cases: the data is OLE2 and opens as an XSSFWorkbook, or it
		// opens as an HSSFWorkbook whose encryption info accepts the fixed password. Every other
		// format, failure or unencrypted workbook gives false. extractOffice uses true to mark the
		// file as encrypted with the default password and skip text extraction.
		try
		{
			ByteArrayInputStream dis = new ByteArrayInputStream( data );
			// prepareToCheckMagic wraps the stream so the header bytes can be peeked; the detected
			// magic decides which branch runs.
			FileMagic fm = FileMagic.valueOf( FileMagic.prepareToCheckMagic( dis ) );

			switch( fm )
			{
			case OLE2:
				try
				{
					ByteArrayInputStream bais = new ByteArrayInputStream( data );
					// A fresh stream is opened because the one used for the magic check has
					// already been read from.
					Workbook wb = WorkbookFactory.create( bais );

					// An XSSF workbook found inside an OLE2 container is reported as true without
					// trying the password.
					if( wb instanceof XSSFWorkbook )
					{
						return true;
					}
					else if( wb instanceof HSSFWorkbook )
					{
						HSSFWorkbook hwb = (HSSFWorkbook) wb;
						EncryptionInfo ei = hwb.getEncryptionInfo();
						if( ei != null )
						{
							// verifyPassword reports whether the fixed password opens the
							// workbook; an HSSF workbook without encryption info falls through to
							// the break and returns false.
							Decryptor d = Decryptor.getInstance( ei );
							return d.verifyPassword( unnamed.h.k( "" ) );
						}
					}
				}
				catch( EncryptedDocumentException e )
				{
					// The workbook could not be opened, so it is treated as not protected with the
					// known password.
					LoggingFW.log( 10000, EMPTY_ALT, new StringBuilder( unnamed.h.k( "" ) ).append( e.getMessage() ).toString() );
					return false;
				}
				catch( Throwable t )
				{
					LoggingFW.log( 10000, EMPTY_ALT, new StringBuilder( unnamed.h.k( "" ) ).append( t.getMessage() ).toString() );
					return false;
				}
				break;
			// OOXML data is logged and reported as false without being opened.
			case OOXML:
				LoggingFW.log( 10000, EMPTY_ALT, unnamed.h.k( "" ) );
				return false;
			case XML:
			case BIFF2:
			case BIFF3:
			case BIFF4:
			case MSWRITE:
			case RTF:
			case PDF:
			case HTML:
			case WORD2:
				return false;

			// Unknown magic leaves the switch and reaches the final false.
			case UNKNOWN:
			default:
				break;
			}
		}
		catch( Throwable t )
		{
			// Failures in the magic check itself are logged and give false, so extraction proceeds
			// normally.
			LoggingFW.log( 10000, this, new StringBuilder( unnamed.h.k( "" ) ).append( t.getMessage() ).toString() );
		}

		return false;
	}

	/**
	 * Extracts the message body and the names of the attachments from a winmail.dat file.
	 */
	private ExtractionResult extractWinmail( byte[] data )
	{
		// The body and attachments are written to a temp file and a fresh temp directory with a
		// random 8-character name, then read back; this result object is replaced when the body
		// goes through extractRtf.
		ExtractionResult extractionResult = new ExtractionResult();

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			HMEFMessage hmefMessage = new HMEFMessage( bais );
			HMEFContentsExtractor extractor = new HMEFContentsExtractor( hmefMessage );
			File bodyFile = TempFileManager2.getInstance().createTempFile();
			File attachDir = new File( TempFileManager2.getInstance().getTempDir(), TGlob.getARandomString( 8 ) );
			attachDir.mkdirs();

			extractor.extractMessageBody( bodyFile );
			extractor.extractAttachments( attachDir );

			// First, get the message body.
			if( bodyFile.exists() && bodyFile.length() > 0 )
			{
				// A non-empty body is parsed as RTF, so the success flag and any error come from
				// extractRtf.
				byte[] bytes = TGlob.readFileToBytes( bodyFile );
				extractionResult = extractRtf( bytes );// Should be RTF.
			}
			else
			{
				// With no body the result still counts as successful, with a fixed text in its
				// place.
				extractionResult.setSuccess( true );
				extractionResult.setText( unnamed.h.k( "" ) );
			}

			// Only file names are collected, one per CRLF-terminated line, in the order listFiles
			// returns them, which the JDK does not guarantee.
			StringBuffer attFileList = new StringBuffer();
			File filelistArray[] = attachDir.listFiles();
			if( filelistArray != null )
			{
				for( int i = 0, size = filelistArray.length; i < size; i++ )
				{
					attFileList.append( filelistArray[ i ].getName() ).append( "\r\n" );
				}
			}

			// When any attachment exists a fixed separator and the name list are appended after
			// the body text, otherwise a different fixed suffix; String.valueOf turns a null text
			// into the four characters null instead of failing.
			int attachDirSize = attFileList.length();
			if( attachDirSize > 0 )
			{
				extractionResult.setText( new StringBuilder( String.valueOf( extractionResult.getText() ) ).append( unnamed.h.k( "" ) ).append( attFileList.toString() ).toString() );
			}
			else
			{
				extractionResult.setText( new StringBuilder( String.valueOf( extractionResult.getText() ) ).append( unnamed.h.k( "" ) ).toString() );
			}

			bodyFile.delete();
			TGlob.deleteDirectory( attachDir );
		}
		catch( IOException e )
		{
			// Only IOException is turned into an error result here; other exceptions from the HMEF
			// parser reach the caller.
			LoggingFW.log( 40000, this, new StringBuilder( unnamed.h.k( "" ) ).append( e.getMessage() ).toString() );
			extractionResult.setErrorMessage( e.getMessage() );
		}

		return extractionResult;
	}

	/**
	 * Writes the data to a temp file with a random 12-character name and runs the external
	 * executable from getWorkDir on it, returning its standard output as the text. On an
	 * unsupported platform it returns a blank result with neither text nor error set.
	 */
	public ExtractionResult extractRar( byte[] data )
	{
		ExtractionResult extractionResult = new ExtractionResult();
		File unrarExe = null;

		if( ( unrarExe = getWorkDir() ) == null )
		{
			return extractionResult;
		}

		// Put the archive contents in a temp file
		File zipFile = new File( TempFileManager2.getInstance().getTempDir(), new StringBuilder( TGlob.getARandomString( 12 ) ).append( unnamed.h.k( "" ) ).toString() );

		// If the bytes cannot be saved there is nothing to run, so the method returns before
		// starting a process.
		if( !TGlob.saveBytesToFile( zipFile, data ) )
		{
			extractionResult.setErrorMessage( unnamed.h.k( "" ) );
			return extractionResult;
		}

		ProcessRunner pe = new ProcessRunner();

		int exitCode;
		// The command is the executable's absolute path, two fixed arguments and the archive path.
		String[] cmdArgs =
		{ unrarExe.getAbsolutePath(), unnamed.h.k( "" ), unnamed.h.k( "" ), zipFile.getAbsolutePath() };
		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();

		// runCapture2 fills stdOut and stdErr and returns the exit code; 10000 is passed as its
		// last argument.
		if( ( exitCode = pe.runCapture2( cmdArgs, stdOut, stdErr, 10000 ) ) == 0 )
		{
			extractionResult.setText( stdOut.toString() );
			extractionResult.setSuccess( true );
		}
		else
		{
			// Exit codes 3 and 11 are accepted as success with empty text instead of an error.
			if( exitCode == 3 || exitCode == 11 )
			{
				extractionResult.setText( EMPTY_ALT );
				extractionResult.setSuccess( true );
			}
			else
			{
				// Any other code builds an error holding stdout, stderr, the exit code and the
				// joined command line.
				extractionResult.setErrorMessage( new StringBuilder( unnamed.h.k( "" ) ).append( stdOut.toString() ).append( unnamed.h.k( "" ) ).append( stdErr.toString() ).append( unnamed.h.k( "" ) )
						.append( exitCode ).append( unnamed.h.k( "" ) ).append( TGlob.arrayToStr( cmdArgs, EMPTY_ALT ) ).toString() );
			}
		}

		// The temp archive is deleted on every path that got past the save, whether the process
		// succeeded or not.
		zipFile.delete();
		return extractionResult;
	}

	/**
	 * Produces the same kind of listing as extractArchive, but the 7z reader takes a File, so the
	 * bytes are first written to a temp file; any failure while listing becomes the error message.
	 */
	private ExtractionResult extractSevenZ( byte[] data )
	{
		ExtractionResult extractionResult = new ExtractionResult();

		try
		{
			File tempFile = TempFileManager2.getInstance().createTempFile( unnamed.h.k( "" ), true );
			TGlob.saveBytesToFile( tempFile, data );
			List entries = ZipUtil.listSevenZipEntries( tempFile );

			StringBuffer sb = new StringBuffer();
			for( Iterator iter = entries.iterator(); iter.hasNext(); )
			{
				FileEntry fileEntry = (FileEntry) iter.next();
				sb.append( fileEntry ).append( "\r\n" );
			}

			extractionResult.setText( sb.toString() );
			extractionResult.setSuccess( true );
			tempFile.delete();
		}
		catch( Throwable t )
		{
			extractionResult.setErrorMessage( unnamed.h.k( "" ) + t.getMessage() );
		}

		return extractionResult;
	}

	/**
	 * Installs the external tools in a background thread.
	 */
	public void initAsync()
	{
		// Starts downloadTools on a new thread and returns at once; the thread inherits the
		// caller's daemon status, and the only visible outcome is toolInstalled becoming 1 or a
		// log entry.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				downloadTools();
			}
		};

		Thread t = new Thread( r );
		t.start();
	}

	/**
	 * Checks the JVM path entered in configuration.
	 *
	 * @return true if the JVM path is usable
	 */
	public boolean isJvmPathValid()
	{
		// Three checks run in order: a non-empty configured path, the existence of jvmBinPath,
		// and, unless the configured value equals a fixed string ignoring case and outer
		// whitespace, the existence of the java executable file; the first failing check logs and
		// returns false.
		String jvmPathInConfig = AppConfig.getInstance().getJvmPath();
		if( jvmPathInConfig == null || jvmPathInConfig.isEmpty() )
		{
			LoggingFW.log( 40000, this, unnamed.h.k( "" ) );
			return false;
		}

		File jvmBinPath = new File( "", "" );
		if( !jvmBinPath.exists() )
		{
			LoggingFW.log( 40000, this, unnamed.h.k( "" ) );
			return false;
		}

		if( !jvmPathInConfig.trim().equalsIgnoreCase( unnamed.h.k( "" ) ) )
		{
			String javaExecutable = EMPTY;
			// On Mac a fixed suffix is appended unless the configured path already ends with it,
			// so the same file is checked whether or not the configured path includes it.
			if( SystemProperties.isMac() && !jvmPathInConfig.endsWith( unnamed.h.k( "" ) ) )
			{
				javaExecutable = unnamed.h.k( "" );
			}

			File java = new File( new StringBuilder( jvmPathInConfig ).append( javaExecutable ).toString() );

			if( !java.exists() )
			{
				LoggingFW.log( 40000, this, new StringBuilder( unnamed.h.k( "" ) ).append( jvmPathInConfig ).toString() );
				return false;
			}
		}

		return true;
	}

	/**
	 * Extracts the text from the contents of an HTML file.
	 *
	 * @param data HTML contents
	 * @return ExtractionResult containing the actual text.
	 */
	private ExtractionResult extractHtml( byte[] data )
	{
		// Decodes with the named charset and converts with TGlob.htmlToText; an unsupported
		// charset falls back to the platform default with the same conversion, and any other
		// failure sets success false and puts the same message in both text and error.
		ExtractionResult er = new ExtractionResult();

		String s = null;
		try
		{
			s = new String( data, EMPTY_ALT );
			s = TGlob.htmlToText( s );

			er.setSuccess( true );
			er.setText( s );
		}
		catch( UnsupportedEncodingException e )
		{
			s = new String( data );
			s = TGlob.htmlToText( s );

			er.setSuccess( true );
			er.setText( s );
		}
		catch( Throwable t )
		{
			s = new StringBuilder( unnamed.h.k( "" ) ).append( t.getMessage() ).toString();
			er.setSuccess( false );
			er.setText( s );
			er.setErrorMessage( s );
		}

		return er;
	}

	/**
	 * Gets the unrar executable in the tools directory, creating the directory when missing.
	 *
	 * @return The executable, or null on an unsupported platform.
	 */
	private File getWorkDir()
	{
		// Returns the executable's File inside the tools directory, not the directory itself; the
		// directory is created if absent, so this call has a file-system side effect even when
		// reached from workDirExists and the constructor.
		File unrarExe = null;
		File workDir = new File( unnamed.h.k( "" ) );
		if( !workDir.exists() )
		{
			workDir.mkdirs();
		}

		if( SystemProperties.isMac() )
		{
			unrarExe = new File( workDir, unnamed.h.k( "" ) );
		}
		else if( SystemProperties.isWindows() || SystemProperties.isLinux() || SystemProperties.isSolaris() )
		{
			// On Windows, Linux and Solaris the executable is passed to runSystemCommand of the
			// default FileOperations2 unless it is a symbolic link; this happens on every call,
			// including the existence checks.
			unrarExe = new File( workDir, unnamed.h.k( "" ) );
			FileOperations2 fileInfoTool = FileInfoTool.createDefault();
			boolean isUnzipSymbolic = fileInfoTool.isSymlink( unrarExe );

			if( !isUnzipSymbolic )
			{
				fileInfoTool.runSystemCommand( unrarExe );
			}
		}
		else
		{
			// Any other platform gets null, which extractRar turns into a blank result and
			// workDirExists into false.
			unrarExe = null;
		}

		return unrarExe;
	}

	/**
	 * Called to check if the tools have been installed.
	 *
	 * @return true if exists, false otherwise.
	 */
	public boolean workDirExists()
	{
		// True only when the platform is supported and the executable file returned by getWorkDir
		// exists; the tools directory alone is not enough.
		File workDir = getWorkDir();
		if( workDir != null && workDir.exists() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Extract text from a PDF file byte array.
	 *
	 * @param data PDF contents
	 * @return ExtractionResult containing the extraction result object.
	 */
	private ExtractionResult extractPdf( byte[] data )
	{
		// A system property check selects the path: a match runs the extraction in a child JVM,
		// otherwise the converter runs in this process.
		if( System.getProperty( "", unnamed.h.k( "" ) ).equals( unnamed.h.k( "" ) ) )
		{
			return extractPdfWithJvm( data );
		}
		else
		{
			return extractWithConverter( data );
		}
	}

	/**
	 * Extracts the text by running the PDF provider in a separate JVM.
	 *
	 * @param data PDF contents
	 * @return ExtractionResult containing the extraction result object.
	 */
	private ExtractionResult extractPdfWithJvm( byte[] data )
	{
		// Repeats the JVM path checks of isJvmPathValid so it can set a specific error message
		// instead of returning a boolean, then stages three temp files: the provider jar, the PDF
		// bytes, and a path for the output text.
		ExtractionResult extractionResult = new ExtractionResult();
		String jvmPathInConfig = AppConfig.getInstance().getJvmPath();

		if( jvmPathInConfig == null || jvmPathInConfig.isEmpty() )
		{
			extractionResult.setErrorMessage( unnamed.h.k( "" ) );
			return extractionResult;
		}

		File jvmBinPath = new File( "", "" );
		if( !jvmBinPath.exists() )
		{
			extractionResult.setErrorMessage( unnamed.h.k( "" ) );
			return extractionResult;
		}

		if( !jvmPathInConfig.trim().equalsIgnoreCase( unnamed.h.k( "" ) ) )
		{
			String javaExecutable = EMPTY;
			if( SystemProperties.isMac() )
			{
				javaExecutable = unnamed.h.k( "" );
			}

			File java = new File( new StringBuilder( jvmPathInConfig ).append( javaExecutable ).toString() );

			if( !java.exists() )
			{
				extractionResult.setErrorMessage( unnamed.h.k( "" ) );
				return extractionResult;
			}
		}

		// Save the PDF provider to a temp file
		File tempFileJar = TempFileManager2.getInstance().createTempFile( unnamed.h.k( "" ), true );

		// saveProviderTo is judged by whether the jar file exists afterwards, not by a return
		// value.
		Html2PdfLibrary.getInstance().saveProviderTo( tempFileJar );
		if( !tempFileJar.exists() )
		{
			extractionResult.setErrorMessage( unnamed.h.k( "" ) );
			tempFileJar.delete();
			return extractionResult;
		}

		// Put the contents of PDF in a temp file
		File pdfFile = new File( TempFileManager2.getInstance().getTempDir(), new StringBuilder( TGlob.getARandomString( 12 ) ).append( unnamed.h.k( "" ) ).toString() );
		// textFile is only named here, not created; if it is still missing after exit code 0, an
		// error carrying stdout is reported.
		File textFile = new File( TempFileManager2.getInstance().getTempDir(), new StringBuilder( TGlob.getARandomString( 12 ) ).append( unnamed.h.k( "" ) ).toString() );
		if( !TGlob.saveBytesToFile( pdfFile, data ) )
		{
			extractionResult.setErrorMessage( unnamed.h.k( "" ) );
			tempFileJar.delete();
			pdfFile.delete();
			return extractionResult;
		}

		// Run the extraction in a separate process, writing the text to textFile
		ProcessRunner pe = new ProcessRunner();

		int exitCode;
		// The configured JVM comes first, then alternating fixed option strings and paths:
		// jvmBinPath, the PDF, the output text file and the provider jar.
		String[] cmdArgs =
		{ jvmPathInConfig, unnamed.h.k( "" ), jvmBinPath.getAbsolutePath(), unnamed.h.k( "" ), pdfFile.getAbsolutePath(), unnamed.h.k( "" ), textFile.getAbsolutePath(), unnamed.h.k( "" ), tempFileJar.getAbsolutePath() };
		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();

		// runCapture is called without the extra argument that runCapture2 takes in extractRar and
		// returns the exit code.
		if( ( exitCode = pe.runCapture( cmdArgs, stdOut, stdErr ) ) == 0 )
		{
			// Read the extracted text
			if( textFile.exists() )
			{
				try
				{
					// Exit code 0 is not enough on its own; text is taken only from the output
					// file.
					extractionResult.setText( TGlob.getFileContents( textFile ) );
					extractionResult.setSuccess( true );
				}
				catch( IOException e )
				{
					extractionResult.setErrorMessage( new StringBuilder( unnamed.h.k( "" ) ).append( e.getMessage() ).toString() );
				}
			}
			else
			{
				extractionResult.setErrorMessage( new StringBuilder( unnamed.h.k( "" ) ).append( stdOut.toString() ).toString() );
			}
		}
		else
		{
			extractionResult.setErrorMessage( new StringBuilder( unnamed.h.k( "" ) ).append( stdOut.toString() ).append( unnamed.h.k( "" ) ).append( stdErr.toString() ).append( unnamed.h.k( "" ) )
					.append( exitCode ).append( unnamed.h.k( "" ) ).append( TGlob.arrayToStr( cmdArgs, EMPTY ) ).toString() );
		}

		// All three temp files are deleted whether the child process succeeded or failed; the
		// earlier returns delete only the files they had already created.
		tempFileJar.delete();
		pdfFile.delete();
		textFile.delete();

		return extractionResult;
	}

	/**
	 * Returns an extracted text from a file using a PDF converter.
	 *
	 * @param data The file contents
	 * @return ExtractionResult containing the result.
	 */
	private ExtractionResult extractWithConverter( byte[] data )
	{
		// Logs a hex digest of the input, which identifies it without logging its contents, then
		// converts in process through the provider's convertToText into a StringBuffer; any
		// Throwable logs its stack trace and becomes an error naming the exception class and
		// message.
		ExtractionResult extractionResult = new ExtractionResult();

		StringBuffer sb = null;
		try
		{
			LoggingFW.log( 20000, this, new StringBuilder( unnamed.h.k( "" ) ).append( Hashes.toHex( Hashes.digestWithDefault( data ) ) ).toString() );
			sb = new StringBuffer();
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			Html2PdfLibrary.getInstance().getProvider().convertToText( bais, sb, false );

			extractionResult.setSuccess( true );
			extractionResult.setText( sb.toString() );
		}
		catch( Throwable t )
		{
			LoggingFW.log( 20000, this, TGlob.getStackTrace( t ) );
			extractionResult.setErrorMessage( new StringBuilder( unnamed.h.k( "" ) ).append( t.getClass().getName() ).append( unnamed.h.k( "" ) ).append( t.getMessage() ).toString() );
		}

		return extractionResult;
	}

	/**
	 * Extracts the content of the office file.
	 */
	private ExtractionResult extractOffice( byte[] data, String filename )
	{
		// Runs the password check for two fixed file-name suffixes, then Apache POI's
		// ExtractorFactory, then embedded-object and macro detection, falls back to
		// OldExcelExtractor for old Excel formats, and maps each exception type to a
		// FailureReason.
		ExtractionResult extractionResult = new ExtractionResult();

		//
		// Documents encrypted with the default password yield no text.
		//
		if( filename != null && ( filename.toLowerCase().endsWith( unnamed.h.k( "" ) ) || filename.toLowerCase().endsWith( unnamed.h.k( "" ) ) ) )
		{
			// A document that opens with the fixed password is returned as unsuccessful with
			// omt_EncWithDefaultPass and a fixed text and message, before any text extraction.
			if( isPasswordProtected( data, filename ) )
			{
				extractionResult.setEmbeddedObjectType( ExtractionResult.EmbeddedObjectTypes.omt_EncWithDefaultPass );
				extractionResult.setSuccess( false );
				extractionResult.setText( unnamed.h.k( "" ) );
				extractionResult.setErrorMessage( unnamed.h.k( "" ) );
				return extractionResult;
			}
		}

		ByteArrayInputStream bais = null;
		POITextExtractor extractor = null;
		try
		{
			bais = new ByteArrayInputStream( data );
			try
			{
				// ExtractorFactory picks the POI extractor for the container and format; success
				// is set before detection, so the flags from the two checks below are added to an
				// already successful result.
				extractor = ExtractorFactory.createExtractor( bais );
				extractionResult.setSuccess( true );
				extractionResult.setText( extractor.getText() );

				//
				// Now check for embedded objects and macros.
				//
				detectEmbeddedObjects( extractionResult, extractor );
				// Order matters: detectMacros runs last and overwrites any embedded-object type
				// set just before, so a Word file with both embedded parts and macros ends up as
				// omt_Macro.
				detectMacros( data, extractionResult );
			}
			catch( OldExcelFormatException e )
			{
				// Older Excel formats need the old extractor.
				bais = new ByteArrayInputStream( data );
				// The first stream may already be consumed, so the fallback reads a new stream
				// over the same bytes; no embedded-object or macro checks run on this path.
				OldExcelExtractor oldExtractor = new OldExcelExtractor( bais );
				String text = oldExtractor.getText();

				extractionResult.setSuccess( true );
				extractionResult.setText( text );
				bais.close();
				oldExtractor.close();
			}
		}
		catch( IOException e )
		{
			// Each catch records the message and a FailureReason: IOException gives frIOException,
			// the OpenXML4J, XmlBeans and POIXML parsing errors give frInvalidFormat, encryption
			// gives frEncrypted and anything else frGenericException.
			LoggingFW.log( 40000, this, new StringBuilder( unnamed.h.k( "" ) ).append( e.getMessage() ).toString() );
			extractionResult.setErrorMessage( e.getMessage() );
			extractionResult.setFailureReason( ExtractionResult.FailureReason.frIOException );
		}
		catch( org.apache.poi.openxml4j.exceptions.OpenXML4JException e )
		{
			LoggingFW.log( 20000, this, new StringBuilder( unnamed.h.k( "" ) ).append( e.getMessage() ).toString() );
			extractionResult.setErrorMessage( e.getMessage() );
			extractionResult.setFailureReason( ExtractionResult.FailureReason.frInvalidFormat );
		}
		catch( XmlException e )
		{
			LoggingFW.log( 20000, this, new StringBuilder( unnamed.h.k( "" ) ).append( e.getMessage() ).toString() );
			extractionResult.setErrorMessage( e.getMessage() );
			extractionResult.setFailureReason( ExtractionResult.FailureReason.frInvalidFormat );

		}
		catch( POIXMLException e )
		{
			LoggingFW.log( 20000, this, new StringBuilder( unnamed.h.k( "" ) ).append( e.getMessage() ).toString() );
			// POIXMLException messages get two fixed strings appended, and String.valueOf keeps a
			// null message from failing.
			extractionResult.setErrorMessage( new StringBuilder( String.valueOf( e.getMessage() ) ).append( unnamed.h.k( "" ) ).append( unnamed.h.k( "" ) ).toString() );
			extractionResult.setFailureReason( ExtractionResult.FailureReason.frInvalidFormat );

		}
		catch( EncryptedDocumentException e )
		{
			// For encrypted files the file name goes only to the log; the error message is fixed.
			LoggingFW.log( 20000, this, new StringBuilder( unnamed.h.k( "" ) ).append( e.getMessage() ).append( unnamed.h.k( "" ) ).append( filename ).toString() );
			extractionResult.setErrorMessage( unnamed.h.k( "" ) );
			extractionResult.setFailureReason( ExtractionResult.FailureReason.frEncrypted );
		}
		catch( Throwable t )
		{
			LoggingFW.log( 20000, this, new StringBuilder( unnamed.h.k( "" ) ).append( t.getMessage() ).toString() );
			extractionResult.setErrorMessage( t.getMessage() );
			extractionResult.setFailureReason( ExtractionResult.FailureReason.frGenericException );

		}

		return extractionResult;
	}

	/**
	 * Flags embedded objects found in a Word document.
	 *
	 * @param d The result to update
	 * @param extractor The extractor holding the document
	 */
	private void detectEmbeddedObjects( ExtractionResult d, POITextExtractor extractor )
	{
		// Only an XWPFDocument is inspected; results from other extractors are left unchanged.
		Object object = extractor.getDocument();
		if( object instanceof XWPFDocument )
		{

			XWPFDocument document = (XWPFDocument) object;
			try
			{
				// Any embedded part sets omt_EmbeddedObject; the kind of part is not examined.
				List ex = document.getAllEmbeddedParts();
				if( ex != null && ex.size() > 0 )
				{
					// There is, at least, some embedded objects. However, we do not know if they are a foreign object.
					d.setEmbeddedObjectType( ExtractionResult.EmbeddedObjectTypes.omt_EmbeddedObject );
				}
			}
			catch( InvalidFormatException e )
			{
				// This catch must stay above the one for OpenXML4JException, its superclass, or
				// Java rejects it as unreachable; a message starting with a fixed prefix is read
				// as a foreign embedded object, any other as a parsing error.
				if( e.getMessage() != null && e.getMessage().startsWith( unnamed.h.k( "" ) ) )
				{
					d.setEmbeddedObjectType( ExtractionResult.EmbeddedObjectTypes.omt_ForeignEmbeddedObject );
				}
				else
				{
					d.setEmbeddedObjectType( ExtractionResult.EmbeddedObjectTypes.omt_ParsingError );
				}
			}
			catch( OpenXML4JException e )
			{
				LoggingFW.log( 10000, this, new StringBuilder( unnamed.h.k( "" ) ).append( e.getClass().getName() ).append( unnamed.h.k( "" ) ).append( e.getMessage() ).toString() );
				d.setEmbeddedObjectType( ExtractionResult.EmbeddedObjectTypes.omt_ParsingError );
			}
			catch( Throwable t )
			{
				// Other failures are only logged and leave the type as it was.
				LoggingFW.log( 10000, this, new StringBuilder( unnamed.h.k( "" ) ).append( t.getMessage() ).toString() );
			}
		}
	}

	/**
	 * Flags the result if the office document contains VBA macros.
	 *
	 * @param data The document contents
	 * @param er The result to update
	 */
	private void detectMacros( byte[] data, ExtractionResult er )
	{
		// Reads the same bytes again with VBAMacroReader; a non-empty macro map sets omt_Macro,
		// while an IllegalArgumentException or any other failure is only logged and leaves the
		// result untouched.
		VBAMacroReader vba = null;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			vba = new VBAMacroReader( bais );

			Map map = vba.readMacros();
			if( map.size() > 0 )
			{
				er.setEmbeddedObjectType( ExtractionResult.EmbeddedObjectTypes.omt_Macro );
			}

			vba.close();
		}
		catch( IllegalArgumentException e )
		{
			LoggingFW.log( 10000, this, new StringBuilder( unnamed.h.k( "" ) ).append( e.getMessage() ).toString() );
		}
		catch( Throwable t )
		{
			LoggingFW.log( 10000, this, new StringBuilder( unnamed.h.k( "" ) ).append( t.getMessage() ).append( unnamed.h.k( "" ) ).append( t.getClass().getName() ).toString() );
		}
	}

	/**
	 * Downloads the external executable unless getWorkDir already points to an existing file. The
	 * download folder depends on the platform and on SystemProperties.isPropertyTrue, and both
	 * strings passed to HttpToolInstaller.downloadAndVerify are built around that folder. Success
	 * sets toolInstalled to 1; failure is only logged, so the flag keeps its earlier value.
	 */
	private void downloadTools()
	{
		File unzipExe = null;

		unzipExe = getWorkDir();
		if( unzipExe != null && unzipExe.exists() )
		{
			return;
		}
		String folder = null;
		if( SystemProperties.isMac() )
		{
			if( SystemProperties.isPropertyTrue() )
			{
				folder = unnamed.h.k( "" );
			}
			else
			{
				folder = unnamed.h.k( "" );
			}
		}
		else if( SystemProperties.isWindows() )
		{
			if( SystemProperties.isPropertyTrue() )
			{
				folder = unnamed.h.k( "" );
			}
			else
			{
				folder = unnamed.h.k( "" );
			}

		}
		else
		{
			folder = "mac";
		}

		if( HttpToolInstaller.downloadAndVerify( unzipExe, new StringBuilder( unnamed.h.k( "" ) ).append( folder ).append( unnamed.h.k( "" ) ).toString(), new StringBuilder( unnamed.h.k( "" ) ).append( folder )
				.append( unnamed.h.k( "" ) ).toString() ) )
		{
			toolInstalled = 1;
		}
		else
		{
			LoggingFW.log( 40000, this, unnamed.h.k( "" ) );
		}
	}
}
