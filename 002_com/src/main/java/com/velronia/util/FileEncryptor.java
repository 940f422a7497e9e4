package com.velronia.util;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.fileops.FileInspector;
import com.velronia.task.FileAction;
import com.velronia.task.Writer2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.zip.ZipStreamFactories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

/**
 * This class allows encrypting/decrypting of files and strings with AES.
 */
public class FileEncryptor
{
	/** Algorithm for the encryption */
	private final static String	ALGORITHM_NAME = "AES";

	/** How often (in buffers read) is the code reporting progress to the listener? */
	private static final long PROGRESS_INTERVAL = 300L;

	public static String	ENC_SUFFIX	= "";

	private byte[]		buffer	= new byte[4096];
	private Cipher		encryptCipher, decryptCipher;
	private String		errorMessage;
	private Writer2	progressListener;
	private long		totalBytes, bytesDone;// for calculating progress bar
	int	spareCount	= 19;
	
	/////////////////////////////// // PBKDF2 / AES-256 support ///////////////////////////////

	private boolean		useAes256	= false;
	byte[]				salt		= new byte[] {}; // salt for the PBKDF2 key derivation


	/**
	 * Derives a key from string password.
	 */
	private SecretKey deriveKeyPbkdf2(String promptedPaddedPassword)
	{
		try {
			// Derive 256-bit key
			javax.crypto.SecretKeyFactory f = javax.crypto.SecretKeyFactory.getInstance(StringDecoder.decode(""));
			SecretKey tmp = f.generateSecret(new javax.crypto.spec.PBEKeySpec(
					promptedPaddedPassword.toCharArray(), salt, 65536, 256));

			return new javax.crypto.spec.SecretKeySpec(tmp.getEncoded(), ALGORITHM_NAME);
		} catch (InvalidKeySpecException ex) {
			LoggingFW.log(40000, (Object) this, StringDecoder.decode("") + ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			LoggingFW.log(40000, (Object) this, StringDecoder.decode("") + ex.getMessage());
		}
		return null;
	}

	/**
	 * Builds a 16-byte AES key from the given password.
	 * <p>
	 * Passwords shorter than 16 chars are padded with '0' first; only the
	 * first 16 bytes of the password are used.
	 * 
	 * @param promptedPaddedPassword
	 * @return the key, or <code>null</code> if no password is given
	 */
	private SecretKey deriveAesKey(String promptedPaddedPassword)
	{
		int KEY_SIZE = 16;

		if ( promptedPaddedPassword == null)
			return null;

		// ensure password is at least 16 chars
		if ( promptedPaddedPassword.length() < KEY_SIZE)
			promptedPaddedPassword = FileUtils.pad(promptedPaddedPassword, KEY_SIZE, '0');

		byte[] passBytes = promptedPaddedPassword.getBytes();
		byte[] bytes = new byte[KEY_SIZE];
		for ( int i=0;i<KEY_SIZE;i++ )
			bytes[i] = passBytes[i];

		return new javax.crypto.spec.SecretKeySpec(bytes , ALGORITHM_NAME);
	}

	/**
	 * Creates the encryption and decryption ciphers for the given key.
	 * On failure the message is kept in errorMessage.
	 */
	private void initCiphers(SecretKey secret)
	{
		try {
			if ( useAes256)
			{
				// all-zero IV
				IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
				encryptCipher = Cipher.getInstance(StringDecoder.decode(""));
				decryptCipher = Cipher.getInstance(StringDecoder.decode(""));
				encryptCipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);
				decryptCipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);
			} else {
				encryptCipher = Cipher.getInstance(ALGORITHM_NAME);
				decryptCipher = Cipher.getInstance(ALGORITHM_NAME);
				encryptCipher.init(Cipher.ENCRYPT_MODE, secret);
				decryptCipher.init(Cipher.DECRYPT_MODE, secret);
			}
			if ( !LoggingFW.isDebugEnabled(this))
				return;

			byte[] iv = encryptCipher.getIV();
			LoggingFW.log(10000, "", StringDecoder.decode("") + encryptCipher.getAlgorithm() + StringDecoder.decode(""));
			LoggingFW.log(10000, "", StringDecoder.decode("") + encryptCipher.getBlockSize());
			if ( iv != null)
				FileUtils.dumpBytes(StringDecoder.decode(""), iv);
			else
				LoggingFW.log(10000, "", StringDecoder.decode(""));
		} catch (Exception e) {
			LoggingFW.log(40000, (Object) this, e.getMessage(), e);
			errorMessage = e.getMessage();
		}
	}

	/////////////////////////////// // Convenience functions ///////////////////////////////

	
	/**
	 * Encrypts text with key
	 * @param text
	 * @param key
	 * @return the Base64 encoded cipher text
	 */
	public static String encryptWithKey(String text, String key) throws ErrorCodeException
	{
		if ( text == null)
			text = "";

		byte[] encrypted1 = null;
		try {
			String foo = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			String algName = System.getProperty(StringDecoder.decode(""), ALGORITHM_NAME);
			
			SecretKeySpec skey = new SecretKeySpec(key.getBytes(""), algName);
			Cipher cipher = Cipher.getInstance(foo);
			cipher.init(Cipher.ENCRYPT_MODE, skey);
			byte[] originalText = text.getBytes("");
			encrypted1 = cipher.doFinal(originalText);
		} catch (Exception ex) {
			throw new ErrorCodeException(ex.getMessage(), ex);
		}
		return new String(Base64Files.encodeBase64(encrypted1));
	}

	public String getHeaderInfo()
	{
		if ( header == null)
			return StringDecoder.decode("");

		return header.describe();
	}
	/**
	 * <ul>
	 * <li>-1 = File is encrypted, but with a different key.
	 * <li>-2 = File does not exist.
	 * <li>-3 = File is not a valid encrypted file.
	 * <li>-100 = An error occurred.
	 * </ul>
	 * @param file
	 * @param key hash code of the key
	 * @return 1 if the key matches the one used to encrypt the file.
	 */
	public int verifyFile(File file, int key)
	{
		FileHeader featuredHeader;
		InputStream input;
		try {
			if ( file == null || file.exists() == false)
				return -2;

			input = new BufferedInputStream(new FileInputStream(file));
			featuredHeader = readHeader(key, input);
			input.close();
			if ( !featuredHeader.valid)
				return -3;

			if ( featuredHeader.matches == false)
				return -1;
			else
				return 1;

		} catch (Throwable e) {
			LoggingFW.log(40000, (Object) this, StringDecoder.decode("") + file +
					StringDecoder.decode("") +
					e.getMessage());
			return -100;
		}
	}

	public String encryptText(String foo)
	{
		try {
			byte[] raw = foo.getBytes("");
			byte[] encrypted = encryptCipher.doFinal(raw);
			return new String(Base64Files.encodeBase64(encrypted));// encode the bytes
		} catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
			return null;
		}
	}
	/** 
	 * Encrypts a string into a form suitable to be embedded in a URL. (Append this to a url to be opened/accessed by the web browser.)
	 */
	public static String encodeForUrl(String text)
	{
		try {
			String encText = encryptWithSuffix(text);
			return URLEncoder.encode(encText, "");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
		}
		return "";
	}

	/**
	 * Encrypts or decrypts the file at inputPath into outputPath.
	 * 
	 * @param inputPath name of the file to be read
	 * @param outputPath name of the file to be written
	 * @param password the password
	 * @param writeHeader <code>true</code> to encrypt, <code>false</code> to decrypt
	 */
	public void encryptPath(String inputPath, String outputPath, String password, boolean writeHeader) throws IOException, ErrorCodeException
	{
		File file = new File(inputPath);
		if ( file.exists() == false)
		{
			System.err.println(StringDecoder.decode("") + inputPath + StringDecoder.decode(""));
			return ;
		}
		File decodedFile = new File(outputPath);
		processFile(file, decodedFile, password, writeHeader);
	}
	/** 
	 * Decrypts a Base64 encoded TEXT with the current decryption cipher.
	 * 
	 * @return the plain text, or <code>null</code> if it cannot be decrypted
	 */
	public String decryptText(String cipherText)
	{
		try {
			char[] cipherChars = cipherText.toCharArray();
			byte[] cipherBytes = Base64Files.decodeBase64(cipherChars);
			byte[] b = decryptCipher.doFinal(cipherBytes);
			return new String(b, "");
		} catch (BadPaddingException ex) {
			return null;
		} catch (IllegalBlockSizeException ex) {
			return null;
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	/**
	 * Checks file status, notice it does not look for key matches.
	 * The return values are:
	 * <ul>
	 * <li>-1 - File does not exist
	 * <li> 0 - Unknown file format and the key is not given
	 * <li> 1 - Encrypted file
	 * </ul>
	 * @param file
	 * @return
	 */
	public int inspectFile(File file)
	{
		return inspectFile(file, null);
	}

	/**
	 * Encrypts or decrypts inputFile into outputFile.
	 * When encrypting, a header with the key hash, key size, length and mode is written first.
	 * 
	 * @param encryptMode
	 *            <code>true</code> to encrypt, <code>false</code> to decrypt
	 */
	public void processFile(File inputFile, File outputFile, String password, boolean encryptMode)
			throws IOException, ErrorCodeException
	{
		BufferedInputStream input;
		BufferedOutputStream output;
		SecretKey secret;
		if (useAes256)
			secret = deriveKeyPbkdf2(password);
		else
			secret = deriveAesKey(password);

		initCiphers(secret);
		if ( errorMessage != null)
			throw new ErrorCodeException(errorMessage);
		input = new BufferedInputStream(new FileInputStream(inputFile));
		output = new BufferedOutputStream(new FileOutputStream(outputFile));

		totalBytes = inputFile.length();
		bytesDone = 0;

		if ( encryptMode)
		{
			LoggingFW.log( 10000 , "" , StringDecoder.decode("") + inputFile.getName());
			DataOutputStream ds = new DataOutputStream(output);

			// *** WRITE HEADER ***
			ds.writeUTF(ALGORITHM_NAME);
			ds.writeInt(password.hashCode());
			ds.writeInt(useAes256 ? 256:128);
			ds.writeLong(inputFile.length());
			ds.writeInt(useAes256 ? 2 : 1);

			// *** WRITE ENCRYPTED DATA ***
			long nBytesWritten = encryptStream(input, output);
			if (nBytesWritten != inputFile.length())
				throw new ErrorCodeException(StringDecoder.decode("") +
						inputFile.getAbsolutePath() + StringDecoder.decode("") + nBytesWritten);
		} else {
			LoggingFW.log( 10000 , "" , StringDecoder.decode("") +
					inputFile.getName());

			// *** READ HEADER ***
			FileHeader fh = readHeader(password.hashCode(), input);
			if ( !fh.valid)
			{
				input.close();
				output.close();
				throw new ErrorCodeException(StringDecoder.decode("") , 1);
			}

			if ( !fh.matches)
			{
				input.close();
				output.close();
				throw new ErrorCodeException(StringDecoder.decode("") +
						password.hashCode() + StringDecoder.decode("") + fh.hash, 2);
			}

			// *** DECRYPT ***
			if ( fh.keyBits == 256 && useAes256 == false)
			{
				useAes256 = true;
				initCiphers( deriveKeyPbkdf2(password));
				if ( errorMessage != null)
				{
					input.close();
					output.close();
					throw new ErrorCodeException(errorMessage);
				}
			} else if ( fh.keyBits == 128 && useAes256 == true)
			{
				useAes256 = false;
				initCiphers( deriveAesKey(password));
				if ( errorMessage != null)
				{
					input.close();
					output.close();
					throw new ErrorCodeException(errorMessage);
				}
			}
			decryptStream(input, output);
		}

		try {
			input.close();
			output.close();
		} catch (IOException e) {
			LoggingFW.log( 40000 , (Object) this, e.getMessage(), e);
		}
	}
	private void reportProgress()
	{
		if ( totalBytes == 0)
		{
			LoggingFW.log(10000, "", StringDecoder.decode(""));// avoids a division by zero
		} else {
			double pct = (bytesDone * 100) / totalBytes;
			LoggingFW.log(10000, "", StringDecoder.decode("") + pct);
			if ( progressListener == null)
				return;
	
			progressListener.writeInt( 0 , (int)pct);
		}
	}

	private FileHeader header;		// so it can be inspected for information later

	 // Container for useful info about a file
	private static class FileHeader
	{
		private int		hash;
		private long mode;
		private boolean	matches;
		private int		keyBits;	// 128, 256
		private long	size	= 0;

		private boolean	valid;

		public String describe()
		{
			return StringDecoder.decode("") + hash +
					StringDecoder.decode("") + keyBits +
					StringDecoder.decode("") + mode +
					StringDecoder.decode("") + size +
					StringDecoder.decode("") + matches;
		}

		// Constructor
		FileHeader()
		{
			matches = false;
			valid = false;
			mode = 0;
		}
	};

	/**
	 * Reads the header of an encrypted stream and compares its key hash with the given one.
	 */
	private FileHeader readHeader(int h, InputStream is)
	{
		InputStream mInputStream;
		FileHeader fh = new FileHeader();
		mInputStream = new DataInputStream(is);
		try {
			fh.valid = ((DataInputStream) mInputStream).readUTF().equals(ALGORITHM_NAME);
			if ( fh.valid == false)
				return fh;

			fh.hash = ((DataInputStream) mInputStream).readInt();
			fh.matches = ( h == fh.hash);
			fh.keyBits = ((DataInputStream) mInputStream).readInt();
			fh.size = ((DataInputStream) mInputStream).readLong();
			fh.mode = ((DataInputStream) mInputStream).readInt();
			{
				boolean e128 = fh.keyBits == 128 && fh.mode == 1;
				boolean e256 = fh.keyBits == 256 && fh.mode == 2;
				if ( !( e128 || e256 ))
					LoggingFW.log( 30000 , (Object) this, StringDecoder.decode("") + fh.keyBits + StringDecoder.decode("") + fh.mode);
			}
		} catch (IOException ex) {
			fh.valid = false;
		}
		header = fh;
		return fh;
	}

	/* ######################################################################################
	 * # Public API
	 * ######################################################################################
	 */
	public FileEncryptor()
	{}
	public FileEncryptor(boolean useAes256)
	{
		this.useAes256 = useAes256;
		int androidVersion = ZipStreamFactories.getRuntimeVersion ();
		if (useAes256 && androidVersion < 162)
		{
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			this.useAes256 = false;
		}
	}
	/**
	 * This method inspects a file to determine its status with respect to the given key
	 * The result is returned as <code>integer</code> as follows:
	 * <ul>
	 * <li>-1 - File does not exist
	 * <li> 0 - Unknown file format
	 * <li> 1 - Encrypted
	 * <li> 2 - Encrypted with DIFFERENT key
	 * </ul>
	 * @param file
	 * @param knownPassword
	 * @return
	 */
	public int inspectFile(File file, String knownPassword)
	{
		if ( !file.exists())
			return -1;

		try {
			int n = knownPassword == null ? 0 : knownPassword.hashCode();
			InputStream i = new BufferedInputStream(new FileInputStream(file));
			FileHeader fh = readHeader(n, i);
			i.close();
			if ( knownPassword != null)
				if ( fh.valid)
					if ( fh.matches)
						return 1;
					else
						return 2;
				else
					return 0;
			else
				// key is not given
				if ( fh.valid)
					return 1;
				else
					return 0;
		} catch (IOException ex) {
			LoggingFW.log( 40000 , (Object) this, ex.getMessage(), ex);
		}
		return -1;
	}
	/**
	 * This method allows the client to specify a listener for monitoring file encryption/decryption process.
	 * @param listener
	 */
	public FileEncryptor(Writer2 listener)
	{
		progressListener = listener;
	}

	public static boolean generateKeyFile(File keyFile)
	{
		KeyGenerator kg;
		try {
			kg = KeyGenerator.getInstance(ALGORITHM_NAME);
			SecretKey key = kg.generateKey();
			return FileUtils.writeBytes(keyFile, key.getEncoded());
		} catch (NoSuchAlgorithmException ex) {
			LoggingFW.log( 40000 , "", StringDecoder.decode(""));
		}
		return false;
	}

	/**
	 * Encrypts a given "file in place" with the given key
	 * @param file File to be modified in place
	 * @param key The key to be used for encryption
	 * 
	 * @return <ul>
	 * <li>1 success
	 * <li>-2 if the original file could not be replaced
	 * <li>-3 if the operation failed
	 * <li>-4 if the key does not match
	 * </ul>
	 */
	public int encryptInPlace(File file, String key)
	{
		return runInPlace(file, key, true);
	}

	/**
	 * Reads the header of the file to determine the (plain-text)length of the file. 
	 * 
	 * @param file
	 * @param hash hash code of the key
	 * @return <ul><li>-1 no such file
	 * <li>-2 file is not encrypted
	 * <li>-3 key does not match
	 * <li>-4 IOException 
	 * </ul>
	 */
	public long readDataLength(File file, int hash)
	{
		if ( file.exists() == false)
			return -1;

		try
		{
			InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			FileHeader fh = readHeader(hash, inputStream);
			inputStream.close();
			if ( fh.valid == false)
				return -2;

			if ( fh.matches == false)
				return -3;

			return fh.size;
		} catch (IOException ex) {
			LoggingFW.log( 40000 , (Object) this, ex.getMessage(), ex);
			return -4;
		}
	}

	/**
	 * Decrypts Base64 encoded text with the given key.
	 * @param text
	 * @param key
	 * @return
	 * @throws ErrorCodeException
	 */
	public static String decryptWithKey(String text, String key) throws ErrorCodeException
	{
		if ( text == null || text.length() < key.length())
			throw new ErrorCodeException(StringDecoder.decode("") );

		byte[] raw = null;
		try {
			SecretKeySpec skey = new SecretKeySpec(key.getBytes(""), ALGORITHM_NAME);
			Cipher cipher = Cipher.getInstance(StringDecoder.decode(""));
			cipher.init(Cipher.DECRYPT_MODE, skey);
			raw = cipher.doFinal(Base64Files.decodeBase64(text.toCharArray()));
		} catch (Exception ex) {
			throw new ErrorCodeException(ex.getMessage(), ex);
		}
		return new String(raw);
	}

	private static void printUsage()
	{
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
	}

	/**
	 * Decrypts the input into the output; an I/O error ends the copy silently.
	 */
	private void decryptStream(InputStream input, OutputStream output)
	{
		try {
			InputStream cipherInput = new CipherInputStream(input, decryptCipher);
			long chunks = 0;
			int read;
			while ((read = cipherInput.read(buffer)) >= 0)
			{
				output.write(buffer, 0, read);
				bytesDone += read;
				if (++chunks % PROGRESS_INTERVAL == 0)
					reportProgress();
			}
			output.close();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Encrypts the input into the output.
	 * @return number of plain bytes read from the input
	 */
	private long encryptStream(InputStream input, OutputStream output) throws IOException
	{
		long total = 0;
		OutputStream cipherOutput = new CipherOutputStream(output, encryptCipher);
		long chunks = 0;
		int read;
		while ((read = input.read(buffer)) >= 0)
		{
			total += read;
			cipherOutput.write(buffer, 0, read);
			bytesDone += read;
			if (++chunks % PROGRESS_INTERVAL == 0)
				reportProgress();
		}
		cipherOutput.close();
		return total;
	}

	/**
	 * This main program allows encrypt/decrypting a file from shell
	 * 
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		
		if ( args.length < 2)
		{	
			printUsage();
			return;
		}
		String fin = null;	// input file
		String fout = null;	// output file
		String kfile = null;// key file
		String pass = null;	// password 
		boolean encryptMode = true;
		boolean generateKey = false;
		boolean showFileInfo = false;
		boolean decrypt3 = false;
		boolean encrypt3 = false;
		int radix = 16;

		for ( int i = 0; i < args.length; i++ )
		{
			String arg = args[i];
			if ( arg.startsWith(""))
			{
				if ( arg.equals(StringDecoder.decode("")) && i + 1 < args.length)
				{
					fin = args[i + 1];	
					i++;
				} else if ( arg.equals(StringDecoder.decode("")) && i + 1 < args.length)
				{
					String encoding = args[i + 1];
					if ( encoding.equals(StringDecoder.decode("")))
						encryptMode = true;
					else if ( encoding.equals(StringDecoder.decode("")))
						encryptMode = false;
					else
					{
						System.err.println(StringDecoder.decode(""));
						return;
					}
					i++;
				} else if ( arg.equals(StringDecoder.decode("")) && i + 1 < args.length)
				{
					kfile = args[i + 1];	
					i++;
				} else if ( arg.equals(StringDecoder.decode("")) && i + 1 < args.length)
				{
					pass = args[i + 1];	
					i++;
				} else if ( arg.equals(StringDecoder.decode("")) && i + 1 < args.length)
				{
					fin = args[i + 1];
					showFileInfo = true;
					i++;
				} else if ( arg.equals(StringDecoder.decode("")) && i + 1 < args.length)
				{
					pass = args[i + 1];
					decrypt3 = true;
					i++;	
				} else if ( arg.equals(StringDecoder.decode("")) && i + 1 < args.length)
				{
					pass = args[i + 1];
					encrypt3 = true;
					i++;	
				} else if ( arg.equals(StringDecoder.decode("")) && i + 1 < args.length)
				{
					fout = args[i + 1];	
					i++;
				} else if ( arg.equals(StringDecoder.decode("")) && i + 1 < args.length)
				{
					radix = FileUtils.parseInt(args[i + 1], 16);	
					i++;
				} else if ( arg.equals(StringDecoder.decode("")))
				{
					generateKey = true;
				} else {
					System.out.println(StringDecoder.decode("") + arg);
					return;
				}
			}
		}

		if (encrypt3 && pass != null && pass.length() > 0)
		{
			System.out.println(FileUtils.encryptString(pass, radix));
			return;
		}
		else if (decrypt3 && pass != null && pass.length() > 0)
		{
			System.out.println(FileUtils.decryptString(pass, radix));
			return;
		}
		else if (showFileInfo && fin != null && fin.length() > 0)
		{
			// prints the header of the input file
			FileEncryptor enc = new FileEncryptor();
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(fin));
				FileHeader h = enc.readHeader(0, is);
				if (h.valid)
				{
					System.out.println(StringDecoder.decode("") + h.hash);
					System.out.println(StringDecoder.decode("") + h.keyBits);
					System.out.println(StringDecoder.decode("") + h.size);
					System.out.println(StringDecoder.decode("") + h.mode);
				}
				else
					System.out.println(StringDecoder.decode(""));
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				return ;
			}
			return ;
		}
		else if (generateKey && kfile != null && kfile.length() > 0)
		{
			// writes a new random key to the key file
			if (FileEncryptor.generateKeyFile(new File(kfile)) )
			{
				System.out.println(StringDecoder.decode("") + kfile);
			}
			else
			{
				System.err.println(StringDecoder.decode(""));
			}
			return ;
		}

		if ( pass == null && kfile != null)
		{
			try {
				pass = FileUtils.readTextFile(kfile);
			} catch (IOException ex) {
				System.err.println(ex.getMessage());
				return;
			}
		}

		try {
			File outputFile = null;
			if (fout == null || fout.isEmpty())
			{
				 outputFile = TempFileManager.getInstance().createTempFileDefault();
				 fout = outputFile.getAbsolutePath();
			}
			FileEncryptor esFile = new FileEncryptor();
			esFile.encryptPath(fin, fout, pass, encryptMode);
			if (outputFile != null && outputFile.exists())
			{
				String plainText = FileUtils.readFileAsString(outputFile);
				System.out.println();
				System.out.println(plainText);
				System.out.println();
			}
			System.out.println(StringDecoder.decode(""));
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ErrorCodeException ex) {
			if ( ex.getErrorCode() == 0)
				System.err.println(fin + StringDecoder.decode(""));
			else if ( ex.getErrorCode() == 1)
				System.err.println(StringDecoder.decode(""));
			else
				System.err.println(ex.getMessage());
		}
	}

	/**
	 * Encrypts a text and adds the default suffix to it.
	 * @param text
	 * @return
	 * @throws ErrorCodeException
	 */
	public static String encryptWithSuffix(String text) throws ErrorCodeException
	{
		if ( text == null)
			return null;

		String t = new String(Base64Files.encodeBase64(text.getBytes(StandardCharsets.UTF_8)));
		t = encryptWithKey(t, "");
		t += ENC_SUFFIX;
		return t;
	}

	/**
	 * Executes the "in-place" encryption or decryption
	 * @param file The file to be processed in place
	 * @param key The key to be used for the operation
	 * @param encrypt <code>true</code> to encrypt the file, <code>false</code> to decrypt it.
	 * @return <ul>
	 * <li>1 success
	 * <li>-2 if the original file could not be replaced
	 * <li>-3 if the operation failed
	 * <li>-4 if the key does not match
	 * </ul>
	 */
	private int runInPlace(File file, String key, boolean encrypt)
	{
		File tempFile = TempFileManager.getInstance().createTempFileDefault();
		String prefix = encrypt ? StringDecoder.decode("") : StringDecoder.decode("");
		try {
			processFile(file, tempFile, key, encrypt);
			long lastModified = file.lastModified();	// before we touch the original file
			if ( file.delete())
			{
				if ( FileInspector.createFileOperations().replaceFile(tempFile, file))
				{
					file.setLastModified(lastModified);
					LoggingFW.log(10000, "", StringDecoder.decode("") + prefix + StringDecoder.decode("") +
							file);
					return 1;
				} else
				{
					LoggingFW.log(10000, "", StringDecoder.decode("") + prefix + StringDecoder.decode("") +
							file);
					return -2;
				}
			} else
			{
				LoggingFW.log(10000, "", StringDecoder.decode("") + prefix + StringDecoder.decode("") +
						file);
				return -2;
			}
		} catch (IOException ex) {
			String msg = StringDecoder.decode("") + prefix + StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") +
					ex.getMessage();
			LoggingFW.log(40000, (Object) this, msg);
			LoggingFW.log(10000, "", msg);
			return -3;
		} catch (ErrorCodeException ex) {
			if ( ex.getErrorCode() == 2)
			{
				String msg = StringDecoder.decode("") + prefix + StringDecoder.decode("") + file.getAbsolutePath() +
						StringDecoder.decode("") + ex.getMessage();
				LoggingFW.log(40000, (Object) this, msg);
				LoggingFW.log(10000, "", msg);
				return -4;
			}
			String msg = StringDecoder.decode("") + prefix + StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") +
					ex.getMessage();
			LoggingFW.log(40000, (Object) this, msg);
			LoggingFW.log(10000, "", msg);
			return -3;
		} catch (Throwable ex) {
			String msg = StringDecoder.decode("") + prefix + StringDecoder.decode("") + ex.getMessage();
			LoggingFW.log(
					40000, (Object) this, msg);
			LoggingFW.log(10000, "", msg);
		}
		return -3;
	}

	public int decryptInPlace(File file, String key)
	{
		return runInPlace(file, key, false);
	}

	public void processDirectory(FileAction action, File aFile, boolean encryptMode, String promptedPaddedPassword,
			boolean includeSubdirectories)
	{
		File[] files = aFile.listFiles();
		if ( files == null)
			return;

		for ( int i = 0; i < files.length; i++ )
			if ( files[i].isDirectory())
			{
				if ( includeSubdirectories)
					processDirectory(action, files[i], encryptMode, promptedPaddedPassword, includeSubdirectories);
			} else {
				int result;
				File original = files[i];
				int type = inspectFile(original, promptedPaddedPassword);
				if ((encryptMode && type == 0) // encrypt and unknown type
				|| 	(!encryptMode && type == 1)) // decrypt and enc file
				{
					result = runInPlace(original, promptedPaddedPassword, encryptMode);
				}
				else if (type == 2)
					result = -6;
				else
					result = -5;
				if ( action != null)
					action.apply(original, result);
			}
	}

	public String decryptFileToText(File file, String promptedPaddedPassword) throws ErrorCodeException
	{
		File tempSource = TempFileManager.getInstance().createTempFileDefault();
		try {
			if ( !FileInspector.createFileOperations().copyFile(file, tempSource))
				throw new ErrorCodeException(StringDecoder.decode(""));
		} catch (IOException e) {
			throw new ErrorCodeException(e.getMessage(), e);
		}

		int success = decryptInPlace(tempSource, promptedPaddedPassword);
		if ( success == 1)
		{
			try {
				String text = FileUtils.readFileAsString(tempSource);
				tempSource.delete();
				return text;
			} catch (IOException e) {
				throw new ErrorCodeException(StringDecoder.decode("") + e.getMessage());
			}
		} else
		{
			tempSource.delete();
			throw new ErrorCodeException(StringDecoder.decode("") + success);
		}
	}

	/**
	 * Removes the suffix added by {@link #encryptWithSuffix(String)} and decrypts the text.
	 */
	public static String decryptSuffixed(String ptxt) throws ErrorCodeException
	{
		if ( ptxt == null)
			return null;

		if ( !ptxt.endsWith(ENC_SUFFIX))
			throw new ErrorCodeException(StringDecoder.decode(""), 5006);

		ptxt = ptxt.substring(0, ptxt.length() - ENC_SUFFIX.length());
		String decodedString = decryptWithKey(ptxt, "");
		byte[] rawDecoded = Base64Files.decodeBase64(decodedString.toCharArray());
		return new String(rawDecoded, StandardCharsets.UTF_8);
	}
}
