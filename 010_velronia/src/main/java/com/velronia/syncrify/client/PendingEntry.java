/*
 * Describes one folder entry by name, size, timestamp and a file-or-directory flag, so that a
 * saved snapshot line can be compared with the live folder. One constructor reads a File and the
 * other parses a line that serialize wrote, and both must yield the same four values for equals to
 * hold. equals compares all four fields, while hashCode uses only the name, which keeps equal
 * entries in the same HashSet bucket.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;

import java.io.File;

import unnamed.StringDecoder;

public class PendingEntry {

    // ----------------------------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------------------------
    private long timestamp;
    private long size;
    private String name;
    private boolean isFileEntry;

    // ----------------------------------------------------------------------------------------------
    // Methods - Constructor -- create an entry with the given fields
    // ----------------------------------------------------------------------------------------------
    public PendingEntry(File f, boolean isChecksumEnabled) {
        // Only the bare name is kept, so entries are matched within one folder level.
        this.name = f.getName();
        this.size = f.length();
        // With checksums enabled, a directory takes the current time, so it will not equal a saved
        // line written at another moment.
        if (isChecksumEnabled && f.isDirectory()) {
            this.timestamp = System.currentTimeMillis();
        } else {
            this.timestamp = f.lastModified();
        }
        // isFile is false both for directories and for paths that no longer exist.
        this.isFileEntry = f.isFile();
    }

    // ----------------------------------------------------------------------------------------------
    // Constructor -- Create an entry by parsing the entry line. 
    //----------------------------------------------------------------------------------------------
    public PendingEntry(String entry) throws InvalidInputException {
        // Any malformed line surfaces as InvalidInputException, which loadStatus treats as a
        // change.
        this.parseLine(entry);
    }

    // ----------------------------------------------------------------------------------------------
    // getSize
    // ----------------------------------------------------------------------------------------------
    public long getSize() {
        return this.size;
    }

    // ----------------------------------------------------------------------------------------------
    // toString
    // ----------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        return this.serialize();
    }

    // ----------------------------------------------------------------------------------------------
    // hashCode
    // ----------------------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // Hashing by name alone agrees with equals, since equal entries share a name. Entries that
        // differ only in size or time end up in the same bucket.
        return this.name.hashCode();
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    // ----------------------------------------------------------------------------------------------
    // getName
    // ----------------------------------------------------------------------------------------------
    public String getName() {
        return this.name;
    }

    // ----------------------------------------------------------------------------------------------
    // serialize - Serialize (write to a string) the fields in this class.
    // ----------------------------------------------------------------------------------------------
    public String serialize() {
        // The token order of size, timestamp, type and name is what parseLine reads back as tokens
        // 0 to 3.
        return this.size + "" + this.timestamp + ""
            + (this.isFileEntry ? "" : "") + "" + this.name;
    }

    private void parseLine(String inputLine) throws InvalidInputException {

        final CommandLine command = new CommandLine(inputLine, "");
        // Exactly four tokens are required. Any extra or missing token throws.
        if (command.getTokenCount() != 4) {
            throw new InvalidInputException(StringDecoder.decode("") + inputLine);
        }
        try {
            // A non-numeric size or timestamp is rethrown as InvalidInputException carrying the
            // line and the parse error text.
            this.size = Long.parseLong(command.getToken(0));
            this.timestamp = Long.parseLong(command.getToken(1));
            this.isFileEntry = command.getToken(2).equals("");
            this.name = command.getToken(3);
        } catch (Exception e) {
            throw new InvalidInputException(StringDecoder.decode("") + inputLine + StringDecoder.decode("")
                + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------------------------------
    // isFile
    // ----------------------------------------------------------------------------------------------
    public boolean isFile() {
        return this.isFileEntry;
    }

    // ----------------------------------------------------------------------------------------------
    // equals -- Equality is determined by comparing name, type, timestamp and size.
    // ----------------------------------------------------------------------------------------------
    @Override
    public boolean equals(Object obj) {
        // The instanceof check also rejects null.
        if (!(obj instanceof PendingEntry)) {
            return false;
        }
        return ((PendingEntry) obj).name.equals(this.name) && ((PendingEntry) obj).isFileEntry == this.isFileEntry
            && ((PendingEntry) obj).timestamp == this.timestamp && ((PendingEntry) obj).size == this.size;
    }
}
