package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileMatcher;
import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import unnamed.StringDecoder;

class UserHolder$4
implements FileMatcher {
    private final OutputStream outputStream;
    private final Path basePath;
    final /* synthetic */ UserHolder this$0;

    @Override
    public boolean matchingFileFound(File f) {
        String str = StringDecoder.decode("") + FileUtils.formatSize((long)f.length()) + StringDecoder.decode("") + FileUtils.formatDate((long)f.lastModified());
        if (this.basePath == null) {
            String str2 = String.valueOf(f.getAbsolutePath()) + str + "\r\n";
            try {
                this.outputStream.write(str2.getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException ioE) {
                // write failures are ignored
            }
        } else {
            String str3 = String.valueOf(this.basePath.relativize(f.toPath()).toString()) + str + "\r\n";
            try {
                this.outputStream.write(str3.getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException ioE) {
                return false;
            }
        }
        return false;
    }

    UserHolder$4(UserHolder this$, Path path, OutputStream os) {
        this.this$0 = this$;
        this.basePath = path;
        this.outputStream = os;
    }
}
