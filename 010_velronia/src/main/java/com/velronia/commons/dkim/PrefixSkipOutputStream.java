package com.velronia.commons.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//==================================================================
//
//	PrefixSkipOutputStream
//
//==================================================================
/**
 * Drops everything written until a marker byte sequence has passed,
 * then forwards the rest to the underlying stream.
 */
public class PrefixSkipOutputStream extends FilterOutputStream {

	byte[] marker = unnamed.G.L("").getBytes(); //$NON-NLS-1$
	boolean skipping = true;
	int matched = 0;
	
	public PrefixSkipOutputStream(OutputStream out) {
		super(out);
	}
	
	@Override
	public void write(int b) throws IOException {
		if (skipping == false) {
			out.write(b);
		} else {
			if (marker[matched] == b) {
				matched++;
				if (matched == marker.length) {
					skipping = false;
				}
			} else {
				matched = 0;
			}
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (skipping == false) {
			out.write(b, off, len);
			return;
		}
		int i = off;
		while (i < off + len) {
			if (b[i] == marker[matched]) {
				matched++;
				if (matched == marker.length) {
					skipping = false;
					// Write the data that follows the marker in this buffer
					if( off + len - i - 1 > 0 ){
						out.write( b, i+1, off + len - i -1 );
					}
					break;
				}
			} else {
				matched = 0;
			}
			i++;
		}
	}
	
}
