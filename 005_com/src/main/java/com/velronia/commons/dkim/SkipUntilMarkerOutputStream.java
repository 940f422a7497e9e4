package com.velronia.commons.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.StringDecoder;

public class SkipUntilMarkerOutputStream extends FilterOutputStream {
	boolean skipping = true;
	byte marker[] = StringDecoder.xorDecode("").getBytes();
	int matchCount = 0; 
	
	@Override
  public void write(byte[] b, int off, int len) throws IOException {
		if(skipping) {
			//
			// We are still looking for the marker
			for(int i = off; i < off + len; ++i) {
				if(b[i] == marker[matchCount]) {
					//
					// Just matched an element of the marker
					++matchCount;
					if(matchCount == marker.length) {
						//
						// We have just found the end of the marker
						skipping = false;
						if(off + len - i - 1 > 0)
							out.write(b, i + 1, off + len - i - 1);
						break;
					}
				} else {
					//
					// No match on the marker, must start looking again
					matchCount = 0;
				}
			}
		} else {
			//
			// Past the marker, nothing to worry about, lets write out everything
			// we see.
			out.write(b, off, len);
		}
  }

	/**
   * Constructor
   * 
   * @param out The output stream to write the rest of the chars to
   */
	public SkipUntilMarkerOutputStream(OutputStream out) {
		super(out);
  }
	
	@Override
  public void write(int b) throws IOException {
		if(skipping) {
			if(marker[matchCount] != b) {
				matchCount = 0;
				return;
			}
			++matchCount;
			if(matchCount == marker.length) {
				skipping = false;
				return;
			}
		} else {
			out.write(b);	
		}
  }
}
