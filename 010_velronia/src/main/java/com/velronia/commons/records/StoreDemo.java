/*
 * Command-line exercise of RecordFile with DefaultRecordFactory. It clears two files, inserts and
 * deletes a prompted number of FixedRecords, then prints counts, fetches records by position and
 * looks up keys with indexOf, timing the run. Any IOException or other exception in the main body,
 * including a non-numeric count, is printed and ends the run. query is a separate prompt loop for
 * fetching records by number.
 */
package com.velronia.commons.records;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;

public class StoreDemo {

    public static void main(String[] args) {
        File f = new File(StringDecoder.decode(""));
        // Existing files at the two decoded paths are removed before the store is opened.
        if (f.exists()) {
            f.delete();
        }

        f = new File(StringDecoder.decode(""));
        if (f.exists()) {
            f.delete();
        }

        RecordFile store = null;
        try {
            store = new RecordFile(StringDecoder.decode(""), StringDecoder.decode(""),
                    new DefaultRecordFactory());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            int top = 0;
            long startTime = System.currentTimeMillis();
            int total = Integer.parseInt(FileUtil.prompt(StringDecoder.decode(""),
                    StringDecoder.decode("")));

            for (int i = 0; i < total; i++) {
                top++;
                // Keys run 2, 4, 6 ... up to 2 * total, e.g. a total of 1000 ends with 2000.
                FixedRecord record = new FixedRecord(top * 2, StringDecoder.decode(""),
                        FileUtil.randomString(30), FileUtil.randomInt(5000, 1000000));
                // temp is the same object as record, so insert and delete both receive one
                // instance.
                FixedRecord temp = record;
                store.insert(temp, true);
                store.delete(record);
            }

            int x = store.count();
            System.out.println(StringDecoder.decode("")
                    + x);

            // The key is five below the last even key, so a total of 1000 gives 1995, an odd key
            // that no loop record had.
            FixedRecord f2 = new FixedRecord(top * 2 - 5, StringDecoder.decode(""),
                    FileUtil.randomString(30), FileUtil.randomInt(5000, 1000000));
            FixedRecord f2Temp = f2;

            store.insert(f2, true);
            store.delete(f2Temp);

            // count is read again after the extra record, and this later x is the position the
            // following get calls use.
            x = store.count();
            System.out.println(StringDecoder.decode("") + top
                    + StringDecoder.decode("")
                    + FileUtil.formatDuration(System.currentTimeMillis()
                    - startTime));

            System.out.println(StringDecoder.decode("")
                    + x);
            Record rec = store.get(1);
            System.out.println(StringDecoder.decode("")
                    + rec.toString());
            // An IOException from either get only prints a message, and the demo goes on.
            try {
                rec = store.get(x);
                System.out.println(StringDecoder.decode("")
                        + rec.toString());

                rec = store.get(x + 2);
                System.out.println(StringDecoder.decode("")
                        + rec.toString());
            } catch (IOException m) {
                System.out.println(StringDecoder.decode(""));
            }

            long start = System.currentTimeMillis();
            store.update(new FixedRecord(600, StringDecoder.decode(""),
                    StringDecoder.decode(""), 8349));

            int i = store.indexOf(600);
            System.out.println(StringDecoder.decode("")
                    + i
                    + StringDecoder.decode("")
                    + store.size());
            // Only positive positions are fetched; the cast relies on the factory producing
            // FixedRecord.
            if (i > 0) {
                FixedRecord fr = (FixedRecord) store.get(i);
                System.out.println(fr.toString());
            }
            i = store.indexOf(602);
            System.out.println(StringDecoder.decode("")
                    + i
                    + StringDecoder.decode("")
                    + store.size());
            if (i > 0) {
                FixedRecord fr = (FixedRecord) store.get(i);
                System.out.println(fr.toString());
            }

            i = store.indexOf(2);
            System.out.println(StringDecoder.decode("")
                    + i
                    + StringDecoder.decode("")
                    + store.size());

            // For a total of 1000 these probes are 500, 1000 and 2001; the last is odd and so
            // matches no loop key.
            i = store.indexOf(total / 2);
            System.out.println(StringDecoder.decode("")
                    + i
                    + StringDecoder.decode("")
                    + store.size());

            i = store.indexOf(total);
            System.out.println(StringDecoder.decode("")
                    + i
                    + StringDecoder.decode("")
                    + store.size());

            i = store.indexOf(total * 2 + 1);
            System.out.println(StringDecoder.decode("")
                    + i
                    + StringDecoder.decode("")
                    + store.size());

            store.close();
            System.out.println(StringDecoder.decode(""));

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void query(RecordFile store) {
        String key = "";
        // Loops until the input equals the decoded string, ignoring case.
        while (true) {
            key = FileUtil.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
            if (key.equalsIgnoreCase(StringDecoder.decode(""))) {
                return;
            }

            int ikey = 0;
            try {
                // A non-numeric entry or a failed get is logged, and the loop asks again.
                ikey = Integer.parseInt(key);
                Record rec = store.get(ikey);
                System.out.println(rec.toString());
            } catch (NumberFormatException e) {
                LoggingFW.log(40000, StringDecoder.decode(""),
                        e
                        .getMessage());
            } catch (IOException e2) {
                LoggingFW.log(40000, StringDecoder.decode(""),
                        e2
                        .getMessage());
            }

        }
    }

}
