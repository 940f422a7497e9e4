package net.galvivio.av.clamav;

/** The error ClamAvScanner throws when the scanner can't be run or its temporary file can't be written. */
public class ClamAVException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClamAVException(String message) {
        super(message);
    }
}
