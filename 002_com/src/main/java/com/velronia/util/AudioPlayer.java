/*
 * Plays one audio file on its own thread. run opens the file as an AudioInputStream and opens a
 * SourceDataLine in the stream's own format. It then sets the pan where the line allows it and
 * copies the stream to the line in chunks until the stream ends. Any failure before playback is
 * logged and ends run with no sound.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import unnamed.StringDecoder;

/**
 * Plays a sound file to speaker
 * 
 */
public class AudioPlayer extends Thread {

    private String filePath;

	private Pan pan;
	
	/**
	 * Constructor
	 */
	public AudioPlayer(String path, Pan pan) {
		this.filePath = path;
		this.pan = pan;
	}

	/**
	 * Constructor (Defaults to center pan)
	 */
	public AudioPlayer(String path) {
		this.filePath = path;
		this.pan = Pan.CENTER;
	}


    /**
     * Each read pulls at most 524288 bytes (512 KiB); write then blocks until the line has
     * buffered that chunk.
     */
    private final int BUFFER_SIZE = 524288;
 
    
    /**
     * This runs on the new thread only when the caller uses start(); calling run() directly plays
     * on the caller's thread.
     */
    @Override
    public void run() {
        File soundFile = new File(filePath);			

        if (!soundFile.exists()) {
        	LoggingFW.log(40000, this, StringDecoder.decode("") + filePath);
            return;
        }
 
        AudioInputStream audioInputStream = null;
        try {
            audioInputStream = AudioSystem.getAudioInputStream(soundFile);
        } catch (UnsupportedAudioFileException e1) {
        	LoggingFW.log(40000, this, e1.getMessage(), e1);
            return;
        } catch (IOException e1) {
        	LoggingFW.log(40000, this, e1.getMessage(), e1);
            return;
        }
 
        AudioFormat format = audioInputStream.getFormat();
        SourceDataLine line = null;
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
 
        try {
            line = (SourceDataLine) AudioSystem.getLine(info);
            line.open(format);
        } catch (LineUnavailableException e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
            return;
        } catch (Exception e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
            return;
        }

        
		// Only RIGHT (1.0, full right) and LEFT (-1.0, full left) set the control, so CENTER
		// leaves the line's default pan.
		if (line.isControlSupported(FloatControl.Type.PAN)) {
			FloatControl pan = (FloatControl) line.getControl(FloatControl.Type.PAN);
			if (this.pan == Pan.RIGHT) 
				pan.setValue(1.0f);
			else if (this.pan == Pan.LEFT) 
				pan.setValue(-1.0f);
		}
        
        
        
 
        // The line is started before the first write, so sound begins as soon as data arrives.
        line.start();
 
        int nBytesRead = 0;
        byte[] abData = new byte[BUFFER_SIZE];
        try {
            // read returns -1 only at end of stream. A read of 0 bytes writes nothing and loops
            // again.
            while (nBytesRead != -1) {
                nBytesRead = audioInputStream.read(abData, 0, abData.length);
                if (nBytesRead >= 0) {
                    line.write(abData, 0, nBytesRead);
                }
            }
        } catch (IOException e) {
        	LoggingFW.log(40000, this, e.getMessage(), e);
        } finally {
            // drain waits for the queued audio to finish playing, so close does not cut off the
            // end; this also runs after a read error.
            line.drain();
            line.close();
        }
    }
}
