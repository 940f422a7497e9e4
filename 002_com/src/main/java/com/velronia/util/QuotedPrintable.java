/*
 * Converts data to and from the Quoted-Printable text form, in which a byte is written either as
 * itself or as '=' followed by its hex value, and long lines are cut into shorter ones.
 * encodeStream fills a buffer from a byte stream, escapes bytes and line ends, then writes the
 * buffer out one bounded line at a time; countEncoded runs the same loop with no writer to measure
 * the output. encodeString does the same work on a String, one CRLF-terminated line at a time.
 * decode(Reader, ...) reads a fixed number of characters, turns escapes back into bytes and drops
 * soft breaks, and decode(String) wraps it. main is a command-line driver over files, and
 * decodeMimeText hands the work to JavaMail's MimeUtility.
 */
package com.velronia.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

public class QuotedPrintable {
	
	static final String EMPTY = "";

	/**
	 * Once the running line length reaches 74, resets it to zero and writes a decoded separator
	 * before the token; returns the new length, e.g. 73 plus "=3D" gives 76.
	 */
	private static int writeWrapped(Writer out, String token, int currentLineLength) throws IOException {
		if(currentLineLength >= 74){
			currentLineLength = 0;
			out.write(StringDecoder.decode(EMPTY));
		}
		out.write(token);
		currentLineLength += token.length();
		return currentLineLength;
	}
	
	/**
	 * count caps the characters taken from in; readCount also counts lookahead reads, and reaching
	 * end of stream early raises IOException.
	 */
	public static void decode(Reader in, long count, OutputStream out) throws IOException {
		int readCount=0;
		int ch;
		
		while(readCount < count){
			readCount++;
			if ((ch=in.read()) == -1){
				throw new IOException(StringDecoder.decode(EMPTY));
			}
			// A letter or digit after '=' starts a two-character hex escape parsed in base 16,
			// e.g. "=3D" gives 61, written as the byte '='.
			if(ch == '=') {
				char[] token = new char[2];
				token[0]=(char)in.read();
				readCount++;
				if(Character.isLetterOrDigit(token[0])){
					token[1]=(char)in.read();
					readCount++;
					try	{
						out.write((char)(Integer.parseInt(new String(token), 16)));					
					} catch (NumberFormatException e) {
						throw new IOException(StringDecoder.decode(EMPTY)+new String(token)+"");
					}
				}
				else {
					// Any other character after '=' starts a soft break: TABs and spaces are
					// skipped, then CR LF or a lone LF must follow, otherwise IOException; nothing
					// is written for the break.
					while(isWhiteSpace((int)token[0])){
						token[0] = (char)in.read();
						readCount++;
					}
					if(token[0] == '\r') {
						token[0] = (char)in.read();
						if(token[0] != '\n')
							throw new IOException(StringDecoder.decode(EMPTY));
						else
							readCount++;
					}
					else if(token[0] != '\n') {
						throw new IOException(StringDecoder.decode(EMPTY));
					}
					else {
						readCount++;
					}
				}
			}
			else {
				//CR
				if(ch == '\r') {
					// A CR must be followed by LF; the pair is treated as one LF below.
					char x = (char)in.read();
					if (x == (char)'\n'){
						ch ='\n';
					}
					else{
						throw new IOException(StringDecoder.decode(EMPTY));
					}
				}
				//LF
				if(ch == '\n') {
					// Every line end, whether CR LF or a lone LF in the input, is written as CR
					// LF.
					readCount++;
					out.write('\r');
				}
				out.write(ch);
			}
		}
		// just check consumption
		if (readCount > count){
			throw new IOException(StringDecoder.decode(EMPTY));
		}
	}
	
	/**
	 * Replaces the character at pos with '=' and inserts its hex digits right after it, so later
	 * indexes in sb shift by the hex length.
	 */
	protected static void encodeByteAt(StringBuffer sb, int pos) {
		int b = (int)sb.charAt(pos);
		if(b < 0) b = 256 - b;
		sb.setCharAt(pos,'=');
		sb.insert(pos+1,toHex(b));		
	}

	/**
	 * Writes a Quoted-Printable encoded representation of up to count bytes
	 * read from the given input stream and returns the number of characters produced.
	 * If out is null, nothing is written and only the count is returned.
	 * Note: it's the responsibility of the caller to close the given stream.
	 */
	public static long encodeStream(Writer out, long count, InputStream is) throws IOException {

		long bytesWritten=0;
		int b;
		int currentBytePosition;
		StringBuffer sb = new StringBuffer();
		byte[] bHold = new byte[1];
		BufferedInputStream bis = new BufferedInputStream(is);
		// Runs while input remains within count or the buffer still holds characters not yet
		// written; count is only compared with zero, so a negative count (as from countEncoded)
		// never stops reading.
		while((bis.available() > 0 && count != 0) || (sb.length() != 0)) {
			// Refills the buffer to at least 78 characters so that a full output line plus its
			// break can be cut from it.
			while((sb.length() < 78) && (bis.available() > 0) && (count != 0)){
				bis.read(bHold, 0, 1);
				count--;
				b = (int)bHold[0];
				if(b < 0) b = 256 + b;
				// Printable ASCII except '=' (61), plus TAB, CR and LF, is kept as is; any other
				// byte is escaped with its toHex digits, e.g. 0xE9 gives "E9".
				if((b >= 32 && b <= 60) || (b >= 62 && b <= 126) || b == 9 || b == 13 || b == 10) {
					sb.append(new Character((char)(bHold[0])).toString());
				}
				else{
					sb.append(StringDecoder.decode(EMPTY)+toHex(b));
				}
			}
			//Find the first index where a CRLF may be replaced
			int CRLFPosition = sb.toString().indexOf("\r\n");
			// With no CRLF in the buffer and no input left, the end of the buffer serves as the
			// line end.
			if(CRLFPosition == -1 && (bis.available() == 0 || count == 0)){
				CRLFPosition = sb.length();
			}
			//encode trailing whitespace before the line end
			if(CRLFPosition > 0 && isWhiteSpace(b = sb.charAt(CRLFPosition-1))){
				sb.setCharAt(CRLFPosition-1, '=');
				sb.insert(CRLFPosition, toHex(b));
				CRLFPosition += 2;
			}
			if(CRLFPosition == -1) {
				currentBytePosition = sb.length()-1;
			}
			else {
				currentBytePosition = CRLFPosition;
			}
			// Each match before currentBytePosition becomes '=' plus the hex of 13; while input
			// remains, the last character before the position is left alone so that it can pair
			// with the next read.
			int crIndex = sb.toString().indexOf(StringDecoder.decode(EMPTY));
			while(crIndex >= 0 && crIndex < currentBytePosition - 
							(bis.available() != 0 && count != 0 ? 1 : 0)) {
				currentBytePosition += 2;
				sb.setCharAt(crIndex, '=');
				sb.insert(crIndex+1, toHex(13));
				crIndex = sb.toString().indexOf(StringDecoder.decode(EMPTY));
			}
			// Each LF before the position becomes '=' plus the hex of 10, and each escape moves
			// the position by two.
			crIndex = sb.toString().indexOf("\n");
			while(crIndex >= 0 && crIndex < currentBytePosition) {
				currentBytePosition += 2;
				sb.setCharAt(crIndex, '=');
				sb.insert(crIndex+1, toHex(10));
				crIndex = sb.toString().indexOf("\n");
			}
			CRLFPosition = sb.toString().indexOf("\r\n");
			//determine the length of the next output line
			int lineLength;
			// A CRLF within the first 76 characters ends the line just after it, so the line
			// length is its index plus 2.
			if((CRLFPosition <= 76) && (CRLFPosition >= 0)){
				lineLength = CRLFPosition+2;
			}
			else if(((CRLFPosition = sb.substring(0, (76 <= sb.length())? 76: sb.length()).lastIndexOf(StringDecoder.decode(EMPTY))) > 72)) {
				sb.insert(CRLFPosition, StringDecoder.decode(EMPTY));
				lineLength = CRLFPosition+3;
			}
			else if ((currentBytePosition = (76 <= sb.length())? 76: sb.length()) > 75) {
					lineLength = 78;
					sb.insert(75, StringDecoder.decode(EMPTY));  
			}
			else {
				lineLength = currentBytePosition;
			}
			
			// Lengths are added up even when out is null, so countEncoded gets the same total that
			// a real write would produce.
			bytesWritten += lineLength;
			if(out != null) {
				out.write(sb.substring(0, lineLength));
			}
			sb = sb.delete(0, lineLength);
		}
		return bytesWritten;
	}

	/**
	 * Decodes a Quoted-Printable encoded string.
	 */
	public static String decode(String input) throws IOException {
		
		// The input length serves as the character count; the collected bytes become a String in
		// the platform default charset.
		int size = input.length();
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		Reader in = new StringReader(input);
		
		decode(in, size, out);
		
		return out.toString();		
	}

	/**
	 * args[0] picks the mode and args[1] names the file; one branch decodes args[1] plus a suffix
	 * into args[1], the other encodes args[1] into args[1] plus a suffix; errors are printed and
	 * not thrown.
	 */
	public static void main(String[] args) {
		//Wrong number of arguments
		if (args.length != 2) {
			System.out.println(StringDecoder.decode(EMPTY));
			System.out.println(StringDecoder.decode(EMPTY));
			System.out.println(StringDecoder.decode(EMPTY));
			System.exit(0);
		}

		FileOutputStream QPEncodedFOS=null;
		File InputFile = new File(args[1]);
		File QPEncodedFile = new File(args[1]+StringDecoder.decode(EMPTY));
		FileInputStream bFileInputStream=null;

		//Decode file
		if(args[0].equals(StringDecoder.decode(EMPTY))){
			try {System.out.println(StringDecoder.decode(EMPTY)+args[1]+StringDecoder.decode(EMPTY));
				bFileInputStream = new FileInputStream(QPEncodedFile);
			}catch (FileNotFoundException e){
				System.err.println(StringDecoder.decode(EMPTY)+e);
			}
			
			byte[] bInputArray = new byte[(int)QPEncodedFile.length()];
			try {
				bFileInputStream.read(bInputArray, 0, (int)QPEncodedFile.length());
			}catch(IOException e){
				System.err.println(StringDecoder.decode(EMPTY)+e);
			}

			//Decode text
		    ByteArrayOutputStream bBAOS = new ByteArrayOutputStream();
			try {
				// The file length in bytes serves as the character count for decode.
				decode(new FileReader(QPEncodedFile), QPEncodedFile.length(), bBAOS);
			}catch(IOException e){
				System.err.println(StringDecoder.decode(EMPTY)+e);
			}
			byte[] bOutputArray = bBAOS.toByteArray();
			try{
				System.out.println(StringDecoder.decode(EMPTY)+args[1]);
				QPEncodedFOS = new FileOutputStream(InputFile);
			} catch (IOException e){
				System.err.println(StringDecoder.decode(EMPTY)+e);
			}
			try{
				QPEncodedFOS.write(bOutputArray, 0, bOutputArray.length);
				return;
			} catch (IOException e){
				System.err.println(StringDecoder.decode(EMPTY)+e);
			}
			return;
		}

		if(args[0].equals(StringDecoder.decode(EMPTY))){
			//Read in data
			try {System.out.println(StringDecoder.decode(EMPTY)+args[1]);
				 bFileInputStream = new FileInputStream(InputFile);
			}catch (FileNotFoundException e){
				System.err.println(StringDecoder.decode(EMPTY)+e);
			}

			byte[] bInputArray = new byte[(int)InputFile.length()];
			
			try {
				bFileInputStream.read(bInputArray, 0, (int)InputFile.length());
			}catch(IOException e){
				System.err.println(StringDecoder.decode(EMPTY)+e);
			}
			//Encode text
		    try {
				System.out.println(StringDecoder.decode(EMPTY)+args[1]+StringDecoder.decode(EMPTY));
				FileWriter bos = new FileWriter(new File(args[1]+StringDecoder.decode(EMPTY)));
				// The whole array length serves as count, so every byte read from the file is
				// encoded.
				encodeStream (bos, bInputArray.length, new ByteArrayInputStream(bInputArray));
				bos.close();
				return;
			}
			catch(IOException e) {
				System.err.println(StringDecoder.decode(EMPTY) + e);
			}
		}
	}

	/**
	 * A null writer and a count of -1 make encodeStream read until available() reports zero and
	 * return only the character total.
	 */
	public static long countEncoded(InputStream is_) throws IOException {
		return encodeStream(null, -1, is_);
	}

/**
 * Splits the input at each CRLF, escapes and wraps each line on its own, then adds the CRLF back;
 * a last line with no CRLF gets none.
 */
public static String encodeString(String input) {
		String output;
		StringBuffer sb = new StringBuffer();
		int currentStartOffset=0;
		int currentBytePosition;
		int b;
		boolean hasCRLF;
		while(currentStartOffset < input.length()) {
			//Read in one line
			int CRLFPosition = input.substring(currentStartOffset).indexOf("\r\n");
			StringBuffer line;
			if(CRLFPosition != -1){
				line = new StringBuffer(input.substring(currentStartOffset,currentStartOffset+CRLFPosition));
				currentStartOffset += CRLFPosition+2;
				hasCRLF = true;
			}
			else {
				line = new StringBuffer(input.substring(currentStartOffset));
				currentStartOffset = input.length();
				hasCRLF = false;
			}
			currentBytePosition = 0;
			//Encode all characters outside the printable range except TAB
			while(currentBytePosition < line.length()){
				b = (int)line.charAt(currentBytePosition);
				if(b < 0) b = 256 - b;
				// Characters outside 32-60 and 62-126 are escaped except TAB; this includes '='
				// and anything above 126, e.g. '=' becomes "=3D".
				if((b < 32 || b > 60) && (b < 62 || b > 126) && b != 9) {
					line.setCharAt(currentBytePosition, '=');
					// Moves the index past the inserted hex digits so they are not checked again.
					line.insert(++currentBytePosition, toHex(b));
					currentBytePosition++;
				}
				currentBytePosition++;
			}
			//Replace trailing space or tabs with code
			int lineLength = line.length();        
			boolean lineFinished = false;
			// Only a line of at least two characters has its trailing TAB or space escaped.
			if(((currentBytePosition = lineLength-1) > 0) && isWhiteSpace((int)line.charAt(currentBytePosition))){
				lineLength += 2;
				encodeByteAt(line, currentBytePosition);
			}
			//Emit the line, splitting it while it is longer than 76 characters
			while(!lineFinished) {
				// A line over 76 characters is cut at a point chosen from index 72 to 75 by what
				// sits there; the head is appended and the rest loops again.
				if(lineLength > 76) {
					// A whitespace character at 72 is escaped first, taking indexes 72 to 74, then
					// the insertion at 75 makes a 78-character head.
					if(isWhiteSpace((int)line.charAt(72))) {
						encodeByteAt(line, 72);
						line.insert(75, StringDecoder.decode(EMPTY));
						sb.append(line.toString().substring(0, 78));
						line = new StringBuffer(line.toString().substring(78));
						lineLength = line.length();
					}
					else if(isWhiteSpace(line.charAt(73)) || (line.charAt(73) == '=')) {
						line.insert(73, StringDecoder.decode(EMPTY));
						sb.append(line.toString().substring(0, 76));
						line = new StringBuffer(line.toString().substring(76));
						lineLength = line.length();
					}
					else if(isWhiteSpace((int)line.charAt(74)) || (line.charAt(74) == '=')) {
						line.insert(74, StringDecoder.decode(EMPTY));
						sb.append(line.toString().substring(0, 77));
						line = new StringBuffer(line.toString().substring(77));
						lineLength = line.length();
					}
					else {
						line.insert(75, StringDecoder.decode(EMPTY));
						sb.append(line.toString().substring(0, 78));
						line = new StringBuffer(line.toString().substring(78));
						lineLength = line.length();
					}
				}
				else {
					sb.append(line.toString());
					if(hasCRLF) {
						sb.append("\r\n");
					}
					lineFinished = true;
				}
			}
		}
		output = sb.toString();
		return output;
	}

	/**
	 * Gives uppercase base-16 digits, e.g. 10 gives "A" and 233 gives "E9".
	 */
	protected static String toHex(int b) {
		String s = Integer.toString(b, 16).toUpperCase();
		if(s.length() == 1)
			s = ""+s;
		return s;
	}
	
	/**
	 * Only TAB (9) and space (32) count as whitespace here.
	 */
	protected static boolean isWhiteSpace(int b) {
		return (b == 9 || b == 32);
	}

	private static void advanceCounters(int counter, long bytesWritten) {
		if(counter >= 74){
			counter = 0;
			bytesWritten += 3;
		}
		counter += 3;
		bytesWritten += 3;
	}

	/**
	 * Decodes the text with MimeUtility and reads out all bytes; if a system property is set, the
	 * bytes are also written to the file it names; any exception becomes the returned string
	 * instead of being thrown.
	 */
	public static String decodeMimeText(String mimeText) {
	    try {
	        final InputStream is = MimeUtility.decode(
	          FileUtils.toInputStream(mimeText), EMPTY);
	        final byte[] rawBytes = FileUtils.readBytes(is);
	        if (System.getProperty(EMPTY) != null){
	          FileUtils.writeBytes(System.getProperty(EMPTY),rawBytes);}
	      return new String(rawBytes, EMPTY);
		} catch (MessagingException e) {
			return StringDecoder.decode(EMPTY) + e.getMessage();
		} catch (Exception e) {
			return StringDecoder.decode(EMPTY) + e.getMessage();
		}
	}
}
