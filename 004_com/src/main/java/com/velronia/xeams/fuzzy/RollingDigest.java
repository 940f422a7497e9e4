/*
 * Turns the bytes of a string into an int array by running a seven-byte rolling hash alongside an
 * FNV-style multiplier. Whenever the rolling value meets a trigger tied to the block size, the
 * current FNV value, reduced modulo alphabetSize, is stored and the FNV state restarts. reset and
 * roll share the window, sum and position fields, so each pass must call reset before it rolls any
 * bytes. Each call also overwrites the instance's blockSize and digest fields.
 */
package com.velronia.xeams.fuzzy;

import unnamed.StringDecoder;

/** Java implementation of the SpamSum fuzzy hash algorithm. Creates context sensitive chunk hashes using a 
  * rolling hash function and uses FNV-like multiplication for digest generation. 
  */
public class RollingDigest
{

  /**
   * Recency-weighted sum of the bytes in the window; the newest byte carries weight WINDOW_SIZE.
   */
  protected long weightedSum;
  /**
   * Plain sum of the last WINDOW_SIZE bytes.
   */
  protected long rollingSum;
  protected static final long FNV_PRIME = 16777619L;
  protected static final long FNV_OFFSET = 0x28021967L;
  protected int[] digest;
  protected long[] window;
  // Minimum block size, configurable but must be positive
  protected int minBlockSize = 3;
  /**
   * Shift-and-xor state in which each new byte pushes older bytes five bits higher, kept within 32
   * bits.
   */
  protected long xorState;
  protected static final int WINDOW_SIZE = 7;
  protected int blockSize;
  protected long position;
  protected int blockCount = 64;
  /**
   * 2^32; each modulo keeps these states in the unsigned 32-bit range.
   */
  protected static final long MODULUS = 4294967296L;
  protected int alphabetSize = 64;

  public long getBlockSize()
  {
    return blockSize;
  }

  public int[] computeDigest(String input)
  {
    return computeDigestWithBlockSize(input, 0);
  }

  /**
   * Always returns 0, which the caller uses as the starting rolling value.
   */
  protected long reset()
  {
    window = new long[WINDOW_SIZE];
    rollingSum = 0;
    weightedSum = 0;
    xorState = 0;
    position = 0;
    return rollingSum + weightedSum + xorState;
  }

  protected long roll(long character)
  {
    // Subtracting the old plain sum lowers every earlier byte's weight by one step before the new
    // byte is added at full weight.
    weightedSum -= rollingSum;
    weightedSum = (weightedSum + WINDOW_SIZE * character) % MODULUS;
    rollingSum = (rollingSum + character) % MODULUS;
    // Removes the byte that entered seven steps ago; during the first seven steps the slot is
    // still zero.
    rollingSum -= window[(int) position % WINDOW_SIZE];
    window[(int) (position % WINDOW_SIZE)] = character;
    position++;
    xorState = (xorState << 5 & ~31L) % MODULUS;
    xorState = (xorState ^ character) % MODULUS;
    return (rollingSum + weightedSum + xorState) % MODULUS;
  }

  public RollingDigest(int blockCount, int alphabetSize)
  {
    this.blockCount = blockCount;
    this.alphabetSize = alphabetSize;
  }

  /**
   * One FNV step: multiply by the prime, xor in the byte, then keep 32 bits.
   */
  protected static long fnvMix(long character, long digest)
  {
    digest = digest * FNV_PRIME % MODULUS;
    digest = (digest ^ character) % MODULUS;
    return digest;
  }

  /** Prints the first digest value of a sample string. */
public static void main(String[] args) {

  String str1 = StringDecoder.decode("");  
	  int blockCount = 2;
	  int alphabetSize = 1000;
	  int[] ar = new RollingDigest(blockCount, alphabetSize, 1).computeDigest(str1); 
	  System.out.println(ar[0]);

}  
  /**
   * Keeps the defaults: 64 entries, values below 64 and a minimum block size of 3.
   */
  public RollingDigest()
  {
  }
  
  public RollingDigest(int blockCount, int alphabetSize, int minBlockSize)
  {
    this.blockCount = blockCount;
    this.alphabetSize = alphabetSize;
    this.minBlockSize = minBlockSize;
  }

  /**
   * A block size of 0 selects one automatically; any other value is used as given and never
   * adjusted.
   */
  public int[] computeDigestWithBlockSize(String input, int blockSize)
  {
    int locBlockSize = blockSize;
    // Uses the platform default charset, so the same text can hash differently on another
    // platform.
    byte[] byteArr = input.getBytes();
    int len = byteArr.length;
    if (locBlockSize == 0)
    {
      this.blockSize = minBlockSize;
      // Doubles until the expected number of chunks fits; with 1000 bytes, 64 entries and a
      // minimum of 3, the value goes 3, 6, 12, 24 and stops at 24 because 24*64=1536.
      while (this.blockSize * blockCount < len)
      {
        this.blockSize *= 2;
      }
    }
    else
    {
      this.blockSize = locBlockSize;
    }

    while (true)
    {
      digest = new int[blockCount];
      int digestIndex1 = 0;
      int digestIndex2 = 0;
      long digest1 = FNV_OFFSET;
      long digest2 = FNV_OFFSET;
      long rollCheck = this.reset();
      int i = 0;
      int chr = 0;
      while (i < len)
      {
        // Maps the signed byte to the range 0 to 255.
        chr = (byteArr[i] + 256) % 256;
        rollCheck = this.roll(chr);
        digest1 = fnvMix(chr, digest1);
        digest2 = fnvMix(chr, digest2);
        if (rollCheck % this.blockSize == this.blockSize - 1)
        {
          this.digest[digestIndex1] = (int) (digest1 % this.alphabetSize);
          // Once the last slot is reached the index stops and digest1 is no longer reset, so later
          // triggers overwrite that slot with the running value.
          if (digestIndex1 < blockCount - 1)
          {
            digestIndex1++;
            digest1 = FNV_OFFSET;
          }
        }
        if (rollCheck % (this.blockSize * 2) == this.blockSize * 2 - 1)
        {
          if (digestIndex2 < blockCount / 2 - 1)
          {
            digestIndex2++;
            digest2 = FNV_OFFSET;
          }
        }
        i++;
      }
      // Stores the unfinished chunk; for empty input rollCheck stays 0 from reset, so every entry
      // remains 0.
      if (rollCheck != 0)
      {
        this.digest[digestIndex1] = (int) (digest1 % this.alphabetSize);
      }
      // make sure our blocksize was not too small
      if (locBlockSize == 0 && this.blockSize > minBlockSize)
      {
        // When fewer than half the slots were filled, the block size is halved and the whole pass
        // repeats; this ends because automatic sizes are the minimum times a power of two.
        if (digestIndex1 < blockCount / 2)
        {
          this.blockSize /= 2;
          continue;
        }
      }
      break;
    }
    // Returns the instance's own array; the next call allocates a fresh one.
    return this.digest;
  }
}
