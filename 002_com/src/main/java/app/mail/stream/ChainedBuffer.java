/*
 * Linked node over a ReadableBlock; chain wraps a block through inner and links the result as
 * next.
 */
package app.mail.stream;

import java.nio.ByteBuffer;

final class ChainedBuffer {
  volatile ChainedBuffer next;
  volatile ReadableBlock inner;

  public ChainedBuffer(ReadableBlock inner) {
    this.inner = inner; 
  }

  public ChainedBuffer chain(ReadContext reader, ByteBuffer block) {
    return next = new ChainedBuffer(inner.wrap(reader,block));
  } 
}
