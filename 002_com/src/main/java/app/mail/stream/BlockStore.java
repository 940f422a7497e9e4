/*
 * Serializes writes and appends to a FileBlockStore; writePos holds the offset where the next
 * append begins.
 */
package app.mail.stream;

import java.io.File;

final class BlockStore {
  private FileBlockStore storage;
  private long writePos = 0;
  void flush() {
    storage.flush();
  }

  synchronized void write(long offset, byte[] buf, int pos, int size) {
    storage.write(offset, buf, pos, size); 
  }

  synchronized long append(byte[] buf, int pos, int size) {
    // Returns where these bytes start; the position appendAt hands back becomes the start of the
    // next append.
    long offset = writePos;
    writePos = storage.appendAt(writePos, buf, pos, size);
    return offset;
  }
  BlockStore(File file) {
    storage = new FileBlockStore(this, file);
  }  

  void load(File file) {
    storage.load(file);
  }  
}
