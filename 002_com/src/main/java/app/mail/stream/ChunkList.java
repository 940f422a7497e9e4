/*
 * Adds nothing to ArrayList; each constructor passes its argument straight to the matching
 * ArrayList constructor.
 */
package app.mail.stream;

import java.util.ArrayList;
import java.util.Collection;

final class ChunkList<T> extends ArrayList<T> {
  public ChunkList() {
  }

  public ChunkList(Collection<? extends T> col) {
    super(col);
  }

  public ChunkList(int capacity) {
    super(capacity);
  }
}
