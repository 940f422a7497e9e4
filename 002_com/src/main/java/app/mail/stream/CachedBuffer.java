/*
 * Refers to bytes kept in a BlockStore by their start address and length instead of holding them
 * in memory.
 */
package app.mail.stream;

import java.nio.ByteBuffer;

final class CachedBuffer implements ReadableBlock {
  private final BlockStore store;
  private final long address;
  private final int length;

  CachedBuffer(BlockStore store, ByteBuffer buffer) {
    // Copies from index 0 up to limit and ignores position: a buffer with position 4 and limit 10
    // stores 10 bytes.
    this(store, store.append(buffer.array(), 0, buffer.limit()), buffer.limit());
  }

  @Override public byte[] getBytes() {
    byte[] result = new byte[length];
    store.write(address, result, 0, length);
    return result;
  }

  CachedBuffer(BlockStore store, long address, int length) {
    this.store = store;
    this.address = address;
    this.length = length;
  }

  /**
   * The reader is not used; the block is appended to the same store this buffer uses.
   */
  @Override public ReadableBlock wrap(ReadContext reader, ByteBuffer block) {
    return new CachedBuffer(store, block);
  }

  @Override
  public int size() {
    return length;
  }

  @Override
  public long getOffset(BlockStore store) {
    throw new IllegalStateException();
  }
}
