/*
 * Fixed-size record with an int key, two strings, an int score and a one-character mark flag,
 * stored to a RandomAccessFile. write pads or cuts both strings to 30 characters before writing
 * the fields in a set order. read must take them back in that same order: int, UTF, UTF, int,
 * char. The flag is stored as 'Y' or 'N' and exposed as a boolean.
 */
package com.velronia.commons.records;

import com.velronia.commons.util.FileUtil;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FixedRecord implements Record {

    private int recordKey;
    private String name;
    private String label;
    private int score;
    private char flag;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int recordSize() {
        // If name and label each end up as 30 single-byte characters, writeUTF emits 2 + 30 bytes
        // apiece, so 4 + 32 + 32 + 4 + 2 = 74 bytes.
        return 74;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getRecordKey() {
        return recordKey;
    }

    FixedRecord() {
        // Blank record for the factory; flag keeps its default char 0, so isMarked returns false
        // until setMarked is called.
        recordKey = -1;
        name = "";
        label = "";
        score = -1;
    }

    /**
     * Returns the value of flag. If value is 'Y' then true is returned, otherwise
     * false is returned.
     */
    @Override
    public boolean isMarked() {
        return flag == 'Y' ? true : false;
    }

    @Override
    public void read(RandomAccessFile reader) throws IOException {
        recordKey = reader.readInt();
        // Strings come back with any padding spaces added by write still on them.
        name = reader.readUTF();
        label = reader.readUTF();
        score = reader.readInt();
        flag = reader.readChar();
    }

    @Override
    public boolean matches(Record searchRec, int mode) {
        return false;
    }

    FixedRecord(int recordKey, String name, String label, int score) {
        this.recordKey = recordKey;
        this.name = name;
        this.label = label;
        this.score = score;
        this.flag = 'N';
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    /**
     * If passed value is true, then flag is set to 'Y' otherwise it is set to
     * 'N'.
     */
    @Override
    public void setMarked(boolean b) {
        flag = b ? 'Y' : 'N';
    }

    @Override
    public String toString() {
        return StringDecoder.decode("") + this.recordKey + StringDecoder.decode("")
                + this.name + StringDecoder.decode("") + this.label
                + StringDecoder.decode("") + this.score;
    }

    public void setRecordKey(int key) {
        this.recordKey = key;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public void write(RandomAccessFile writer) throws IOException {
        // Changes the name and label fields themselves, so after writing, the getters return the
        // padded or cut values.
        if (name.length() > 30) {
            name = name.substring(0, 30);
        } else {
            name = FileUtil.pad(name, 30, ' ');
        }

        if (label.length() > 30) {
            label = label.substring(0, 30);
        } else {
            label = FileUtil.pad(label, 30, ' ');
        }

        writer.writeInt(recordKey);
        writer.writeUTF(name);
        writer.writeUTF(label);
        writer.writeInt(score);
        writer.writeChar(flag);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int getKey() {
        return recordKey;
    }

}
