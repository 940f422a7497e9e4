/*
 * Parses a multipart body by pulling the input through one fixed-size buffer and searching it for
 * a delimiter made of CR LF, "--" and the boundary bytes. All read methods share bufferPos and
 * bufferFill: readByte and readHeaders consume single bytes, while findBoundary, readBodyData and
 * discardBodyData scan for the delimiter and leave bufferPos on its first byte.
 * readBoundaryDelimiter relies on that position, because it skips a whole delimiter before it
 * reads the two bytes that tell whether another part follows.
 */
package com.velronia.commons.fileupload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

public class MultipartStream {

    public class IllegalBoundaryException
        extends IOException
    {
		public IllegalBoundaryException(){super();}
		public IllegalBoundaryException(String s){super(s);}
    }

    public class MalformedStreamException
        extends IOException
    {
        public MalformedStreamException() {super();}
		public MalformedStreamException(String s){super(s);}

    }
    
    private String headerEncoding;
    /**
     * Holds CR LF "--" followed by the boundary; readBoundary shifts it for a while, so only its
     * first boundaryLength bytes are compared.
     */
    private byte[] boundaryBuffer;
    private int bufferSize;
    /**
     * Index of the next unread byte in buffer; the bytes from here up to bufferFill are valid and
     * unread.
     */
    private int bufferPos;
    private int bufferFill;
    /**
     * Bytes kept at the end of the buffer when no delimiter is found there: one less than the
     * delimiter length, since a delimiter may start in them and end in data not yet read.
     */
    private int keepSize;
    private InputStream input;
    private int boundaryLength;
    private byte[] buffer;
    
    public MultipartStream() {}

	/** Reads the header part of the current encapsulation and returns it as a string. Bytes beyond {@link #MAX_HEADER_SIZE} are dropped. */
	public String readHeaders() throws MalformedStreamException{
		int i = 0;
		byte [] _booyer = new byte[1];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int size = 0;
		// Counts how many separator bytes have matched in a row; any other byte resets the count,
		// and the loop ends after the full CR LF CR LF.
		while (i < HEADER_SEPARATOR.length){
			try{
				_booyer[0] = readByte();
			} catch (IOException e) {
				throw new MalformedStreamException(StringDecoder.decode(""));
			}
			size++;
			if (_booyer[0] == HEADER_SEPARATOR[i]){
				i++;
			} else{
				i = 0;
			}
			// Bytes past MAX_HEADER_SIZE are still consumed, so the stream ends up after the
			// separator, but they are not kept; a separator within the limit is part of the
			// returned text.
			if (size <= MAX_HEADER_SIZE){
				baos.write(_booyer[0]);
			}
		}

		String headers = null;
		if (headerEncoding != null) {
			try {
				headers = baos.toString(headerEncoding);
			} catch (UnsupportedEncodingException e) {
				// Fall back to platform default if specified encoding is not
				// supported.
				headers = baos.toString();
			}				
		}else{
			headers = baos.toString();
		}

		return headers;
	}

    public byte readByte()
      throws IOException
    {
        // Once every buffered byte is used, the buffer is refilled from its start with up to
        // bufferSize bytes; end of input throws IOException.
        if(bufferPos == bufferFill)
        {
            bufferPos = 0;
            bufferFill = input.read(buffer, bufferPos, bufferSize);
            if(bufferFill == -1)
                throw new IOException(StringDecoder.decode(""));
        }
        return buffer[bufferPos++];
    }
    public boolean readBoundary()
      throws IOException
    {
        // Drops the leading CR LF so the delimiter matches "--" plus the boundary, which is how
        // the first delimiter appears, with no line break before it; finally restores the CR LF
        // whatever the outcome.
        System.arraycopy(boundaryBuffer, 2, boundaryBuffer, 0, boundaryBuffer.length - 2);
        boundaryLength = boundaryBuffer.length - 2;

        boolean nextPartExists;
        try{
	        discardBodyData();
	        nextPartExists = readBoundaryDelimiter();
        }
        catch (MalformedStreamException e){
			// A missing first delimiter, or bad bytes after it, is reported as false rather than
			// thrown.
			return false;
        }
        finally{
            System.arraycopy(boundaryBuffer, 0, boundaryBuffer, 2, boundaryBuffer.length - 2);
            boundaryLength = boundaryBuffer.length;
            boundaryBuffer[0] = 13;
            boundaryBuffer[1] = 10;
        }

        return nextPartExists;
    }
    
	public boolean readBoundaryDelimiter()
	    throws MalformedStreamException
	{
	    byte b[] = new byte[2];
	    // Skips the delimiter found by findBoundary; the bytes "--" after it mark the last
	    // delimiter (false), CR LF means another part follows (true), and anything else throws.
	    bufferPos += boundaryLength;
	    try
	    {
	        b[0] = readByte();
	        b[1] = readByte();
	        if(arrayEquals(b, HYPHENS, 2)){
	            return false;
	        }else if(arrayEquals(b, CRLF, 2)){
	            return true;
	        }else
	        {
	            throw new MalformedStreamException(StringDecoder.decode(""));
	        }
	    }
	    catch(IOException e)
	    {
	        throw new MalformedStreamException(StringDecoder.decode(""));
	    }
	
	}
	public void setHeaderEncoding(String encoding) {
		this.headerEncoding = encoding;
	}
	public String getHeaderEncoding() {
		return headerEncoding;
	}
    public long readBodyData(OutputStream output, FileUploadStatus progressListener)
      throws MalformedStreamException, IOException
    {
        boolean done = false;
        long pad = 0L;
        while(!done)
        {
            if (progressListener.isAborted())
            	throw new IOException(StringDecoder.decode(""));
            int len;
            // If a delimiter is found, copies the data up to it and leaves bufferPos on it.
            // Otherwise copies all but the last keepSize bytes, moves those bytes to the front and
            // reads more behind them. For example, with a 4096-byte buffer and a 10-byte boundary,
            // keepSize is 13, so a full buffer with no match writes 4083 bytes.
            if((len = findBoundary()) != -1)
            {
                output.write(buffer, bufferPos, len - bufferPos);
                pad += len - bufferPos;
                progressListener.setTransferredSoFar(pad);
                bufferPos = len;
                done = true;
            } else
            {
                len = bufferFill - bufferPos > keepSize ? keepSize : bufferFill - bufferPos;
                output.write(buffer, bufferPos, bufferFill - bufferPos - len);
                pad += bufferFill - bufferPos - len;
                progressListener.setTransferredSoFar(pad);
                System.arraycopy(buffer, bufferFill - len, buffer, 0, len);
                bufferPos = 0;
				int bytes;
                // If input ends before a delimiter, the kept bytes are written and reported before
                // the exception is thrown.
                if((bytes = input.read(buffer, len, bufferSize - len)) == -1)
                {
                    output.write(buffer, 0, len);
                    output.flush();
                    progressListener.setTransferredSoFar(pad + len);
					throw new MalformedStreamException(StringDecoder.decode(""));
                }
                bufferFill = len + bytes;
            }
        }
        output.flush();
        progressListener.setTransferredSoFar(pad);
        return pad;
    }
	protected int findBoundary()
	{
	    int match = 0;
	    int i = bufferPos;
	    // A delimiter can only start at or before end, since all boundaryLength of its bytes must
	    // be in the buffer.
	    int end = bufferFill - boundaryLength;
	    do {
	    	if (i > end) {
	    		break;
	    	}
	        // Jumps to the next occurrence of the delimiter's first byte and compares the rest
	        // byte by byte; on a mismatch the search resumes one byte further on.
	        if((i = findByte(boundaryBuffer[0], i)) == -1 || i > end){
	            return -1;
	        }
	        match = 1;
	        for(int j = 1; j < boundaryLength; j++){
		        if(buffer[i + j] == boundaryBuffer[j]){
		            match++;
		        }else {
		        	break;
		        }
	        }
	        i++;
	        if(match == boundaryLength){
	            break;
	        }
	    } while(true);
	    if(match == boundaryLength)
	    {
	        return i - 1;
	    } else
	    {
	        return -1;
	    }
	}
	
    /**
     * Uses the same scan and buffer shifting as readBodyData but writes nothing; returns the
     * number of bytes skipped before the delimiter.
     */
    public int discardBodyData()
	  throws MalformedStreamException, IOException
    {
        boolean done = false;
        int pad = 0;
        while(!done)
        {
            int len;
            if((len = findBoundary()) != -1)
            {
                pad += len - bufferPos;
                done = true;
                bufferPos = len;
            } else
            {
                len = bufferFill - bufferPos > keepSize ? keepSize : bufferFill - bufferPos;
                pad += bufferFill - bufferPos - len;
                System.arraycopy(buffer, bufferFill - len, buffer, 0, len);
                bufferPos = 0;
                int bytes;
                if((bytes = input.read(buffer, len, bufferSize - len)) == -1)
                {
                    pad += len;
							throw new MalformedStreamException(StringDecoder.decode(""));
                }
                bufferFill = len + bytes;
            }
        }
        return pad;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(StringDecoder.decode(""));
        sb.append(String.valueOf(boundaryBuffer));
        sb.append(StringDecoder.decode(""));
        sb.append(bufferSize);
        return sb.toString();
    }

    public MultipartStream(InputStream input, byte boundary[], int bufferSize)
    {
        this.input = input;
        this.bufferSize = bufferSize;
        buffer = new byte[bufferSize];
        // The delimiter is 4 bytes longer than the boundary, with CR (13), LF (10) and two hyphens
        // (45) in front; a 10-byte boundary gives a 14-byte delimiter and a keepSize of 13.
        boundaryBuffer = new byte[boundary.length + 4];
        boundaryLength = boundary.length + 4;
        keepSize = boundary.length + 3;
        boundaryBuffer[0] = 13;
        boundaryBuffer[1] = 10;
        boundaryBuffer[2] = 45;
        boundaryBuffer[3] = 45;
        System.arraycopy(boundary, 0, boundaryBuffer, 4, boundary.length);
        bufferPos = 0;
        bufferFill = 0;
    }
    public MultipartStream(InputStream input, byte boundary[])
      throws IOException
    {
        this(input, boundary, DEFAULT_BUFFER_SIZE);
    }
    
    public void setBoundary(byte boundary[])
      throws IllegalBoundaryException
    {
        // The new boundary must be as long as the one given to the constructor, because keepSize
        // and the buffer layout depend on that length; only the bytes after the four-byte prefix
        // are replaced.
        if(boundary.length != boundaryLength - 4){
            throw new IllegalBoundaryException(StringDecoder.decode(""));
        }else
        {
            System.arraycopy(boundary, 0, boundaryBuffer, 4, boundary.length);
            return;
        }
    }

    /**
     * Compares only the first count bytes; both arrays must hold at least that many.
     */
    public static boolean arrayEquals(byte a[], byte b[], int count)
    {
        for(int i = 0; i < count; i++)
        {
            if(a[i] != b[i])
                return false;
        }

        return true;
    }
    protected int findByte(byte value, int pos)
    {
        for(int i = pos; i < bufferFill; i++)
        {
            if(buffer[i] == value)
                return i;
        }

        return -1;
    }
    /** The HTTP headers are separated from the body by an empty line (CRLF). */
    protected static final byte HEADER_SEPARATOR[] = {
	    13, 10, 13, 10
	};

    /** Maximum number of header bytes kept by {@link #readHeaders()}. */
    public static final int MAX_HEADER_SIZE = 10240;
    protected static final int DEFAULT_BUFFER_SIZE = 4096;
    protected static final byte CRLF[] = {
        13, 10
    };
    protected static final byte HYPHENS[] = {
        45, 45
    };

}
