/*
 * Reads the file named by the first argument, or by an interactive prompt when no argument is
 * given, and hands it to DeltaCodec for an operation dump. It prints the dump, or writes it to the
 * path given as the second argument.
 */
package com.velronia.commons.c;

import com.velronia.commons.synamerge.DeltaCodec;
import com.velronia.commons.util.FileUtil;

import java.io.File;

import static unnamed.StringDecoder.decode;

public class MergeDump {

    public static void main(String[] as)    {

        String s = null;
        if (as.length >= 1) {
            s = as[0];
        } else {
            s = FileUtil.prompt(decode(""), "");
        }

        String output= null;
        if (as.length >= 2) {
            output = as[1];
        }

        // A blank path stops here with a message, so the codec never sees an empty name.
        if (s.trim().length() == 0) {
            System.out.println(decode(""));
            return;
        }

        File file;
        if (!(file = new File(s)).exists()) {
            System.out.println((new StringBuilder(decode(""))).append(file.getAbsolutePath()).toString());
            return;
        }

        DeltaCodec codec = new DeltaCodec();
        String dump = codec.dumpOps(file, true);
        // Without a second argument, the dump goes to standard output.
        if (null == output) {
            System.out.println(dump);
        } else {
            File f = new File(output);
            FileUtil.writeFile(f, dump);

        }

    }
}
