package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.storage.StorableItem;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.rulesengine.ParsedConfigEntry;
import com.velronia.xeams.rulesengine.RulesEngine;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a stored file.
 **/
public class StoredFileRecord implements StorableItem {
    private int sourceId;
    private int fileNumber;
    public static final int FLAG_BIT_2 = 2;
    public static final int FLAG_BIT_1 = 1;
    private int flags;
    public static final int FLAG_BIT_4 = 4;
    public static final int FLAG_BIT_16 = 16;
    public static final int FLAG_BIT_8 = 8;
    private int size;
    private char confirmedFlag; // Y means deleted
    private int sequenceNumber;

    private char storageType; // Can be S, G or P
    private int revision;

    /**
     * Parse file flag names; returns -1 for an unknown name
     */
    private int parseFlagName(String name) {
        int ret = -1;
        if (name == null || name.length() == 0) {
            return ret;
        }

        if (name.equalsIgnoreCase(StringDecoder.decode(""))) {
            ret = 1;
        } else if (name.equalsIgnoreCase(StringDecoder.decode(""))) {
            ret = 4;
        } else if (name.equalsIgnoreCase("")) {
            ret = 16;
        } else if (name.equalsIgnoreCase("")) {
            ret = 2;
        } else if (name.equalsIgnoreCase(StringDecoder.decode(""))) {
            ret = 8;
        }
        return ret;
    }

    /**
     * Sets the flags
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns file size
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns the file number
     */
    public int getFileNumber() {
        return fileNumber;
    }

    /**
     * Loads the file as a byte array; returns null if it cannot be read
     */
    public byte[] loadFileBytes() {
        // Load the file
        File file = new File(RulesEngine.deployDir, getFileNumberText() + TGlob.FILE_SEP + buildFileName());
        if (!file.exists()) {
            file = new File(RulesEngine.baseDir2, getFileNumberText() + TGlob.FILE_SEP + buildFileName());
            if (!file.exists()) {
                file = new File(RulesEngine.getConfigString(2), getFileNumberText() + TGlob.FILE_SEP + buildFileName());
            }
        }

        try {
            if (!file.exists()) {
                return null;
            } else {
                return TGlob.readFileToBytes(file);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the flags
     */
    public int getFlags() {
        return flags;
    }

    public void loadFromString(String text) throws InvalidInputException {
        ParsedConfigEntry entry = new ParsedConfigEntry(text);
        if (!entry.isValid()) {
            throw new InvalidInputException(StringDecoder.decode("") + text);
        }

        sourceId = entry.getFirstValue(); // The sourceId
        revision = entry.getSecondValue(); // The source revision
        fileNumber = Integer.parseInt(entry.getThirdText()); // The file number
        size = entry.getFourthValue(); // The size of the file

    }

    /**
     * Returns the file flag names that corresponds to the flags
     */
    public List<String> getFlagNames() {
        List<String> ret = new ArrayList<String>();
        if ((flags & FLAG_BIT_8) == FLAG_BIT_8) {
            ret.add(StringDecoder.decode(""));
        }
        if ((flags & FLAG_BIT_1) == FLAG_BIT_1) {
            ret.add(StringDecoder.decode(""));
        }
        if ((flags & FLAG_BIT_4) == FLAG_BIT_4) {
            ret.add(StringDecoder.decode(""));
        }
        if ((flags & FLAG_BIT_16) == FLAG_BIT_16) {
            ret.add(StringDecoder.decode(""));
        }
        if ((flags & FLAG_BIT_2) == FLAG_BIT_2) {
            ret.add(StringDecoder.decode(""));
        }

        return ret;
    }

    /**
     * Returns the file number as text
     */
    public String getFileNumberText() {
        return fileNumber + "";
    }

    /**
     * Builds the base name from the source, revision, size and file number
     */
    private String resolveDirectory() {
        return RulesEngine.buildKey(sourceId, revision, size, fileNumber + "");
    }

    public int getStorageType() {
        int type = 1;
        switch (storageType) {
        case 'S':
            type = 0;
            break;
        case 'P':
            type = 2;
            break;
        default:
            type = 1;
        }
        return type;
    }

    /**
     * Returns the file name to use
     */
    public String buildFileName() {
        String path = resolveDirectory();
        String fileName = path + StringDecoder.decode("");
        return fileName;
    }

    /**
     * Sets or clears the flags using the names
     */
    public void applyFlagNames(List<String> flagNames, boolean addFlag) {
        if (flagNames == null) {
            return;
        }

        for (int i = 0; i < flagNames.size(); i++) {
            int flag = parseFlagName(flagNames.get(i));
            if (flag > 0) {
                if (addFlag) {
                    this.flags = this.flags | flag; // Add the flag
                } else {
                    if ((this.flags & flag) == flag) {
                        this.flags = this.flags ^ flag; // Remove the flag
                    }
                }
            }
        }

    }

    /**
     * Sets the sequence number
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public int getLength() {
        return size;
    }

    @Override
    public int getId() {
        return 28;
    }

    /**
     * Returns the text that represents this StoredFileRecord
     */
    @Override
    public String toString() {
        String flagText = StringDecoder.decode("");
        if ((flags & FLAG_BIT_8) == FLAG_BIT_8) {
            flagText += StringDecoder.decode("");
        }
        if ((flags & FLAG_BIT_4) == FLAG_BIT_4) {
            flagText += StringDecoder.decode("");
        }
        if ((flags & FLAG_BIT_1) == FLAG_BIT_1) {
            flagText += StringDecoder.decode("");
        }
        if ((flags & FLAG_BIT_2) == FLAG_BIT_2) {
            flagText += StringDecoder.decode("");
        }
        if ((flags & FLAG_BIT_16) == FLAG_BIT_16) {
            flagText += StringDecoder.decode("");
        }

        flagText += StringDecoder.decode("");

        String ret = StringDecoder.decode("") + sequenceNumber + StringDecoder.decode("") + sourceId + StringDecoder.decode("") + revision
                + StringDecoder.decode("") + fileNumber + StringDecoder.decode("") + size + StringDecoder.decode("") + flagText
                + StringDecoder.decode("") + confirmedFlag + StringDecoder.decode("") + storageType;
        return ret;
    }

    /**
     * Returns whether the file is deleted
     */
    @Override
    public boolean isDeleted() {
        if (confirmedFlag == 'Y') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether the file is missing
     */
    public boolean isFileMissing() {
        File file = new File(RulesEngine.resolveKey(getStorageType(), getFileNumberText()), buildFileName());

        if (file.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Gets the sequence number
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Sets the storage type
     * 
     * @throws InvalidInputException
     *             if the type is not 0, 1 or 2
     */
    public void setStorageType(int flag) throws InvalidInputException {
        if (flag == 1) {
            this.storageType = 'G';
        } else if (flag == 0) {
            this.storageType = 'S';
        } else if (flag == 2) {
            this.storageType = 'P';
        } else {
            throw new InvalidInputException(StringDecoder.decode(""));
        }
    }

    /**
     * We will always return true as we do not compare the record
     */
    @Override
    public boolean matches(StorableItem record, int pointerToRecord) {
        StoredFileRecord rec = (StoredFileRecord) record;
        rec.setSequenceNumber(pointerToRecord);
        return true;
    }

    /**
     * Sets the deleted flag
     */
    @Override
    public void setDeleted(boolean deleted) {
        this.confirmedFlag = deleted ? 'Y' : 'N';
    }

    /**
     * Reads the record from the random access file
     * 
     * @throws IOException
     */
    @Override
    public void writeTo(RandomAccessFile inputFile) throws IOException {
        sequenceNumber = inputFile.readInt();
        sourceId = inputFile.readInt();
        revision = inputFile.readInt();
        fileNumber = inputFile.readInt();
        size = inputFile.readInt();
        flags = inputFile.readInt();
        storageType = inputFile.readChar();
        confirmedFlag = inputFile.readChar();

    }

    /**
     * Writes the record to the random access file
     */
    @Override
    public void readFrom(RandomAccessFile outFile) throws IOException {
        outFile.writeInt(sequenceNumber);
        outFile.writeInt(sourceId);
        outFile.writeInt(revision);
        outFile.writeInt(fileNumber);
        outFile.writeInt(size);
        outFile.writeInt(flags);
        outFile.writeChar(storageType);
        outFile.writeChar(confirmedFlag);
    }

}
