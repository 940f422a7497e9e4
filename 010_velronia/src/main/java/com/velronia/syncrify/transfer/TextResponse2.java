/*
 * Reply whose text may begin with a one-digit result code and a '-', followed by the message.
 * readBody reads the raw text, passing a limit of 1048576 to readString. The first call to getKind
 * or getText splits off the code, so the body must be read or setResult called before either.
 * service does nothing and writeEntry always throws.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A response which has two parts, one is integer and the second is string.
 *
 */
public class TextResponse2 extends ProtocolResponse{
    public static final int TYPE_NONE = 0;
    public static final int TYPE_DEFAULT = 1;  // undefined or unknown value
    public static final int TYPE_ERROR = 3;
    public static final int TYPE_OK = 2;

    /**
     * 0 means not parsed yet. Parsing leaves it at TYPE_DEFAULT, TYPE_OK or TYPE_ERROR and never
     * returns it to 0.
     */
    private int parseState = TYPE_NONE;
    private String text;
    
    public TextResponse2( final int pid, final long timestamp) {
		super( pid, timestamp);
	}
	
	@Override
	protected void writeBody(final OutputStream outputStream) throws IOException {
		writeString( outputStream, text);
	}

	@Override
	protected void readBody(final InputStream inputStream) throws VelroniaException, IOException {
		text = readString( inputStream, 1048576);
	}

	@Override
	protected String getHeaderText() {
		return "";
	}

	@Override
	protected void setDetail(final String detail) {
	}
	
	@Override
	public void service( final HttpServletRequest req, final HttpServletResponse resp, final InputStream is, final OutputStream os) throws IOException {
	}
	
	public String getText(){
		// Parsing first means a recognised code prefix is already stripped. Text that parsed as
		// TYPE_DEFAULT is returned whole.
		if ( parseState == 0)
			getBuildVersion();
		return text;
	}

	@Override
	public int getRevision() {
		return 1;
	}
	
	public void setResult( final int code, final String message ){
		// Builds the unparsed form; the code is read back only when getKind or getText parses it.
		text = code + "" + message;
	}
	
	@Override
	public void writeEntry( OutputStream os, final int fid, String filePathKeyLegacy) {
		throw new RuntimeException( unnamed.G.L(""));
	}
	
	/**
	 * Returns one of the TEXT types
	 */
	public int getKind() {
		if ( parseState == 0)
			return getBuildVersion();
		return parseState;
	}
	
	// assumes text is already populated
	private int getBuildVersion() {
		
		// The cached state makes parsing run once, so repeated calls never strip more characters.
		if ( parseState >= 1)
			return parseState;
		
		// For example, "2-saved" gives TYPE_OK with text "saved". "12-x" fails the separator check
		// at index 1 and gives TYPE_DEFAULT. "5-x" parses to 5, which is neither code, so it gives
		// TYPE_DEFAULT and keeps the text unchanged.
		if ( text == null || text.length() < 2
				|| text.charAt(1) != '-'){	// No separator exists
			parseState = TYPE_DEFAULT;
		} else {
			try {
				int ver = FileUtil.parseLeadingInt( text );
				if ( ver == TYPE_ERROR || ver == TYPE_OK){
					parseState = ver;
					
					// Extract the response
					text = text.substring(2);
				} else {
					parseState = TYPE_DEFAULT; 	
				}
			} catch (VelroniaException e) {
				parseState = TYPE_DEFAULT; 
			}
		}
		
		return parseState;
	}
}
